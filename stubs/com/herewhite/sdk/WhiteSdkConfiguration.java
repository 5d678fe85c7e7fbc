// Stand-in for the outside whiteboard SDK, written from this app's calls; it works in-process only.
package com.herewhite.sdk;

import com.herewhite.sdk.domain.DeviceType;

/** The device kind and the zoom range of the board. */
public class WhiteSdkConfiguration {
    final DeviceType deviceType;
    final double zoomMaxScale;
    final double zoomMinScale;

    public WhiteSdkConfiguration(DeviceType deviceType, double zoomMaxScale, double zoomMinScale) {
        this.deviceType = deviceType;
        this.zoomMaxScale = zoomMaxScale;
        this.zoomMinScale = zoomMinScale;
    }
}
