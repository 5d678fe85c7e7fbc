package com.mivevo.mifanmusic.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivevo.mifanmusic.entity.User;

/**
 * Keeps the logged-in student's fields in the SharedPreferences file "user_info".
 */
public class SharedPreferencesUtils {

    private static final String USER_INFO = "user_info";

    /**
     * Writes every field of the user; returns whether the write was committed.
     */
    public static boolean saveUserInfo(Context context, User user) {
        if (context == null || user == null) {
            return false;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE).edit();
        editor.putInt("Id", user.getId());
        editor.putString("Login_Name", user.getLogin_Name());
        editor.putString("Nick_Name", user.getNick_Name());
        editor.putString("Phone_Number", user.getPhone_Number());
        editor.putString("Head_Image_Url", user.getHead_Image_Url());
        editor.putString("Real_Name", user.getReal_Name());
        editor.putInt("ShopId", user.getShopId());
        return editor.commit();
    }
}
