/*
 * Checks under Robolectric that the alarm PortalNotifyAlarm books, and the service's task-removal
 * hook, start FieldDutyGpsService only when the saved duty carries PortalStandIn.PING_URL, and
 * that each start command adds a line to the service's debug log. saveDuty writes a duty, token
 * and URL into the service's preferences. fireAlarm sends the alarm's pending intent and drains
 * the main looper, so any service start is recorded before nextStartedService reads it.
 */
package com.valrotia.nyaytrack;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11 and 16: the keeper restarts tracking while a valid duty is saved; the service keeps a debug log. */
@RunWith(RobolectricTestRunner.class)
public class KeeperTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private void saveDuty(String pingUrl) {
        // commit returns only after the write, so the keeper and service read these values as soon
        // as the next line runs; duty 7 is the id the log test matches as "duty=7".
        app.getSharedPreferences(FieldDutyGpsService.PREFS, Context.MODE_PRIVATE).edit()
                .putInt(FieldDutyGpsService.KEY_DUTY, 7)
                .putString(FieldDutyGpsService.KEY_CSRF, "tok")
                .putString(FieldDutyGpsService.KEY_URL, pingUrl)
                .commit();
    }

    private Intent nextStartedService() {
        // Robolectric hands out each started-service intent once, so every call consumes one start
        // and returns null when none is left.
        return shadowOf(app).getNextStartedService();
    }

    /** The alarm PortalNotifyAlarm books goes off. */
    private void fireAlarm() throws Exception {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(am).getNextScheduledAlarm().operation.send();
        // Idling runs the broadcast and whatever it posts to the main thread, such as the service
        // start checked next.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmAndTaskRemovalRestartTrackingOnlyForAValidDuty() throws Exception {
        // A ping URL other than PING_URL counts as no valid duty, so the test expects the alarm to
        // start nothing.
        saveDuty("https://example.org/ajax/field-duty-ping.php");
        PortalNotifyAlarm.ensure(app);
        fireAlarm();
        assertNull(nextStartedService());

        // The second fireAlarm has no new ensure call before it, so the alarm must be booked again
        // by the time it runs.
        saveDuty(PortalStandIn.PING_URL);
        fireAlarm();
        assertEquals(FieldDutyGpsService.class.getName(), nextStartedService().getComponent().getClassName());

        // onTaskRemoved is called straight on a created, unstarted service; the duty saved just
        // before is still valid, so another start is expected.
        FieldDutyGpsService service = Robolectric.buildService(FieldDutyGpsService.class).create().get();
        service.onTaskRemoved(new Intent());
        assertEquals(FieldDutyGpsService.class.getName(), nextStartedService().getComponent().getClassName());
    }

    @Test
    public void serviceStartIsAppendedToTheDebugLog() throws Exception {
        saveDuty(PortalStandIn.PING_URL);
        Robolectric.buildService(FieldDutyGpsService.class).create().startCommand(0, 1).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> log = Files.readAllLines(app.getFilesDir().toPath().resolve("nyay_gps_debug.log"));
        // matches tests the whole line, so the count ignores any other log lines; two start
        // commands (ids 1 and 2) must give exactly two timestamped lines.
        assertEquals(2, log.stream().filter(l -> l.matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3} onStartCommand duty=7 sticky")).count());
    }
}
