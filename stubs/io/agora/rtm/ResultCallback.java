// Stand-in for the outside messaging SDK (RTM), written from this app's calls; it works in-process only.
package io.agora.rtm;

/** Result of a request; called on the main thread. */
public interface ResultCallback<T> {
    void onSuccess(T responseInfo);

    void onFailure(ErrorInfo errorInfo);
}
