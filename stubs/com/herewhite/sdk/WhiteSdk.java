// Stand-in for the outside whiteboard SDK, written from this app's calls; it works in-process only.
package com.herewhite.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.herewhite.sdk.domain.Promise;
import com.herewhite.sdk.domain.SDKError;

/** Joins rooms for a board view. Rooms of one process with the same uuid share their pages. */
public class WhiteSdk {
    private final Board.Registry registry;
    final WhiteboardView view;
    final WhiteSdkConfiguration configuration;

    public WhiteSdk(WhiteboardView view, Context context, WhiteSdkConfiguration configuration) {
        this.registry = Board.Registry.of(context);
        this.view = view;
        this.configuration = configuration;
    }

    /** Resolves the promise with the joined room on the main looper; fails when the uuid or token is empty. */
    public void joinRoom(RoomParams params, AbstractRoomCallbacks callbacks, final Promise<Room> promise) {
        Handler main = new Handler(Looper.getMainLooper());
        if (params.uuid == null || params.uuid.isEmpty() || params.roomToken == null || params.roomToken.isEmpty()) {
            final SDKError error = new SDKError("a room needs a uuid and a token");
            main.post(() -> promise.catchEx(error));
            return;
        }
        final Room room = registry.board(params.uuid).join(callbacks);
        main.post(() -> promise.then(room));
    }
}
