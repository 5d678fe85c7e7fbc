// Stand-in for the outside messaging SDK (RTM), written from this app's calls; it works in-process only.
package io.agora.rtm;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A messaging client. A client logs in under a user id; a peer message reaches the client of this process that is
 * logged in under the peer's id, and a channel message reaches the other members of the channel in this process.
 */
public class RtmClient {
    private final Hub hub;
    private final RtmClientListener listener;
    /** The id this client is logged in under, or null; guarded by the hub. */
    String userId;

    private RtmClient(Hub hub, RtmClientListener listener) {
        this.hub = hub;
        this.listener = listener;
    }

    public static RtmClient createInstance(Context context, String appId, RtmClientListener listener) {
        return new RtmClient(Hub.of(context), listener);
    }

    /** Succeeds for a non-empty token and user id. A later login under the same id takes the id over. */
    public void login(String token, String userId, ResultCallback<Void> callback) {
        synchronized (hub) {
            if (token == null || token.isEmpty()) {
                Hub.fail(callback, ErrorInfo.INVALID_ARGUMENT, "no token");
                return;
            }
            if (userId == null || userId.isEmpty()) {
                Hub.fail(callback, ErrorInfo.INVALID_ARGUMENT, "no user id");
                return;
            }
            if (this.userId != null) {
                Hub.fail(callback, ErrorInfo.ALREADY_LOGGED_IN, "already logged in as " + this.userId);
                return;
            }
            this.userId = userId;
            hub.clients.put(userId, this);
        }
        Hub.succeed(callback);
    }

    /** Leaves every channel that this client has joined and frees its user id. */
    public void logout(ResultCallback<Void> callback) {
        synchronized (hub) {
            if (userId != null) {
                List<RtmChannel> mine = new ArrayList<>();
                for (List<RtmChannel> members : hub.channels.values()) {
                    for (RtmChannel channel : members) {
                        if (channel.client == this) {
                            mine.add(channel);
                        }
                    }
                }
                for (RtmChannel channel : mine) {
                    channel.leaveLocked();
                }
                hub.clients.remove(userId, this);
                userId = null;
            }
        }
        Hub.succeed(callback);
    }

    /** Null for an empty channel id. */
    public RtmChannel createChannel(String channelId, RtmChannelListener listener) {
        if (channelId == null || channelId.isEmpty()) {
            return null;
        }
        return new RtmChannel(this, hub, channelId, listener);
    }

    public RtmMessage createMessage() {
        return new RtmMessage();
    }

    public void sendMessageToPeer(String peerId, RtmMessage message, ResultCallback<Void> callback) {
        sendMessageToPeer(peerId, message, null, callback);
    }

    /** Fails when this client is not logged in or no client of this process is logged in under peerId. */
    public void sendMessageToPeer(String peerId, RtmMessage message, SendMessageOptions options,
                                  ResultCallback<Void> callback) {
        final RtmClient peer;
        final String from;
        synchronized (hub) {
            from = userId;
            if (from == null) {
                Hub.fail(callback, ErrorInfo.NOT_LOGGED_IN, "not logged in");
                return;
            }
            peer = peerId == null ? null : hub.clients.get(peerId);
            if (peer == null) {
                Hub.fail(callback, ErrorInfo.PEER_UNREACHABLE, "peer " + peerId + " is not logged in");
                return;
            }
        }
        final RtmMessage copy = new RtmMessage();
        copy.setText(message.getText());
        Hub.post(() -> peer.listener.onMessageReceived(copy, from));
        Hub.succeed(callback);
    }
}
