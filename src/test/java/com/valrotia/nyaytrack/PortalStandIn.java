/*
 * A JUnit rule that, before each test, calls AppHost.newProcess and copies the portal's data file
 * and an APK into a fresh temporary directory. It then starts PortalServer on that data file and a
 * points log, and signs in over HTTPS to get the session cookie and CSRF token. Tests edit the
 * running portal's data with set, read the points it logs with points, and may stop it early;
 * after stops it again at the end.
 */
package com.valrotia.nyaytrack;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.rules.ExternalResource;

import portal.PortalServer;

/**
 * The portal stand-in (stubs/portal) serving a copy of its data for one test, with officer OFF1001
 * signed in over HTTPS as the WebView would be: {@link #cookie} and {@link #csrf} are that session's.
 */
final class PortalStandIn extends ExternalResource {
    static final String PING_URL = "https://duty-portal.example/officer/ajax/field-duty-ping.php";
    Path data;
    Path points;
    String cookie;
    String csrf;
    private PortalServer server;

    @Override
    protected void before() throws Exception {
        AppHost.newProcess();
        // Each test gets its own copy, so set never touches the files under stubs/portal and tests
        // cannot see each other's edits.
        Path dir = Files.createTempDirectory("portal");
        data = dir.resolve("portal-data.properties");
        points = dir.resolve("points.log");
        Files.copy(Path.of("stubs/portal/portal-data.properties"), data);
        Files.copy(Path.of("stubs/portal/nyaytrack-1.27.apk"), dir.resolve("nyaytrack-1.27.apk"));
        server = PortalServer.start(data, points);
        HttpURLConnection first = (HttpURLConnection) new URL("https://portal.example/").openConnection();
        first.getResponseCode();
        // Only the name=value part before the first ';' is kept, e.g. "PHPSESSID=abc; path=/"
        // gives "PHPSESSID=abc"; a response without Set-Cookie makes this throw.
        cookie = first.getHeaderField("Set-Cookie").split(";")[0];
        HttpURLConnection login = (HttpURLConnection) new URL("https://portal.example/login.php").openConnection();
        login.setRequestMethod("POST");
        login.setDoOutput(true);
        // The login POST sends the cookie from the first request, so that session becomes the
        // signed-in one tests reuse.
        login.setRequestProperty("Cookie", cookie);
        try (OutputStream out = login.getOutputStream()) {
            out.write("identity=OFF1001&otp=123456".getBytes(StandardCharsets.UTF_8));
        }
        String page;
        try (InputStream in = login.getInputStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The token is read from the csrf-token meta tag of the page returned after login; no
        // match means the sign-in failed, and the page is put in the exception.
        Matcher m = Pattern.compile("name=\"csrf-token\" content=\"([0-9a-f]+)\"").matcher(page);
        if (!m.find()) throw new IllegalStateException("not signed in: " + page);
        csrf = m.group(1);
    }

    /** Edits the portal's data, as an operator would while it runs. */
    void set(String key, String value) throws Exception {
        // The whole file is loaded, one key changed and everything written back, so the server
        // sees the edit on its next read; store may reorder keys and adds a date comment line.
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(data)) {
            p.load(r);
        }
        p.setProperty(key, value);
        try (Writer w = Files.newBufferedWriter(data)) {
            p.store(w, null);
        }
    }

    /** Recorded points, a line each: duty, latitude, longitude, accuracy, source, recorded_at. */
    List<String> points() throws Exception {
        // An empty list stands for no points when the server has not yet created the log.
        return Files.exists(points) ? Files.readAllLines(points) : List.of();
    }

    void stop() {
        server.stop();
    }

    @Override
    protected void after() {
        // A test that already called stop reaches stop a second time here.
        stop();
    }
}
