// Stand-in for the outside video/audio call SDK (RTC), written from this app's calls; it works in-process only.
package io.agora.rtc.video;

import android.view.View;

/** Where the video of a user (uid 0: the local one) is shown. */
public class VideoCanvas {
    public static final int RENDER_MODE_HIDDEN = 1;
    public static final int RENDER_MODE_FIT = 2;

    public View view;
    public int renderMode;
    public int uid;

    public VideoCanvas(View view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
