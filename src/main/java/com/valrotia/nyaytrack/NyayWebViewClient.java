/*
 * Intercepts top-level GET navigations to hosts containing "duty-portal.example" whose path looks
 * like an auth page, and fetches them itself with HttpURLConnection. The WebView's cookies are
 * sent with the request, and any Set-Cookie headers are written back into CookieManager. Redirects
 * become empty 200 responses carrying a Refresh header. HTML bodies are decoded with their
 * declared charset and get a viewport meta, the FIX_CSS style block and a small script inserted
 * after the head tag. Every request not handled this way, and every failure, returns null so the
 * WebView loads it normally.
 */
package com.valrotia.nyaytrack;

import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Fetches the portal's auth-like pages (root, index, login, OTP, guest, choose-portal) itself and
 * injects a viewport meta, layout-fix CSS and a small scroll-unfreeze script into the HTML.
 */
public class NyayWebViewClient extends BridgeWebViewClient {

    /**
     * Every rule is marked !important so it overrides the portal's own stylesheets. The sidebar is
     * pushed off-canvas unless it has the open class, content fills the viewport width, and on
     * auth pages the hero is hidden and the panel is made full width.
     */
    private static final String FIX_CSS =
            "html,body{height:auto!important;max-height:none!important;overflow-x:hidden!important;"
            + "overflow-y:auto!important;-webkit-overflow-scrolling:touch!important;touch-action:pan-y!important;"
            + "max-width:100vw!important;}"
            + "body.nyay-app .content,body.officer-portal .content,body.sp-portal .content,"
            + ".content.od-shell{margin-left:0!important;width:100%!important;max-width:100vw!important;min-width:0!important;}"
            + ".sidebar{transform:translateX(-105%)!important;margin-left:0!important;}"
            + ".sidebar.open{transform:translateX(0)!important;}"
            + ".od-hero-grid{grid-template-columns:1fr!important;}"
            + ".od-hero h1,.od-sub,.od-brand{overflow-wrap:anywhere!important;word-break:break-word!important;max-width:100%!important;}"
            + ".sidebar{width:min(86vw,300px)!important;z-index:1200!important;}"
            /* Auth / guest pages — full-width panel, hidden hero */
            + "body.nyay-auth:not(.nyay-auth-app){display:block!important;background:#ebe6dc!important;}"
            + "body.nyay-auth.nyay-auth-app{display:flex!important;flex-direction:column!important;background:#0a1628!important;}"
            + ".nyay-force-bar{position:sticky!important;top:0!important;z-index:50!important;}"
            + ".nyay-auth-hero{display:none!important;}"
            + "body.nyay-auth:not(.nyay-auth-app) .nyay-auth-panel{display:block!important;"
            + "min-height:auto!important;height:auto!important;width:100%!important;max-width:100%!important;"
            + "padding:18px 16px 40px!important;box-shadow:none!important;overflow:visible!important;"
            + "background:#ebe6dc!important;}"
            + "body.nyay-auth .nyay-btn,body.nyay-auth-app .na-btn,"
            + "body.nyay-auth .form-control{width:100%!important;min-height:48px!important;font-size:16px!important;max-width:100%!important;}";

    public NyayWebViewClient(Bridge bridge) {
        super(bridge);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Whatever the parent Capacitor client chooses to serve takes precedence over the
        // rewriting below.
        WebResourceResponse serverJs = super.shouldInterceptRequest(view, request);
        if (serverJs != null) {
            return serverJs;
        }
        // Sub-frames and sub-resources such as images, scripts and XHR pass straight through; only
        // top-level documents are rewritten.
        if (request == null || !request.isForMainFrame()) {
            return null;
        }
        // WebResourceRequest does not expose a request body, so only GET can be replayed here.
        // POST form submissions stay with the WebView.
        if (!"GET".equalsIgnoreCase(request.getMethod())) {
            return null;
        }
        String host = request.getUrl() != null ? request.getUrl().getHost() : null;
        if (host == null || !host.toLowerCase(Locale.US).contains("duty-portal.example")) {
            return null;
        }
        String path = request.getUrl().getPath();
        if (path == null) {
            path = "";
        }
        path = path.toLowerCase(Locale.US);
        // The path is lower-cased first, so "/Login.php" matches through "login". "/" and
        // ".../index.php" match exactly, while a path like "/officer/dashboard.php" matches none
        // of the tests and is left to the WebView.
        boolean authLike =
                path.equals("/")
                        || path.endsWith("/index.php")
                        || path.contains("otp")
                        || path.contains("login")
                        || path.contains("guest")
                        || path.contains("choose-portal");
        if (!authLike) {
            return null;
        }

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(request.getUrl().toString()).openConnection();
            // Connect timeout is 30 s and read timeout is 45 s. A timeout throws, which falls to
            // the catch below and returns null.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(45000);
            // Redirects are not followed here. A 3xx keeps its cookies and is answered with a Refresh
            // to its target, so the WebView follows it without sending this request a second time.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("GET");

            // The WebView's own headers are copied, except Cookie, which is replaced from
            // CookieManager below, and Host and Content-Length, which the connection sets itself.
            Map<String, String> headers = request.getRequestHeaders();
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    if (e.getKey() == null) {
                        continue;
                    }
                    String k = e.getKey().toLowerCase(Locale.US);
                    if (k.equals("cookie") || k.equals("host") || k.equals("content-length")) {
                        continue;
                    }
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            String cookie = CookieManager.getInstance().getCookie(request.getUrl().toString());
            if (cookie != null && !cookie.isEmpty()) {
                conn.setRequestProperty("Cookie", cookie);
            }
            conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            // Setting Accept-Encoding explicitly stops Android's HttpURLConnection from
            // decompressing transparently, which is why the body is unwrapped with GZIPInputStream
            // further down.
            conn.setRequestProperty("Accept-Encoding", "gzip");

            int code = conn.getResponseCode();
            // WebResourceResponse rejects 3xx status codes, so a redirect cannot be passed through
            // as is. A 3xx without a Location header returns null, and the WebView then requests
            // the URL itself.
            if (code >= 300 && code < 400) {
                String location = conn.getHeaderField("Location");
                if (location == null) {
                    return null;
                }
                storeCookies(request.getUrl().toString(), conn);
                Map<String, String> refresh = new HashMap<>();
                refresh.put("Refresh", "0; url=" + new URL(conn.getURL(), location));
                return new WebResourceResponse("text/html", "UTF-8", 200, "OK", refresh, new ByteArrayInputStream(new byte[0]));
            }
            String ct = conn.getContentType();
            // Non-HTML answers, such as a file download, are handed back to the WebView, which
            // fetches them itself.
            if (ct == null || !ct.toLowerCase(Locale.US).contains("text/html")) {
                return null;
            }

            // Cookies are stored before the body is read, so a session set by this response is
            // kept even if reading later fails.
            storeCookies(request.getUrl().toString(), conn);

            // For 4xx and 5xx the body comes from the error stream, so error pages are still
            // rewritten and keep their real status code.
            InputStream src = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (src == null) {
                return null;
            }
            String enc = conn.getContentEncoding();
            if (enc != null && enc.toLowerCase(Locale.US).contains("gzip")) {
                src = new GZIPInputStream(src);
            }
            byte[] raw = readAll(src);
            // The same charset decodes the body here, is declared in the response and re-encodes
            // the output, so the bytes and their label always agree.
            Charset cs = charsetFromContentType(ct);
            String html = new String(raw, cs);

            // The style id acts as a marker. A page that already carries it is not injected a
            // second time.
            if (!html.contains("nyay-auth-unfreeze-inline")) {
                String inject = "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, viewport-fit=cover\">"
                        + "<style id=\"nyay-auth-unfreeze-inline\">" + FIX_CSS + "</style>"
                        + "<script>(function(){try{document.documentElement.style.overflowY='scroll';"
                        + "document.documentElement.style.height='auto';"
                        + "if(document.body){document.body.style.overflowY='scroll';document.body.style.height='auto';}"
                        + "var h=document.querySelector('.nyay-auth-hero'); if(h) h.style.display='none';"
                        + "}catch(e){}})();</script>";
                // The presence check looks only for a bare "<head>" in the lower-cased text. A
                // head tag with attributes fails it, and the block is then placed before the whole
                // document. replaceFirst treats '$' and '\' in the replacement specially, so the
                // injected text must stay free of both.
                String lower = html.toLowerCase(Locale.US);
                if (lower.contains("<head>")) {
                    html = html.replaceFirst("(?i)<head>", "<head>" + inject);
                } else {
                    html = inject + html;
                }
            }

            Map<String, String> outHeaders = new HashMap<>();
            // no-store keeps the rewritten page out of the cache, so each visit is fetched and
            // injected again.
            outHeaders.put("Cache-Control", "no-store");
            String msg = conn.getResponseMessage();
            // WebResourceResponse rejects an empty reason phrase, so "OK" is used when the server
            // sends none.
            if (msg == null || msg.isEmpty()) {
                msg = "OK";
            }
            return new WebResourceResponse(
                    "text/html",
                    cs.name(),
                    code,
                    msg,
                    outHeaders,
                    new ByteArrayInputStream(html.getBytes(cs)));
        } catch (Exception e) {
            // Any failure, including a bad charset or a broken gzip stream, returns null and
            // leaves the load to the WebView.
            return null;
        } finally {
            // The body has already been copied into memory, so the connection can be closed before
            // the WebView reads the response.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Every Set-Cookie value is stored under the original request URL, and flush persists the
     * store. HttpURLConnection keeps the status line under a null key, which the null check skips,
     * and the name comparison ignores case because servers vary it.
     */
    private static void storeCookies(String url, HttpURLConnection conn) {
        Map<String, List<String>> headers = conn.getHeaderFields();
        if (headers == null) {
            return;
        }
        CookieManager cm = CookieManager.getInstance();
        for (Map.Entry<String, List<String>> he : headers.entrySet()) {
            if (he.getKey() == null || he.getValue() == null) {
                continue;
            }
            if (!he.getKey().equalsIgnoreCase("Set-Cookie")) {
                continue;
            }
            for (String sc : he.getValue()) {
                if (sc != null && !sc.isEmpty()) {
                    cm.setCookie(url, sc);
                }
            }
        }
        cm.flush();
    }

    /**
     * Reads until end of stream and returns the whole body as one array.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) >= 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    /**
     * The value after "charset=" has its quotes removed and is cut at the first ';'. For example,
     * "text/html; charset=\"ISO-8859-1\"; x" gives ISO-8859-1. A missing or unknown charset falls
     * back to UTF-8.
     */
    private static Charset charsetFromContentType(String contentType) {
        try {
            String c = contentType.toLowerCase(Locale.US);
            int i = c.indexOf("charset=");
            if (i >= 0) {
                String name = contentType.substring(i + 8).trim().replace("\"", "");
                int semi = name.indexOf(';');
                if (semi > 0) {
                    name = name.substring(0, semi).trim();
                }
                return Charset.forName(name);
            }
        } catch (Exception ignored) {
        }
        return StandardCharsets.UTF_8;
    }
}
