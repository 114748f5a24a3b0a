/*
 * Checks a remote version endpoint on a background thread and, when it reports a version newer
 * than the installed one, offers an upgrade dialog whose confirm button downloads the APK with a
 * progress dialog and then opens the package installer. checkUpdate reads JSON with "version" and
 * "url" fields, compares them through isNewer and hands the url to download. All UI work goes back
 * through the held Activity's runOnUiThread, and failures on either thread are only logged under
 * the "upgrade" tag.
 */
package com.ralrovex.egg.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrovex.egg.R;
import com.ralrovex.egg.constants.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

public class UpgradeApp {
    private Activity activity;

    public UpgradeApp(Activity activity) {
        this.activity = activity;
    }

    public void checkUpdate(boolean showLatest) {
        new Thread(() -> {
            try {
                // The "\\A" delimiter makes next() return the whole response body as one token; an
                // empty body throws, which the catch below logs.
                JSONObject json = new JSONObject(new Scanner(new URL(Constants.APP_SERVER + "api/v2/app/version").openStream()).useDelimiter("\\A").next());
                String version = json.getString("version");
                // Only a strictly newer remote version opens the dialog; an equal version does
                // nothing.
                if (isNewer(version, new Helper().getAppVersionName())) {
                    // optString gives "" for a missing url, and new URL("") then throws inside the
                    // download thread, where it is logged.
                    activity.runOnUiThread(() -> new AlertDialog.Builder(activity).setMessage("发现新版本 " + version + "，是否升级？")
                            .setPositiveButton("升级", (dialog, which) -> download(json.optString("url")))
                            .setNegativeButton("取消", null).show());
                }
            } catch (Exception e) {
                Log.e("upgrade", e.toString());
            }
        }).start();
    }

    // Part by part, as numbers: "1.10.0" is newer than "1.9.0".
    public static boolean isNewer(String remote, String local) {
        String[] r = remote.split("\\.");
        String[] l = local.split("\\.");
        // Runs to the longer version, with missing parts read as 0, so "1.0" and "1.0.0" compare
        // equal.
        for (int i = 0; i < r.length || i < l.length; i++) {
            // For "1.10.0" against "1.9.0", part 0 gives 1-1=0 and part 1 gives 10-9=1, so the
            // result is true; a non-numeric part throws NumberFormatException.
            int diff = (i < r.length ? Integer.parseInt(r[i]) : 0) - (i < l.length ? Integer.parseInt(l[i]) : 0);
            if (diff != 0) {
                return diff > 0;
            }
        }
        return false;
    }

    private void download(String url) {
        // Built on the calling UI thread; it cannot be cancelled, so only the dismiss at the end
        // of the worker thread closes it.
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(R.layout.upgrade_app_progress).setCancelable(false).show();
        ProgressBar progress = dialog.findViewById(R.id.progress);
        TextView progressText = dialog.findViewById(R.id.progress_text);
        // FileOutputStream truncates, so each download overwrites the previous file.
        File file = new File(Environment.getExternalStorageDirectory(), Constants.APP_NAME + ".apk");
        new Thread(() -> {
            try {
                var conn = new URL(url).openConnection();
                // getContentLength is -1 when the server sends no length, which keeps the
                // percentage at 0.
                long length = conn.getContentLength();
                long total = 0;
                try (var in = conn.getInputStream(); var out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        total += n;
                        // Computed in long before the cast, for example 8192 of 21000 bytes gives
                        // 819200/21000 = 39.
                        int percent = length > 0 ? (int) (total * 100 / length) : 0;
                        activity.runOnUiThread(() -> {
                            progress.setProgress(percent);
                            progressText.setText(percent + "%");
                        });
                    }
                }
                Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                activity.runOnUiThread(() -> activity.startActivity(intent));
            } catch (Exception e) {
                Log.e("upgrade", e.toString());
            }
            // Reached after success or after a caught Exception, so the progress dialog closes in
            // both cases.
            activity.runOnUiThread(dialog::dismiss);
        }).start();
    }
}
