// Stand-in for the outside video/audio call SDK (RTC), written from this app's calls; it works in-process only.
package io.agora.rtc;

import android.content.Context;
import android.view.SurfaceView;

import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A call engine. Engines of one process that join the same channel see each other: each is told of the others
 * (onUserJoined), of their first video frame while they send video (onFirstRemoteVideoDecoded), of their camera
 * being turned off or on (onUserMuteVideo) and of their leaving (onUserOffline). No media flows. Every event is
 * posted to the main looper.
 *
 * <p>The fields hold what the app has set; nothing in the app reads them back, so they are package-private.
 */
public class RtcEngine {
    static final int ERR_INVALID_ARGUMENT = -2;
    static final int ERR_REFUSED = -5;
    static final int ERR_NOT_INITIALIZED = -7;

    private static final VideoEncoderConfiguration.VideoDimensions DEFAULT_DIMENSIONS =
            new VideoEncoderConfiguration.VideoDimensions(640, 360);
    /** Engines that are not destroyed; weakly held, so a dropped engine is dropped here too. */
    private static final Map<RtcEngine, Boolean> LIVE = new WeakHashMap<>();
    private static final Random UIDS = new Random();

    private final Calls calls;
    private final IRtcEngineEventHandler handler;
    final AudioEffects effects = new AudioEffects();

    int channelProfile;
    int clientRole = IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_BROADCASTER;
    boolean dualStreamMode;
    int audioProfile;
    int audioScenario;
    VideoEncoderConfiguration encoderConfiguration;
    boolean videoEnabled;
    boolean previewing;
    VideoCanvas localCanvas;
    final Map<Integer, VideoCanvas> remoteCanvases = new HashMap<>();
    /** uid to {render mode, mirror mode}. */
    final Map<Integer, int[]> remoteRenderModes = new HashMap<>();
    String channel;
    int uid;
    boolean localVideoMuted;
    boolean localAudioMuted;
    final Set<Integer> remoteVideoMuted = new HashSet<>();
    final Set<Integer> remoteAudioMuted = new HashSet<>();
    boolean frontCamera = true;
    String parameters;
    float exposureX;
    float exposureY;
    boolean destroyed;
    private boolean localFrameReported;
    /** Users of the channel whose first video frame has been reported to this engine. */
    private final Set<Integer> decoded = new HashSet<>();

    private RtcEngine(Calls calls, IRtcEngineEventHandler handler) {
        this.calls = calls;
        this.handler = handler;
    }

    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        RtcEngine engine = new RtcEngine(Calls.of(context), handler);
        synchronized (LIVE) {
            LIVE.put(engine, Boolean.TRUE);
        }
        return engine;
    }

    /**
     * The service keeps one engine per process. Here several screens of one process may each hold one, so this
     * destroys the engines that are not in a channel (every caller leaves its channel first): they stop their
     * effects and ignore later calls.
     */
    public static void destroy() {
        synchronized (LIVE) {
            for (RtcEngine engine : new ArrayList<>(LIVE.keySet())) {
                synchronized (engine.calls) {
                    if (engine.channel == null) {
                        engine.destroyed = true;
                        engine.effects.stopAll();
                        LIVE.remove(engine);
                    }
                }
            }
        }
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    public IAudioEffectManager getAudioEffectManager() {
        return effects;
    }

    public int setChannelProfile(int profile) {
        synchronized (calls) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            channelProfile = profile;
        }
        return 0;
    }

    public int setClientRole(int role) {
        synchronized (calls) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            clientRole = role;
        }
        return 0;
    }

    public int enableDualStreamMode(boolean enabled) {
        synchronized (calls) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            dualStreamMode = enabled;
        }
        return 0;
    }

    public int setAudioProfile(int profile, int scenario) {
        synchronized (calls) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            audioProfile = profile;
            audioScenario = scenario;
        }
        return 0;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration configuration) {
        synchronized (calls) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            encoderConfiguration = configuration;
        }
        return 0;
    }

    public int setParameters(String json) {
        synchronized (calls) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            parameters = json;
        }
        return 0;
    }

    /** Starts sending video once the engine is in a channel; the others are shown its first frame. */
    public int enableVideo() {
        synchronized (calls) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            videoEnabled = true;
            reportFirstLocalFrame();
            if (channel != null) {
                for (RtcEngine other : calls.in(channel)) {
                    if (other != this) {
                        showVideo(this, other);
                    }
                }
            }
        }
        return 0;
    }

    public int startPreview() {
        synchronized (calls) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            previewing = true;
            reportFirstLocalFrame();
        }
        return 0;
    }

    public int setupLocalVideo(VideoCanvas canvas) {
        synchronized (calls) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            localCanvas = canvas;
        }
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas canvas) {
        synchronized (calls) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            remoteCanvases.put(canvas.uid, canvas);
        }
        return 0;
    }

    public int setRemoteRenderMode(int uid, int renderMode, int mirrorMode) {
        synchronized (calls) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            remoteRenderModes.put(uid, new int[]{renderMode, mirrorMode});
        }
        return 0;
    }

    /**
     * Joins the channel as optionalUid (a uid is picked when it is 0) and reports onJoinChannelSuccess; the engines
     * already in the channel and this one are told of each other.
     */
    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        synchronized (calls) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            if (channelName == null || channelName.isEmpty()) {
                return ERR_INVALID_ARGUMENT;
            }
            if (channel != null) {
                return ERR_REFUSED;
            }
            int id = optionalUid;
            while (id == 0 || (optionalUid == 0 && uidTaken(channelName, id))) {
                id = 1 + UIDS.nextInt(Integer.MAX_VALUE - 1);
            }
            channel = channelName;
            uid = id;
            decoded.clear();
            final String joined = channelName;
            final int me = id;
            final IRtcEngineEventHandler mine = handler;
            Calls.post(() -> mine.onJoinChannelSuccess(joined, me, 0));
            reportFirstLocalFrame();
            for (RtcEngine other : calls.in(channelName)) {
                final int theirs = other.uid;
                final IRtcEngineEventHandler their = other.handler;
                Calls.post(() -> their.onUserJoined(me, 0));
                Calls.post(() -> mine.onUserJoined(theirs, 0));
                showVideo(this, other);
                showVideo(other, this);
            }
            calls.add(channelName, this);
        }
        return 0;
    }

    /** The others in the channel are told through onUserOffline. */
    public int leaveChannel() {
        synchronized (calls) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            if (channel == null) {
                return 0;
            }
            calls.remove(channel, this);
            final int me = uid;
            for (RtcEngine other : calls.in(channel)) {
                other.decoded.remove(me);
                final IRtcEngineEventHandler their = other.handler;
                // Reason 0: the user left.
                Calls.post(() -> their.onUserOffline(me, 0));
            }
            channel = null;
            decoded.clear();
        }
        return 0;
    }

    /** The others in the channel are told through onUserMuteVideo when the state changes. */
    public int muteLocalVideoStream(boolean muted) {
        synchronized (calls) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            if (localVideoMuted == muted) {
                return 0;
            }
            localVideoMuted = muted;
            if (channel != null) {
                final int me = uid;
                for (RtcEngine other : calls.in(channel)) {
                    if (other == this) {
                        continue;
                    }
                    final IRtcEngineEventHandler their = other.handler;
                    Calls.post(() -> their.onUserMuteVideo(me, muted));
                    if (!muted) {
                        showVideo(this, other);
                    }
                }
            }
        }
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        synchronized (calls) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            localAudioMuted = muted;
        }
        return 0;
    }

    /** Stops or resumes receiving a user's video; on resuming, its first frame is reported if it was not yet. */
    public int muteRemoteVideoStream(int uid, boolean muted) {
        synchronized (calls) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            if (muted) {
                remoteVideoMuted.add(uid);
            } else {
                remoteVideoMuted.remove(uid);
                if (channel != null) {
                    for (RtcEngine other : calls.in(channel)) {
                        if (other != this && other.uid == uid) {
                            showVideo(other, this);
                        }
                    }
                }
            }
        }
        return 0;
    }

    public int muteRemoteAudioStream(int uid, boolean muted) {
        synchronized (calls) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            if (muted) {
                remoteAudioMuted.add(uid);
            } else {
                remoteAudioMuted.remove(uid);
            }
        }
        return 0;
    }

    public int switchCamera() {
        synchronized (calls) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            frontCamera = !frontCamera;
        }
        return 0;
    }

    public boolean isCameraExposurePositionSupported() {
        return true;
    }

    public int setCameraExposurePosition(float x, float y) {
        synchronized (calls) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            exposureX = x;
            exposureY = y;
        }
        return 0;
    }

    /** Holding calls. */
    private boolean uidTaken(String channelName, int id) {
        for (RtcEngine other : calls.in(channelName)) {
            if (other.uid == id) {
                return true;
            }
        }
        return false;
    }

    /** Holding calls: the camera's first frame, once video is on and the preview or a call has started. */
    private void reportFirstLocalFrame() {
        if (videoEnabled && (previewing || channel != null) && !localFrameReported) {
            localFrameReported = true;
            final int width = dimensions().width;
            final int height = dimensions().height;
            final IRtcEngineEventHandler mine = handler;
            Calls.post(() -> mine.onFirstLocalVideoFrame(width, height, 0));
        }
    }

    private VideoEncoderConfiguration.VideoDimensions dimensions() {
        if (encoderConfiguration != null && encoderConfiguration.dimensions != null) {
            return encoderConfiguration.dimensions;
        }
        return DEFAULT_DIMENSIONS;
    }

    /** Holding calls: tells {@code to} of the first frame of {@code from}, if from sends video and to takes it. */
    private static void showVideo(RtcEngine from, RtcEngine to) {
        if (from.videoEnabled && !from.localVideoMuted && !to.remoteVideoMuted.contains(from.uid)
                && to.decoded.add(from.uid)) {
            final int width = from.dimensions().width;
            final int height = from.dimensions().height;
            final int theirs = from.uid;
            final IRtcEngineEventHandler target = to.handler;
            Calls.postDecoded(() -> {
                boolean still;
                synchronized (to.calls) {
                    still = !to.destroyed && to.decoded.contains(theirs);
                }
                if (still) {
                    target.onFirstRemoteVideoDecoded(theirs, width, height, 0);
                }
            });
        }
    }
}
