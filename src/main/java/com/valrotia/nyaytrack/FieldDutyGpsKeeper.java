/*
 * Decides from the three values saved in the GPS service's shared preferences whether a Field Duty
 * is active, removes those values, and starts the GPS foreground service only when they pass the
 * check. ensureRunning relies on hasActiveDuty, and clearDuty removes exactly the keys that
 * hasActiveDuty reads.
 */
package com.valrotia.nyaytrack;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/** Restarts the GPS service while a Field Duty with a valid ping_url is saved. */
public final class FieldDutyGpsKeeper {
  private FieldDutyGpsKeeper() {}

  public static boolean hasActiveDuty(Context ctx) {
    if (ctx == null) return false;
    SharedPreferences p =
        ctx.getApplicationContext().getSharedPreferences(FieldDutyGpsService.PREFS, Context.MODE_PRIVATE);
    // Missing keys read as 0 and an empty string, so a duty that was never saved or was cleared
    // fails the check below.
    int dutyId = p.getInt(FieldDutyGpsService.KEY_DUTY, 0);
    String pingUrl = p.getString(FieldDutyGpsService.KEY_URL, "");
    String csrf = p.getString(FieldDutyGpsService.KEY_CSRF, "");
    return dutyId > 0
        && csrf != null
        && !csrf.isEmpty()
        && FieldDutyGpsService.allowedPingUrl(pingUrl);
  }

  public static void clearDuty(Context ctx) {
    if (ctx == null) return;
    ctx.getApplicationContext()
        .getSharedPreferences(FieldDutyGpsService.PREFS, Context.MODE_PRIVATE)
        .edit()
        .remove(FieldDutyGpsService.KEY_DUTY)
        .remove(FieldDutyGpsService.KEY_CSRF)
        .remove(FieldDutyGpsService.KEY_URL)
        .apply();
  }

  /** Start FGS if duty was saved. */
  public static boolean ensureRunning(Context ctx) {
    // Returns false without starting anything when no valid duty is stored.
    if (!hasActiveDuty(ctx)) return false;
    Context app = ctx.getApplicationContext();
    Intent svc = new Intent(app, FieldDutyGpsService.class);
    try {
      app.startForegroundService(svc);
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }
}
