/*
 * Gathers the values for a user's home page into one Gson-mapped object: class counts, a school
 * name, a nested User for the student, course history and timing values, and an image URL, each
 * with its own getter and setter.
 */
package com.mivevo.mifanmusic.entity;

import com.google.gson.annotations.SerializedName;

public class UserHomePageInfo {
    @SerializedName("ImageUrl")
    private String imageUrl;
    /**
     * The three class counts are stored independently; nothing here derives LeftClassCount from
     * AllClassCount minus UsedClassCount, so a change to one count is not reflected in the others.
     */
    @SerializedName("AllClassCount")
    private int allClassCount;
    @SerializedName("UsedClassCount")
    private int usedClassCount;
    @SerializedName("LeftClassCount")
    private int leftClassCount;
    @SerializedName("SchoolName")
    private String schoolName;
    @SerializedName("StudentInfo")
    private User studentInfo;
    @SerializedName("HistoryCourseTimes")
    private int historyCourseTimes;
    /**
     * Kept as the raw JSON string; no date parsing happens here, so its format is whatever the
     * sender supplies.
     */
    @SerializedName("NextCourseTime")
    private String nextCourseTime;

    /**
     * The annotation value must keep matching the incoming key exactly, spelling included, or Gson
     * leaves this field at 0.
     */
    @SerializedName("ExcerseTime")
    private int excerseTime;

    /**
     * Like the other int fields, this is 0 when the key is missing, which looks the same as a real
     * zero.
     */
    @SerializedName("CourseMinuteDistance")
    private int courseMinuteDistance;

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getAllClassCount() {
        return allClassCount;
    }

    public void setAllClassCount(int allClassCount) {
        this.allClassCount = allClassCount;
    }

    public int getUsedClassCount() {
        return usedClassCount;
    }

    public void setUsedClassCount(int usedClassCount) {
        this.usedClassCount = usedClassCount;
    }

    public int getLeftClassCount() {
        return leftClassCount;
    }

    public void setLeftClassCount(int leftClassCount) {
        this.leftClassCount = leftClassCount;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    public User getStudentInfo() {
        return studentInfo;
    }

    public void setStudentInfo(User studentInfo) {
        this.studentInfo = studentInfo;
    }

    public int getHistoryCourseTimes() {
        return historyCourseTimes;
    }

    public void setHistoryCourseTimes(int historyCourseTimes) {
        this.historyCourseTimes = historyCourseTimes;
    }

    public String getNextCourseTime() {
        return nextCourseTime;
    }

    public void setNextCourseTime(String nextCourseTime) {
        this.nextCourseTime = nextCourseTime;
    }

    public int getExcerseTime() {
        return excerseTime;
    }

    public void setExcerseTime(int excerseTime) {
        this.excerseTime = excerseTime;
    }

    public int getCourseMinuteDistance() {
        return courseMinuteDistance;
    }

    public void setCourseMinuteDistance(int courseMinuteDistance) {
        this.courseMinuteDistance = courseMinuteDistance;
    }
}
