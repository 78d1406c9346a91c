/*
 * Writes each debug line to logcat under the tag NyayGps and appends it, prefixed with a local
 * HH:mm:ss.SSS time, to nyay_gps_debug.log in the app's files directory. Failures are swallowed so
 * that logging never throws. log does not read ENABLED.
 */
package com.valrotia.nyaytrack;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Field duty GPS debugging. Writes to logcat (NyayGps) and files/nyay_gps_debug.log.
 */
public final class FieldDutyGpsDebug {

  public static final boolean ENABLED = true;
  private static final String TAG = "NyayGps";

  private FieldDutyGpsDebug() {}

  /**
   * A null line is logged as empty, and a null context limits output to logcat; the file is
   * appended to without trimming.
   */
  public static void log(Context ctx, String line) {
    if (line == null) line = "";
    try {
      Log.i(TAG, line);
    } catch (Exception ignored) {}
    if (ctx == null) return;
    try {
      File f = new File(ctx.getFilesDir(), "nyay_gps_debug.log");
      String ts =
        new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
      byte[] bytes = (ts + " " + line + "\n").getBytes(StandardCharsets.UTF_8);
      try (FileOutputStream out = new FileOutputStream(f, true)) {
        out.write(bytes);
      }
    } catch (Exception ignored) {}
  }
}
