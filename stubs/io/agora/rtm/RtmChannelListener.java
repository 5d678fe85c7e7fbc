// Stand-in for the outside messaging SDK (RTM), written from this app's calls; it works in-process only.
package io.agora.rtm;

import java.util.List;

/** Events of a joined channel; called on the main thread. */
public interface RtmChannelListener {
    /** Some of the app's listeners do not implement this one. */
    default void onMemberCountUpdated(int memberCount) {
    }

    /** Some of the app's listeners do not implement this one. */
    default void onAttributesUpdated(List<RtmChannelAttribute> attributes) {
    }

    /** A message that another member sent to the channel. */
    void onMessageReceived(RtmMessage message, RtmChannelMember fromMember);

    void onMemberJoined(RtmChannelMember member);

    void onMemberLeft(RtmChannelMember member);
}
