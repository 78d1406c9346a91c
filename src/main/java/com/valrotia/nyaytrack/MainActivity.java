/*
 * Hosts the Capacitor bridge WebView and adapts it for the NyayTrack portal. onCreate registers
 * the plugins, then sets the WebView client, cookies, zoom, the download handler and the back
 * handling. After each page load or visible commit, it re-attaches the NyayNative JS interface and
 * re-injects a layout script. The permission and activity results for tracking setup go to the
 * shared NyayJsBridge. The lifecycle callbacks keep session cookies saved, and they keep portal
 * alert scheduling and the GPS keeper running.
 */
package com.valrotia.nyaytrack;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {

    /**
     * Must stay different from NyayJsBridge's REQ_TRACK_* codes, which onRequestPermissionsResult
     * and onActivityResult handle separately.
     */
    public static final int REQ_POST_NOTIF = 9911;

    /**
     * Created once by attachNativeBridge and reused for every later page, so its state survives
     * navigation. It stays null until a WebView has been seen, which is why the result handlers
     * check it before forwarding.
     */
    private NyayJsBridge nyayJsBridge;

    /** Runs after every page load + when WebView commits visible content. */
    private static final String SCREEN_FIX_JS =
        "(function(){try{"
        + "var id='nyay-screen-unfreeze';"
        + "var s=document.getElementById(id);"
        + "if(!s){s=document.createElement('style');s.id=id;(document.head||document.documentElement).appendChild(s);}"
        // Mobile-safe layout
        + "if(s.getAttribute('data-nyay-compact')!=='2'){"
        + "s.textContent=["
        // Page flow: vertical scroll, no horizontal overflow
        + "'html,body{height:auto!important;max-height:none!important;overflow-x:hidden!important;"
        + "overflow-y:auto!important;-webkit-overflow-scrolling:touch!important;max-width:100vw!important;}',"
        // Content takes the full width; the sidebar slides in over it
        + "'body.nyay-app .content,body.officer-portal .content,body.sp-portal .content,"
        + ".content.od-shell{margin-left:0!important;width:100%!important;max-width:100vw!important;min-width:0!important;}',"
        + "'.sidebar{transform:translateX(-105%)!important;margin-left:0!important;"
        + "width:min(86vw,300px)!important;z-index:1200!important;}',"
        + "'.sidebar.open{transform:translateX(0)!important;}',"
        // OD dashboard hero: single column
        + "'.od-hero-grid{grid-template-columns:1fr!important;}',"
        + "'.od-hero h1,.od-sub,.od-brand{overflow-wrap:anywhere!important;word-break:break-word!important;max-width:100%!important;}',"
        // Auth shell: hide hero, full-width controls
        + "'body.nyay-auth .nyay-auth-hero{display:none!important;}',"
        + "'body.nyay-auth .nyay-btn,body.nyay-auth-app .na-btn,body.nyay-auth .form-control{"
        + "width:100%!important;min-height:48px!important;font-size:16px!important;}',"
        + "'input[type=checkbox],input[type=radio],.form-check-input{width:1.15em!important;"
        + "height:1.15em!important;min-width:1.15em!important;min-height:1.15em!important;max-width:1.15em!important;}'"
        + "].join('');}"
        + "window.__NYAY_NATIVE_APP__={platform:'android',versionCode:" + BuildConfig.VERSION_CODE
        + ",versionName:'" + BuildConfig.VERSION_NAME + "',"
        + "hasInstallBridge:!!(window.NyayNative&&window.NyayNative.installApk),"
        + "hasTrackingBridge:!!(window.NyayNative&&window.NyayNative.getTrackingSetupStatusJson)};"
        + "try{window.dispatchEvent(new CustomEvent('nyay-native-ready',{detail:window.__NYAY_NATIVE_APP__}));}catch(_e){}"
        + "document.documentElement.classList.add('nyay-native','nyay-screen');"
        + "document.documentElement.style.overflowY='auto';"
        + "document.documentElement.style.height='auto';"
        + "if(document.body){document.body.classList.add('nyay-native');"
        + "document.body.style.overflowY='auto';"
        + "document.body.style.height='auto';"
        + "document.body.style.position='static';"
        + "document.body.style.overflowX='hidden';"
        + "document.body.style.maxWidth='100vw';}"
        + "document.querySelectorAll('.content,.content.od-shell').forEach(function(el){"
        + "el.style.setProperty('margin-left','0','important');"
        + "el.style.setProperty('width','100%','important');"
        + "el.style.setProperty('max-width','100vw','important');});"
        + "if(document.body&&document.body.classList.contains('nyay-auth')){"
        + "var hero=document.querySelector('.nyay-auth-hero'); if(hero) hero.style.display='none';"
        + "var input=document.querySelector('#identity, input[name=identity], #otp, input[name=otp]');"
        + "if(input){ try{ input.scrollIntoView({block:'nearest'}); }catch(e){} }"
        + "}"
        + "}catch(e){}})();";

    /**
     * Runs SCREEN_FIX_JS three times: on the next frame, after 250 ms and after 800 ms. This
     * catches DOM and class changes made by the page after load. The script looks up its style
     * element by a fixed id, so repeated runs reuse one element instead of stacking new ones.
     * Everything in it is wrapped in try/catch, so a page without the expected markup gets no
     * error.
     */
    private void injectScreenFix(WebView view) {
        if (view == null) return;
        view.post(() -> view.evaluateJavascript(SCREEN_FIX_JS, null));
        view.postDelayed(() -> view.evaluateJavascript(SCREEN_FIX_JS, null), 250);
        view.postDelayed(() -> view.evaluateJavascript(SCREEN_FIX_JS, null), 800);
    }

    /** Runs JS on the Capacitor bridge WebView. */
    public void evalJs(String js) {
        // Returns silently when the bridge or its WebView is not there yet. The script is posted
        // to the WebView's thread and its result is discarded.
        if (getBridge() == null) return;
        WebView wv = getBridge().getWebView();
        if (wv == null) return;
        wv.post(() -> wv.evaluateJavascript(js, null));
    }

    /**
     * Hold the alert text between requestNotifThenAlert and onRequestPermissionsResult, so the
     * alert can still be shown once the user grants permission.
     */
    private String pendingNotifTitle, pendingNotifBody;

    public void requestNotifThenAlert(String title, String body) {
        pendingNotifTitle = title != null ? title : "NyayTrack";
        pendingNotifBody = body != null ? body : "";
        // Channels are ensured before either path, so an immediate alert has a channel to post to.
        NyayNotify.ensureChannels(this);
        // On API 33 and above, without POST_NOTIFICATIONS, the alert is deferred until the
        // permission result arrives. Otherwise it is shown at once, and a toast explains what to
        // do when showPortalAlert reports failure.
        if (Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, REQ_POST_NOTIF);
        } else {
            if (!NyayNotify.showPortalAlert(this, pendingNotifTitle, pendingNotifBody)) {
                Toast.makeText(this, "Enable Notifications for NyayTrack in Settings", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked. An empty array, as on a cancelled request, counts as
        // denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // Tracking setup permission requests are routed to the JS bridge
        if (requestCode == NyayJsBridge.REQ_TRACK_LOC
                || requestCode == NyayJsBridge.REQ_TRACK_BG
                || requestCode == NyayJsBridge.REQ_TRACK_NOTIF) {
            if (nyayJsBridge != null) {
                // If no page has attached the bridge yet, the result is dropped.
                nyayJsBridge.onPermissionResult(requestCode, granted);
            }
            // Only a notifications grant also starts portal alert scheduling. Failures there are
            // swallowed so the result handling still completes.
            if (requestCode == NyayJsBridge.REQ_TRACK_NOTIF && granted) {
                try {
                    PortalNotifyScheduler.ensure(this);
                    PortalNotifyAlarm.ensure(this);
                } catch (Exception ignored) {}
            }
        } else if (requestCode == REQ_POST_NOTIF) {
            // A denial returns before scheduling, so alerts are only scheduled once notifications
            // are allowed.
            if (!granted) {
                Toast.makeText(this, "Notifications blocked — enable them in App Settings", Toast.LENGTH_LONG).show();
                return;
            }
            // The fields are null if requestNotifThenAlert never ran on this instance, so the same
            // defaults are applied again.
            String t = pendingNotifTitle != null ? pendingNotifTitle : "NyayTrack";
            String b = pendingNotifBody != null ? pendingNotifBody : "";
            NyayNotify.showPortalAlert(this, t, b);
            try {
                PortalNotifyScheduler.ensure(this);
                PortalNotifyAlarm.ensure(this);
            } catch (Exception ignored) {}
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Return from the location settings screen
        if (requestCode == NyayJsBridge.REQ_TRACK_LOCATION_SETTINGS && nyayJsBridge != null) {
            boolean on = false;
            try {
                LocationManager lm =
                    (LocationManager) getSystemService(LOCATION_SERVICE);
                if (lm != null) on = lm.isLocationEnabled();
            } catch (Exception ignored) {}
            nyayJsBridge.onLocationSettingsResult(on);
        }
    }

    /** Attaches the NyayNative JS interface, replacing any earlier one. */
    private void attachNativeBridge(WebView view) {
        // Called on every page load and commit. Removing the interface first keeps exactly one
        // NyayNative binding, backed by the same bridge instance.
        if (view == null) return;
        if (nyayJsBridge == null) {
            nyayJsBridge = new NyayJsBridge(this);
        }
        try {
            view.removeJavascriptInterface("NyayNative");
        } catch (Exception ignored) {}
        view.addJavascriptInterface(nyayJsBridge, "NyayNative");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, because BridgeActivity sets up the bridge
        // there.
        registerPlugin(FieldDutyGpsPlugin.class);
        registerPlugin(AppUpdatePlugin.class);
        registerPlugin(AppSetupPlugin.class);
        super.onCreate(savedInstanceState);
        NyayNotify.ensureChannels(this);
        // Unlike the GPS keeper call below, these scheduler calls are not wrapped, so a failure
        // here propagates out of onCreate.
        PortalNotifyScheduler.ensure(this);
        PortalNotifyAlarm.ensure(this);
        try { FieldDutyGpsKeeper.ensureRunning(this); } catch (Exception ignored) {}

        if (getBridge() != null) {
            // Replaces the bridge's WebView client with NyayWebViewClient, which is built around
            // this bridge.
            getBridge().setWebViewClient(new NyayWebViewClient(getBridge()));

            WebView wv = getBridge().getWebView();
            if (wv != null) {
                attachNativeBridge(wv);

                // Cookies, third-party ones included for this WebView, are accepted and flushed to
                // storage. Session cookies are then available to the download requests and to
                // SessionCookieStore.
                CookieManager cm = CookieManager.getInstance();
                cm.setAcceptCookie(true);
                cm.setAcceptThirdPartyCookies(wv, true);
                cm.flush();

                wv.setVerticalScrollBarEnabled(true);
                wv.setHorizontalScrollBarEnabled(false);
                wv.setOverScrollMode(android.view.View.OVER_SCROLL_IF_CONTENT_SCROLLS);

                WebSettings ws = wv.getSettings();
                // Wide viewport with overview mode fits the page to the screen width. All zoom is
                // turned off, and the injected CSS handles the remaining mobile layout.
                ws.setUseWideViewPort(true);
                ws.setLoadWithOverviewMode(true);
                ws.setBuiltInZoomControls(false);
                ws.setDisplayZoomControls(false);
                ws.setSupportZoom(false);

                // Downloads go to DownloadManager rather than the WebView. The request carries the
                // WebView's cookie and user agent for that URL, so downloads that need the session
                // still work. The file name comes from URLUtil.guessFileName and is used both as
                // the notification title and as the file name in public Downloads.
                wv.setDownloadListener(new DownloadListener() {
                    @Override
                    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                        try {
                            String guess = URLUtil.guessFileName(url, contentDisposition, mimeType);
                            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                            String cookie = CookieManager.getInstance().getCookie(url);
                            if (cookie != null && !cookie.isEmpty()) req.addRequestHeader("Cookie", cookie);
                            if (userAgent != null && !userAgent.isEmpty()) req.addRequestHeader("User-Agent", userAgent);
                            req.setMimeType(mimeType);
                            req.setTitle(guess);
                            req.setDescription("NyayTrack document");
                            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, guess);
                            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                            // Without a DownloadManager the request is dropped with no toast.
                            if (dm != null) {
                                dm.enqueue(req);
                                Toast.makeText(MainActivity.this, "Downloading " + guess, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            // Any exception while building or enqueuing the request falls back to
                            // opening the URL in another app through ACTION_VIEW. Only if that
                            // also fails is "Download failed" shown.
                            try {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(i);
                            } catch (Exception e2) {
                                Toast.makeText(MainActivity.this, "Download failed", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }

            // Both events re-attach the bridge and re-inject the layout script, since either can
            // arrive first for a page. Only a full load also saves the session cookies.
            getBridge().addWebViewListener(new WebViewListener() {
                @Override
                public void onPageLoaded(WebView webView) {
                    attachNativeBridge(webView);
                    injectScreenFix(webView);
                    try { SessionCookieStore.saveFromCookieManager(MainActivity.this); } catch (Exception ignored) {}
                }
                @Override
                public void onPageCommitVisible(WebView webView, String url) {
                    attachNativeBridge(webView);
                    injectScreenFix(webView);
                }
            });
        }

        // Back first walks the WebView history. With no history left, the callback disables itself
        // and re-dispatches, so the next handler or the default behaviour takes over. After that,
        // this callback stays disabled.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView wv = getBridge() != null ? getBridge().getWebView() : null;
                if (wv != null && wv.canGoBack()) {
                    wv.goBack();
                    return;
                }
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each step has its own try, so a failure saving cookies does not stop the GPS keeper or
        // the scheduler from being ensured.
        try { SessionCookieStore.saveFromCookieManager(this); } catch (Exception ignored) {}
        try { FieldDutyGpsKeeper.ensureRunning(this); } catch (Exception ignored) {}
        try { PortalNotifyScheduler.ensure(this); } catch (Exception ignored) {}
    }

    /**
     * Work runs before super.onPause. Cookies are flushed and saved first, so they persist even if
     * the process is later killed in the background.
     */
    @Override
    public void onPause() {
        try {
            CookieManager.getInstance().flush();
            SessionCookieStore.saveFromCookieManager(this);
        } catch (Exception ignored) {}
        try {
            // Triggers one run now, schedules the chain with 60L and re-arms the alarm, so alerts
            // keep coming while the activity is not shown. The three calls share one try, so a
            // failure stops the ones after it.
            PortalNotifyScheduler.kickOnce(this);
            PortalNotifyScheduler.scheduleChain(this, 60L);
            PortalNotifyAlarm.ensure(this);
        } catch (Exception ignored) {}
        try { FieldDutyGpsKeeper.ensureRunning(this); } catch (Exception ignored) {}
        super.onPause();
    }

    @Override
    public void onStop() {
        // As in onPause, cookies are saved and scheduling is re-ensured before super.onStop.
        // Cookie, scheduler and GPS failures are caught separately from one another.
        try {
            CookieManager.getInstance().flush();
            SessionCookieStore.saveFromCookieManager(this);
        } catch (Exception ignored) {}
        try {
            PortalNotifyScheduler.ensure(this);
            PortalNotifyScheduler.kickOnce(this);
        } catch (Exception ignored) {}
        try { FieldDutyGpsKeeper.ensureRunning(this); } catch (Exception ignored) {}
        super.onStop();
    }
}
