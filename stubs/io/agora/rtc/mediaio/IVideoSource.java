// Stand-in for the outside video/audio call SDK (RTC), written from this app's calls; it works in-process only.
package io.agora.rtc.mediaio;

/** A custom video source. The app only names the type (a field that it never sets). */
public interface IVideoSource {
}
