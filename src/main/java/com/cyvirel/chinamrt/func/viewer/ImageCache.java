/*
 * Stores bitmaps in the app's internal or external cache folder and reads them back. Each bitmap
 * is kept as a PNG file named after its URL. Both methods get the path from cacheFile, so a bitmap
 * saved with one external setting is found only when it is loaded with the same setting.
 */
package com.cyvirel.chinamrt.func.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Keeps downloaded bitmaps in the app's cache folder, one PNG file per URL; external picks the
 * external cache folder instead.
 */
public class ImageCache {

    public static Bitmap loadBitmap(Context context, String url, boolean external) {
        File file = cacheFile(context, url, external);
        // A missing cache folder and a file not yet saved both give null, so callers cannot tell
        // them apart.
        if (file == null || !file.exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getPath());
    }

    public static void saveBitmap(Context context, String url, Bitmap bitmap, boolean external) {
        File file = cacheFile(context, url, external);
        if (file == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static File cacheFile(Context context, String url, boolean external) {
        File dir = external ? context.getExternalCacheDir() : context.getCacheDir();
        if (dir == null) {
            return null;
        }
        try {
            // URL-encoding turns slashes and colons into %-escapes, so the whole URL becomes one
            // file name: "a/b" becomes "a%2Fb.png".
            return new File(dir, URLEncoder.encode(url, "UTF-8") + ".png");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
