// Stand-in for the outside video/audio call SDK (RTC), written from this app's calls; it works in-process only.
package io.agora.rtc;

import java.util.HashMap;
import java.util.Map;

/** Keeps the preloaded effects and the ones that are playing (no sound is made, so a played effect stays playing). */
class AudioEffects implements IAudioEffectManager {
    /** Effect id to file path. */
    final Map<Integer, String> preloaded = new HashMap<>();
    /** Effect id to file path of the effects that are playing. */
    final Map<Integer, String> playing = new HashMap<>();

    @Override
    public synchronized int preloadEffect(int soundId, String filePath) {
        if (filePath == null) {
            return RtcEngine.ERR_INVALID_ARGUMENT;
        }
        preloaded.put(soundId, filePath);
        return 0;
    }

    @Override
    public synchronized int playEffect(int soundId, String filePath, int loopCount, double pitch, double pan,
                                       double gain, boolean publish) {
        if (filePath == null) {
            return RtcEngine.ERR_INVALID_ARGUMENT;
        }
        playing.put(soundId, filePath);
        return 0;
    }

    synchronized void stopAll() {
        playing.clear();
    }
}
