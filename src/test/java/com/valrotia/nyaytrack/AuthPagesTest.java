/*
 * Checks that the WebView client's shouldInterceptRequest answers the portal's auth pages itself.
 * It returns a rewritten page with one inline unfreeze script and a viewport meta tag, keeps the
 * server's status code, turns a redirect into a Refresh header and stores the session cookie in
 * CookieManager. Other pages and other hosts get null, which makes the WebView load them normally.
 * load builds each request as a main-frame GET with a gesture.
 */
package com.valrotia.nyaytrack;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: the WebView client fetches the portal's auth pages itself and rewrites them. */
@RunWith(RobolectricTestRunner.class)
public class AuthPagesTest {
    @Rule public final PortalStandIn portal = new PortalStandIn();
    private PortalPage page;

    @Before
    public void setUp() throws Exception {
        page = PortalPage.open();
    }

    /** A top-level GET as the WebView makes it when the page navigates. */
    private WebResourceResponse load(String url) {
        // Only what a request interface exposes is filled in, with a fixed User-Agent header.
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of("User-Agent", "NyayTrack WebView"); }
        };
        return shadowOf(page.webView).getWebViewClient().shouldInterceptRequest(page.webView, request);
    }

    private static String html(WebResourceResponse response) throws Exception {
        // Reads the whole body as UTF-8; the stream is consumed, so call this once per response.
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void loginPageRewrittenOnceAndSessionCookieStored() throws Exception {
        WebResourceResponse response = load("https://duty-portal.example/login.php");
        assertEquals(200, response.getStatusCode());
        String html = html(response);
        // split with limit -1 keeps trailing empty pieces, so pieces minus one counts the marker.
        // For example, one marker gives two pieces, so the count is 1 and a doubled injection
        // would fail.
        assertEquals(1, html.split("nyay-auth-unfreeze-inline", -1).length - 1);
        // The viewport meta must come right after the opening head tag.
        assertTrue(html.contains("<head><meta name=\"viewport\""));
        // The cookie from the client's own fetch must be in CookieManager for the WebView's later
        // requests.
        assertTrue(CookieManager.getInstance().getCookie("https://duty-portal.example/login.php").startsWith("PHPSESSID="));
    }

    @Test
    public void redirectIsAnsweredFromTheOneRequestWithItsCookie() throws Exception {
        WebResourceResponse response = load("https://duty-portal.example/");
        // The redirect comes back as a Refresh header pointing at the login page, answered from
        // the single request along with its cookie.
        assertEquals("0; url=https://duty-portal.example/login.php", response.getResponseHeaders().get("Refresh"));
        assertTrue(CookieManager.getInstance().getCookie("https://duty-portal.example/").startsWith("PHPSESSID="));
    }

    @Test
    public void errorStatusOfAnAuthPageIsKept() throws Exception {
        WebResourceResponse response = load("https://duty-portal.example/otp-expired.php");
        // The 404 is passed through unchanged, and the body is still rewritten.
        assertEquals(404, response.getStatusCode());
        assertTrue(html(response).contains("nyay-auth-unfreeze-inline"));
    }

    @Test
    public void otherPagesPassThrough() {
        // A portal page outside the auth set is left to the WebView.
        assertNull(load("https://duty-portal.example/officer/dashboard.php"));
        // The same path on another host is not intercepted either.
        assertNull(load("https://example.org/login.php"));
    }
}
