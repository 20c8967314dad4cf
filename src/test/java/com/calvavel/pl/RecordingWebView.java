/*
 * This Robolectric shadow of WebView keeps a static list of the WebViews that have loaded a URL,
 * in order of first load. For each view it also keeps the scripts evaluated in it and their
 * callbacks, both in call order. Tests use the list to find the newest view and the callbacks to
 * answer its scripts by hand.
 */
package com.calvavel.pl;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/** Test shadow: records the WebViews that load a page and every script evaluated in each. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
  static final List<WebView> loaded = new ArrayList<>();
  final List<String> scripts = new ArrayList<>();
  final List<ValueCallback<String>> callbacks = new ArrayList<>();
  @RealObject private WebView real;

  @Implementation
  @Override
  protected void loadUrl(String url) {
    super.loadUrl(url);
    // The contains check lists a view once even when it loads several URLs, so its place marks its
    // first load.
    if (!loaded.contains(real)) loaded.add(real);
  }

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    scripts.add(script);
    // Each script and its callback sit at the same index, so the last callback belongs to the last
    // script.
    callbacks.add(callback);
  }
}
