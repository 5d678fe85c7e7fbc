// Stand-in for the outside video/audio call SDK (RTC), written from this app's calls; it works in-process only.
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

/**
 * The service side of the stand-in: which engines are in which channel. There is one per application object, i.e.
 * per process (each Robolectric test has its own). Engines change it while holding it.
 */
final class Calls {
    private static final Map<Context, Calls> ALL = new WeakHashMap<>();

    private final Map<String, List<RtcEngine>> channels = new HashMap<>();

    private Calls() {
    }

    static Calls of(Context context) {
        Context app = context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        synchronized (ALL) {
            Calls calls = ALL.get(app);
            if (calls == null) {
                calls = new Calls();
                ALL.put(app, calls);
            }
            return calls;
        }
    }

    /** The engines in the channel, in joining order. */
    List<RtcEngine> in(String channel) {
        List<RtcEngine> engines = channels.get(channel);
        return engines == null ? new ArrayList<RtcEngine>() : new ArrayList<>(engines);
    }

    void add(String channel, RtcEngine engine) {
        List<RtcEngine> engines = channels.get(channel);
        if (engines == null) {
            engines = new ArrayList<>();
            channels.put(channel, engines);
        }
        engines.add(engine);
    }

    void remove(String channel, RtcEngine engine) {
        List<RtcEngine> engines = channels.get(channel);
        if (engines != null) {
            engines.remove(engine);
            if (engines.isEmpty()) {
                channels.remove(channel);
            }
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** A first video frame is decoded some time after the stream starts: reported on the main thread after it. */
    static void postDecoded(Runnable runnable) {
        DECODING.schedule(new TimerTask() {
            @Override
            public void run() {
                post(runnable);
            }
        }, 300);
    }

    private static final Timer DECODING = new Timer("first-frames", true);
}
