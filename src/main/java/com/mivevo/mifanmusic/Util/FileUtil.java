package com.mivevo.mifanmusic.Util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hands out the sound files that the app ships in res/raw as plain files, so that a player that
 * wants a path can open them.
 */
public class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * Copies res/raw/&lt;fileName without ".mp3"&gt; into the app's files folder the first time and
     * returns the copy's absolute path, the same path on every call.
     */
    public static synchronized String getMetronomeMp3Path(Context context, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        if (!file.exists()) {
            String name = fileName.endsWith(".mp3") ? fileName.substring(0, fileName.length() - 4) : fileName;
            int resId = context.getResources().getIdentifier(name, "raw", context.getPackageName());
            if (resId == 0) {
                Log.e(TAG, "no sound file " + fileName);
            } else {
                copy(context, resId, file);
            }
        }
        return file.getAbsolutePath();
    }

    private static void copy(Context context, int resId, File target) {
        File part = new File(target.getPath() + ".part");
        try (InputStream in = context.getResources().openRawResource(resId);
             OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.e(TAG, "copy " + target.getName() + " failed", e);
            part.delete();
            return;
        }
        if (!part.renameTo(target)) {
            part.delete();
        }
    }
}
