// Stand-in for the outside whiteboard SDK, written from this app's calls; it works in-process only.
package com.herewhite.sdk.domain;

/**
 * Phases of a room's connection that the app reacts to. An in-process room never loses its connection, so the
 * stand-in reports no phase.
 */
public enum RoomPhase {
    disconnecting,
    disconnected
}
