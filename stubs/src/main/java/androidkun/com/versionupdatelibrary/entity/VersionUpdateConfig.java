/*
 * Stand-in for the version-update library's download settings, which no registry serves, with
 * the calls that WelcomeActivity and AboutActivity make. It downloads the file at the URL it is
 * given into the app's download folder on a worker thread, showing its progress in a notification.
 */
package androidkun.com.versionupdatelibrary.entity;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Keeps chained settings in one shared instance. startDownLoad needs a context and a non-empty
 * URL, and it ignores calls while a download is still running. It copies the context and URL, then
 * starts a worker thread that clears the busy flag when it ends. The file is saved under the URL's
 * last segment without its query, or "update.apk" if that is empty, in the external Downloads
 * folder or else the internal files folder. The notification is updated on each new percent. At
 * the end it shows the file's path, or on failure the exception, after deleting the file.
 */
public class VersionUpdateConfig {

    private static final String TAG = "VersionUpdate";
    private static final String CHANNEL = "version_update";
    private static final int NOTIFICATION_ID = 0x7e57;
    private static final VersionUpdateConfig INSTANCE = new VersionUpdateConfig();

    private Context context;
    private String url;
    private String newVersion = "";
    private int iconRes;
    private int smallIconRes;
    private String title = "";
    private volatile boolean downloading;

    public static VersionUpdateConfig getInstance() {
        return INSTANCE;
    }

    public VersionUpdateConfig setContext(Context context) {
        this.context = context.getApplicationContext();
        return this;
    }

    public VersionUpdateConfig setDownLoadURL(String url) {
        this.url = url;
        return this;
    }

    public VersionUpdateConfig setNewVersion(String version) {
        this.newVersion = version == null ? "" : version;
        return this;
    }

    public VersionUpdateConfig setNotificationIconRes(int res) {
        this.iconRes = res;
        return this;
    }

    public VersionUpdateConfig setNotificationSmallIconRes(int res) {
        this.smallIconRes = res;
        return this;
    }

    public VersionUpdateConfig setNotificationTitle(String title) {
        this.title = title == null ? "" : title;
        return this;
    }

    /** One download at a time. */
    public synchronized void startDownLoad() {
        if (context == null || url == null || url.isEmpty()) {
            Log.w(TAG, "no context or download URL set");
            return;
        }
        if (downloading) return;
        downloading = true;
        final Context ctx = context;
        final String from = url;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download(ctx, from);
                } finally {
                    downloading = false;
                }
            }
        }, "version-update").start();
    }

    private void download(Context ctx, String from) {
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, title, NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(smallIconRes != 0 ? smallIconRes : iconRes)
                .setContentTitle(title + " " + newVersion)
                .setOnlyAlertOnce(true);
        File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) dir = ctx.getFilesDir();
        String name = from.substring(from.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) name = name.substring(0, query);
        File file = new File(dir, name.isEmpty() ? "update.apk" : name);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(from).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + conn.getResponseCode());
            }
            int total = conn.getContentLength();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buf = new byte[8192];
                long done = 0;
                int lastPercent = -1;
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    done += n;
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        manager.notify(NOTIFICATION_ID, builder.setProgress(100, percent, total <= 0)
                                .setContentText(percent + "%").build());
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            manager.notify(NOTIFICATION_ID, builder.setProgress(0, 0, false)
                    .setContentText(file.getAbsolutePath()).build());
        } catch (Exception e) {
            Log.w(TAG, "download of " + from + " failed", e);
            file.delete();
            manager.notify(NOTIFICATION_ID, builder.setProgress(0, 0, false).setContentText(e.toString()).build());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
