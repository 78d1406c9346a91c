/*
 * Runs the same launch as LaunchTest but prints what came up instead of asserting. The run
 * therefore passes whatever state the app reaches, and only its standard output shows the portal
 * URL, plugins, bridge and work.
 */
package com.valrotia.nyaytrack;

import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The start (README): Robolectric plays the phone, a launcher tap starts MainActivity; prints what came up. */
@RunWith(RobolectricTestRunner.class)
public class NyayTrackLauncher {
    @Test
    public void start() throws Exception {
        MainActivity activity = AppHost.launch().get();
        WebView webView = activity.getBridge().getWebView();
        System.out.println("Application:      " + activity.getApplication().getClass().getName());
        System.out.println("Portal URL:       " + shadowOf(webView).getLastLoadedUrl());
        // These are the plugin ids LaunchTest asserts; a null lookup prints "missing" instead of
        // failing.
        for (String plugin : new String[] {"FieldDutyGps", "AppUpdate", "AppSetup"}) {
            System.out.println("Plugin " + plugin + ": " + (activity.getBridge().getPlugin(plugin) != null ? "registered" : "missing"));
        }
        System.out.println("NyayNative:       " + (shadowOf(webView).getJavascriptInterface("NyayNative") != null ? "attached" : "missing"));
        WorkManager work = WorkManager.getInstance(activity);
        for (String name : new String[] {PortalNotifyScheduler.UNIQUE_PERIODIC, PortalNotifyScheduler.UNIQUE_CHAIN}) {
            List<WorkInfo> infos = work.getWorkInfosForUniqueWork(name).get();
            // An empty list prints "none", where LaunchTest's get(0) would throw.
            System.out.println("Work " + name + ": " + (infos.isEmpty() ? "none" : infos.get(0).getState()));
        }
    }
}
