package com.valrotia.nyaytrack;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.core.content.FileProvider;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/** The phone's part of a start: a WebView package, the manifest's startup provider, a launcher tap. */
final class AppHost {
    private AppHost() {}

    static ActivityController<MainActivity> launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webView);
        startWorkManager();
        Intent tap = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, tap).setup();
    }

    /**
     * Robolectric runs all tests in one JVM, so what a phone keeps per app process outlives the
     * last test's app: WorkManager's and androidx.startup's instances, FileProvider's path cache
     * and the JVM cookie handler Capacitor installs. A new process starts without them.
     */
    static void newProcess() {
        try {
            for (String name : new String[] {"sDefaultInstance", "sDelegatedInstance"}) {
                clearStatic(WorkManagerImpl.class, name);
            }
            clearStatic(AppInitializer.class, "sInstance");
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        CookieHandler.setDefault(null);
    }

    /** Runs the manifest's startup provider in a new process, which sets up WorkManager. */
    static void startWorkManager() {
        newProcess();
        Robolectric.setupContentProvider(InitializationProvider.class, "com.valrotia.nyaytrack.androidx-startup");
    }

    private static void clearStatic(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Titles of the notices the app has posted. */
    static Set<String> notificationTitles() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Set<String> titles = new HashSet<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        }
        return titles;
    }

    /** Online is a network with validated internet access; offline is one without it. */
    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }
}
