/*
 * Runs FieldDutyGpsService against PortalStandIn with duty 7, the live session's cookie and CSRF
 * token, location and notification permissions, and the network online; startDuty creates and
 * starts the service once. fix advances Robolectric's clock and pushes a GPS fix through the
 * shadow LocationManager. awaitPoints then waits for the lines the server writes to its points
 * log. The tests check ping contents and timing, offline queueing, wake-lock handling and the stop
 * when the portal ends the duty.
 */
package com.valrotia.nyaytrack;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.webkit.CookieManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 9: the tracking service turns fixes into pings to the portal, queues them offline, stops on
 * the portal's end. The app's classes are instrumented, so its System.currentTimeMillis() is
 * Robolectric's clock (SystemClock.uptimeMillis(), starting at 1970-01-01), which the test moves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.valrotia.nyaytrack")
public class TrackingServiceTest {
    @Rule public final PortalStandIn portal = new PortalStandIn();
    private Application app;
    private ServiceController<FieldDutyGpsService> service;

    @Before
    public void startDuty() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The FusedLocationProviderClient stub throws SecurityException without fine or coarse
        // location, so fine location is granted before the service starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        CookieManager.getInstance().setCookie("https://portal.example", portal.cookie);
        AppHost.setOnline(true);
        app.getSharedPreferences(FieldDutyGpsService.PREFS, Context.MODE_PRIVATE).edit()
                .putInt(FieldDutyGpsService.KEY_DUTY, 7)
                .putString(FieldDutyGpsService.KEY_CSRF, portal.csrf)
                .putString(FieldDutyGpsService.KEY_URL, PortalStandIn.PING_URL)
                .commit();
        // startCommand(0, 1) passes no flags and start id 1, as one system start would.
        service = Robolectric.buildService(FieldDutyGpsService.class).create().startCommand(0, 1);
    }

    /** A GPS fix after the given seconds; each fix is a few hundred metres from the last. */
    private void fix(int afterSeconds, double lat, float accuracy) {
        // The clock moves first, so each fix's time and elapsed time are later than the previous
        // fix's; the send-window test depends on these gaps.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(afterSeconds));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(77.59);
        l.setAccuracy(accuracy);
        // The fix time comes from uptimeMillis, the same clock the instrumented app reads as
        // current time, so the recorded time follows it.
        l.setTime(SystemClock.uptimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation reaches listeners registered on the GPS provider, which is where the
        // stub client registers the service's callback.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> awaitPoints(int count) throws Exception {
        // Up to 500 rounds of 10 ms; whatever has arrived is returned even if short, so the
        // caller's assertion reports the shortfall.
        for (int i = 0; i < 500 && portal.points().size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return portal.points();
    }

    private String notificationText(int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification id that was never posted makes this throw rather than return null text.
        return shadowOf(nm).getNotification(id).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void fixBecomesPingRecordedWithIstTime() throws Exception {
        fix(10, 12.971, 8f);
        // Idling does not move the clock, so the time read here is the ping's time. For example,
        // an uptime of 10 000 ms is 1970-01-01 05:30:10 in IST (UTC+5:30).
        String ist = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                .withZone(ZoneId.of("Asia/Kolkata")).format(Instant.ofEpochMilli(SystemClock.uptimeMillis()));
        List<String> points = awaitPoints(1);
        // Expected fields are duty, latitude, longitude, accuracy printed as 8, source "watch" and
        // the IST time.
        assertEquals(List.of("7\t12.971\t77.59\t8\twatch\t" + ist), points);
    }

    @Test
    public void droppedCoarseFixDoesNotUseUpTheSendWindow() throws Exception {
        // Timeline: at +10 s a 60 m fix is dropped, +15 s is sent, +20 s comes 5 s later and is
        // held back, and +30 s is sent 15 s after the last send. Had the dropped fix opened the
        // window, the +15 s fix would be held back too, so the window must count from the last
        // sent fix.
        fix(10, 12.971, 60f);
        fix(5, 12.975, 8f);
        fix(5, 12.979, 8f);
        fix(10, 12.983, 8f);
        List<String> points = awaitPoints(2);
        assertEquals(2, points.size());
        assertTrue(points.get(0).startsWith("7\t12.975\t"));
        assertTrue(points.get(1).startsWith("7\t12.983\t"));
    }

    @Test
    public void offlineFixesAreQueuedThenFlushedInOrder() throws Exception {
        // Offline, both fixes are expected to be kept, and the duty notification must show the
        // count of 2.
        AppHost.setOnline(false);
        fix(10, 12.971, 8f);
        fix(10, 12.975, 8f);
        assertEquals("Internet OFF — 2 GPS points saved, will upload when online.", notificationText(NyayNotify.NOTIF_DUTY));
        AppHost.setOnline(true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each registered network callback's onAvailable is called by hand to stand for the
        // network coming back; both points must then arrive in fix order with source "queued".
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }
        List<String> points = awaitPoints(2);
        assertEquals(2, points.size());
        assertTrue(points.get(0).startsWith("7\t12.971\t77.59\t8\tqueued\t"));
        assertTrue(points.get(1).startsWith("7\t12.975\t77.59\t8\tqueued\t"));
    }

    @Test
    public void wakeLockRefreshedEveryFiftyMinutesIsReleasedWhenTrackingStops() {
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        // idleFor moves the clock 50 minutes and runs the tasks due in that time, so a lock held
        // after it shows the refresh happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(50));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Destroying the service must release both the first lock and the latest one.
        service.destroy();
        assertFalse(first.isHeld());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void portalAutoEndStopsTrackingWithAlert() throws Exception {
        // A planned end at the clock's epoch start is already past when the fix arrives. The
        // service is then expected to stop itself, clear the active duty, post "Field duty ended"
        // and record no point.
        portal.set("duty.7.planned_end", "1970-01-01 00:00:00");
        fix(10, 12.971, 8f);
        // The stop may come from another thread, so the test waits up to 500 rounds of 10 ms,
        // draining the main looper each round.
        for (int i = 0; i < 500 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(FieldDutyGpsKeeper.hasActiveDuty(app));
        assertTrue(AppHost.notificationTitles().contains("Field duty ended"));
        assertEquals(List.of(), portal.points());
    }
}
