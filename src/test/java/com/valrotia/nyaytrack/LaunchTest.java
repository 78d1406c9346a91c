/*
 * Launches MainActivity through AppHost and checks that the bridge's WebView loaded the portal
 * root URL, and that the three plugins and the NyayNative JavaScript interface are present. It
 * also checks that both of PortalNotifyScheduler's unique work names hold an enqueued first entry.
 */
package com.valrotia.nyaytrack;

import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: a launcher tap brings up the portal with the three plugins, NyayNative and the portal work. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchLoadsPortalWithPluginsBridgeAndWork() throws Exception {
        MainActivity activity = AppHost.launch().get();
        WebView webView = activity.getBridge().getWebView();
        assertEquals("https://portal.example/", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(activity.getBridge().getPlugin("FieldDutyGps"));
        assertNotNull(activity.getBridge().getPlugin("AppUpdate"));
        assertNotNull(activity.getBridge().getPlugin("AppSetup"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("NyayNative"));
        WorkManager work = WorkManager.getInstance(activity);
        // get(0) throws rather than failing the assertion when no work of that name was enqueued.
        assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork(PortalNotifyScheduler.UNIQUE_PERIODIC).get().get(0).getState());
        assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork(PortalNotifyScheduler.UNIQUE_CHAIN).get().get(0).getState());
    }
}
