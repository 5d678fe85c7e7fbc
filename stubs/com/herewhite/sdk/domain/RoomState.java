// Stand-in for the outside whiteboard SDK, written from this app's calls; it works in-process only.
package com.herewhite.sdk.domain;

/** What changed in a room, as reported to its callbacks. */
public class RoomState {
    private final SceneState sceneState;

    public RoomState(SceneState sceneState) {
        this.sceneState = sceneState;
    }

    public SceneState getSceneState() {
        return sceneState;
    }
}
