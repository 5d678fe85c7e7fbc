// Stand-in for the outside messaging SDK (RTM), written from this app's calls; it works in-process only.
package io.agora.rtm;

/** Options of a peer message. In-process there is no store for offline peers, so a message to one fails either way. */
public class SendMessageOptions {
    public boolean enableOfflineMessaging;
}
