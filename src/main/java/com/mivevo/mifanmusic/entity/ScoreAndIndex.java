/*
 * Pairs an integer score index with an upload string, mapped by Gson to the JSON keys ScoreIndex
 * and UploadString.
 */
package com.mivevo.mifanmusic.entity;

import com.google.gson.annotations.SerializedName;

public class ScoreAndIndex {
    @SerializedName("ScoreIndex")
    private int scoreIndex;

    public String getUploadString() {
        return uploadString;
    }

    public void setUploadString(String uploadString) {
        this.uploadString = uploadString;
    }

    /**
     * Declared below the accessors but still bound by this annotation, since Gson matches fields
     * regardless of their order in the class.
     */
    @SerializedName("UploadString")
    private String uploadString;

    public int getScoreIndex() {
        return scoreIndex;
    }

    public void setScoreIndex(int scoreIndex) {
        this.scoreIndex = scoreIndex;
    }
}
