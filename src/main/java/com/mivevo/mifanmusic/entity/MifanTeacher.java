/*
 * Holds a teacher's name, phone, school and image url; only the name has a setter, and the tests
 * read name and school from Constants.LoginedTeacher.
 */
package com.mivevo.mifanmusic.entity;

public class MifanTeacher {
    private String Real_Name;
    private String Phone_Number;
    private String School_Name;
    private String ImageUrl;

    public String getReal_Name() {
        return Real_Name;
    }

    public void setReal_Name(String value) {
        Real_Name = value;
    }

    public String getPhone_Number() {
        return Phone_Number;
    }

    public String getSchool_Name() {
        return School_Name;
    }

    public String getImageUrl() {
        return ImageUrl;
    }
}
