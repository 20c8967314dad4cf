/*
 * Opening the player through the bridge loads the page in a WebView whose client answers matching
 * subresource requests with an empty body. The rules come from filter lists that beforeStart seeds
 * on disk before the app starts, plus one list served by a loopback HTTPS server. blocked drives
 * the plugin's own WebViewClient with a synthetic request and reads the response. The open call
 * stays unanswered while the player is shown and answers with closedByUser once the dialog is
 * dismissed.
 */
package com.calvavel.pl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The player page with its requests filtered by the cached and refreshed filter rules. */
public class PlayerWebViewPluginTest extends AppTestBase {
  @Override
  protected void beforeStart() throws Exception {
    // The server and its reply must exist before the app starts, because the plugin refreshes the
    // stale list as soon as it loads.
    LoopbackHttps.start();
    File filters = new File(RuntimeEnvironment.getApplication().getFilesDir(), "player-filters");
    filters.mkdirs();
    long now = System.currentTimeMillis();
    write(new File(filters, "easylist.txt"), "||ads.example^");
    write(new File(filters, "easylist.properties"), "fetchedAt=" + now);
    // A week old: refreshed when the plugin loads.
    write(new File(filters, "easyprivacy.txt"), "||old-tracker.example^");
    // 8 × 24 × 60 × 60 × 1000 = 691,200,000 ms, eight days back, which is older than a week. The L
    // keeps the product in long arithmetic.
    write(new File(filters, "easyprivacy.properties"), "fetchedAt=" + (now - 8L * 24 * 60 * 60 * 1000));
    // The refreshed body replaces the cached old-tracker rule, which the second test checks.
    LoopbackHttps.reply("easylist.to/easylist/easyprivacy.txt", 200, "||tracker.example^");
  }

  private static void write(File file, String text) throws Exception {
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Only the URL and the main-frame flag vary between calls; the other request members are fixed
   * to a plain GET with no headers.
   */
  private static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  /**
   * RecordingWebView appends each WebView on its first load, so the last entry is the one the
   * plugin opened most recently.
   */
  private WebView player() {
    return RecordingWebView.loaded.get(RecordingWebView.loaded.size() - 1);
  }

  /**
   * A null response means the request goes to the network. A block must be an empty stream, which
   * the first read returning -1 proves.
   */
  private boolean blocked(String url) throws Exception {
    WebViewClient client = shadowOf(player()).getWebViewClient();
    WebResourceResponse response = client.shouldInterceptRequest(player(), request(url, false));
    if (response == null) return false;
    assertEquals(-1, response.getData().read());
    return true;
  }

  @Test
  public void playsThePageWithAdRequestsAnsweredEmptyAndBackClosesIt() throws Exception {
    String callbackId = post("PlayerWebView", "open",
      "{\"url\":\"https://player.example/e/1\",\"title\":\"Odcinek 1\"}");
    assertEquals("https://player.example/e/1", shadowOf(player()).getLastLoadedUrl());
    assertTrue(blocked("https://ads.example/x.js"));
    assertFalse(blocked("https://cdn.example/v.mp4"));
    // A main-frame request is not intercepted even when its host matches a rule, so the page
    // itself always navigates.
    assertNull(shadowOf(player()).getWebViewClient()
      .shouldInterceptRequest(player(), request("https://ads.example/", true)));
    // No answer is sent while the player is still open.
    assertNull(answerNow(callbackId));

    ShadowDialog.getLatestDialog().onBackPressed();
    JSONObject answer = answer(callbackId);
    assertTrue(answer.getJSONObject("data").getBoolean("closedByUser"));
  }

  @Test
  public void aStaleCacheIsRefreshedAndTheEngineTakesTheNewRules() throws Exception {
    post("PlayerWebView", "open", "{\"url\":\"https://player.example/e/1\"}");
    // The refresh runs off the test thread, so this polls up to 500 times at 10 ms, about 5 s in
    // all, and stops as soon as the new rule blocks.
    for (int i = 0; i < 500 && !blocked("https://tracker.example/t.gif"); i++) Thread.sleep(10);
    assertTrue(blocked("https://tracker.example/t.gif"));
    // The stale list's old rule is gone, so a refreshed list replaces its cached body rather than
    // adding to it.
    assertFalse(blocked("https://old-tracker.example/t.gif"));
    // The fresh cached list stays in force next to the refreshed one.
    assertTrue(blocked("https://ads.example/x.js"));
  }

  @Test
  public void anAddressThatIsNotHttpIsRejected() throws Exception {
    // A file: address is refused before any WebView is opened.
    JSONObject answer = call("PlayerWebView", "open", "{\"url\":\"file:///sdcard/x.html\"}");
    assertFalse(answer.getBoolean("success"));
    assertNotNull(answer.getJSONObject("error").getString("message"));
  }
}
