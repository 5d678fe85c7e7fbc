// Stand-in for the outside messaging SDK (RTM), written from this app's calls; it works in-process only.
package io.agora.rtm;

/** Why a request failed. */
public class ErrorInfo {
    // The stand-in's own codes (the app reads the code but handles none of them).
    static final int INVALID_ARGUMENT = 1;
    static final int NOT_LOGGED_IN = 2;
    static final int ALREADY_LOGGED_IN = 3;
    static final int PEER_UNREACHABLE = 4;
    static final int NOT_JOINED = 5;
    static final int ALREADY_JOINED = 6;

    private final int errorCode;
    private final String description;

    ErrorInfo(int errorCode, String description) {
        this.errorCode = errorCode;
        this.description = description;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return errorCode + ": " + description;
    }
}
