// Stand-in for the image picker library: starts a picker for a result.
package com.donkingliang.imageselector.utils;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the ImageSelector library: the builder starts the system's image picker for a result.
 * The answer is expected to carry the chosen file paths as a String ArrayList under SELECT_RESULT.
 */
public class ImageSelector {
    public static final String SELECT_RESULT = "select_result";

    public static ImageSelectorBuilder builder() {
        return new ImageSelectorBuilder();
    }

    public static class ImageSelectorBuilder {
        private boolean useCamera;
        private boolean single;
        private int maxSelectCount;

        public ImageSelectorBuilder useCamera(boolean useCamera) {
            this.useCamera = useCamera;
            return this;
        }

        public ImageSelectorBuilder setSingle(boolean single) {
            this.single = single;
            return this;
        }

        /** 0 or less means no limit. */
        public ImageSelectorBuilder setMaxSelectCount(int maxSelectCount) {
            this.maxSelectCount = maxSelectCount;
            return this;
        }

        public void start(Activity activity, int requestCode) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, !single);
            intent.putExtra("use_camera", useCamera);
            intent.putExtra("max_select_count", maxSelectCount);
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
