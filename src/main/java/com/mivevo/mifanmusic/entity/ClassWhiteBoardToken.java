/*
 * Holds a whiteboard token and uid as two mutable strings, set and read through plain accessors;
 * both start as null.
 */
package com.mivevo.mifanmusic.entity;

public class ClassWhiteBoardToken {
    private String whiteToken;
    private String whiteUid;

    public String getWhiteToken() {
        return whiteToken;
    }

    public void setWhiteToken(String whiteToken) {
        this.whiteToken = whiteToken;
    }

    public String getWhiteUid() {
        return whiteUid;
    }

    public void setWhiteUid(String whiteUid) {
        this.whiteUid = whiteUid;
    }
}
