// Stand-in for the outside messaging SDK (RTM), written from this app's calls; it works in-process only.
package io.agora.rtm;

import java.util.Map;

/** Events of a client; called on the main thread. */
public interface RtmClientListener {
    void onConnectionStateChanged(int state, int reason);

    /** A peer message sent to this client's user id; peerId is the sender's user id. */
    void onMessageReceived(RtmMessage message, String peerId);

    void onTokenExpired();

    /** Some of the app's listeners do not implement this one. */
    default void onPeersOnlineStatusChanged(Map<String, Integer> peersStatus) {
    }
}
