// Stand-in for the outside video/audio call SDK (RTC), written from this app's calls; it works in-process only.
package io.agora.rtc;

/** Sound effects of an engine, by id. */
public interface IAudioEffectManager {
    int preloadEffect(int soundId, String filePath);

    int playEffect(int soundId, String filePath, int loopCount, double pitch, double pan, double gain, boolean publish);
}
