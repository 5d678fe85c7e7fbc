// Stand-in for the outside whiteboard SDK, written from this app's calls; it works in-process only.
package com.herewhite.sdk.domain;

/** A picture that a scene shows as its background, with its size. */
public class PptPage {
    private final String src;
    private final Double width;
    private final Double height;

    public PptPage(String src, Double width, Double height) {
        this.src = src;
        this.width = width;
        this.height = height;
    }

    public String getSrc() {
        return src;
    }
}
