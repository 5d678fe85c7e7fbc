package com.mivevo.mifanmusic.Util;

import android.content.res.Resources;

/**
 * Screen size in pixels.
 */
public class DeviceInfo {

    public static int getDeviceWidth(Resources resources) {
        return resources.getDisplayMetrics().widthPixels;
    }

    public static int getDeviceHeight(Resources resources) {
        return resources.getDisplayMetrics().heightPixels;
    }
}
