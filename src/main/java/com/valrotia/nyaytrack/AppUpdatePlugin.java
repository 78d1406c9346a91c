/*
 * Capacitor plugin "AppUpdate" that connects the web layer to ApkUpdateInstaller. installApk
 * downloads straight away when installs are permitted. Otherwise it parks the call and link, keeps
 * the call alive, and opens Settings; handleOnResume then starts the download or rejects the
 * parked call. Progress goes out as "downloadProgress" events, and the final result resolves or
 * rejects the original call.
 */
package com.valrotia.nyaytrack;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {

  /**
   * Set together and cleared together while waiting for the user to return from Settings.
   */
  private PluginCall pendingInstall;
  private String pendingUrl;

  @PluginMethod
  public void canInstall(PluginCall call) {
    JSObject out = new JSObject();
    out.put("supported", true);
    out.put("canRequestInstalls", ApkUpdateInstaller.canRequestInstalls(getContext()));
    call.resolve(out);
  }

  @PluginMethod
  public void openInstallPermissionSettings(PluginCall call) {
    ApkUpdateInstaller.openUnknownSourcesSettings(getActivity());
    JSObject out = new JSObject();
    out.put("opened", true);
    call.resolve(out);
  }

  @PluginMethod
  public void installApk(PluginCall call) {
    String url = call.getString("url", "");
    if (!ApkUpdateInstaller.allowedApkUrl(url)) {
      call.reject("Invalid update URL");
      return;
    }

    if (!ApkUpdateInstaller.canRequestInstalls(getContext())) {
      pendingInstall = call;
      pendingUrl = url;
      // Keeps the call open while the user is away in Settings.
      call.setKeepAlive(true);
      ApkUpdateInstaller.openUnknownSourcesSettings(getActivity());
      emitProgress(0, "Allow installs in Settings, then return here");
      return;
    }

    startDownload(call, url);
  }

  @Override
  protected void handleOnResume() {
    super.handleOnResume();
    // Back with permission: clears the parked pair and starts the download with the stored call.
    if (pendingInstall != null && pendingUrl != null && ApkUpdateInstaller.canRequestInstalls(getContext())) {
      PluginCall call = pendingInstall;
      String url = pendingUrl;
      pendingInstall = null;
      pendingUrl = null;
      startDownload(call, url);
    } else if (pendingInstall != null) {
      // Back from Settings without the permission: the waiting call ends here.
      PluginCall call = pendingInstall;
      pendingInstall = null;
      pendingUrl = null;
      call.reject("Allow NyayTrack to install updates, then tap Update Now again");
      bridge.releaseCall(call);
    }
  }

  /**
   * downloadAndInstall checks the link and permission again before queuing. onSuccess reports that
   * the installer opened, not that the install finished.
   */
  private void startDownload(PluginCall call, String url) {
    ApkUpdateInstaller.downloadAndInstall(getActivity(), url, new ApkUpdateInstaller.ProgressListener() {
      @Override
      public void onProgress(int percent, String message) {
        emitProgress(percent, message);
      }

      @Override
      public void onSuccess() {
        JSObject out = new JSObject();
        out.put("started", true);
        out.put("installerOpened", true);
        call.resolve(out);
      }

      @Override
      public void onError(String message) {
        call.reject(message);
      }
    });
  }

  private void emitProgress(int percent, String message) {
    JSObject data = new JSObject();
    data.put("percent", percent);
    data.put("message", message);
    notifyListeners("downloadProgress", data);
  }
}
