// Stand-in for the outside whiteboard SDK, written from this app's calls; it works in-process only.
package com.herewhite.sdk.domain;

/** Whether a member's view follows the presenter's or is followed by the others. */
public enum ViewMode {
    Follower,
    Broadcaster
}
