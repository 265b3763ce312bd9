package com.evlario.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Launches MainActivity as Android does and talks to EvlarioUpdater the way the page does. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeHarness {
    protected MainActivity activity;
    protected WebView webView;
    /** Every message the app sent to the page, in order. */
    protected final List<JSONObject> messages = new ArrayList<>();
    private int lastCallbackId;

    @Before
    public void launch() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    /** Posts a plugin call as the page's JavaScript does and returns its callbackId. */
    protected String post(String method, String options) {
        String id = String.valueOf(++lastCallbackId);
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"EvlarioUpdater\","
            + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Runs the main looper one task at a time until the call has its answer and nothing is left to run. */
    protected JSONObject await(String id) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        String last = shadowOf(webView).getLastEvaluatedJavascript();
        long deadline = System.currentTimeMillis() + 30_000;
        JSONObject answer = null;
        while (answer == null || !looper.isIdle()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("no answer to call " + id);
            if (looper.isIdle()) {
                Thread.sleep(5);
                continue;
            }
            looper.runOneTask();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script == last) continue;
            last = script;
            JSONObject message = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
            messages.add(message);
            if (id.equals(message.getString("callbackId")) && !message.getBoolean("save")) answer = message;
        }
        return answer;
    }
}
