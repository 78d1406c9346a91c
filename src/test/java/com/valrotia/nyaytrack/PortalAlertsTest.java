/*
 * Drives the portal notice poll against PortalStandIn. Each test stores a session cookie for the
 * portal host, books the alarm with PortalNotifyAlarm.ensure and fires it. fireAlarm then waits
 * for the unique work "nyay_portal_alarm_once" that the alarm queues. The tests cover a valid
 * session, an expired one and a stopped server, checking the posted notification titles, the
 * last_seen_id preference, and whether PortalNotifyScheduler.UNIQUE_CHAIN work stays queued.
 */
package com.valrotia.nyaytrack;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: the alarm loop starts the worker, which polls the portal and alerts fresh notices. */
@RunWith(RobolectricTestRunner.class)
public class PortalAlertsTest {
    @Rule public final PortalStandIn portal = new PortalStandIn();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Notification permission is granted up front so the alerts the tests count can be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // WorkManager is started before any alarm fires, since fireAlarm finds the queued poll
        // through WorkManager.getInstance.
        AppHost.startWorkManager();
    }

    /** Fires the alarm PortalNotifyAlarm booked and waits for the poll it queues to finish. */
    private WorkInfo fireAlarm() throws Exception {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(am).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        WorkManager work = WorkManager.getInstance(app);
        // Up to 1000 rounds of 10 ms, about ten seconds, with the main looper drained each round
        // so work callbacks posted there run.
        for (int i = 0; i < 1000; i++) {
            List<WorkInfo> infos = work.getWorkInfosForUniqueWork("nyay_portal_alarm_once").get();
            WorkInfo poll = infos.isEmpty() ? null : infos.get(0);
            // A poll counts as done when finished, or when it is enqueued again after at least one
            // run, which is how a retry shows; the unreachable-portal test depends on the second
            // case.
            if (poll != null && (poll.getState().isFinished()
                    || (poll.getState() == WorkInfo.State.ENQUEUED && poll.getRunAttemptCount() > 0))) {
                return poll;
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("poll did not finish");
    }

    private long lastSeenId() {
        // Reads 0 when the worker has never stored an id.
        return app.getSharedPreferences("nyay_portal_notify", Context.MODE_PRIVATE).getLong("last_seen_id", 0);
    }

    @Test
    public void firstPollTakesBaselineThenFreshNoticeAlerts() throws Exception {
        // The cookie in the WebView cookie store is the signed-in session the poll is expected to
        // use.
        CookieManager.getInstance().setCookie("https://portal.example", portal.cookie);
        PortalNotifyAlarm.ensure(app);
        // The first poll is expected to succeed, alert only "Field duty assigned" and record 2 as
        // last seen, so later polls compare against 2.
        assertEquals(WorkInfo.State.SUCCEEDED, fireAlarm().getState());
        assertEquals(Set.of("Field duty assigned"), AppHost.notificationTitles());
        assertEquals(2, lastSeenId());

        // Editing the data file while the server runs adds notice 3. The titles come back as a
        // set, so after the second poll it holds both titles, with id 3 recorded.
        portal.set("notice.3.title", "Court summons");
        portal.set("notice.3.body", "Appear on Monday.");
        assertEquals(WorkInfo.State.SUCCEEDED, fireAlarm().getState());
        assertEquals(Set.of("Field duty assigned", "Court summons"), AppHost.notificationTitles());
        assertEquals(3, lastSeenId());
    }

    @Test
    public void expiredSessionStopsWithoutRetry() throws Exception {
        // With an expired session the poll is expected to end as SUCCEEDED, not retry, post
        // nothing and leave no UNIQUE_CHAIN work queued.
        CookieManager.getInstance().setCookie("https://portal.example", "PHPSESSID=expired");
        PortalNotifyAlarm.ensure(app);
        assertEquals(WorkInfo.State.SUCCEEDED, fireAlarm().getState());
        assertTrue(AppHost.notificationTitles().isEmpty());
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork(PortalNotifyScheduler.UNIQUE_CHAIN).get().isEmpty());
    }

    @Test
    public void unreachablePortalIsRetriedAndRescheduled() throws Exception {
        CookieManager.getInstance().setCookie("https://portal.example", portal.cookie);
        // With the server stopped, the poll is expected to be back in ENQUEUED after one attempt,
        // a retry, with UNIQUE_CHAIN work still queued.
        portal.stop();
        PortalNotifyAlarm.ensure(app);
        WorkInfo poll = fireAlarm();
        assertEquals(WorkInfo.State.ENQUEUED, poll.getState());
        assertEquals(1, poll.getRunAttemptCount());
        assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork(PortalNotifyScheduler.UNIQUE_CHAIN).get().isEmpty());
    }
}
