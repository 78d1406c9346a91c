/*
 * Checks that asking to turn device location on opens the location settings screen for a result,
 * and that the answer reaches the page. The answer arrives either as the FieldDutyGps plugin's
 * resolved call or as a nyay-native-tracking event from NyayNative. Location is switched off on
 * the shadowed LocationManager first and switched on before the result is fed back through
 * receiveResult.
 */
package com.valrotia.nyaytrack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: turning device location on through the settings resolution and its result. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLocationTest {
    private PortalPage page;

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
     * round. The settings start is not there as soon as the call returns, so one check right away
     * would miss it.
     */
    private ShadowActivity.IntentForResult awaitSettingsScreen() throws Exception {
        ShadowActivity activity = shadowOf(page.activity);
        for (int i = 0; i < 500; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
            if (started != null) return started;
            Thread.sleep(10);
        }
        throw new AssertionError("settings screen not opened for a result");
    }

    private void setLocationEnabled(boolean on) {
        shadowOf((LocationManager) page.activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(on);
    }

    @Test
    public void pluginResolvesEnabledAfterSettingsResult() throws Exception {
        page = PortalPage.open();
        setLocationEnabled(false);
        String callbackId = page.send("FieldDutyGps", "ensureDeviceLocationOn", null);
        ShadowActivity.IntentForResult settings = awaitSettingsScreen();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // Turned on before the result is delivered, so the check that runs on the result sees
        // location enabled.
        setLocationEnabled(true);
        shadowOf(page.activity).receiveResult(settings.intent, Activity.RESULT_OK, new Intent());
        JSONObject result = page.result(callbackId);
        assertTrue(result.getBoolean("success"));
        assertTrue(result.getJSONObject("data").getBoolean("enabled"));
    }

    @Test
    public void nyayNativeReportsSettingsResultAsTrackingEvent() throws Exception {
        page = PortalPage.open();
        setLocationEnabled(false);
        page.nyayNative().ensureDeviceLocationOn();
        ShadowActivity.IntentForResult settings = awaitSettingsScreen();
        // The request code tells the activity's result handling that this result belongs to the
        // NyayNative tracking flow.
        assertEquals(NyayJsBridge.REQ_TRACK_LOCATION_SETTINGS, settings.requestCode);
        setLocationEnabled(true);
        shadowOf(page.activity).receiveResult(settings.intent, Activity.RESULT_OK, new Intent());
        // The event detail is read by its name and the method that raised it.
        JSONObject detail = page.event("nyay-native-tracking", "ensureDeviceLocationOn");
        assertTrue(detail.getBoolean("ok"));
        assertEquals("enabled", detail.getString("message"));
    }
}
