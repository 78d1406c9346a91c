package com.valrotia.nyaytrack;

import android.content.Intent;
import android.content.pm.PackageInfo;

import androidx.startup.InitializationProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The phone's part of a start: a WebView package, the manifest's startup provider, a launcher tap. */
final class AppHost {
    private AppHost() {}

    static ActivityController<MainActivity> launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Robolectric.setupContentProvider(InitializationProvider.class, "com.valrotia.nyaytrack.androidx-startup");
        Intent tap = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, tap).setup();
    }
}
