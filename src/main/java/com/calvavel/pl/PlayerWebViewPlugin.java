/*
 * Capacitor plugin "PlayerWebView" that joins the player package. When it loads, the ad-block
 * engine takes the cached filter rules at once, and PlayerFilterStore refreshes stale lists on a
 * background thread; when that changed the cache, the engine takes the new rules. open shows a
 * player page full screen in a WebView built in code. Each sub-request is checked with the engine,
 * and a blocked one gets an empty response: with "||ads.example^" loaded,
 * https://ads.example/x.js is answered empty while https://cdn.example/v.mp4 loads. Back closes
 * the player and the call resolves closedByUser true, as PortalWebView's open does.
 */
package com.calvavel.pl;

import android.app.Dialog;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calvavel.pl.player.BravePlayerAdBlockEngine;
import com.calvavel.pl.player.PlayerAdBlockEngine;
import com.calvavel.pl.player.PlayerFilterStore;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayInputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "PlayerWebView")
public final class PlayerWebViewPlugin extends Plugin {
  private PlayerAdBlockEngine engine;

  @Override
  public void load() {
    PlayerFilterStore store = new PlayerFilterStore(getContext());
    engine = new BravePlayerAdBlockEngine();
    engine.loadRules(store.loadCachedRules());
    // One thread runs the refresh and ends once it is done; the cached rules stay in force
    // meanwhile and whenever nothing changed.
    ExecutorService refresh = Executors.newSingleThreadExecutor();
    store.refreshIfStale(refresh, (cacheChanged, rules) -> {
      if (cacheChanged) engine.loadRules(rules);
    });
    refresh.shutdown();
  }

  @Override
  protected void handleOnDestroy() {
    engine.close();
  }

  @PluginMethod
  public void open(PluginCall call) {
    String url = call.getString("url");
    if (url == null || (!url.startsWith("https://") && !url.startsWith("http://"))) {
      call.reject("Adres playera musi by\u0107 bezpiecznym adresem HTTP(S).");
      return;
    }
    getActivity().runOnUiThread(() -> showPlayer(call, url));
  }

  private void showPlayer(PluginCall call, String url) {
    Dialog player = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    player.setTitle(call.getString("title", "Player"));
    WebView webView = new WebView(getActivity());
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // The player page itself always loads; only what it asks for may be blocked.
        if (request.isForMainFrame()
          || !engine.shouldBlock(request.getUrl().toString(), url, requestType(request.getUrl()))) {
          return null;
        }
        return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
      }
    });
    player.setContentView(webView);
    // Back cancels the dialog, which dismisses it.
    player.setOnDismissListener(dialog -> {
      webView.destroy();
      call.resolve(new JSObject().put("closedByUser", true));
    });
    webView.loadUrl(url);
    player.show();
  }

  /**
   * Request type by the path's extension, in the ad-block engine's type names: "/x.js?v=2" gives
   * "script", "/frame.html" "subdocument", "/api/next" "other".
   */
  private static String requestType(Uri uri) {
    String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
    if (path.endsWith(".js")) return "script";
    if (path.endsWith(".css")) return "stylesheet";
    if (path.matches(".*\\.(png|jpe?g|gif|webp|svg|ico)")) return "image";
    if (path.matches(".*\\.(mp4|webm|m3u8|ts|mp3|aac)")) return "media";
    if (path.matches(".*\\.(woff2?|ttf|otf)")) return "font";
    if (path.matches(".*\\.html?")) return "subdocument";
    return "other";
  }
}
