// Stand-in for the outside video/audio call SDK (RTC), written from this app's calls; it works in-process only.
package io.agora.rtc;

/**
 * Events of an engine. Every method does nothing until overridden. The stand-in calls them on the main thread
 * (the service calls them on a worker thread; the app's handlers move their work to the UI thread either way).
 */
public abstract class IRtcEngineEventHandler {
    public static class ClientRole {
        public static final int CLIENT_ROLE_BROADCASTER = 1;
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    /** The first frame of a user in the channel who sends video. */
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
    }

    public void onUserMuteVideo(int uid, boolean muted) {
    }

    /** A user left the channel. */
    public void onUserOffline(int uid, int reason) {
    }

    public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
    }

    /** In-process there is no network to measure, so the stand-in never reports this. */
    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
    }

    /** The stand-in plays no sound, so an effect never ends by itself and this is not reported. */
    public void onAudioEffectFinished(int soundId) {
    }
}
