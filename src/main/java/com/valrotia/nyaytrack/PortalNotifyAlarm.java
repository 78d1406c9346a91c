/*
 * Runs a self-rearming wakeup alarm. ensure sets the first alarm 12 s ahead, and each firing
 * rearms the next one 120 s later. On each firing the receiver saves session cookies, enqueues a
 * one-time PortalNotifyWorker under its own unique name with no network constraint, and asks
 * FieldDutyGpsKeeper to keep running. One PendingIntent with a fixed request code and action is
 * reused, so each rearm replaces the pending alarm instead of adding another.
 */
package com.valrotia.nyaytrack;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

/**
 * Alarm every ~2 min that re-enqueues the portal poll worker and keeps Field Duty GPS running.
 */
public class PortalNotifyAlarm extends BroadcastReceiver {

    public static final String ACTION = "com.valrotia.nyaytrack.PORTAL_NOTIFY_ALARM";
    private static final int REQ = 4411;
    private static final long INTERVAL_MS = 120_000L;
    private static final String UNIQUE = "nyay_portal_alarm_once";

    public static void ensure(Context ctx) {
        if (ctx == null) return;
        Context app = ctx.getApplicationContext();
        scheduleNext(app, 12_000L);
    }

    public static void scheduleNext(Context ctx, long delayMs) {
        if (ctx == null) return;
        Context app = ctx.getApplicationContext();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pi = pending(app);
        // Any delay below 8 s is raised to 8 s, so a delayMs of 0 fires after 8000 ms. The time is
        // on the elapsed-realtime clock, so wall-clock changes do not move it.
        long at = SystemClock.elapsedRealtime() + Math.max(8_000L, delayMs);
        // If both alarm calls fail, the exception is swallowed and no alarm is armed. The loop
        // then stays stopped until ensure or scheduleNext is called again.
        try {
            try {
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi);
            } catch (SecurityException e) {
                // Exact alarms not permitted — fall back to an inexact one.
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi);
            }
        } catch (Exception ignored) {
        }
    }

    private static PendingIntent pending(Context ctx) {
        Intent i = new Intent(ctx, PortalNotifyAlarm.class);
        i.setAction(ACTION);
        return PendingIntent.getBroadcast(ctx, REQ, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        try {
            // Each step has its own try, so a failure in one still lets the others run and the
            // rearm at the end always happens.
            SessionCookieStore.saveFromCookieManager(app);
        } catch (Exception ignored) {
        }
        try {
            OneTimeWorkRequest ow = new OneTimeWorkRequest.Builder(PortalNotifyWorker.class).build();
            // REPLACE cancels a request from an earlier firing that has not finished and starts
            // this one in its place.
            WorkManager.getInstance(app).enqueueUniqueWork(UNIQUE, ExistingWorkPolicy.REPLACE, ow);
        } catch (Exception ignored) {
        }
        try {
            FieldDutyGpsKeeper.ensureRunning(app);
        } catch (Exception ignored) {
        }
        // The alarm is rearmed last on every firing, which keeps the two-minute loop going.
        scheduleNext(app, INTERVAL_MS);
    }
}
