/*
 * Capacitor plugin "AppSetup" that reports and requests the camera, notification and location
 * permissions, posts local alerts and starts the portal directive watcher. requestCorePermissions
 * walks a chain of prompts one at a time: notifications (Android 13+ only), then camera, then
 * location. Each step skips a permission that is already granted, and each @PermissionCallback
 * resumes the chain at the next step. The chain ends in finish, which starts PortalNotifyScheduler
 * and resolves the current status. showPortalAlert keeps its title and body in fields so that the
 * alert can still be posted after a permission prompt returns.
 */
package com.valrotia.nyaytrack;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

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
  name = "AppSetup",
  permissions = {
    @Permission(alias = "camera", strings = { Manifest.permission.CAMERA }),
    @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS }),
    @Permission(alias = "location", strings = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION })
  }
)
public class AppSetupPlugin extends Plugin {

  // Carried from showPortalAlert to afterShowPortalAlertPerm, because the callback receives only
  // the call. A second showPortalAlert made before the prompt returns overwrites them.
  private String pendingAlertTitle = "NyayTrack";
  private String pendingAlertBody = "";

  // Resolves the current status without prompting.
  @PluginMethod
  public void getPermissionStatus(PluginCall call) {
    call.resolve(statusObject());
  }

  // Notification channels are ensured before any prompt. Below API 33 there is no runtime
  // notification permission, so the chain starts at camera.
  @PluginMethod
  public void requestCorePermissions(PluginCall call) {
    NyayNotify.ensureChannels(getContext());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (getPermissionState("notifications") != PermissionState.GRANTED) {
        requestPermissionForAlias("notifications", call, "afterNotifications");
        return;
      }
    }
    continueAfterNotifications(call);
  }

  // Capacitor finds this callback by the name passed to requestPermissionForAlias. It runs whether
  // or not the user granted, so the chain moves on either way.
  @PermissionCallback
  private void afterNotifications(PluginCall call) {
    continueAfterNotifications(call);
  }

  private void continueAfterNotifications(PluginCall call) {
    if (getPermissionState("camera") != PermissionState.GRANTED) {
      requestPermissionForAlias("camera", call, "afterCamera");
      return;
    }
    continueAfterCamera(call);
  }

  @PermissionCallback
  private void afterCamera(PluginCall call) {
    continueAfterCamera(call);
  }

  // The location alias asks for fine and coarse together.
  private void continueAfterCamera(PluginCall call) {
    if (getPermissionState("location") != PermissionState.GRANTED) {
      requestPermissionForAlias("location", call, "afterLocation");
      return;
    }
    finish(call);
  }

  @PermissionCallback
  private void afterLocation(PluginCall call) {
    finish(call);
  }

  // Resolves with requested=true regardless of which permissions the user actually granted.
  private void finish(PluginCall call) {
    PortalNotifyScheduler.ensure(getContext());
    JSObject out = statusObject();
    out.put("requested", true);
    call.resolve(out);
  }

  /** Requests notification permission, starts the portal watcher and posts a confirmation alert. */
  @PluginMethod
  public void requestNotifications(PluginCall call) {
    NyayNotify.ensureChannels(getContext());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (getPermissionState("notifications") != PermissionState.GRANTED) {
        requestPermissionForAlias("notifications", call, "afterNotificationsOnly");
        return;
      }
    }
    // Starts the watcher and saves session cookies. posted is the value of notificationsAllowed,
    // and only when it is true is the confirmation alert shown.
    PortalNotifyScheduler.ensure(getContext());
    SessionCookieStore.saveFromCookieManager(getContext());
    boolean posted = NyayNotify.notificationsAllowed(getContext());
    if (posted) {
      NyayNotify.showPortalAlert(
        getContext(),
        "Notifications on",
        "You will get tray alerts for new SP directives — even if NyayTrack is closed."
      );
    }
    JSObject out = statusObject();
    out.put("requested", true);
    out.put("posted", posted);
    call.resolve(out);
  }

  // Repeats the granted path after the prompt; it runs even if the user refused, in which case
  // posted reports false.
  @PermissionCallback
  private void afterNotificationsOnly(PluginCall call) {
    PortalNotifyScheduler.ensure(getContext());
    SessionCookieStore.saveFromCookieManager(getContext());
    boolean posted = NyayNotify.notificationsAllowed(getContext());
    if (posted) {
      NyayNotify.showPortalAlert(
        getContext(),
        "Notifications on",
        "You will get tray alerts for new SP directives — even if NyayTrack is closed."
      );
    }
    JSObject out = statusObject();
    out.put("requested", true);
    out.put("posted", posted);
    call.resolve(out);
  }

  /** Starts the portal directive watcher and triggers one immediate check. */
  @PluginMethod
  public void startPortalNotifyPolling(PluginCall call) {
    PortalNotifyScheduler.ensure(getContext());
    PortalNotifyScheduler.kickOnce(getContext());
    JSObject out = new JSObject();
    out.put("started", true);
    call.resolve(out);
  }

  // A missing or non-positive versionCode rejects the call; versionName may be empty.
  @PluginMethod
  public void notifyUpdateAvailable(PluginCall call) {
    String versionName = call.getString("versionName", "");
    int versionCode = call.getInt("versionCode", 0);
    if (versionCode <= 0) {
      call.reject("versionCode required");
      return;
    }
    NyayNotify.showUpdateAvailable(getContext(), versionName, versionCode);
    JSObject out = new JSObject();
    out.put("notified", true);
    call.resolve(out);
  }

  @PluginMethod
  public void clearUpdateNotification(PluginCall call) {
    NyayNotify.clearUpdate(getContext());
    JSObject out = new JSObject();
    out.put("cleared", true);
    call.resolve(out);
  }

  @PluginMethod
  public void showPortalAlert(PluginCall call) {
    String title = call.getString("title", "NyayTrack");
    String body = call.getString("body", "");
    // A null argument falls back to the default title or an empty body.
    pendingAlertTitle = title != null ? title : "NyayTrack";
    pendingAlertBody = body != null ? body : "";
    // Cookies are saved before the permission check, so they are stored even when a prompt
    // interrupts.
    SessionCookieStore.saveFromCookieManager(getContext());
    NyayNotify.ensureChannels(getContext());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (getPermissionState("notifications") != PermissionState.GRANTED) {
        requestPermissionForAlias("notifications", call, "afterShowPortalAlertPerm");
        return;
      }
    }
    // notified is the result of posting; allowed is checked separately.
    boolean posted = NyayNotify.showPortalAlert(getContext(), pendingAlertTitle, pendingAlertBody);
    JSObject out = new JSObject();
    out.put("notified", posted);
    out.put("allowed", NyayNotify.notificationsAllowed(getContext()));
    call.resolve(out);
  }

  // Unlike the direct path, this one also ensures the watcher and adds requested=true.
  @PermissionCallback
  private void afterShowPortalAlertPerm(PluginCall call) {
    PortalNotifyScheduler.ensure(getContext());
    boolean posted = NyayNotify.showPortalAlert(getContext(), pendingAlertTitle, pendingAlertBody);
    JSObject out = new JSObject();
    out.put("notified", posted);
    out.put("allowed", NyayNotify.notificationsAllowed(getContext()));
    out.put("requested", true);
    call.resolve(out);
  }

  private JSObject statusObject() {
    JSObject out = new JSObject();
    out.put("camera", permissionGranted(Manifest.permission.CAMERA));
    // True only when the runtime permission is held and NyayNotify also reports notifications as
    // allowed.
    out.put("notifications", notificationsGranted() && NyayNotify.notificationsAllowed(getContext()));
    // Either fine or coarse location is enough.
    out.put("location",
      permissionGranted(Manifest.permission.ACCESS_FINE_LOCATION) ||
        permissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION));
    return out;
  }

  private boolean notificationsGranted() {
    // Below API 33 the permission does not exist, so it counts as granted.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
    return permissionGranted(Manifest.permission.POST_NOTIFICATIONS);
  }

  private boolean permissionGranted(String permission) {
    return ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
  }
}
