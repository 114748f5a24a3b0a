/*
 * Small utilities: a fixed app version string, and getBitmap. getBitmap picks a source from the
 * form of its argument, decodes it with BitmapFactory and returns null on any failure.
 */
package com.ralrovex.egg.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Helper {

    public Helper() {
    }

    public String getAppVersionName() {
        return "1.5.0";
    }

    // Loads a bitmap from an http(s) URL, an "external://" path relative to external storage,
    // or a plain file path; returns null on failure.
    public Bitmap getBitmap(String url) {
        HttpURLConnection conn = null;
        try {
            InputStream is;
            if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
                conn = (HttpURLConnection) new URL(url).openConnection();
                is = conn.getInputStream();
            } else if (url.startsWith("external://")) {
                String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/" + url.substring("external://".length());
                is = new FileInputStream(path);
            } else {
                is = new FileInputStream(url);
            }
            // decodeStream returns null for data it cannot decode, so callers get null here too,
            // without an exception.
            Bitmap bmp = BitmapFactory.decodeStream(is);
            is.close();
            return bmp;
        } catch (Exception e) {
            Log.e("BMP E", e.toString());
            return null;
        } finally {
            // Runs on success and on failure; only the HTTP branch sets conn, so file reads skip
            // it.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
