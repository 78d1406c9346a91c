/*
 * Schedules the portal poll worker three ways under separate unique names: a 15-minute periodic
 * request, an immediate one-off, and a delayed one-off chain. All three wait for a connected
 * network. ensure installs the periodic request, a 45 s chain request and the backup alarm
 * together.
 */
package com.valrotia.nyaytrack;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * Portal poll via WorkManager (periodic, one-off and chained requests), plus the backup alarm.
 */
public final class PortalNotifyScheduler {

    public static final String UNIQUE_PERIODIC = "nyay_portal_notify_periodic";
    public static final String UNIQUE_ONCE = "nyay_portal_notify_once";
    public static final String UNIQUE_CHAIN = "nyay_portal_notify_chain";

    private PortalNotifyScheduler() {}

    public static void ensure(Context ctx) {
        if (ctx == null) return;
        Context app = ctx.getApplicationContext();
        Constraints net = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // Fifteen minutes is WorkManager's shortest periodic interval, and the first run waits one
        // minute. The UPDATE policy changes the spec of already enqueued work without replacing
        // it.
        PeriodicWorkRequest pw =
                new PeriodicWorkRequest.Builder(PortalNotifyWorker.class, 15, TimeUnit.MINUTES)
                        .setConstraints(net)
                        .setInitialDelay(1, TimeUnit.MINUTES)
                        .build();
        WorkManager.getInstance(app).enqueueUniquePeriodicWork(
                UNIQUE_PERIODIC, ExistingPeriodicWorkPolicy.UPDATE, pw);
        scheduleChain(app, 45);
        // An alarm failure is ignored here so that the WorkManager scheduling above still stands.
        try {
            PortalNotifyAlarm.ensure(app);
        } catch (Exception ignored) {
        }
    }

    /** Kick an immediate one-time poll, replacing any pending one. */
    public static void kickOnce(Context ctx) {
        if (ctx == null) return;
        Context app = ctx.getApplicationContext();
        Constraints net = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest ow = new OneTimeWorkRequest.Builder(PortalNotifyWorker.class)
                .setConstraints(net)
                .build();
        // REPLACE cancels any pending or running one-off from an earlier kick, so only the newest
        // request remains.
        WorkManager.getInstance(app).enqueueUniqueWork(UNIQUE_ONCE, ExistingWorkPolicy.REPLACE, ow);
    }

    /** Schedule a one-off poll after a delay clamped to 30–600 seconds; keeps an already pending one. */
    public static void scheduleChain(Context ctx, long delaySec) {
        if (ctx == null) return;
        Context app = ctx.getApplicationContext();
        // The delay is clamped to the range 30 to 600 seconds: 5 becomes 30, 45 stays 45, and 900
        // becomes 600.
        long d = Math.max(30, Math.min(600, delaySec));
        Constraints net = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest ow = new OneTimeWorkRequest.Builder(PortalNotifyWorker.class)
                .setConstraints(net)
                .setInitialDelay(d, TimeUnit.SECONDS)
                .addTag(UNIQUE_CHAIN)
                .build();
        // KEEP ignores this request while a chain run is still pending, so repeated calls never
        // push the existing run later.
        WorkManager.getInstance(app).enqueueUniqueWork(UNIQUE_CHAIN, ExistingWorkPolicy.KEEP, ow);
    }
}
