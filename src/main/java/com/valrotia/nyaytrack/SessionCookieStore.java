/*
 * Keeps a copy of the WebView's portal cookie in the preferences file PortalNotifyWorker also
 * uses, so background polls can send it without a WebView. saveFromCookieManager captures it, and
 * getCookie returns it, falling back to the live cookie store when nothing is saved.
 */
package com.valrotia.nyaytrack;

import android.content.Context;
import android.webkit.CookieManager;

/** Persisted WebView session cookie for background checks. */
public final class SessionCookieStore {

    private static final String PREFS = "nyay_portal_notify";
    private static final String KEY_COOKIE = "session_cookie";
    private static final String HOST = "https://portal.example";

    private SessionCookieStore() {}

    public static void saveFromCookieManager(Context ctx) {
        if (ctx == null) return;
        try {
            String cookieStr = CookieManager.getInstance().getCookie(HOST);
            if (cookieStr == null || cookieStr.trim().isEmpty()) {
                // If the bare host has no cookie, the www host is tried before giving up.
                cookieStr = CookieManager.getInstance().getCookie("https://www.portal.example");
            }
            // Blank values are never stored, so a cookie saved earlier is kept.
            if (cookieStr == null || cookieStr.trim().isEmpty()) return;
            ctx.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_COOKIE, cookieStr)
                    .apply();
            // Writes CookieManager's in-memory cookies to persistent storage.
            CookieManager.getInstance().flush();
        } catch (Exception ignored) {}
    }

    public static String getCookie(Context ctx) {
        if (ctx == null) return null;
        String saved = ctx.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_COOKIE, null);
        // A saved value wins over the live one, and a blank saved value counts as absent.
        if (saved != null && !saved.trim().isEmpty()) return saved;
        try {
            String live = CookieManager.getInstance().getCookie(HOST);
            if (live != null && !live.trim().isEmpty()) return live;
        } catch (Exception ignored) {}
        return null;
    }
}
