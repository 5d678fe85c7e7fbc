// Stand-in for the outside whiteboard SDK, written from this app's calls; it works in-process only.
package com.herewhite.sdk.domain;

/** The kind of device that draws on the board. */
public enum DeviceType {
    touch
}
