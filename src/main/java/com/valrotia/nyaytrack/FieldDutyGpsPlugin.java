/*
 * Capacitor plugin that lets the web layer set up, start and stop Field Duty GPS tracking. start
 * validates the request, checks device location and network, and saves the duty to both fields and
 * shared preferences. It then walks a permission chain: foreground location, then background
 * location (prompted only below API 30, otherwise rejected with NEED_ALWAYS_LOCATION), then
 * notifications on API 33+, and finally beginService, which starts the foreground service. Each
 * Capacitor prompt resumes in a @PermissionCallback method with the same call. The other methods
 * read a fresh status snapshot from statusObject, open settings screens, or request a single
 * permission. ensureDeviceLocationOn keeps its call across a Play Services dialog until
 * handleOnActivityResult resolves it.
 */
package com.valrotia.nyaytrack;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "FieldDutyGps",
    requestCodes = {FieldDutyGpsPlugin.REQ_LOCATION_SETTINGS},
    permissions = {
      @Permission(
          alias = "location",
          strings = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
          }),
      @Permission(
          alias = "background",
          strings = {Manifest.permission.ACCESS_BACKGROUND_LOCATION}),
      @Permission(alias = "notifications", strings = {Manifest.permission.POST_NOTIFICATIONS}),
    })
public class FieldDutyGpsPlugin extends Plugin {

  // These fields hold the last duty accepted by start, in this plugin instance's memory only.
  // resumeAfterSettings checks these fields and never the preferences, so after the plugin is
  // recreated it rejects until start runs again.
  private int pendingDutyId = 0;
  private String pendingCsrf = "";
  private String pendingPingUrl = "";

  // Passed to startResolutionForResult and matched in handleOnActivityResult. It is also listed in
  // the annotation's requestCodes so that activity results reach this plugin.
  static final int REQ_LOCATION_SETTINGS = 2401;
  // Set just before the settings dialog opens and cleared when its result arrives.
  private PluginCall pendingLocationSettingsCall;

  @PluginMethod
  public void start(PluginCall call) {
    int dutyId = call.getInt("dutyId", 0);
    String csrf = call.getString("csrf", "");
    String pingUrl = call.getString("pingUrl", "");
    // Invalid input is rejected before anything is saved, so an invalid request leaves any earlier
    // stored duty unchanged.
    if (dutyId <= 0 || csrf == null || csrf.isEmpty() || !FieldDutyGpsService.allowedPingUrl(pingUrl)) {
      call.reject("Invalid Field Duty tracking request");
      return;
    }
    // Nothing has been saved at this point, so after the user turns location on, the caller must
    // call start again. resumeAfterSettings would reject because the pending fields are still
    // unset.
    if (!isLocationEnabled()) {
      call.reject("Turn on Location / GPS for Field Duty");
      openLocationSettingsInternal();
      return;
    }
    if (!isNetworkAvailable()) {
      call.reject("Turn on Internet / mobile data for Field Duty");
      return;
    }
    // The duty is saved only after every check passes. The preferences copy is what
    // FieldDutyGpsKeeper.hasActiveDuty reads, so from here on the keeper treats the duty as active
    // even if a later permission step rejects the call.
    pendingDutyId = dutyId;
    pendingCsrf = csrf;
    pendingPingUrl = pingUrl;
    getContext()
        .getSharedPreferences(FieldDutyGpsService.PREFS, android.content.Context.MODE_PRIVATE)
        .edit()
        .putInt(FieldDutyGpsService.KEY_DUTY, dutyId)
        .putString(FieldDutyGpsService.KEY_CSRF, csrf)
        .putString(FieldDutyGpsService.KEY_URL, pingUrl)
        .apply();

    if (getPermissionState("location") != PermissionState.GRANTED) {
      // The prompt is asynchronous: Capacitor calls afterLocation with this same call once the
      // user answers.
      requestPermissionForAlias("location", call, "afterLocation");
      return;
    }
    continueAfterLocation(call);
  }

  @PluginMethod
  public void stop(PluginCall call) {
    // Clearing the preferences first means the keeper no longer reports an active duty, so it will
    // not start the service again.
    FieldDutyGpsKeeper.clearDuty(getContext());
    Intent svc = new Intent(getContext(), FieldDutyGpsService.class);
    getContext().stopService(svc);
    JSObject ret = new JSObject();
    ret.put("stopped", true);
    call.resolve(ret);
  }

  @PluginMethod
  public void isLocationEnabled(PluginCall call) {
    JSObject ret = new JSObject();
    ret.put("enabled", isLocationEnabled());
    call.resolve(ret);
  }

  @PluginMethod
  public void isNetworkAvailable(PluginCall call) {
    JSObject ret = new JSObject();
    ret.put("online", isNetworkAvailable());
    call.resolve(ret);
  }

  @PluginMethod
  public void openLocationSettings(PluginCall call) {
    openLocationSettingsInternal();
    JSObject ret = new JSObject();
    ret.put("opened", true);
    call.resolve(ret);
  }

  @PluginMethod
  public void openAppSettings(PluginCall call) {
    openAppSettingsInternal();
    JSObject ret = new JSObject();
    ret.put("opened", true);
    call.resolve(ret);
  }

  @PluginMethod
  public void openBatterySettings(PluginCall call) {
    openBatterySettingsInternal();
    JSObject ret = new JSObject();
    ret.put("opened", true);
    call.resolve(ret);
  }

  /**
   * Full Field Duty setup snapshot.
   * Does NOT start tracking — only reads permission / OS state.
   */
  @PluginMethod
  public void getTrackingSetupStatus(PluginCall call) {
    call.resolve(statusObject());
  }

  /**
   * Triggers Google Play Services location settings resolution (single system dialog when supported).
   */
  @PluginMethod
  public void ensureDeviceLocationOn(PluginCall call) {
    // Location is already on, so the call resolves at once without any Play Services request.
    if (isLocationEnabled()) {
      JSObject o = statusObject();
      o.put("enabled", true);
      call.resolve(o);
      return;
    }
    try {
      // The high-accuracy request with a 10,000 ms interval serves only to ask Play Services
      // whether the current settings satisfy it. setAlwaysShow requests that the system dialog be
      // shown.
      com.google.android.gms.location.LocationRequest locationRequest =
          new com.google.android.gms.location.LocationRequest.Builder(
                  com.google.android.gms.location.Priority.PRIORITY_HIGH_ACCURACY, 10_000L)
              .build();
      com.google.android.gms.location.LocationSettingsRequest settingsRequest =
          new com.google.android.gms.location.LocationSettingsRequest.Builder()
              .addLocationRequest(locationRequest)
              .setAlwaysShow(true)
              .build();
      com.google.android.gms.location.SettingsClient client =
          com.google.android.gms.location.LocationServices.getSettingsClient(getContext());
      client
          .checkLocationSettings(settingsRequest)
          .addOnSuccessListener(
              response -> {
                JSObject o = statusObject();
                o.put("enabled", true);
                call.resolve(o);
              })
          .addOnFailureListener(
              e -> {
                // Only a resolvable failure with an attached activity opens the system dialog. The
                // call is saved with the bridge so that it stays alive until
                // handleOnActivityResult runs.
                if (e instanceof com.google.android.gms.common.api.ResolvableApiException
                    && getActivity() != null) {
                  try {
                    pendingLocationSettingsCall = call;
                    bridge.saveCall(call);
                    ((com.google.android.gms.common.api.ResolvableApiException) e)
                        .startResolutionForResult(getActivity(), REQ_LOCATION_SETTINGS);
                    return; // async — handleOnActivityResult resolves
                  } catch (Exception ignored) {
                    /* fall through */
                  }
                }
                // This is the fallback for a non-resolvable failure, a missing activity, or a
                // resolution that threw. It opens the settings screen and resolves rather than
                // rejects, setting enabled to false and openedSettings to true.
                openLocationSettingsInternal();
                JSObject o = statusObject();
                o.put("enabled", false);
                o.put("openedSettings", true);
                call.resolve(o);
              });
    } catch (Exception e) {
      // The same fallback runs when building the request or obtaining the client throws
      // synchronously.
      openLocationSettingsInternal();
      JSObject o = statusObject();
      o.put("enabled", false);
      o.put("openedSettings", true);
      call.resolve(o);
    }
  }

  @Override
  protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
    // Other request codes, and results that arrive with no pending call, are ignored. enabled is
    // read again from the device instead of being taken from resultCode, so a cancelled dialog
    // reports false while location stays off.
    if (requestCode == REQ_LOCATION_SETTINGS && pendingLocationSettingsCall != null) {
      PluginCall saved = pendingLocationSettingsCall;
      pendingLocationSettingsCall = null;
      JSObject o = statusObject();
      o.put("enabled", isLocationEnabled());
      saved.resolve(o);
      // Releasing the call after resolving it stops the bridge from holding on to it.
      bridge.releaseCall(saved);
    }
  }

  /**
   * Step 1 — precise / approximate while app is in use.
   * Resolves immediately when already granted; rejects LOCATION_DENIED when not granted.
   */
  @PluginMethod
  public void requestForegroundLocation(PluginCall call) {
    if (getPermissionState("location") == PermissionState.GRANTED) {
      call.resolve(statusObject());
      return;
    }
    requestPermissionForAlias("location", call, "afterForegroundOnly");
  }

  @PermissionCallback
  private void afterForegroundOnly(PluginCall call) {
    JSObject status = statusObject();
    if (getPermissionState("location") != PermissionState.GRANTED) {
      status.put("code", "LOCATION_DENIED");
      // permanentDeny is added only on this rejection path. It comes from
      // isLocationPermanentlyDenied.
      status.put("permanentDeny", isLocationPermanentlyDenied());
      call.reject("Location permission is required for Field Duty.", "LOCATION_DENIED", status);
      return;
    }
    call.resolve(status);
  }

  /**
   * Step 2 — background "Allow all the time".
   * Rejects NEED_ALWAYS_LOCATION on Android 11+ or when still foreground-only.
   */
  @PluginMethod
  public void requestBackgroundLocation(PluginCall call) {
    if (getPermissionState("location") != PermissionState.GRANTED) {
      JSObject denied = statusObject();
      denied.put("code", "LOCATION_DENIED");
      call.reject("Allow precise location first.", "LOCATION_DENIED", denied);
      return;
    }
    if (hasBackgroundLocation()) {
      call.resolve(statusObject());
      return;
    }
    // This is the same API 30 (R) rule that continueAfterLocation applies: on API 30+ the call is
    // rejected with NEED_ALWAYS_LOCATION instead of showing a prompt.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      rejectNeedAlways(call);
      return;
    }
    requestPermissionForAlias("background", call, "afterBackgroundOnly");
  }

  @PermissionCallback
  private void afterBackgroundOnly(PluginCall call) {
    if (!hasBackgroundLocation()) {
      rejectNeedAlways(call);
      return;
    }
    call.resolve(statusObject());
  }

  @PluginMethod
  public void getPermissionStatus(PluginCall call) {
    call.resolve(statusObject());
  }

  /**
   * Notification permission + worker safety nets.
   */
  @PluginMethod
  public void requestNotifications(PluginCall call) {
    // Channels are created before any check runs. Below API 33 (TIRAMISU) there is no runtime
    // notification permission, so the call resolves at once.
    NyayNotify.ensureChannels(getContext());
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        || getPermissionState("notifications") == PermissionState.GRANTED) {
      PortalNotifyScheduler.ensure(getContext());
      call.resolve(statusObject());
      return;
    }
    requestPermissionForAlias("notifications", call, "afterNotificationsOnly");
  }

  @PermissionCallback
  private void afterNotificationsOnly(PluginCall call) {
    // The scheduler is ensured whether the user granted or denied the permission, before the
    // answer is checked.
    PortalNotifyScheduler.ensure(getContext());
    JSObject status = statusObject();
    if (getPermissionState("notifications") != PermissionState.GRANTED) {
      status.put("code", "NOTIFICATIONS_DENIED");
      status.put("permanentDenyNotifications", isNotificationsPermanentlyDenied());
      call.reject(
          "Notification permission is needed for Field Duty alerts.",
          "NOTIFICATIONS_DENIED",
          status);
      return;
    }
    call.resolve(status);
  }

  /** Re-runs the permission pipeline for the duty saved by {@link #start}. */
  @PluginMethod
  public void resumeAfterSettings(PluginCall call) {
    // This checks the in-memory copy, not the preferences. Unlike start, it does not check device
    // location or network, and it rejects instead of prompting for location.
    if (pendingDutyId <= 0 || pendingCsrf == null || pendingCsrf.isEmpty()
        || !FieldDutyGpsService.allowedPingUrl(pendingPingUrl)) {
      call.reject("Start Field Duty again from the app");
      return;
    }
    if (getPermissionState("location") != PermissionState.GRANTED) {
      call.reject("Location permission is required for Field Duty");
      return;
    }
    continueAfterLocation(call);
  }

  // Every value is read fresh on each call. readyForDuty needs location services, foreground
  // permission, notifications and background permission, but not the battery exemption. Example:
  // on API 31 with foreground granted and background not, needsSettingsForBackground is true and
  // readyForDuty is false.
  private JSObject statusObject() {
    boolean foreground = isLocationEnabled();
    boolean perm = getPermissionState("location") == PermissionState.GRANTED;
    boolean notify = notificationsGranted();
    boolean bg = hasBackgroundLocation();
    boolean ignoringBattery = isIgnoringBatteryOptimizations();
    JSObject ret = new JSObject();
    ret.put("location", perm);
    ret.put("background", bg);
    ret.put("notifications", notify);
    ret.put("locationEnabled", foreground);
    ret.put("networkOnline", isNetworkAvailable());
    ret.put("ignoringBatteryOptimizations", ignoringBattery);
    ret.put("sdk", Build.VERSION.SDK_INT);
    // 5-step checklist
    ret.put("stepLocationServices", foreground);
    ret.put("stepForeground", perm);
    ret.put("stepNotifications", notify);
    ret.put("stepBackground", bg);
    ret.put("stepBattery", ignoringBattery);
    ret.put("readyForDuty", foreground && perm && notify && bg);
    ret.put("needsSettingsForBackground", perm && !bg && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R);
    ret.put("permanentDeny", isLocationPermanentlyDenied());
    ret.put("permanentDenyNotifications", isNotificationsPermanentlyDenied());
    return ret;
  }

  /**
   * Best-effort "Don't ask again" detection for {@code ACCESS_FINE_LOCATION} (foreground / precise).
   * Returns true only when the permission is denied and rationale UI is suppressed.
   */
  private boolean isLocationPermanentlyDenied() {
    try {
      // Any state other than DENIED returns false. So does a missing activity, because the
      // rationale check needs one.
      if (getPermissionState("location") != PermissionState.DENIED) return false;
      if (getActivity() == null) return false;
      return !ActivityCompat.shouldShowRequestPermissionRationale(
          getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
    } catch (Exception ignored) {
      return false;
    }
  }

  private boolean isNotificationsPermanentlyDenied() {
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false;
      // This works like the location check, but it applies only from API 33, since earlier
      // versions have no runtime notification permission.
      if (getPermissionState("notifications") != PermissionState.DENIED) return false;
      if (getActivity() == null) return false;
      return !ActivityCompat.shouldShowRequestPermissionRationale(
          getActivity(), Manifest.permission.POST_NOTIFICATIONS);
    } catch (Exception ignored) {
      return false;
    }
  }

  private boolean hasBackgroundLocation() {
    // This checks the platform permission directly rather than through the "background" alias
    // state.
    return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }

  private boolean notificationsGranted() {
    // Below API 33, only NyayNotify.notificationsAllowed decides. From API 33, both the runtime
    // permission and that check must pass.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      return NyayNotify.notificationsAllowed(getContext());
    }
    return getPermissionState("notifications") == PermissionState.GRANTED
        && NyayNotify.notificationsAllowed(getContext());
  }

  private boolean isIgnoringBatteryOptimizations() {
    try {
      PowerManager pm = (PowerManager) getContext().getSystemService(android.content.Context.POWER_SERVICE);
      // An unknown state counts as exempt, so a missing service or an error marks the battery step
      // as done.
      if (pm == null) return true;
      return pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
    } catch (Exception ignored) {
      return true;
    }
  }

  private boolean isLocationEnabled() {
    try {
      LocationManager lm =
          (LocationManager) getContext().getSystemService(android.content.Context.LOCATION_SERVICE);
      // A missing manager or an error counts as location off.
      if (lm == null) return false;
      return lm.isLocationEnabled();
    } catch (Exception ignored) {
      return false;
    }
  }

  private boolean isNetworkAvailable() {
    try {
      ConnectivityManager cm =
          (ConnectivityManager) getContext().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
      if (cm == null) return false;
      Network net = cm.getActiveNetwork();
      if (net == null) return false;
      NetworkCapabilities caps = cm.getNetworkCapabilities(net);
      if (caps == null) return false;
      // Both INTERNET and VALIDATED are required, so a network that is connected but has not
      // passed the system's connectivity validation counts as offline.
      return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
          && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    } catch (Exception ignored) {
      return false;
    }
  }

  private void openLocationSettingsInternal() {
    try {
      Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
      // NEW_TASK is needed because the activity is started from the plugin's context, not from an
      // activity.
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(i);
    } catch (Exception ignored) {
      // If the location settings screen cannot open, the app details screen is opened instead.
      openAppSettingsInternal();
    }
  }

  private void openAppSettingsInternal() {
    try {
      Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      i.setData(Uri.parse("package:" + getContext().getPackageName()));
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(i);
    } catch (Exception ignored) {
    }
  }

  private void openBatterySettingsInternal() {
    try {
      // This opens the exemption prompt even when the app is already exempt. If that fails, it
      // falls back to the app details screen.
      Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
      i.setData(Uri.parse("package:" + getContext().getPackageName()));
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(i);
    } catch (Exception ignored) {
      openAppSettingsInternal();
    }
  }

  @PermissionCallback
  private void afterLocation(PluginCall call) {
    if (getPermissionState("location") != PermissionState.GRANTED) {
      JSObject denied = statusObject();
      denied.put("code", "LOCATION_DENIED");
      call.reject("Location permission is required for Field Duty.", "LOCATION_DENIED", denied);
      return;
    }
    continueAfterLocation(call);
  }

  private void continueAfterLocation(PluginCall call) {
    // Reached from start, afterLocation and resumeAfterSettings, always after foreground location
    // is granted.
    if (!hasBackgroundLocation()) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // API 30+: background is not granted through the runtime dialog.
        rejectNeedAlways(call);
      } else {
        // Below API 30 the background permission can be requested directly.
        requestPermissionForAlias("background", call, "afterBackground");
      }
      return;
    }
    continueAfterBackground(call);
  }

  @PermissionCallback
  private void afterBackground(PluginCall call) {
    // A second check after the prompt, because the user may have declined background access.
    if (!hasBackgroundLocation()) {
      rejectNeedAlways(call);
      return;
    }
    continueAfterBackground(call);
  }

  /**
   * Background location missing → reject with NEED_ALWAYS_LOCATION so the app can ask the
   * operator to pick "Allow all the time".
   */
  private void rejectNeedAlways(PluginCall call) {
    // The snapshot is attached so the caller can see which step is still missing.
    JSObject status = statusObject();
    status.put("code", "NEED_ALWAYS_LOCATION");
    status.put("needsAlwaysLocation", true);
    call.reject(
        "Choose Location → Allow all the time so Field Duty keeps tracking when the phone is locked.",
        "NEED_ALWAYS_LOCATION",
        status);
  }

  private void continueAfterBackground(PluginCall call) {
    // Below API 33, or once notifications are granted, the flow goes straight to beginService.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && getPermissionState("notifications") != PermissionState.GRANTED) {
      requestPermissionForAlias("notifications", call, "afterNotifications");
      return;
    }
    beginService(call);
  }

  @PermissionCallback
  private void afterNotifications(PluginCall call) {
    // The service starts whatever the user answered, because the notification result is not
    // checked here.
    beginService(call);
  }

  private void beginService(PluginCall call) {
    // Each preparatory step is best-effort: its exceptions are swallowed so that the service start
    // below is always reached.
    try {
      SessionCookieStore.saveFromCookieManager(getContext());
    } catch (Exception ignored) {
    }
    try {
      NyayNotify.ensureChannels(getContext());
      PortalNotifyScheduler.ensure(getContext());
      PortalNotifyAlarm.ensure(getContext());
    } catch (Exception ignored) {
    }
    // Battery — prompt to ignore optimizations when not already exempt
    requestIgnoreBatteryOptimizations();
    Intent serviceIntent = new Intent(getContext(), FieldDutyGpsService.class);
    // This call is not inside any try, so an exception here propagates instead of resolving the
    // call.
    getContext().startForegroundService(serviceIntent);
    // The log uses the in-memory duty id set by start. On the resumeAfterSettings path, this is
    // the id validated there.
    FieldDutyGpsDebug.log(getContext(), "start FGS duty=" + pendingDutyId);
    JSObject ret = statusObject();
    ret.put("started", true);
    call.resolve(ret);
  }

  // Unlike openBatterySettingsInternal, this skips the prompt when the app is already exempt, and
  // it has no fallback screen.
  private void requestIgnoreBatteryOptimizations() {
    try {
      Context ctx = getContext();
      PowerManager pm = (PowerManager) ctx.getSystemService(android.content.Context.POWER_SERVICE);
      if (pm == null) return;
      String pkg = ctx.getPackageName();
      // When the app is already exempt, no screen opens and beginService continues without a
      // prompt.
      if (pm.isIgnoringBatteryOptimizations(pkg)) return;
      Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
      intent.setData(Uri.parse("package:" + pkg));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      ctx.startActivity(intent);
    } catch (Exception ignored) {
    }
  }
}
