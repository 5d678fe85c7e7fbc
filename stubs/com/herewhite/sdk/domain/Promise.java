// Stand-in for the outside whiteboard SDK, written from this app's calls; it works in-process only.
package com.herewhite.sdk.domain;

/** The result of an asynchronous call, given on the main thread. */
public interface Promise<T> {
    void then(T t);

    void catchEx(SDKError t);
}
