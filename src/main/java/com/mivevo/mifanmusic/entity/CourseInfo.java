/*
 * Read-only holder for one lesson's room, time and names, with no setters, so its fields are
 * filled by reflection, as the tests do with Gson on a JSON object whose keys match the field
 * names. It is Serializable, which lets it ride in an Intent extra, as the classroom test passes
 * it.
 */
package com.mivevo.mifanmusic.entity;

import java.io.Serializable;

public class CourseInfo implements Serializable {
    /**
     * Field names match the JSON keys exactly, case included; renaming one leaves it 0 or null
     * after a Gson parse.
     */
    private long Id;
    private int CourseType;
    private String WhiteRoomUuId;
    private String WhiteRoomToken;
    private int StartHour;
    private int StartMinute;
    private String ClassDate;
    /**
     * The tests put a full yyyy-MM-dd HH:mm:ss timestamp here.
     */
    private String ClassTime;
    private String ClassEndTime;
    private String TeacherName;
    private String StudentName;

    public long getId() {
        return Id;
    }

    public int getCourseType() {
        return CourseType;
    }

    public String getWhiteRoomUuId() {
        return WhiteRoomUuId;
    }

    public String getWhiteRoomToken() {
        return WhiteRoomToken;
    }

    public int getStartHour() {
        return StartHour;
    }

    public int getStartMinute() {
        return StartMinute;
    }

    public String getClassDate() {
        return ClassDate;
    }

    public String getClassTime() {
        return ClassTime;
    }

    public String getClassEndTime() {
        return ClassEndTime;
    }

    public String getTeacherName() {
        return TeacherName;
    }

    public String getStudentName() {
        return StudentName;
    }
}
