// Stand-in for the outside whiteboard SDK, written from this app's calls; it works in-process only.
package com.herewhite.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.herewhite.sdk.domain.RoomState;
import com.herewhite.sdk.domain.Scene;
import com.herewhite.sdk.domain.SceneState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The service side of one room uuid: its pages, by folder, and the current page, shared by every room joined with
 * that uuid in the process. A new board has one empty page, "/init". A page's path is its folder and its name,
 * e.g. "/ppt/abc". Every change is reported to each joined room through onRoomStateChanged on the main looper.
 */
final class Board {
    /** The boards of one process (one application object; each Robolectric test has its own). */
    static final class Registry {
        private static final Map<Context, Registry> ALL = new WeakHashMap<>();
        private final Map<String, Board> boards = new HashMap<>();

        static Registry of(Context context) {
            Context app = context.getApplicationContext();
            if (app == null) {
                app = context;
            }
            synchronized (ALL) {
                Registry registry = ALL.get(app);
                if (registry == null) {
                    registry = new Registry();
                    ALL.put(app, registry);
                }
                return registry;
            }
        }

        synchronized Board board(String uuid) {
            Board board = boards.get(uuid);
            if (board == null) {
                board = new Board();
                boards.put(uuid, board);
            }
            return board;
        }
    }

    private static final String ROOT = "/";
    private static final String FIRST_PAGE = "init";

    /** Folder ("/" or e.g. "/ppt") to its pages, in order. */
    private final Map<String, List<Scene>> folders = new LinkedHashMap<>();
    private String currentPath;
    private final List<Room> rooms = new ArrayList<>();

    private Board() {
        addFirstPage();
    }

    synchronized Room join(AbstractRoomCallbacks callbacks) {
        Room room = new Room(this, callbacks);
        rooms.add(room);
        return room;
    }

    synchronized void leave(Room room) {
        rooms.remove(room);
    }

    synchronized SceneState sceneState() {
        String folder = folderOf(currentPath);
        List<Scene> pages = folders.get(folder);
        Scene[] copies = new Scene[pages.size()];
        int index = -1;
        for (int i = 0; i < copies.length; i++) {
            copies[i] = copy(pages.get(i));
            if (pathOf(folder, copies[i].getName()).equals(currentPath)) {
                index = i;
            }
        }
        return new SceneState(copies, currentPath, index);
    }

    /** Inserts copies of the pages into the folder at the index (kept within the folder's bounds). */
    synchronized void putScenes(Room room, String dir, Scene[] scenes, int index) {
        if (!rooms.contains(room)) {
            return;
        }
        String folder = normalise(dir);
        List<Scene> pages = folders.get(folder);
        if (pages == null) {
            pages = new ArrayList<>();
            folders.put(folder, pages);
        }
        int at = Math.max(0, Math.min(index, pages.size()));
        for (Scene scene : scenes) {
            pages.add(at++, copy(scene));
        }
        changed();
    }

    /** Moves to the page at the path, if there is one. */
    synchronized void setScenePath(Room room, String path) {
        if (rooms.contains(room) && find(path) >= 0) {
            currentPath = path;
            changed();
        }
    }

    /** Moves to the page at the index in the current folder; false if there is none. */
    synchronized boolean setSceneIndex(Room room, int index) {
        String folder = folderOf(currentPath);
        List<Scene> pages = folders.get(folder);
        if (!rooms.contains(room) || index < 0 || index >= pages.size()) {
            return false;
        }
        currentPath = pathOf(folder, pages.get(index).getName());
        changed();
        return true;
    }

    /**
     * Removes the page at the path, or the folder at the path with everything under it. If the current page is
     * gone, the page now at its index in its folder becomes current (the last one if it was last), else the first
     * page left; if no page is left, the board starts again with an empty "/init".
     */
    synchronized void removeScenes(Room room, String path) {
        if (!rooms.contains(room)) {
            return;
        }
        String oldFolder = folderOf(currentPath);
        int oldIndex = find(currentPath);
        int found = find(path);
        if (found >= 0) {
            String folder = folderOf(path);
            folders.get(folder).remove(found);
            if (folders.get(folder).isEmpty()) {
                folders.remove(folder);
            }
        } else {
            String gone = normalise(path);
            Iterator<String> it = folders.keySet().iterator();
            while (it.hasNext()) {
                String folder = it.next();
                if (gone.equals(ROOT) || folder.equals(gone) || folder.startsWith(gone + "/")) {
                    it.remove();
                }
            }
        }
        if (find(currentPath) < 0) {
            List<Scene> pages = folders.get(oldFolder);
            if (pages != null) {
                currentPath = pathOf(oldFolder, pages.get(Math.min(oldIndex, pages.size() - 1)).getName());
            } else if (!folders.isEmpty()) {
                Map.Entry<String, List<Scene>> first = folders.entrySet().iterator().next();
                currentPath = pathOf(first.getKey(), first.getValue().get(0).getName());
            } else {
                addFirstPage();
            }
        }
        changed();
    }

    private void addFirstPage() {
        Scene first = new Scene();
        first.setName(FIRST_PAGE);
        List<Scene> pages = new ArrayList<>();
        pages.add(first);
        folders.put(ROOT, pages);
        currentPath = pathOf(ROOT, FIRST_PAGE);
    }

    /** Index of the page at the path in its folder, or -1. */
    private int find(String path) {
        if (path == null) {
            return -1;
        }
        List<Scene> pages = folders.get(folderOf(path));
        if (pages != null) {
            String name = path.substring(path.lastIndexOf('/') + 1);
            for (int i = 0; i < pages.size(); i++) {
                if (name.equals(pages.get(i).getName())) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void changed() {
        final RoomState state = new RoomState(sceneState());
        Handler main = new Handler(Looper.getMainLooper());
        for (Room room : rooms) {
            final AbstractRoomCallbacks callbacks = room.callbacks;
            main.post(() -> callbacks.onRoomStateChanged(state));
        }
    }

    private static Scene copy(Scene scene) {
        Scene copy = new Scene();
        copy.setName(scene.getName());
        copy.setPpt(scene.getPpt());
        return copy;
    }

    private static String normalise(String folder) {
        if (folder == null || folder.isEmpty()) {
            return ROOT;
        }
        if (!folder.startsWith("/")) {
            folder = "/" + folder;
        }
        while (folder.length() > 1 && folder.endsWith("/")) {
            folder = folder.substring(0, folder.length() - 1);
        }
        return folder;
    }

    private static String folderOf(String path) {
        int slash = path.lastIndexOf('/');
        return slash <= 0 ? ROOT : path.substring(0, slash);
    }

    private static String pathOf(String folder, String name) {
        return ROOT.equals(folder) ? ROOT + name : folder + "/" + name;
    }
}
