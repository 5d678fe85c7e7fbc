// Stand-in for the outside whiteboard SDK, written from this app's calls; it works in-process only.
package com.herewhite.sdk.domain;

/** Why a call failed. */
public class SDKError extends Exception {
    public SDKError(String message) {
        super(message);
    }
}
