// Stand-in for the outside video/audio call SDK (RTC), written from this app's calls; it works in-process only.
package io.agora.rtc.mediaio;

import android.content.Context;
import android.view.TextureView;

/** A view that renders video. The app only names the type (a field that it never sets). */
public class AgoraTextureView extends TextureView {
    public AgoraTextureView(Context context) {
        super(context);
    }
}
