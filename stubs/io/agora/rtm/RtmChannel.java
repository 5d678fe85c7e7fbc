// Stand-in for the outside messaging SDK (RTM), written from this app's calls; it works in-process only.
package io.agora.rtm;

import java.util.ArrayList;
import java.util.List;

/** A channel of one client: after join, it receives the other members' messages, joins and leaves. */
public class RtmChannel {
    final RtmClient client;
    private final Hub hub;
    private final String channelId;
    private final RtmChannelListener listener;
    /** The user id under which this channel has joined, or null; guarded by the hub. */
    private String memberId;

    RtmChannel(RtmClient client, Hub hub, String channelId, RtmChannelListener listener) {
        this.client = client;
        this.hub = hub;
        this.channelId = channelId;
        this.listener = listener;
    }

    public void join(ResultCallback<Void> callback) {
        synchronized (hub) {
            if (client.userId == null) {
                Hub.fail(callback, ErrorInfo.NOT_LOGGED_IN, "not logged in");
                return;
            }
            if (memberId != null) {
                Hub.fail(callback, ErrorInfo.ALREADY_JOINED, "already joined " + channelId);
                return;
            }
            memberId = client.userId;
            final RtmChannelMember me = new RtmChannelMember(memberId, channelId);
            for (final RtmChannel other : hub.othersIn(channelId, this)) {
                // Member events are posted to the main looper in this stub, unlike the Agora RTM
                // SDK, which calls its listeners on its own thread.
                Hub.post(() -> other.listener.onMemberJoined(me));
            }
            List<RtmChannel> members = hub.channels.get(channelId);
            if (members == null) {
                members = new ArrayList<>();
                hub.channels.put(channelId, members);
            }
            members.add(this);
        }
        Hub.succeed(callback);
    }

    public void leave(ResultCallback<Void> callback) {
        synchronized (hub) {
            if (memberId == null) {
                Hub.fail(callback, ErrorInfo.NOT_JOINED, "not in " + channelId);
                return;
            }
            leaveLocked();
        }
        Hub.succeed(callback);
    }

    /** Leaves the channel if it is still joined. */
    public void release() {
        synchronized (hub) {
            if (memberId != null) {
                leaveLocked();
            }
        }
    }

    public void sendMessage(RtmMessage message, ResultCallback<Void> callback) {
        synchronized (hub) {
            if (memberId == null) {
                Hub.fail(callback, ErrorInfo.NOT_JOINED, "not in " + channelId);
                return;
            }
            final RtmChannelMember from = new RtmChannelMember(memberId, channelId);
            for (final RtmChannel other : hub.othersIn(channelId, this)) {
                final RtmMessage copy = new RtmMessage();
                copy.setText(message.getText());
                Hub.post(() -> other.listener.onMessageReceived(copy, from));
            }
        }
        Hub.succeed(callback);
    }

    /** Called while holding the hub. */
    void leaveLocked() {
        List<RtmChannel> members = hub.channels.get(channelId);
        if (members != null) {
            members.remove(this);
            if (members.isEmpty()) {
                hub.channels.remove(channelId);
            }
        }
        final RtmChannelMember me = new RtmChannelMember(memberId, channelId);
        memberId = null;
        for (final RtmChannel other : hub.othersIn(channelId, this)) {
            Hub.post(() -> other.listener.onMemberLeft(me));
        }
    }
}
