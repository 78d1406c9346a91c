/*
 * Drives MainActivity's WebView hooks directly through Robolectric shadows and checks what the app
 * leaves behind. It covers the NyayNative bridge and a screen script after a page finishes, back
 * navigation, downloads handed to DownloadManager or to an outside viewer, blob documents served
 * through the FileProvider, and the session cookie kept in preferences. Each test gets a fresh
 * page in the @Before step and then fires a WebView callback itself instead of loading a page.
 * Assertions read the shadowed system services, started intents, cache files and preferences.
 */
package com.valrotia.nyaytrack;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2, 4, 5, 6, 7: what MainActivity does around the portal's pages. */
@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {
    /**
     * Replaced before every test, so no WebView, history or started intent carries over from one
     * test to the next.
     */
    private PortalPage page;

    @Before
    public void open() {
        page = PortalPage.open();
    }

    /**
     * Reads the cookie copied into the activity's private preferences, or null when none was
     * saved. The file and key names must match the ones the app writes, or the cookie checks see
     * null.
     */
    private String savedCookie() {
        return page.activity.getSharedPreferences("nyay_portal_notify", Context.MODE_PRIVATE).getString("session_cookie", null);
    }

    /** A page the WebView has finished loading reports full progress, as on a phone. */
    @Implements(WebView.class)
    public static class ShadowLoadedWebView extends ShadowWebView {
        @Implementation
        protected int getProgress() {
            return 100;
        }
    }

    @Test
    @Config(shadows = ShadowLoadedWebView.class)
    public void pageLoadReattachesNyayNativeRunsScreenFixAndSavesCookie() throws Exception {
        // Set before the callback so the cookie-saving step has a value to copy; the last
        // assertion expects exactly this string.
        CookieManager.getInstance().setCookie("https://portal.example", "PHPSESSID=abc");
        // Removing the interface first shows that onPageFinished attaches NyayNative again, rather
        // than the check finding the one attached at startup.
        page.webView.removeJavascriptInterface("NyayNative");
        // Calls the client's hook by hand, since no real page load runs here.
        shadowOf(page.webView).getWebViewClient().onPageFinished(page.webView, "https://portal.example/");
        assertNotNull(page.nyayNative());
        // awaitScript waits for the script carrying this marker, and that script must include
        // versionCode:27.
        assertTrue(page.awaitScript("nyay-screen-unfreeze").contains("versionCode:27"));
        assertEquals("PHPSESSID=abc", savedCookie());
    }

    @Test
    public void backWalksHistoryThenLeaves() {
        // Two entries make canGoBack true once: the first back press goes back and leaves one
        // entry, so the second press has no history and finishes the activity.
        shadowOf(page.webView).pushEntryToHistory("https://portal.example/");
        shadowOf(page.webView).pushEntryToHistory("https://portal.example/duties.php");
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(page.webView).getGoBackInvocations());
        assertFalse(page.activity.isFinishing());
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void downloadGoesToDownloadManagerWithCookieAndUserAgent() {
        CookieManager.getInstance().setCookie("https://portal.example", "PHPSESSID=abc");
        // Arguments follow DownloadListener's order: URL, user agent, Content-Disposition, MIME
        // type, content length.
        shadowOf(page.webView).getDownloadListener().onDownloadStart("https://portal.example/files/order.pdf",
                "NyayTrack UA", "attachment; filename=\"order.pdf\"", "application/pdf", 10);
        DownloadManager dm = (DownloadManager) page.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Reads the first request enqueued with the shadowed DownloadManager.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(0));
        List<Pair<String, String>> headers = request.getRequestHeaders();
        // Header order matters to these checks: Cookie at index 0 and User-Agent at index 1, so
        // adding a header ahead of them breaks both.
        assertEquals("Cookie", headers.get(0).first);
        assertEquals("PHPSESSID=abc", headers.get(0).second);
        assertEquals(Pair.create("User-Agent", "NyayTrack UA"), headers.get(1));
        // The title comes from the filename inside the Content-Disposition value passed above.
        assertEquals("order.pdf", request.getTitle().toString());
    }

    @Test
    public void downloadDownloadManagerRefusesIsOpenedElsewhere() throws Exception {
        // DownloadManager accepts only HTTP and HTTPS URIs, so an ftp URL makes the app fall back
        // to an ACTION_VIEW intent for the same URL.
        shadowOf(page.webView).getDownloadListener().onDownloadStart("ftp://portal.example/order.pdf",
                "NyayTrack UA", null, "application/pdf", 10);
        Intent view = page.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("ftp://portal.example/order.pdf", view.getDataString());
    }

    @Test
    public void blobDocumentIsCachedAndOfferedThroughFileProvider() throws Exception {
        // The payload is base64 of a short text, so the cached file can be compared as a string
        // after decoding.
        String b64 = Base64.encodeToString("order text".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        // The suggested name contains a slash; the expected URI and file show it stored as
        // orders_12.pdf directly inside nyay_docs, not in a subfolder.
        page.nyayNative().openBlobBase64(b64, "application/pdf", "orders/12.pdf");
        // The started intent wraps the viewer intent in EXTRA_INTENT, which is the one checked
        // below.
        Intent viewer = page.nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("content://com.valrotia.nyaytrack.fileprovider/nyay_docs/orders_12.pdf", viewer.getDataString());
        assertEquals("application/pdf", viewer.getType());
        // Without the read grant the receiving app could not open the content URI.
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File doc = new File(page.activity.getCacheDir(), "nyay_docs/orders_12.pdf");
        assertEquals("order text", Files.readString(doc.toPath()));
    }

    @Test
    public void sessionCookieOutlivesTheWebViewOnceTheAppIsLeft() throws Exception {
        // Set on the www host rather than the bare portal.example used in the other tests.
        CookieManager.getInstance().setCookie("https://www.portal.example", "PHPSESSID=www");
        // Pausing is where the cookie gets stored; clearing CookieManager afterwards shows that
        // the stored copy no longer depends on the WebView's cookie jar.
        page.controller.pause();
        CookieManager.getInstance().removeAllCookies(null);
        assertEquals("PHPSESSID=www", SessionCookieStore.getCookie(page.activity));
    }
}
