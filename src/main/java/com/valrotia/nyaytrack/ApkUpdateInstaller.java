/*
 * Validates an update link, confirms the app may request package installs, then downloads the APK
 * on a shared background thread into the cache folder "updates" and hands it to the system
 * installer through a FileProvider URI. Progress, success and error reach the ProgressListener on
 * the UI thread through emit and fail. A per-download AtomicBoolean lets at most one of onSuccess
 * or onError fire once the work is queued. IO has a single thread, so downloads run one after
 * another, and each one reuses the same file name after deleting any earlier copy.
 */
package com.valrotia.nyaytrack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads APK bytes in-app (cache dir) and opens the system installer.
 */
public final class ApkUpdateInstaller {

  /**
   * One worker thread shared by every download, so a second request waits until the first
   * finishes.
   */
  private static final ExecutorService IO = Executors.newSingleThreadExecutor();

  /**
   * When an Activity is present, all three callbacks arrive on its UI thread; percent runs from 0
   * to 100.
   */
  public interface ProgressListener {
    void onProgress(int percent, String message);
    void onSuccess();
    void onError(String message);
  }

  private ApkUpdateInstaller() {}

  /**
   * Returns false for null, then trims and lowercases the link, requires one of two https host
   * prefixes, and finally accepts if ".apk", "/downloads/" or "nyaytrack" appears anywhere. For
   * example, a link on an allowed host whose path holds "/downloads/" passes even without ".apk".
   */
  public static boolean allowedApkUrl(String url) {
    if (url == null) return false;
    String u = url.trim().toLowerCase();
    if (!u.startsWith("https://portal.example/") && !u.startsWith("https://www.portal.example/")) {
      return false;
    }
    return u.contains(".apk") || u.contains("/downloads/") || u.contains("nyaytrack");
  }

  /**
   * Any exception counts as not permitted, which sends callers down the settings path.
   */
  public static boolean canRequestInstalls(Context ctx) {
    try {
      return ctx.getPackageManager().canRequestPackageInstalls();
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Opens this app's unknown-sources screen. If starting that screen throws, it falls back to the
   * general security settings, and a second failure is ignored.
   */
  public static void openUnknownSourcesSettings(Activity act) {
    if (act == null) return;
    try {
      Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
      i.setData(Uri.parse("package:" + act.getPackageName()));
      act.startActivity(i);
    } catch (Exception e) {
      try {
        act.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
      } catch (Exception ignored) {}
    }
  }

  /**
   * Checks run in order (null activity, link, install permission); each failure calls onError on
   * the caller's thread and returns before anything is queued.
   */
  public static void downloadAndInstall(Activity act, String url, ProgressListener listener) {
    if (act == null) {
      if (listener != null) listener.onError("App not ready");
      return;
    }
    if (!allowedApkUrl(url)) {
      if (listener != null) listener.onError("Invalid update URL");
      return;
    }
    if (!canRequestInstalls(act)) {
      openUnknownSourcesSettings(act);
      if (listener != null) {
        listener.onError("Allow NyayTrack to install updates, then tap Update Now again");
      }
      return;
    }

    // Shared by the background task and the UI-thread installer step, so a late failure cannot
    // follow an onSuccess.
    final AtomicBoolean finished = new AtomicBoolean(false);
    IO.execute(() -> {
      HttpURLConnection conn = null;
      File apk = null;
      try {
        emit(act, listener, 0, "Downloading update…");
        conn = (HttpURLConnection) new URL(url).openConnection();
        // Allows 20 s to connect and 90 s for each read.
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(90000);
        conn.setInstanceFollowRedirects(true);
        conn.connect();
        int code = conn.getResponseCode();
        if (code >= 400) {
          fail(act, listener, finished, "Download failed (" + code + ")");
          return;
        }
        // A value of -1 means the server sent no length; that selects the indeterminate branch
        // below.
        long total = conn.getContentLength();
        File dir = new File(act.getCacheDir(), "updates");
        if (!dir.exists() && !dir.mkdirs()) {
          fail(act, listener, finished, "Could not prepare update folder");
          return;
        }
        apk = new File(dir, "NyayTrack-update.apk");
        if (apk.exists()) apk.delete();

        try (InputStream in = new BufferedInputStream(conn.getInputStream());
             FileOutputStream out = new FileOutputStream(apk)) {
          byte[] buf = new byte[8192];
          long done = 0;
          int n;
          int lastPct = -1;
          while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            done += n;
            if (total > 0) {
              // Capped at 99 so that 100 is only sent after the stream ends; for example,
              // 5,000,000 of 10,000,000 bytes gives 50.
              int pct = (int) Math.min(99, (100L * done) / total);
              // Sends only changed values that are even or above 95: 33 is skipped, 34 is sent,
              // and 96 to 99 are all sent.
              if (pct != lastPct && (pct % 2 == 0 || pct > 95)) {
                lastPct = pct;
                emit(act, listener, pct, "Downloading update… " + pct + "%");
              }
            } else if (done > 0 && lastPct < 50) {
              lastPct = 50;
              emit(act, listener, 50, "Downloading update…");
            }
          }
          out.flush();
        }
        emit(act, listener, 100, "Opening installer…");
        final File installApk = apk;
        // onSuccess means startActivity returned without throwing, that is, the installer opened,
        // not that the install finished.
        act.runOnUiThread(() -> {
          try {
            launchInstaller(act, installApk);
            if (finished.compareAndSet(false, true) && listener != null) {
              listener.onSuccess();
            }
          } catch (Exception e) {
            fail(act, listener, finished, "Could not open installer: " + e.getMessage());
          }
        });
      } catch (Exception e) {
        // Removes a partial file after any exception during the download.
        if (apk != null && apk.exists()) {
          apk.delete();
        }
        fail(act, listener, finished, "Update download failed. Check internet and try again.");
      } finally {
        if (conn != null) {
          conn.disconnect();
        }
      }
    });
  }

  /**
   * The authority is the package name plus ".fileprovider"; getUriForFile throws unless a matching
   * provider covers the cache "updates" path.
   */
  private static void launchInstaller(Context ctx, File apk) throws Exception {
    Uri uri = FileProvider.getUriForFile(
      ctx,
      ctx.getPackageName() + ".fileprovider",
      apk
    );
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(uri, "application/vnd.android.package-archive");
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // If no activity handles ACTION_VIEW for the APK type, it uses ACTION_INSTALL_PACKAGE with
    // EXTRA_NOT_UNKNOWN_SOURCE instead.
    if (intent.resolveActivity(ctx.getPackageManager()) == null) {
      Intent fallback = new Intent(Intent.ACTION_INSTALL_PACKAGE);
      fallback.setData(uri);
      fallback.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      fallback.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
      ctx.startActivity(fallback);
      return;
    }
    ctx.startActivity(intent);
  }

  /**
   * Posts to the UI thread; does nothing without a listener or an activity.
   */
  private static void emit(Activity act, ProgressListener listener, int percent, String message) {
    if (listener == null || act == null) return;
    act.runOnUiThread(() -> listener.onProgress(percent, message));
  }

  /**
   * Only the call that wins compareAndSet delivers its message; later failures are dropped.
   */
  private static void fail(Activity act, ProgressListener listener, AtomicBoolean finished, String message) {
    if (finished.compareAndSet(false, true) && listener != null) {
      if (act != null) {
        act.runOnUiThread(() -> listener.onError(message));
      } else {
        listener.onError(message);
      }
    }
  }
}
