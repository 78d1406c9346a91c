/*
 * Exercises the AppSetup plugin and the matching NyayNative bridge methods. These cover the last
 * portal id seen, portal alerts gated by the notification permission, core permissions asked one
 * by one, turning notifications on with polling work, and posting or clearing the update notice.
 * Calls that answer at once use page.call, while calls that wait on a permission dialog use
 * page.send, then answerPermissions, then page.result. Notification checks read posted titles
 * through AppHost.notificationTitles, and the polling check queries WorkManager by unique work
 * name.
 */
package com.valrotia.nyaytrack;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.WorkManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 18 to 21: the portal's seen id, alerts on demand, notification setup and the update notice. */
@RunWith(RobolectricTestRunner.class)
public class AppSetupTest {
    private PortalPage page;

    @Before
    public void open() {
        page = PortalPage.open();
    }

    /**
     * Unwraps the reply's data object. Use it only for calls that resolve at once, since
     * getJSONObject throws when the reply has no data.
     */
    private JSONObject call(String method, JSONObject options) throws Exception {
        return page.call("AppSetup", method, options).getJSONObject("data");
    }

    @Test
    public void portalSeenIdKeepsOnlyPositiveIds() {
        // Three inputs in turn: " 42 " is trimmed and kept, "0" is not positive, and "latest" does
        // not parse. The stored value therefore stays 42 after the later two calls.
        page.nyayNative().setPortalSeenId(" 42 ");
        page.nyayNative().setPortalSeenId("0");
        page.nyayNative().setPortalSeenId("latest");
        // Reads with a default of 0, so a value that was never stored would fail this check as 0.
        assertEquals(42, page.activity.getSharedPreferences("nyay_portal_notify", Context.MODE_PRIVATE).getLong("last_seen_id", 0));
    }

    @Test
    public void pluginAlertAsksForNotificationsFirst() throws Exception {
        // send returns the callback id without waiting, because the call stays pending until the
        // permission dialog is answered.
        String callbackId = page.send("AppSetup", "showPortalAlert", new JSONObject().put("title", "Court summons").put("body", "Monday"));
        page.answerPermissions(true);
        JSONObject result = page.result(callbackId).getJSONObject("data");
        assertTrue(result.getBoolean("notified"));
        // requested reports that a permission dialog was shown on the way to posting.
        assertTrue(result.getBoolean("requested"));
        assertEquals(Set.of("Court summons"), AppHost.notificationTitles());
    }

    @Test
    public void nyayNativeAlertIsBlockedWhenDeniedAndShownOnceAllowed() throws Exception {
        page.nyayNative().showPortalAlert("Court summons", "Monday");
        // Denying shows the toast checked next and posts no notification.
        page.answerPermissions(false);
        assertEquals("Notifications blocked — enable them in App Settings", ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.notificationTitles().isEmpty());
        // Granting through the shadow, with no dialog, lets the second call post at once.
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        page.nyayNative().showPortalAlert("Court summons", "Monday");
        assertEquals(Set.of("Court summons"), AppHost.notificationTitles());
    }

    @Test
    public void corePermissionsAreAskedInTurn() throws Exception {
        // Camera reads false before any request, since the test app starts without runtime grants.
        assertFalse(call("getPermissionStatus", null).getBoolean("camera"));
        String callbackId = page.send("AppSetup", "requestCorePermissions", null);
        // One answer per dialog, three in all; the result only arrives after the last one.
        for (int i = 0; i < 3; i++) page.answerPermissions(true);
        JSONObject status = page.result(callbackId).getJSONObject("data");
        assertTrue(status.getBoolean("notifications") && status.getBoolean("camera") && status.getBoolean("location"));
    }

    @Test
    public void notificationSetupConfirmsAndStartsPolling() throws Exception {
        String callbackId = page.send("AppSetup", "requestNotifications", null);
        page.answerPermissions(true);
        assertTrue(page.result(callbackId).getJSONObject("data").getBoolean("posted"));
        // A confirmation notice is the only notification posted after the grant.
        assertEquals(Set.of("Notifications on"), AppHost.notificationTitles());
        assertTrue(call("startPortalNotifyPolling", null).getBoolean("started"));
        // get() blocks on WorkManager's future; a non-empty list means work was enqueued under
        // PortalNotifyScheduler.UNIQUE_ONCE.
        assertFalse(WorkManager.getInstance(page.activity).getWorkInfosForUniqueWork(PortalNotifyScheduler.UNIQUE_ONCE).get().isEmpty());
    }

    @Test
    public void nyayNativeNotificationPermissionAsksThenConfirms() throws Exception {
        assertFalse(page.nyayNative().notificationsEnabled());
        page.nyayNative().requestNotificationPermission();
        page.answerPermissions(true);
        assertTrue(page.nyayNative().notificationsEnabled());
        assertEquals(Set.of("Notifications on"), AppHost.notificationTitles());
    }

    @Test
    public void updateNoticeNeedsVersionCodeAndCanBeCleared() throws Exception {
        // Granted up front so posting the update notice is not held for a dialog.
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Omitting versionCode gets the call rejected with this message.
        assertEquals("versionCode required", PortalPage.rejection(
                page.call("AppSetup", "notifyUpdateAvailable", new JSONObject().put("versionName", "1.27"))));
        // The name 1.27 goes into the notice text, and versionCode 28 only has to be present.
        call("notifyUpdateAvailable", new JSONObject().put("versionName", "1.27").put("versionCode", 28));
        ShadowNotificationManager nm = shadowOf((NotificationManager) page.activity.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals("Version 1.27 is ready. Tap to update inside the app.",
                nm.getNotification(NyayNotify.NOTIF_UPDATE).extras.getString(Notification.EXTRA_TEXT));
        call("clearUpdateNotification", null);
        // After clearing, no notification remains under the NOTIF_UPDATE id.
        assertNull(nm.getNotification(NyayNotify.NOTIF_UPDATE));
    }
}
