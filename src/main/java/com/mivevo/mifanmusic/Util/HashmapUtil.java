package com.mivevo.mifanmusic.Util;

import java.util.UUID;

public class HashmapUtil {
    /** A new id on each call, usable as a message user id and as a file name. */
    public static String getUid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
