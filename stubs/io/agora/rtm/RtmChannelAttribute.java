// Stand-in for the outside messaging SDK (RTM), written from this app's calls; it works in-process only.
package io.agora.rtm;

/** A channel attribute. The app only names the type (its listeners' parameter); the stand-in sets none. */
public class RtmChannelAttribute {
    RtmChannelAttribute() {
    }
}
