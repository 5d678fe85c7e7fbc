// Stand-in for the outside messaging SDK (RTM), written from this app's calls; it works in-process only.
package io.agora.rtm;

/** A member of a channel, as reported to the other members. */
public class RtmChannelMember {
    final String userId;
    final String channelId;

    RtmChannelMember(String userId, String channelId) {
        this.userId = userId;
        this.channelId = channelId;
    }

    @Override
    public String toString() {
        return userId + "@" + channelId;
    }
}
