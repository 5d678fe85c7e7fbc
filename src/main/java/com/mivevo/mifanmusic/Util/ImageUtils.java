package com.mivevo.mifanmusic.Util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Picture helpers: a smaller JPEG copy for upload, the EXIF rotation of a photo, and the sizing of a
 * score picture for the screen.
 */
public class ImageUtils {

    /** Longest side of a compressed copy, in pixels. */
    private static final int MAX_SIDE = 1280;
    private static final int JPEG_QUALITY = 80;

    /**
     * Writes an upright JPEG copy of the picture, at most MAX_SIDE pixels on its longest side, into
     * the app's cache folder and returns it. Throws when the file is not a picture or cannot be written.
     */
    public static File compressImage(String path, Context context) throws IOException {
        if (path == null || !new File(path).isFile()) {
            throw new IOException("no such picture: " + path);
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int sampleSize = 1;
        while (bounds.outWidth / (sampleSize * 2) >= MAX_SIDE || bounds.outHeight / (sampleSize * 2) >= MAX_SIDE) {
            sampleSize *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new IOException("not a picture: " + path);
        }
        int degree = getBitmapDegree(path);
        if (degree != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        File dir = new File(context.getCacheDir(), "compressed");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File file = File.createTempFile("img_", ".jpeg", dir);
        FileOutputStream out = new FileOutputStream(file);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                throw new IOException("cannot compress " + path);
            }
            out.flush();
        } finally {
            out.close();
        }
        return file;
    }

    /** The rotation recorded in the picture's EXIF data: 0, 90, 180 or 270; 0 when there is none. */
    public static int getBitmapDegree(String path) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * Turns the picture by degree (clockwise) and, when it is then larger than width x height, scales it
     * down to fit inside, keeping its proportions. Returns null for a null picture.
     */
    public static Bitmap rotateBitmapByDegree(Bitmap bitmap, int degree, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        boolean turned = degree % 180 != 0;
        float rotatedWidth = turned ? bitmap.getHeight() : bitmap.getWidth();
        float rotatedHeight = turned ? bitmap.getWidth() : bitmap.getHeight();
        float scale = 1f;
        if (width > 0 && height > 0 && rotatedWidth > 0 && rotatedHeight > 0) {
            scale = Math.min(1f, Math.min(width / rotatedWidth, height / rotatedHeight));
        }
        matrix.postScale(scale, scale);
        if (degree % 360 == 0 && scale == 1f) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Draws the picture on a new canvas as wide as bounds, keeping its proportions, so it fills the
     * screen width; the height follows (a long page is scrolled). Returns null for a null picture.
     */
    public static Bitmap scaleCanvas(Bitmap bitmap, Rect bounds) {
        if (bitmap == null) {
            return null;
        }
        int width = bounds.width();
        if (width <= 0 || bitmap.getWidth() <= 0) {
            return bitmap;
        }
        int height = Math.max(1, (int) ((long) bitmap.getHeight() * width / bitmap.getWidth()));
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }
}
