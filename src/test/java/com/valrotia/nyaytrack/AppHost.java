package com.valrotia.nyaytrack;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;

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
     * Runs the manifest's startup provider, which sets up WorkManager. A new process has no
     * WorkManager yet; Robolectric's tests share one process, so the last test's is dropped first.
     */
    static void startWorkManager() {
        try {
            for (String name : new String[] {"sDefaultInstance", "sDelegatedInstance"}) {
                clearStatic(WorkManagerImpl.class, name);
            }
            clearStatic(AppInitializer.class, "sInstance");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Robolectric.setupContentProvider(InitializationProvider.class, "com.valrotia.nyaytrack.androidx-startup");
    }

    private static void clearStatic(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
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
