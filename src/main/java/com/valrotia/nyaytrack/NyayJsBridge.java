/*
 * Exposes native Android actions to a WebView page through JavaScript interface methods. These
 * cover notification permission, device location and background-location setup, battery and app
 * settings, opening base64 documents, APK installs and portal alerts. Each tracking setup method
 * records its action name in pendingTrackingAction and checks the current state on the UI thread.
 * It then either reports at once or starts a permission request, settings dialog or settings
 * screen. Results of asynchronous prompts are reported when onPermissionResult or
 * onLocationSettingsResult is called. Every tracking report goes through emitTracking, which wraps
 * a buildStatusJson snapshot in a DOM event and runs it through MainActivity.evalJs.
 */
package com.valrotia.nyaytrack;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.Priority;
import com.google.android.gms.location.SettingsClient;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * JavaScript bridge for the web app. Results of tracking setup steps are sent
 * back to the page as {@code nyay-native-tracking} DOM events.
 */
public final class NyayJsBridge {

    /** Request codes so {@link #onPermissionResult} knows which step finished. */
    public static final int REQ_TRACK_LOC = 9921;
    public static final int REQ_TRACK_BG = 9922;
    public static final int REQ_TRACK_NOTIF = 9923;
    /**
     * The activity result carrying this code is not routed by onPermissionResult, which maps only
     * the three permission codes; onLocationSettingsResult reports that outcome instead.
     */
    public static final int REQ_TRACK_LOCATION_SETTINGS = 9924;

    /**
     * Held weakly so the bridge does not pin the activity. Every entry point reads it once and
     * returns early, or returns a default, when it has been cleared.
     */
    private final WeakReference<Activity> activityRef;

    /** Last tapped tracking setup action (for delayed callbacks). */
    private String pendingTrackingAction = "";

    public NyayJsBridge(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    // ── Always true: lets the page detect the native bridge ──────────────────
    @JavascriptInterface
    public boolean isNativeBridge() {
        return true;
    }

    // ── Notifications ────────────────────────────────────────────────────────
    @JavascriptInterface
    public boolean notificationsEnabled() {
        // Returns false once the activity is gone, so a detached bridge reads as notifications
        // off.
        Activity a = activityRef.get();
        if (a == null) return false;
        return NyayNotify.notificationsAllowed(a);
    }

    @JavascriptInterface
    public void requestNotificationPermission() {
        // JavaScript interface calls arrive on a WebView background thread, so permission prompts
        // are posted to the UI thread.
        Activity a = activityRef.get();
        if (a == null) return;
        a.runOnUiThread(() -> {
            // A MainActivity host handles both the prompt and the follow-up alert. Any other
            // activity only gets the raw POST_NOTIFICATIONS request, and below API 33 nothing is
            // asked.
            if (a instanceof MainActivity) {
                ((MainActivity) a).requestNotifThenAlert("Notifications on",
                        "You will get tray alerts for SP directives — even if NyayTrack is closed.");
                return;
            }
            if (Build.VERSION.SDK_INT >= 33
                    && ContextCompat.checkSelfPermission(a, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(a,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, MainActivity.REQ_POST_NOTIF);
            }
        });
    }

    @JavascriptInterface
    public void setPortalSeenId(String id) {
        Activity a = activityRef.get();
        if (a == null) return;
        // Null becomes 0, and any unparsable or non-positive id is ignored. For example " 42 "
        // stores 42, while "-3" or "abc" change nothing.
        long portalId;
        try {
            portalId = Long.parseLong((id == null ? "0" : id).trim());
            if (portalId < 1) return;
        } catch (Exception e) {
            return;
        }
        // Written through the application context with apply(), which updates the in-memory
        // preferences at once and persists to disk asynchronously.
        a.getApplicationContext().getSharedPreferences("nyay_portal_notify", Context.MODE_PRIVATE)
                .edit().putLong("last_seen_id", portalId).apply();
    }

    // ── Tracking setup ───────────────────────────────────────────────────────
    @JavascriptInterface
    public String getTrackingSetupStatusJson() {
        Activity a = activityRef.get();
        // Returns an empty object rather than null when the activity is gone, so the page can
        // always parse the result.
        if (a == null) return "{}";
        try {
            return buildStatusJson(a).toString();
        } catch (Exception e) {
            // The message is quoted with jsonString so the error text stays a JSON string even
            // when it contains quotes or newlines.
            return "{\"error\":" + jsonString(e.getMessage()) + "}";
        }
    }

    @JavascriptInterface
    public void ensureDeviceLocationOn() {
        Activity a = activityRef.get();
        if (a == null) return;
        // Set before posting to the UI thread so that a later result callback can fall back to it
        // when its request code is not one of the mapped ones.
        pendingTrackingAction = "ensureDeviceLocationOn";
        a.runOnUiThread(() -> {
            try {
                // Location services are already on, so success is reported immediately and no
                // dialog is shown.
                if (isLocationEnabled(a)) {
                    emitTracking(a, "ensureDeviceLocationOn", true, buildStatusJson(a));
                    return;
                }
                // The settings client checks whether the device settings satisfy a high-accuracy
                // request with a 10 000 ms interval. setAlwaysShow asks for the resolution dialog
                // without the option to suppress future dialogs.
                LocationRequest req = new LocationRequest.Builder(
                        Priority.PRIORITY_HIGH_ACCURACY, 10_000L).build();
                LocationSettingsRequest.Builder b = new LocationSettingsRequest.Builder()
                        .addLocationRequest(req)
                        .setAlwaysShow(true);
                SettingsClient settingsClient = LocationServices.getSettingsClient(a);
                settingsClient.checkLocationSettings(b.build())
                        .addOnSuccessListener(resp ->
                                emitTracking(a, "ensureDeviceLocationOn", true, buildStatusJson(a)))
                        .addOnFailureListener(e -> {
                            // A resolvable failure shows the system dialog, and no event fires
                            // here; the outcome is reported later through
                            // onLocationSettingsResult. If the dialog cannot start, or the failure
                            // is not resolvable, the location settings screen opens and the page
                            // gets ok false with message opened_settings.
                            if (e instanceof ResolvableApiException) {
                                try {
                                    ((ResolvableApiException) e).startResolutionForResult(a,
                                            REQ_TRACK_LOCATION_SETTINGS);
                                } catch (Exception ex) {
                                    openLocationSettingsInternal(a);
                                    emitTracking(a, "ensureDeviceLocationOn", false, buildStatusJson(a), "opened_settings");
                                }
                            } else {
                                openLocationSettingsInternal(a);
                                emitTracking(a, "ensureDeviceLocationOn", false, buildStatusJson(a), "opened_settings");
                            }
                        });
            } catch (Exception e) {
                // Any synchronous failure while building the request also falls back to the
                // settings screen, and the exception message is passed to the page.
                openLocationSettingsInternal(a);
                emitTracking(a, "ensureDeviceLocationOn", false, buildStatusJson(a), e.getMessage());
            }
        });
    }

    @JavascriptInterface
    public void requestForegroundLocation() {
        Activity a = activityRef.get();
        if (a == null) return;
        pendingTrackingAction = "requestForegroundLocation";
        a.runOnUiThread(() -> {
            try {
                // hasFineLocation also accepts coarse, so a coarse-only grant counts as done and
                // no prompt is shown.
                if (hasFineLocation(a)) {
                    emitTracking(a, "requestForegroundLocation", true, buildStatusJson(a));
                    return;
                }
                // Fine and coarse are requested together. The answer arrives through
                // onPermissionResult with REQ_TRACK_LOC.
                ActivityCompat.requestPermissions(a,
                        new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                        }, REQ_TRACK_LOC);
            } catch (Exception e) {
                // Status is null here, so the event detail has no status field; the same message
                // is also shown as a toast.
                emitTracking(a, "requestForegroundLocation", false, null, e.getMessage());
                toast(a, e.getMessage());
            }
        });
    }

    @JavascriptInterface
    public void requestNotifications() {
        Activity a = activityRef.get();
        if (a == null) return;
        pendingTrackingAction = "requestNotifications";
        a.runOnUiThread(() -> {
            try {
                // Channels are created on every call, before any branch, including the
                // early-success ones.
                NyayNotify.ensureChannels(a);
                // Below API 33 this step reports ok true even if notifications are blocked in
                // settings. The status notifications flag still reflects
                // NyayNotify.notificationsAllowed.
                if (Build.VERSION.SDK_INT < 33) {
                    emitTracking(a, "requestNotifications", true, buildStatusJson(a));
                    return;
                }
                // notificationsGranted needs both the runtime grant and NyayNotify's check. A
                // granted permission with notifications turned off in settings therefore still
                // reaches requestPermissions.
                if (notificationsGranted(a)) {
                    emitTracking(a, "requestNotifications", true, buildStatusJson(a));
                    return;
                }
                ActivityCompat.requestPermissions(a,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_TRACK_NOTIF);
            } catch (Exception e) {
                emitTracking(a, "requestNotifications", false, null, e.getMessage());
                toast(a, e.getMessage());
            }
        });
    }

    @JavascriptInterface
    public void requestBackgroundLocation() {
        Activity a = activityRef.get();
        if (a == null) return;
        pendingTrackingAction = "requestBackgroundLocation";
        a.runOnUiThread(() -> {
            try {
                // Background location is only pursued after a foreground grant; otherwise the page
                // gets need_foreground_first and no prompt is shown.
                if (!hasFineLocation(a)) {
                    emitTracking(a, "requestBackgroundLocation", false, buildStatusJson(a),
                            "need_foreground_first");
                    return;
                }
                if (hasBackgroundLocation(a)) {
                    emitTracking(a, "requestBackgroundLocation", true, buildStatusJson(a));
                    return;
                }
                // From API 30 this step does not request the permission directly. App Info opens
                // instead, and the page is told NEED_ALWAYS_LOCATION with ok false.
                if (Build.VERSION.SDK_INT >= 30) {
                    openAppSettingsInternal(a);
                    emitTracking(a, "requestBackgroundLocation", false, buildStatusJson(a),
                            "NEED_ALWAYS_LOCATION");
                    return;
                }
                // Below API 30 the background permission is requested directly, and the answer
                // returns through onPermissionResult with REQ_TRACK_BG.
                ActivityCompat.requestPermissions(a,
                        new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQ_TRACK_BG);
            } catch (Exception e) {
                emitTracking(a, "requestBackgroundLocation", false, null, e.getMessage());
                toast(a, e.getMessage());
            }
        });
    }

    @JavascriptInterface
    public void openAppSettings() {
        Activity a = activityRef.get();
        if (a == null) return;
        pendingTrackingAction = "openAppSettings";
        a.runOnUiThread(() -> {
            // ok is true as soon as the launch is attempted; openAppSettingsInternal only toasts
            // on failure, so ok stays true even then.
            openAppSettingsInternal(a);
            emitTracking(a, "openAppSettings", true, buildStatusJson(a), "opened");
        });
    }

    @JavascriptInterface
    public void openLocationSettings() {
        Activity a = activityRef.get();
        if (a == null) return;
        pendingTrackingAction = "openLocationSettings";
        a.runOnUiThread(() -> {
            openLocationSettingsInternal(a);
            emitTracking(a, "openLocationSettings", true, buildStatusJson(a), "opened");
        });
    }

    /** Opens the battery-optimisation exemption prompt, falling back to App Info. */
    @JavascriptInterface
    public void openBatterySettings() {
        Activity a = activityRef.get();
        if (a == null) return;
        pendingTrackingAction = "openBatterySettings";
        a.runOnUiThread(() -> {
            try {
                // Asks the system to exempt this package from battery optimisation. If that intent
                // cannot start, App Info opens and the message becomes opened_app, still with ok
                // true.
                Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                i.setData(android.net.Uri.parse("package:" + a.getPackageName()));
                a.startActivity(i);
                emitTracking(a, "openBatterySettings", true, buildStatusJson(a), "opened");
            } catch (Exception e) {
                openAppSettingsInternal(a);
                emitTracking(a, "openBatterySettings", true, buildStatusJson(a), "opened_app");
            }
        });
    }

    /** Reports the outcome of a runtime permission request. */
    public void onPermissionResult(int requestCode, boolean granted) {
        Activity a = activityRef.get();
        if (a == null) return;
        // Starts from the last tapped action and overrides it only for the three permission codes.
        // For example, REQ_TRACK_NOTIF yields requestNotifications, while any other code, such as
        // MainActivity.REQ_POST_NOTIF, is reported under whatever action was pending.
        String action = pendingTrackingAction;
        if (requestCode == REQ_TRACK_LOC) action = "requestForegroundLocation";
        else if (requestCode == REQ_TRACK_BG) action = "requestBackgroundLocation";
        else if (requestCode == REQ_TRACK_NOTIF) action = "requestNotifications";
        // For foreground and notification actions, emitTracking also sets the asked flag, which
        // feeds the permanent-deny fields in later status snapshots.
        emitTracking(a, action, granted, buildStatusJson(a), granted ? "granted" : "denied");
    }

    /** Reports the outcome of the location-settings resolution dialog. */
    public void onLocationSettingsResult(boolean enabled) {
        Activity a = activityRef.get();
        if (a == null) return;
        // The message is enabled or still_off, matching the ok value.
        emitTracking(a, "ensureDeviceLocationOn", enabled, buildStatusJson(a), enabled ? "enabled" : "still_off");
    }

    /**
     * Each probe catches its own errors except the permission checks. If anything throws, the
     * object filled so far is returned, possibly empty.
     */
    private JSONObject buildStatusJson(Context ctx) {
        JSONObject o = new JSONObject();
        try {
            boolean loc = isLocationEnabled(ctx);
            boolean fine = hasFineLocation(ctx);
            boolean notif = notificationsGranted(ctx);
            boolean bg = hasBackgroundLocation(ctx);
            boolean ignoringBattery = isIgnoringBatteryOptimizations(ctx);
            // location means fine or coarse is granted, not that location services are on; that is
            // what locationEnabled reports.
            o.put("location", fine);
            o.put("background", bg);
            o.put("notifications", notif);
            o.put("locationEnabled", loc);
            o.put("ignoringBatteryOptimizations", ignoringBattery);
            o.put("sdk", Build.VERSION.SDK_INT);
            o.put("stepLocationServices", loc);
            o.put("stepForeground", fine);
            o.put("stepNotifications", notif);
            // Always-on background is required for readyForDuty.
            o.put("stepBackground", bg);
            // Battery optimisation is reported but not required for readyForDuty.
            o.put("stepBattery", ignoringBattery);
            // All four must hold. For example, services on, foreground granted and notifications
            // granted but no background grant gives readyForDuty false.
            o.put("readyForDuty", loc && fine && notif && bg);
            // True only on API 30 and up when foreground is granted but background is not,
            // matching the branch in requestBackgroundLocation that opens App Info.
            boolean needsBg = Build.VERSION.SDK_INT >= 30 && fine && !bg;
            o.put("needsSettingsForBackground", needsBg);
            // Permanent block = this app asked before and will never show the dialog again.
            o.put("permanentDeny", isLocationPermanentlyDenied(ctx));
            o.put("permanentDenyNotifications", isNotificationsPermanentlyDenied(ctx));
            o.put("bridge", "NyayNative");
        } catch (Exception ignored) {
        }
        return o;
    }

    private static boolean isLocationEnabled(Context ctx) {
        try {
            LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            // A missing LocationManager or any failure reads as location off.
            if (lm == null) return false;
            return lm.isLocationEnabled();
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean hasFineLocation(Context ctx) {
        // Also true for coarse alone, so every foreground check in this class accepts approximate
        // location.
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean hasBackgroundLocation(Context ctx) {
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean notificationsGranted(Context ctx) {
        // Below API 33 only NyayNotify's check applies; from 33 the runtime grant is also
        // required.
        if (Build.VERSION.SDK_INT < 33) {
            return NyayNotify.notificationsAllowed(ctx);
        }
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED
                && NyayNotify.notificationsAllowed(ctx);
    }

    private static boolean isIgnoringBatteryOptimizations(Context ctx) {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            // A missing PowerManager or a failure reads as exempt (true), so stepBattery shows
            // done when it cannot be checked.
            if (pm == null) return true;
            return pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * True when location is not granted, no rationale would be shown and this app
     * has asked before, i.e. the runtime dialog will not appear again.
     */
    private static boolean isLocationPermanentlyDenied(Context ctx) {
        try {
            // Rationale checks need an Activity, so any other context reports false.
            if (!(ctx instanceof Activity)) return false;
            Activity a = (Activity) ctx;
            if (hasFineLocation(ctx)) return false;
            // A rationale means the user denied before but can still be asked, so the denial is
            // not permanent.
            if (ActivityCompat.shouldShowRequestPermissionRationale(a,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                return false;
            }
            // The rationale check is also false before the first request, so the asked_fine flag
            // set by emitTracking separates never-asked from blocked.
            SharedPreferences p = a.getSharedPreferences("nyay_track_bridge", Context.MODE_PRIVATE);
            return p.getBoolean("asked_fine", false);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isNotificationsPermanentlyDenied(Context ctx) {
        try {
            // Follows the same rule as the location check, but for POST_NOTIFICATIONS and the
            // asked_notif flag. It always returns false below API 33.
            if (Build.VERSION.SDK_INT < 33) return false;
            if (!(ctx instanceof Activity)) return false;
            Activity a = (Activity) ctx;
            if (notificationsGranted(ctx)) return false;
            if (ActivityCompat.shouldShowRequestPermissionRationale(a,
                    Manifest.permission.POST_NOTIFICATIONS)) {
                return false;
            }
            SharedPreferences p = a.getSharedPreferences("nyay_track_bridge", Context.MODE_PRIVATE);
            return p.getBoolean("asked_notif", false);
        } catch (Exception e) {
            return false;
        }
    }

    private static void markAsked(Context ctx, String key) {
        try {
            // Flags are only ever set to true here and never cleared by this class, and write
            // failures are ignored.
            ctx.getSharedPreferences("nyay_track_bridge", Context.MODE_PRIVATE)
                    .edit().putBoolean(key, true).apply();
        } catch (Exception ignored) {
        }
    }

    private static void openAppSettingsInternal(Activity a) {
        try {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setData(android.net.Uri.parse("package:" + a.getPackageName()));
            // NEW_TASK starts the settings screen in its own task. If the intent cannot start, the
            // user gets a toast.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            a.startActivity(i);
        } catch (Exception e) {
            toast(a, "Could not open app settings");
        }
    }

    private static void openLocationSettingsInternal(Activity a) {
        try {
            Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            a.startActivity(i);
        } catch (Exception e) {
            // Falls back to App Info when the location settings screen cannot be opened.
            openAppSettingsInternal(a);
        }
    }

    private void emitTracking(Activity a, String action, boolean ok, JSONObject status, String... msg) {
        try {
            // Any event for foreground location or notifications marks that permission as asked,
            // whether ok is true or false and even when it was already granted.
            if ("requestForegroundLocation".equals(action)) {
                markAsked(a, "asked_fine");
            }
            if ("requestNotifications".equals(action)) {
                markAsked(a, "asked_notif");
            }
            JSONObject detail = new JSONObject();
            detail.put("action", action == null ? "" : action);
            detail.put("ok", ok);
            if (status != null) detail.put("status", status);
            // Only the first non-null msg value is used. The detail has action and ok, and
            // optionally status and message; for example requestBackgroundLocation, false,
            // NEED_ALWAYS_LOCATION.
            if (msg != null && msg.length > 0 && msg[0] != null) detail.put("message", msg[0]);
            // detail.toString() is JSON, which parses as a JavaScript object literal, so it is
            // spliced straight into the dispatch script.
            String js = "window.dispatchEvent(new CustomEvent('nyay-native-tracking',{detail:"
                    + detail.toString() + "}));";
            eval(a, js);
        } catch (Exception e) {
            // If building the detail fails, a minimal event with ok false and the quoted error
            // message is still sent, so the page gets an event.
            eval(a, "window.dispatchEvent(new CustomEvent('nyay-native-tracking',{detail:{ok:false,message:"
                    + jsonString(e.getMessage()) + "}}));");
        }
    }

    private static void toast(Activity a, String msg) {
        try {
            // A null message shows as Error.
            Toast.makeText(a, msg == null ? "Error" : msg, Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {
        }
    }

    private static void eval(Activity a, String js) {
        // Only a MainActivity host can run the script; with any other activity, every event is
        // dropped.
        if (a instanceof MainActivity) ((MainActivity) a).evalJs(js);
    }

    private static String jsonString(String s) {
        if (s == null) return "\"\"";
        // Wraps the text in double quotes, escaping backslashes, quotes and newlines and dropping
        // carriage returns; null becomes an empty quoted string.
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "") + "\"";
    }

    // ── Blob open ────────────────────────────────────────────────────────────
    @JavascriptInterface
    public void openBlobBase64(String b64, String mime, String fileName) {
        Activity a = activityRef.get();
        // A missing activity or an empty payload ends the call with no event sent to the page.
        if (a == null || b64 == null || b64.isEmpty()) return;
        String m = (mime == null || mime.isEmpty()) ? "application/octet-stream" : mime;
        String name = (fileName == null || fileName.trim().isEmpty()) ? "nyay-document" : fileName.trim();
        // Defaults are application/octet-stream and nyay-document. Each run of slashes or
        // backslashes becomes one underscore, so reports//case.pdf becomes reports_case.pdf.
        name = name.replaceAll("[\\\\/]+", "_");
        final String fileNameFinal = name;

        a.runOnUiThread(() -> {
            try {
                // Decoding and writing run on the UI thread; invalid base64 throws into the silent
                // catch, so nothing opens.
                byte[] data = Base64.decode(b64, Base64.DEFAULT);
                File dir = new File(a.getCacheDir(), "nyay_docs");
                // If the cache folder cannot be created, the call returns silently.
                if (!dir.exists() && !dir.mkdirs()) return;
                // An existing file with the same name is overwritten.
                File out = new File(dir, fileNameFinal);
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    fos.write(data);
                    fos.flush();
                }

                // The authority is the package name plus .fileprovider, which has to match a
                // provider declared for the app whose paths cover this folder; otherwise
                // getUriForFile throws and nothing opens.
                Uri uri = FileProvider.getUriForFile(
                        a,
                        a.getPackageName() + ".fileprovider",
                        out);

                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setDataAndType(uri, m);
                // The read grant lets the chosen viewer open the content URI, and the chooser lets
                // the user pick among apps that handle the type.
                viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                a.startActivity(Intent.createChooser(viewIntent, "Open document"));
            } catch (Exception ignored) {
            }
        });
    }

    @JavascriptInterface
    public void installApk(String url) {
        Activity a = activityRef.get();
        if (a == null) return;
        // A null url becomes empty and the value is trimmed; everything else is left to
        // ApkUpdateInstaller.
        final String apk = url == null ? "" : url.trim();
        a.runOnUiThread(() ->
                ApkUpdateInstaller.downloadAndInstall(a, apk, new ApkUpdateInstaller.ProgressListener() {
                    @Override
                    public void onProgress(int percent, String message) {
                        // percent is inserted as a bare number, and message is quoted with
                        // jsonString.
                        eval(a, "window.dispatchEvent(new CustomEvent('nyay-apk-progress',{detail:{percent:"
                                + percent + ",message:" + jsonString(message) + "}}));");
                    }

                    @Override
                    public void onSuccess() {
                        eval(a, "window.dispatchEvent(new CustomEvent('nyay-apk-done',{detail:{ok:true}}));");
                    }

                    @Override
                    public void onError(String message) {
                        // Success and failure share the nyay-apk-done event and differ only in ok
                        // and message.
                        eval(a, "window.dispatchEvent(new CustomEvent('nyay-apk-done',{detail:{ok:false,message:"
                                + jsonString(message) + "}}));");
                    }
                }));
    }

    @JavascriptInterface
    public boolean canInstall() {
        Activity a = activityRef.get();
        if (a == null) return false;
        return ApkUpdateInstaller.canRequestInstalls(a);
    }

    @JavascriptInterface
    public void showPortalAlert(String title, String body) {
        Activity a = activityRef.get();
        if (a == null) return;
        a.runOnUiThread(() -> {
            try {
                // saveFromCookieManager runs first, and any failure is ignored so that the alert
                // still follows.
                SessionCookieStore.saveFromCookieManager(a.getApplicationContext());
            } catch (Exception ignored) {
            }
            // A MainActivity host handles the permission step before alerting. Any other host
            // posts directly through NyayNotify with the application context.
            if (a instanceof MainActivity) {
                ((MainActivity) a).requestNotifThenAlert(title, body);
                return;
            }
            NyayNotify.showPortalAlert(a.getApplicationContext(), title, body);
        });
    }
}
