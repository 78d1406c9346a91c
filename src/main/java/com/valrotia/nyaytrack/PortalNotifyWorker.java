/*
 * Polls the portal's notification endpoint with the stored session cookie, shows an alert for each
 * new notification and records the highest id seen so the next poll asks only for later ones. The
 * cookie comes from SessionCookieStore, and the last-seen id is kept in the same preferences file.
 * A completed pass chains the next run through PortalNotifyScheduler with 180, and an exception
 * chains it with 120; early exits for a blank cookie, a 401 or 403, a false "ok" flag or another
 * non-2xx status return without chaining.
 */
package com.valrotia.nyaytrack;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background poller — checks portal for fresh notifications.
 * Runs through WorkManager, so it does not block the user.
 */
public class PortalNotifyWorker extends Worker {

    /**
     * Same preferences file name as SessionCookieStore, so the saved cookie and the last-seen id
     * share one file.
     */
    private static final String PREFS = "nyay_portal_notify";
    /**
     * Highest notification id already handled; the default of 0 means nothing is recorded yet and
     * selects the first-run branch below.
     */
    private static final String KEY_SEEN = "last_seen_id";
    private static final String ENDPOINT = "https://portal.example/ajax/notifications.php";

    public PortalNotifyWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        try {
            String cookie = SessionCookieStore.getCookie(ctx);
            if (cookie == null || cookie.trim().isEmpty()) {
                return Result.success(); // Not logged in — skip silently
            }

            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            long since = sp.getLong(KEY_SEEN, 0L);

            URL url = new URL(ENDPOINT + "?since_id=" + since + "&_bg=1");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(25000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Cookie", cookie);
            conn.setRequestProperty("User-Agent", "NyayTrack-Android-BG/" + BuildConfig.VERSION_NAME);
            // Redirects are not followed, so a 3xx answer reaches the non-2xx check below and the
            // work is retried.
            conn.setInstanceFollowRedirects(false);

            int code = conn.getResponseCode();
            // Non-2xx bodies come from the error stream, which can be null; that case is retried
            // without reading anything.
            InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            if (is == null) {
                conn.disconnect();
                return Result.retry();
            }
            String body;
            try {
                body = readAll(is);
            } finally {
                conn.disconnect();
            }

            // Expired session — stop without retrying or rescheduling
            if (code == 401 || code == 403) {
                return Result.success();
            }
            if (code < 200 || code >= 300) {
                return Result.retry();
            }

            JSONObject root = new JSONObject(body);
            // A missing or false "ok" flag ends the run as a success without moving the last-seen
            // id.
            if (!root.optBoolean("ok", false)) {
                return Result.success();
            }

            JSONArray fresh = root.optJSONArray("fresh");
            JSONArray items = root.optJSONArray("items");

            // Starts at since, so it can only grow; ids at or below since never lower it.
            long newestId = since;

            // Every object in "fresh" gets its own alert, whatever its id; the loop also tracks
            // the largest id.
            if (fresh != null && fresh.length() > 0) {
                for (int i = 0; i < fresh.length(); i++) {
                    JSONObject n = fresh.optJSONObject(i);
                    if (n == null) continue;
                    long id = n.optLong("id", 0);
                    if (id > newestId) newestId = id;
                    String title = n.optString("title", "NyayTrack");
                    String msg = n.optString("body", "");
                    NyayNotify.showPortalAlert(ctx, title, msg);
                }
            } else if (since == 0 && items != null && items.length() > 0) {
                // First run — record the baseline and show only the first unread item
                JSONObject first = null;
                // Every item advances the baseline, but only the first unread one is kept; with
                // ids 7, 9, 8 where only 8 is unread, 9 is saved and one alert shows item 8.
                for (int i = 0; i < items.length(); i++) {
                    JSONObject n = items.optJSONObject(i);
                    if (n == null) continue;
                    long id = n.optLong("id", 0);
                    if (id > newestId) newestId = id;
                    if (n.optBoolean("unread", false) && first == null) first = n;
                }
                if (first != null) {
                    NyayNotify.showPortalAlert(ctx, first.optString("title", "NyayTrack"), first.optString("body", ""));
                }
            } else if (items != null) {
                // On later runs without fresh entries, items only move the baseline forward and
                // raise no alerts.
                for (int i = 0; i < items.length(); i++) {
                    JSONObject n = items.optJSONObject(i);
                    if (n == null) continue;
                    long id = n.optLong("id", 0);
                    if (id > newestId) newestId = id;
                }
            }

            // Writing only on growth keeps the stored id from being replaced by an equal or older
            // value.
            if (newestId > since) {
                sp.edit().putLong(KEY_SEEN, newestId).apply();
            }

            try {
                // A scheduling failure is swallowed so the completed poll still reports success.
                PortalNotifyScheduler.scheduleChain(ctx, 180L);
            } catch (Exception ignored) {}
            return Result.success();
        } catch (Exception e) {
            try {
                // Any thrown error, such as a network failure or unparsable JSON, chains the next
                // run with 120 and asks WorkManager to retry.
                PortalNotifyScheduler.scheduleChain(getApplicationContext(), 120L);
            } catch (Exception ignored) {}
            return Result.retry();
        }
    }

    /**
     * Lines are appended with their line breaks dropped; closing the reader also closes the
     * underlying stream.
     */
    private static String readAll(InputStream is) throws Exception {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        String line;
        while ((line = br.readLine()) != null) sb.append(line);
        br.close();
        return sb.toString();
    }
}
