package com.valrotia.nyaytrack;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The portal page's side of the app: Capacitor plugin calls through the bridge's androidBridge
 * handler, NyayNative calls, and the scripts the app runs back in the WebView.
 */
final class PortalPage {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    /** Every script the app has run in the WebView, in order, as far as the page has waited. */
    final List<String> scripts = new ArrayList<>();
    private int nextCallbackId;
    private ShadowActivity.PermissionsRequest answered;

    PortalPage(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.webView = activity.getBridge().getWebView();
    }

    static PortalPage open() {
        return new PortalPage(AppHost.launch());
    }

    NyayJsBridge nyayNative() {
        return (NyayJsBridge) shadowOf(webView).getJavascriptInterface("NyayNative");
    }

    /** Posts a plugin call as Capacitor's JS does; returns its callback id. */
    String send(String plugin, String method, JSONObject options) throws Exception {
        String callbackId = "cb" + (++nextCallbackId);
        JSONObject message = new JSONObject()
                .put("type", "message")
                .put("callbackId", callbackId)
                .put("pluginId", plugin)
                .put("methodName", method)
                .put("options", options == null ? new JSONObject() : options);
        com.getcapacitor.MessageHandler handler =
                (com.getcapacitor.MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage(message.toString());
        return callbackId;
    }

    /** The answer Capacitor sends back for a call: {success, data | error}. */
    JSONObject result(String callbackId) throws Exception {
        String js = awaitScript("\"callbackId\":\"" + callbackId + "\"");
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        return result(send(plugin, method, options));
    }

    /** The message of a call the app rejected; fails if it resolved. */
    static String rejection(JSONObject result) throws Exception {
        if (result.getBoolean("success")) throw new AssertionError("resolved: " + result);
        return result.getJSONObject("error").getString("message");
    }

    /** The detail of the next DOM event of that name the app dispatches for the action. */
    JSONObject event(String name, String action) throws Exception {
        String js = awaitScript("'" + name + "',{detail:{\"action\":\"" + action + "\"");
        return new JSONObject(js.substring(js.indexOf("{detail:") + 8, js.lastIndexOf("}));") + 1));
    }

    /** Answers the next runtime permission dialog the app opens, granting or denying all it asks. */
    void answerPermissions(boolean grant) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        for (int i = 0; i < 1000 && shadow.getLastRequestedPermission() == answered; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        answered = shadow.getLastRequestedPermission();
        int[] results = new int[answered.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(activity.getApplication()).grantPermissions(answered.requestedPermissions);
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", answered.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadow.internalCallDispatchActivityResult("@android:requestPermissions:", answered.requestCode, Activity.RESULT_OK, data);
    }

    /** The next screen the app opens, waiting for it as the app may open it from another thread. */
    Intent nextStartedActivity() throws Exception {
        for (int i = 0; i < 1000; i++) {
            Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
            if (started != null) return started;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        throw new AssertionError("no screen opened");
    }

    /** Runs the main looper task by task until the WebView evaluates a script containing the marker. */
    String awaitScript(String marker) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 1000; i++) {
            while (!main.isIdle()) {
                main.runOneTask();
                String js = shadowOf(webView).getLastEvaluatedJavascript();
                if (js == null || (!scripts.isEmpty() && js == scripts.get(scripts.size() - 1))) continue;
                scripts.add(js);
                if (js.contains(marker)) return js;
            }
            Thread.sleep(10);
        }
        fail("no script with " + marker + "; last: " + shadowOf(webView).getLastEvaluatedJavascript());
        return null;
    }
}
