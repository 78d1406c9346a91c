/*
 * Checks AppUpdate's APK install flow against the portal served by the PortalStandIn rule. It
 * covers progress events during the download, the APK landing in the cache's updates folder and
 * being offered through FileProvider, and waiting in the unknown-sources settings screen when
 * installs are not allowed. It also covers rejecting a URL off the portal. setUp allows package
 * installs, so only the tests that turn this off take the settings path. The downloaded file is
 * compared byte for byte with stubs/portal/nyaytrack-1.27.apk.
 */
package com.valrotia.nyaytrack;

import android.content.Intent;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 22: AppUpdate.installApk downloads the portal's APK with progress and opens the installer. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * JUnit runs this rule around each test method.
     */
    @Rule public final PortalStandIn portal = new PortalStandIn();
    private PortalPage page;

    @Before
    public void setUp() throws Exception {
        page = PortalPage.open();
        // Allowed by default so installApk goes straight to the download.
        shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @Test
    public void installApkDownloadsWithProgressAndOpensInstaller() throws Exception {
        // The listener is registered before installApk, so progress events have a callback id
        // whose value is searched for in the scripts afterwards.
        String progress = page.send("AppUpdate", "addListener", new JSONObject().put("eventName", "downloadProgress"));
        JSONObject result = page.call("AppUpdate", "installApk",
                new JSONObject().put("url", "https://portal.example/downloads/nyaytrack-1.27.apk"));
        assertTrue(result.getJSONObject("data").getBoolean("installerOpened"));
        // Scans every script sent to the page for one addressed to the listener with percent 100,
        // showing that the final progress event was delivered.
        assertTrue(page.scripts.stream().anyMatch(js -> js.contains("\"callbackId\":\"" + progress + "\"")
                && js.contains("\"percent\":100")));
        Intent installer = shadowOf(page.activity.getApplication()).getNextStartedActivity();
        assertEquals("content://com.valrotia.nyaytrack.fileprovider/updates/NyayTrack-update.apk",
                installer.getData().toString());
        File apk = new File(page.activity.getCacheDir(), "updates/NyayTrack-update.apk");
        // The cached APK must match the served file exactly.
        assertArrayEquals(Files.readAllBytes(Path.of("stubs/portal/nyaytrack-1.27.apk")), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void installWaitsInSettingsForInstallPermissionThenDownloads() throws Exception {
        // Turned off before canInstall so both the check and the install see installs refused.
        shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertFalse(page.call("AppUpdate", "canInstall", null).getJSONObject("data").getBoolean("canRequestInstalls"));
        // send rather than call, because the install stays pending while the settings screen is
        // open.
        String install = page.send("AppUpdate", "installApk",
                new JSONObject().put("url", "https://portal.example/downloads/nyaytrack-1.27.apk"));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, page.nextStartedActivity().getAction());
        shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pause then resume stands for coming back from settings; the pending install only
        // completes after this, now that installs are allowed.
        page.controller.pause().resume();
        assertTrue(page.result(install).getJSONObject("data").getBoolean("installerOpened"));
    }

    @Test
    public void nyayNativeInstallWithoutPermissionEndsWithSettingsAndError() throws Exception {
        shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertFalse(page.nyayNative().canInstall());
        // Through NyayNative nothing waits: the install ends with an nyay-apk-done script
        // reporting ok false, and the settings screen is opened.
        page.nyayNative().installApk("https://portal.example/downloads/nyaytrack-1.27.apk");
        assertTrue(page.awaitScript("nyay-apk-done").contains("ok:false,message:\"Allow NyayTrack to install updates"));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, page.nextStartedActivity().getAction());
    }

    @Test
    public void urlOffThePortalIsRejected() throws Exception {
        // example.org is not the portal's host, so the call fails with the message checked below.
        JSONObject result = page.call("AppUpdate", "installApk", new JSONObject().put("url", "https://example.org/nyaytrack.apk"));
        assertFalse(result.getBoolean("success"));
        assertEquals("Invalid update URL", result.getJSONObject("error").getString("message"));
    }
}
