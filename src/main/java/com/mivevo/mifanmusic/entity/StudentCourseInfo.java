/*
 * Read-only holder for a student's whiteboard token and uuid, name and two ids; RtmStudentId is a
 * string kept apart from the integer StudentId.
 */
package com.mivevo.mifanmusic.entity;

public class StudentCourseInfo {
    private String WhiteToken;
    private String WhiteUuid;
    private int StudentId;
    private String StudentName;
    private String RtmStudentId;

    public String getWhiteToken() {
        return WhiteToken;
    }

    public String getWhiteUuid() {
        return WhiteUuid;
    }

    public int getStudentId() {
        return StudentId;
    }

    public String getStudentName() {
        return StudentName;
    }

    public String getRtmStudentId() {
        return RtmStudentId;
    }
}
