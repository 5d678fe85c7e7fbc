package com.mivevo.mifanmusic.Util;

import com.xuexiang.xaop.util.MD5Utils;

public class Encrypt {
    /** Lower-case hex MD5, as the server stores passwords: the same string as a password change stores. */
    public static String MD5(String plain) {
        return MD5Utils.encode(plain);
    }
}
