// Stand-in for the outside whiteboard SDK, written from this app's calls; it works in-process only.
package com.herewhite.sdk;

import com.herewhite.sdk.domain.RoomPhase;
import com.herewhite.sdk.domain.RoomState;

/** Events of a joined room, called on the main thread. Every method does nothing until overridden. */
public abstract class AbstractRoomCallbacks {
    /** Never reported by the stand-in: an in-process room does not lose its connection. */
    public void onPhaseChanged(RoomPhase phase) {
    }

    /** The pages of the room changed (by any member, this one included). */
    public void onRoomStateChanged(RoomState modifyState) {
    }
}
