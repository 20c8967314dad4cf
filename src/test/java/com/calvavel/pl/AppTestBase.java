package com.calvavel.pl;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity as the app does and calls its plugins as the page does: a JSON message to
 * the bridge's "androidBridge" interface, the answer read back from
 * window.Capacitor.fromNative(...) evaluated on the bridge's WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public abstract class AppTestBase {
  protected ActivityController<MainActivity> controller;
  protected MainActivity activity;
  protected WebView bridgeWebView;
  private int nextCallbackId = 100;

  /** Runs before MainActivity is built, so before the plugins load. */
  protected void beforeStart() throws Exception {}

  @Before
  public void startApp() throws Exception {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "124.0.6367.0";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    RecordingWebView.loaded.clear();
    beforeStart();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    bridgeWebView = activity.getBridge().getWebView();
  }

  @After
  public void stopApp() {
    controller.pause().stop().destroy();
    ShadowWebView.reset();
  }

  protected static RecordingWebView recorder(WebView webView) {
    return Shadow.extract(webView);
  }

  /** Posts a plugin call and returns its callback id. */
  protected String post(String plugin, String method, String options) {
    String callbackId = String.valueOf(nextCallbackId++);
    MessageHandler handler =
      (MessageHandler) shadowOf(bridgeWebView).getJavascriptInterface("androidBridge");
    handler.postMessage("{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + plugin
      + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    idle();
    return callbackId;
  }

  /** Calls a plugin method and waits for its answer. */
  protected JSONObject call(String plugin, String method, String options) throws Exception {
    return answer(post(plugin, method, options));
  }

  /** Idles the plugin thread and the main looper. */
  protected void idle() {
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread instanceof HandlerThread && "CapacitorPlugins".equals(thread.getName())) {
        Looper looper = ((HandlerThread) thread).getLooper();
        if (looper != null) shadowOf(looper).idle();
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The answer for callbackId, waiting up to 10 s for threads that the plugin started. */
  protected JSONObject answer(String callbackId) throws Exception {
    for (int i = 0; i < 1000; i++) {
      JSONObject found = answerNow(callbackId);
      if (found != null) return found;
      Thread.sleep(10);
      idle();
    }
    throw new AssertionError("no answer for call " + callbackId);
  }

  /** The answer for callbackId if the page has one by now, else null. */
  protected JSONObject answerNow(String callbackId) throws Exception {
    List<JSONObject> messages = messages(callbackId);
    return messages.isEmpty() ? null : messages.get(0);
  }

  /** Every message sent to the page for callbackId: one answer, or each event of a listener. */
  protected List<JSONObject> messages(String callbackId) throws Exception {
    idle();
    List<JSONObject> found = new ArrayList<>();
    for (String script : recorder(bridgeWebView).scripts) {
      String prefix = "window.Capacitor.fromNative(";
      if (!script.startsWith(prefix)) continue;
      JSONObject message = new JSONObject(script.substring(prefix.length(), script.length() - 1));
      if (callbackId.equals(message.optString("callbackId"))) found.add(message);
    }
    return found;
  }

  /** Scripts evaluated on the bridge's WebView that contain the given text. */
  protected long pageScripts(String text) {
    return recorder(bridgeWebView).scripts.stream().filter(s -> s.contains(text)).count();
  }
}
