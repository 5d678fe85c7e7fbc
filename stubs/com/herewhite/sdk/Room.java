// Stand-in for the outside whiteboard SDK, written from this app's calls; it works in-process only.
package com.herewhite.sdk;

import android.os.Handler;
import android.os.Looper;

import com.herewhite.sdk.domain.MemberState;
import com.herewhite.sdk.domain.Promise;
import com.herewhite.sdk.domain.SDKError;
import com.herewhite.sdk.domain.Scene;
import com.herewhite.sdk.domain.SceneState;
import com.herewhite.sdk.domain.ViewMode;

/**
 * A joined room. Its pages are those of every room of the process joined with the same uuid; changing them is
 * reported to all of those rooms. After disconnect the room changes nothing and hears nothing.
 * The member's own settings are kept in package-private fields (nothing in the app reads them back).
 */
public class Room {
    private final Board board;
    final AbstractRoomCallbacks callbacks;
    MemberState memberState;
    ViewMode viewMode;
    boolean cameraTransformDisabled;

    Room(Board board, AbstractRoomCallbacks callbacks) {
        this.board = board;
        this.callbacks = callbacks;
    }

    public SceneState getSceneState() {
        return board.sceneState();
    }

    /** The pages of the current folder. */
    public Scene[] getScenes() {
        return board.sceneState().getScenes();
    }

    public void putScenes(String dir, Scene[] scenes, int index) {
        board.putScenes(this, dir, scenes, index);
    }

    public void setScenePath(String path) {
        board.setScenePath(this, path);
    }

    public void setSceneIndex(Integer index, final Promise<Boolean> promise) {
        Handler main = new Handler(Looper.getMainLooper());
        if (board.setSceneIndex(this, index)) {
            main.post(() -> promise.then(Boolean.TRUE));
        } else {
            final SDKError error = new SDKError("no page at index " + index);
            main.post(() -> promise.catchEx(error));
        }
    }

    public void removeScenes(String path) {
        board.removeScenes(this, path);
    }

    public synchronized void setMemberState(MemberState memberState) {
        this.memberState = memberState;
    }

    public synchronized void setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
    }

    public synchronized void disableCameraTransform(boolean disable) {
        this.cameraTransformDisabled = disable;
    }

    public void disconnect() {
        board.leave(this);
    }

    public void disconnect(final Promise<Object> promise) {
        board.leave(this);
        new Handler(Looper.getMainLooper()).post(() -> promise.then(null));
    }
}
