/*
 * Checks the FieldDutyGps plugin and NyayNative's tracking setup as the portal calls them. It
 * covers the checks start makes before any dialog, the chain of permission requests ending in the
 * battery prompt and the foreground service, and the status report of what setup still lacks. It
 * also covers the single permission steps and the settings screens. Each test starts with a fresh
 * page and the network marked online. Permissions are answered through page.answerPermissions when
 * a dialog is pending, or granted directly on the ShadowApplication. Failures come back as
 * rejections whose message, or error.data.code, names the missing step.
 */
package com.valrotia.nyaytrack;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8, 10, 12, 13, 15: the FieldDutyGps plugin and the NyayNative tracking setup, as the portal calls them. */
@RunWith(RobolectricTestRunner.class)
public class FieldDutyTest {
    private PortalPage page;
    private ShadowApplication app;

    @Before
    public void open() {
        page = PortalPage.open();
        app = shadowOf(page.activity.getApplication());
        // Online by default, so only the tests that call setOnline(false) reach the network check.
        AppHost.setOnline(true);
    }

    /**
     * Builds a start request for duty 7 with a token; only the ping URL varies between tests.
     */
    private JSONObject start(String pingUrl) throws Exception {
        return new JSONObject().put("dutyId", 7).put("csrf", "tok").put("pingUrl", pingUrl);
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        return page.call("FieldDutyGps", method, options);
    }

    @Test
    public void startChecksRequestLocationAndNetworkFirst() throws Exception {
        // A ping URL on another host is refused before anything else is checked.
        assertEquals("Invalid Field Duty tracking request",
                PortalPage.rejection(call("start", start("https://example.org/ajax/field-duty-ping.php"))));
        AppHost.setOnline(false);
        // With the network off and location on, the network message comes back.
        assertEquals("Turn on Internet / mobile data for Field Duty",
                PortalPage.rejection(call("start", start(PortalStandIn.PING_URL))));
        shadowOf((LocationManager) page.activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        // Network is still off here, yet the location message wins, so location is checked before
        // network.
        assertEquals("Turn on Location / GPS for Field Duty",
                PortalPage.rejection(call("start", start(PortalStandIn.PING_URL))));
        // The location rejection also opens the location settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, page.nextStartedActivity().getAction());
        // None of these rejected starts leaves a duty recorded.
        assertFalse(FieldDutyGpsKeeper.hasActiveDuty(page.activity));
    }

    @Test
    public void startDeniedLocationRejectsButKeepsDutyUntilStop() throws Exception {
        String callbackId = page.send("FieldDutyGps", "start", start(PortalStandIn.PING_URL));
        // Denying the location dialog rejects with LOCATION_DENIED, yet the duty stays recorded
        // until stop is called.
        page.answerPermissions(false);
        JSONObject result = page.result(callbackId);
        assertEquals("LOCATION_DENIED", result.getJSONObject("error").getJSONObject("data").getString("code"));
        assertTrue(FieldDutyGpsKeeper.hasActiveDuty(page.activity));

        assertTrue(call("stop", null).getJSONObject("data").getBoolean("stopped"));
        assertFalse(FieldDutyGpsKeeper.hasActiveDuty(page.activity));
        // stop also stops the foreground service.
        assertEquals(FieldDutyGpsService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void startAsksEachPermissionThenPromptsBatteryAndStartsService() throws Exception {
        String callbackId = page.send("FieldDutyGps", "start", start(PortalStandIn.PING_URL));
        // Granting the foreground dialog is not enough: start then rejects with
        // NEED_ALWAYS_LOCATION, because background location is a separate grant.
        page.answerPermissions(true);
        JSONObject needAlways = page.result(callbackId).getJSONObject("error").getJSONObject("data");
        assertEquals("NEED_ALWAYS_LOCATION", needAlways.getString("code"));

        // Granted directly, without a dialog, before resuming.
        app.grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        callbackId = page.send("FieldDutyGps", "resumeAfterSettings", null);
        // The dialog raised during resume is denied, and the start still succeeds.
        page.answerPermissions(false);
        assertTrue(page.result(callbackId).getJSONObject("data").getBoolean("started"));
        // Once tracking starts, the battery optimization prompt opens, followed by the service
        // start.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, page.nextStartedActivity().getAction());
        assertEquals(FieldDutyGpsService.class.getName(), app.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void setupStatusTellsWhatIsMissing() throws Exception {
        // With foreground location only, the status shows that step done, not ready for duty, and
        // background still needing the settings screen.
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        JSONObject status = call("getTrackingSetupStatus", null).getJSONObject("data");
        assertTrue(status.getBoolean("stepForeground"));
        assertFalse(status.getBoolean("readyForDuty"));
        assertTrue(status.getBoolean("needsSettingsForBackground"));

        // Adding background location and notifications makes readyForDuty true; NyayNative returns
        // the same status as a JSON string.
        app.grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        JSONObject json = new JSONObject(page.nyayNative().getTrackingSetupStatusJson());
        assertTrue(json.getBoolean("readyForDuty"));
        assertFalse(json.getBoolean("needsSettingsForBackground"));
    }

    @Test
    public void pluginPermissionSteps() throws Exception {
        String callbackId = page.send("FieldDutyGps", "requestForegroundLocation", null);
        page.answerPermissions(false);
        // A denied foreground dialog rejects with this message.
        assertEquals("Location permission is required for Field Duty.", PortalPage.rejection(page.result(callbackId)));

        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Background location is not asked through a dialog here; with foreground granted, the
        // call rejects with NEED_ALWAYS_LOCATION.
        JSONObject background = call("requestBackgroundLocation", null);
        assertEquals("NEED_ALWAYS_LOCATION", background.getJSONObject("error").getJSONObject("data").getString("code"));

        callbackId = page.send("FieldDutyGps", "requestNotifications", null);
        page.answerPermissions(true);
        assertTrue(page.result(callbackId).getJSONObject("data").getBoolean("notifications"));
    }

    @Test
    public void nyayNativePermissionStepsAnswerWithTrackingEvents() throws Exception {
        page.nyayNative().requestForegroundLocation();
        page.answerPermissions(true);
        // Each NyayNative step reports through a nyay-native-tracking event named after the
        // method, not through a return value.
        JSONObject foreground = page.event("nyay-native-tracking", "requestForegroundLocation");
        assertTrue(foreground.getBoolean("ok"));
        assertEquals("granted", foreground.getString("message"));

        page.nyayNative().requestNotifications();
        page.answerPermissions(false);
        assertEquals("denied", page.event("nyay-native-tracking", "requestNotifications").getString("message"));

        // No dialog is answered for this step; the event reports NEED_ALWAYS_LOCATION and the app
        // details settings screen opens.
        page.nyayNative().requestBackgroundLocation();
        assertEquals("NEED_ALWAYS_LOCATION", page.event("nyay-native-tracking", "requestBackgroundLocation").getString("message"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, page.nextStartedActivity().getAction());
    }

    @Test
    public void settingsScreensAndChecks() throws Exception {
        call("openLocationSettings", null);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, page.nextStartedActivity().getAction());
        call("openAppSettings", null);
        Intent appSettings = page.nextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.getAction());
        // The app settings screen targets this package through a package: URI.
        assertEquals("package:com.valrotia.nyaytrack", appSettings.getDataString());
        call("openBatterySettings", null);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, page.nextStartedActivity().getAction());

        // Location reads as enabled without being set, and the network is online from setUp.
        assertTrue(call("isLocationEnabled", null).getJSONObject("data").getBoolean("enabled"));
        assertTrue(call("isNetworkAvailable", null).getJSONObject("data").getBoolean("online"));
        AppHost.setOnline(false);
        assertFalse(call("isNetworkAvailable", null).getJSONObject("data").getBoolean("online"));
    }
}
