// Stand-in for the outside messaging SDK (RTM), written from this app's calls; it works in-process only.
package io.agora.rtm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The service side of the stand-in: which client is logged in under which user id, and which channels have joined
 * members. There is one per application object, i.e. per process (each Robolectric test has its own). Every
 * change is made while holding the hub; every callback is posted to the main looper.
 */
final class Hub {
    private static final Map<Context, Hub> HUBS = new WeakHashMap<>();

    final Map<String, RtmClient> clients = new HashMap<>();
    final Map<String, List<RtmChannel>> channels = new HashMap<>();

    private Hub() {
    }

    static Hub of(Context context) {
        Context app = context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        synchronized (HUBS) {
            Hub hub = HUBS.get(app);
            if (hub == null) {
                hub = new Hub();
                HUBS.put(app, hub);
            }
            return hub;
        }
    }

    /** The joined channels of this id, other than the given one. */
    List<RtmChannel> othersIn(String channelId, RtmChannel except) {
        List<RtmChannel> others = new ArrayList<>();
        List<RtmChannel> members = channels.get(channelId);
        if (members != null) {
            for (RtmChannel channel : members) {
                if (channel != except) {
                    others.add(channel);
                }
            }
        }
        return others;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static void succeed(final ResultCallback<Void> callback) {
        if (callback != null) {
            post(() -> callback.onSuccess(null));
        }
    }

    static void fail(final ResultCallback<?> callback, int code, String description) {
        if (callback != null) {
            final ErrorInfo error = new ErrorInfo(code, description);
            post(() -> callback.onFailure(error));
        }
    }
}
