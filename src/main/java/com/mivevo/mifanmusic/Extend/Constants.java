package com.mivevo.mifanmusic.Extend;

import com.mivevo.mifanmusic.entity.MifanTeacher;
import com.mivevo.mifanmusic.entity.User;
import com.mivevo.mifanmusic.entity.UserHomePageInfo;

/**
 * The logged-in user and the school's server address, shared by all screens.
 */
public class Constants {
    public static String BASE_URL = "https://www.music-school.example/api/";
    /** 1 logged in, 0 logged out. */
    public static int LoginState = 0;
    /** 0 student, 1 teacher, -1 logged out. */
    public static int LoginRole = -1;
    public static User LoginedStudent;
    public static MifanTeacher LoginedTeacher;
    public static String StudentSchoolImageUrl;
    public static String StudentSchoolName;

    public static User USER;
    public static UserHomePageInfo UserHomePageInfo;
    /** 2: the login also logs the message client in, which the classroom's messages need. */
    public static int ClassMode = 2;
    public static String Rtmuid;
    public static String RoomToken;
}
