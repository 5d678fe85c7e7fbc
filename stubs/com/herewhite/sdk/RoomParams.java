// Stand-in for the outside whiteboard SDK, written from this app's calls; it works in-process only.
package com.herewhite.sdk;

/** Which room to join (its uuid) and the token that lets one in. */
public class RoomParams {
    final String uuid;
    final String roomToken;
    boolean disableEraseImage;

    public RoomParams(String uuid, String roomToken) {
        this.uuid = uuid;
        this.roomToken = roomToken;
    }

    public void setDisableEraseImage(boolean disableEraseImage) {
        this.disableEraseImage = disableEraseImage;
    }
}
