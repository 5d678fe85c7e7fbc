// Stand-in for the outside whiteboard SDK, written from this app's calls; it works in-process only.
package com.herewhite.sdk.domain;

/** A page of the board: a name (unique in its folder) and an optional picture. */
public class Scene {
    private String name;
    private PptPage ppt;

    public Scene() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PptPage getPpt() {
        return ppt;
    }

    public void setPpt(PptPage ppt) {
        this.ppt = ppt;
    }
}
