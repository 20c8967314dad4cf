/*
 * Each PortalWebView method here loads a URL in a hidden WebView, waits for onPageFinished plus a
 * delay, evaluates a script and acts on the JSON it returns. Acting on it means answering, loading
 * a next URL in the same view, or polling again after a pause. Tests post a call, step the main
 * looper's clock with later, fire finished and feed reply, and data then takes the answer and
 * asserts success. Bad input comes back as a failed call. Timeouts, parse errors and missing
 * routes come back as successful calls carrying a status and message. probe alone makes a plain
 * HTTP request, sending the WebView cookies.
 */
package com.calvavel.pl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The hidden-WebView calls and the plain HTTP probe. Robolectric's WebView runs no page script, so each
 * test plays the page: it fires the plugin's own WebViewClient and answers each script with JSON of
 * the shape that the plugin's script returns. The main looper's clock fires the delays and
 * timeouts.
 */
public class PortalWebViewPluginTest extends AppTestBase {
  /** Single quotes stand for double ones, to keep the page answers readable. */
  private static String json(String text) {
    return text.replace('\'', '"');
  }

  private WebView hidden() {
    WebView last = RecordingWebView.loaded.get(RecordingWebView.loaded.size() - 1);
    // The assertion fails if the call created no WebView of its own, leaving the bridge's view as
    // the newest.
    assertNotSame(bridgeWebView, last);
    return last;
  }

  private void later(long milliseconds) {
    // Advancing the main looper's fake clock runs every posted delay or timeout that falls due,
    // without real waiting.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
  }

  /** The page that the WebView loaded last has finished; the plugin's script runs after delay. */
  private void finished(WebView webView, long delay) {
    // onPageFinished takes the last loaded URL, so once the plugin has loaded a next URL in the
    // same view, calling finished again completes that page.
    shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
    later(delay);
  }

  /** Answers the last script that the plugin evaluated with what the page script returns. */
  private void reply(WebView webView, String result) {
    List<ValueCallback<String>> callbacks = recorder(webView).callbacks;
    // evaluateJavascript hands back the script's value JSON-encoded, so the object is quoted once
    // more: {"a":1} arrives as "{\"a\":1}". idle then runs the plugin's reaction.
    callbacks.get(callbacks.size() - 1).onReceiveValue(JSONObject.quote(json(result)));
    idle();
  }

  private JSONObject data(String callbackId) throws Exception {
    JSONObject answer = answer(callbackId);
    // The full answer becomes the failure message, so an unexpected error shows its text.
    assertTrue(answer.toString(), answer.getBoolean("success"));
    return answer.getJSONObject("data");
  }

  private String rejection(String plugin, String method, String options) throws Exception {
    // call returns the answer directly, since bad input is refused at once.
    JSONObject answer = call(plugin, method, json(options));
    assertFalse(answer.getBoolean("success"));
    return answer.getJSONObject("error").getString("message");
  }

  @Test
  public void extractEpisodeReadsSourcesAndAChallengeWins() throws Exception {
    String found = post("PortalWebView", "extractEpisode", json("{'url':'https://portal.example/ep/1'}"));
    WebView page = hidden();
    assertTrue(page.getSettings().getUserAgentString().endsWith(" CalvaVelPL/1.0"));
    // The script runs only 1.2 s after the page finishes, so the reply comes after that delay.
    finished(page, 1_200);
    reply(page, "{'challenge':false,'sources':[{'name':'A','url':'https://cdn.example/a'}]}");
    JSONObject available = data(found);
    assertEquals("available", available.getString("status"));
    assertEquals("https://cdn.example/a", available.getJSONArray("sources").getJSONObject(0).getString("url"));
    // The hidden view is destroyed once the call is answered, so every call gets a fresh WebView,
    // which hidden then picks as the newest.
    assertTrue(shadowOf(page).wasDestroyCalled());

    String challenged = post("PortalWebView", "extractEpisode", json("{'url':'https://portal.example/ep/1'}"));
    finished(hidden(), 1_200);
    // When the page reports a challenge, the status is needs_challenge even though sources were
    // found.
    reply(hidden(), "{'challenge':true,'sources':[{'name':'A','url':'https://cdn.example/a'}]}");
    assertEquals("needs_challenge", data(challenged).getString("status"));
  }

  @Test
  public void extractEpisodeErrorsAndBadInput() throws Exception {
    String garbled = post("PortalWebView", "extractEpisode", json("{'url':'https://portal.example/ep/1'}"));
    finished(hidden(), 1_200);
    List<ValueCallback<String>> callbacks = recorder(hidden()).callbacks;
    // A JSON string that is not an object cannot be parsed. The call still succeeds, with the
    // failure given in data.message.
    callbacks.get(callbacks.size() - 1).onReceiveValue("\"<html>\"");
    idle();
    assertEquals("Nie udało się sparsować wyniku odcinka.", data(garbled).getString("message"));

    // With no finish and no reply, only the timeout ends the call. It is unanswered at 14,900 ms
    // and answered by 15,100 ms, so it falls between the two. An http address is accepted too.
    String silent = post("PortalWebView", "extractEpisode", json("{'url':'http://portal.example/ep/1'}"));
    later(14_900);
    assertNull(answerNow(silent));
    later(200);
    JSONObject timedOut = data(silent);
    assertEquals("error", timedOut.getString("status"));
    assertEquals("Przekroczono czas odczytu odcinka w lokalnym WebView.", timedOut.getString("message"));

    assertEquals("Adres odcinka musi być bezpiecznym adresem HTTP(S).",
      rejection("PortalWebView", "extractEpisode", "{'url':'ftp://portal.example/ep/1'}"));
  }

  @Test
  public void searchPortalReadsResultsForAKeyWithASearchRoute() throws Exception {
    String search = post("PortalWebView", "searchPortal", json("{'serviceKey':'shinden','query':' Kimi no Na wa '}"));
    // The query is trimmed and its spaces become plus signs: " Kimi no Na wa " gives
    // search=Kimi+no+Na+wa.
    assertEquals("https://shinden.pl/series?search=Kimi+no+Na+wa", shadowOf(hidden()).getLastLoadedUrl());
    finished(hidden(), 1_200);
    reply(hidden(), "{'results':[{'title':'Kimi no Na wa','url':'https://shinden.pl/series/1'}]}");
    JSONObject results = data(search);
    assertEquals("available", results.getString("status"));
    assertEquals("Kimi no Na wa", results.getJSONArray("results").getJSONObject(0).getString("title"));

    String message = "Wyszukiwanie wymaga obsługiwanego portalu i tytułu.";
    // An unknown key and a blank query are refused with the same message.
    assertEquals(message, rejection("PortalWebView", "searchPortal", "{'serviceKey':'nieznany','query':'Frieren'}"));
    assertEquals(message, rejection("PortalWebView", "searchPortal", "{'serviceKey':'shinden','query':'   '}"));
  }

  @Test
  public void extractSelectedEpisodeFindsTheEpisodeThenReadsItsSources() throws Exception {
    String selected = post("PortalWebView", "extractSelectedEpisode",
      json("{'serviceKey':'nanasubs','seriesUrl':'https://nanasubs.example/seria','episodeNumber':2}"));
    WebView page = hidden();
    finished(page, 1_200);
    // A next URL makes the plugin load it in the same view and wait for that page to finish before
    // reading sources.
    reply(page, "{'next':'https://nanasubs.example/seria/2'}");
    assertEquals("https://nanasubs.example/seria/2", shadowOf(page).getLastLoadedUrl());
    finished(page, 1_200);
    reply(page, "{'sources':[{'name':'B','url':'https://cdn.example/b'}]}");
    JSONObject available = data(selected);
    assertEquals("available", available.getString("status"));
    assertEquals(1, available.getJSONArray("sources").length());

    String missing = post("PortalWebView", "extractSelectedEpisode",
      json("{'serviceKey':'nanasubs','seriesUrl':'https://nanasubs.example/seria','episodeNumber':9}"));
    finished(hidden(), 1_200);
    // An empty next means the series page has no such episode, which gives not_found instead of an
    // error.
    reply(hidden(), "{'next':''}");
    assertEquals("not_found", data(missing).getString("status"));

    assertEquals("Wymagany jest wybrany URL serii, portal i numer odcinka.", rejection("PortalWebView",
      "extractSelectedEpisode", "{'serviceKey':'nanasubs','seriesUrl':'https://x.example/','episodeNumber':0}"));
  }

  @Test
  public void ogladajAnimeProgressIsSentOncePerChange() throws Exception {
    // The listener is registered before the extraction, so messages collects every progress event
    // the call sends.
    String listener = post("PortalWebView", "addListener", json("{'eventName':'sourceExtractionProgress'}"));
    String selected = post("PortalWebView", "extractSelectedEpisode",
      json("{'serviceKey':'ogladajanime','seriesUrl':'https://ogladajanime.example/anime/x','episodeNumber':3}"));
    WebView page = hidden();
    finished(page, 1_200);
    // A pending reply makes the plugin read the same page again after 400 ms without reloading it.
    reply(page, "{'pending':true,'progressStage':'Szukam odcinka','resolvedPlayerCount':0,'totalPlayers':0}");
    later(400);
    // Same stage and counts as before, so no new event is sent.
    reply(page, "{'pending':true,'progressStage':'Szukam odcinka','resolvedPlayerCount':0,'totalPlayers':0}");
    later(400);
    // After a click the next read waits 800 ms.
    reply(page, "{'clicked':true,'progressStage':'Playery','resolvedPlayerCount':0,'totalPlayers':2}");
    later(800);
    reply(page, "{'progressStage':'Playery','resolvedPlayerCount':2,'totalPlayers':2,"
      + "'sources':[{'name':'C','url':'https://cdn.example/c'}]}");
    assertEquals("available", data(selected).getString("status"));

    List<JSONObject> events = messages(listener);
    // Three events: "Szukam odcinka" at 0/0, then "Playery" at 0/2, then "Playery" at 2/2. The
    // repeated pending reply adds none.
    assertEquals(3, events.size());
    assertEquals("Szukam odcinka", events.get(0).getJSONObject("data").getString("message"));
    assertEquals(2, events.get(2).getJSONObject("data").getInt("resolvedPlayerCount"));
  }

  @Test
  public void resolveOgladajAnimePlayerClicksTheRowThenReadsThePlayer() throws Exception {
    String resolved = post("PortalWebView", "resolveOgladajAnimePlayer",
      json("{'seriesUrl':'https://ogladajanime.example/anime/x','episodeNumber':3,'playerId':'42'}"));
    WebView page = hidden();
    finished(page, 1_200);
    // A click waits 800 ms before the next read, and each pending read after that waits 400 ms.
    reply(page, "{'clicked':true,'pending':true,'sources':[]}");
    later(800);
    reply(page, "{'pending':true,'sources':[]}");
    later(400);
    reply(page, "{'pending':false,'sources':[{'name':'OgladajAnime','url':'https://cdn.example/v.mp4'}]}");
    JSONObject available = data(resolved);
    assertEquals("available", available.getString("status"));
    assertEquals("https://cdn.example/v.mp4", available.getJSONArray("sources").getJSONObject(0).getString("url"));

    assertEquals("Wymagany jest adres serii, numer odcinka i identyfikator playera OglądajAnime.",
      rejection("PortalWebView", "resolveOgladajAnimePlayer",
        "{'seriesUrl':'https://ogladajanime.example/anime/x','episodeNumber':3,'playerId':'x1'}"));
  }

  @Test
  public void resolveShindenPlayerTakesTheFirstFrameOffThePortal() throws Exception {
    String resolved = post("PortalWebView", "resolveShindenPlayer",
      json("{'episodeUrl':'https://shinden.pl/episode/12/view?online_id=7'}"));
    WebView page = hidden();
    // No onPageFinished is fired: the first read is due within 900 ms of loading.
    later(900);
    // The portal's own address is never its player: polling goes on.
    reply(page, "{'url':'https://shinden.pl/episode/12/view?online_id=7'}");
    // A read that returns the portal's own address is repeated within 500 ms.
    later(500);
    // The first address off the portal becomes the single source.
    reply(page, "{'url':'https://player.example/embed/7'}");
    JSONObject available = data(resolved);
    assertEquals("available", available.getString("status"));
    assertEquals("Rozwiązano wybrany player Shinden w lokalnej sesji WebView.", available.getString("message"));
    assertEquals("https://player.example/embed/7", available.getJSONArray("sources").getJSONObject(0).getString("url"));

    assertEquals("Wymagany jest bezpieczny adres odcinka Shinden z online_id.",
      rejection("PortalWebView", "resolveShindenPlayer", "{'episodeUrl':'https://evil.example/episode/12?online_id=7'}"));
  }

  @Test
  public void auditEpisodeGoesFromSearchThroughTheSeriesToTheEpisode() throws Exception {
    String audit = post("PortalWebView", "auditEpisode",
      json("{'serviceKey':'shinden','query':'Frieren','episodeNumber':2}"));
    WebView page = hidden();
    // The audit starts at the key's search route with the query as the search term.
    assertEquals("https://shinden.pl/series?search=Frieren", shadowOf(page).getLastLoadedUrl());
    finished(page, 1_200);
    // Each next URL is loaded in the same view: search page, then series, then episode. The last
    // loaded address becomes targetUrl.
    reply(page, "{'next':'https://shinden.pl/series/1-frieren'}");
    finished(page, 1_200);
    reply(page, "{'next':'https://shinden.pl/episode/1-frieren/view/2'}");
    finished(page, 1_200);
    reply(page, "{'sources':[{'name':'D','url':'https://cdn.example/d'}]}");
    JSONObject result = data(audit);
    assertEquals("available", result.getString("status"));
    assertTrue(result.getBoolean("seriesFound"));
    assertTrue(result.getBoolean("episodeFound"));
    assertEquals("https://shinden.pl/episode/1-frieren/view/2", result.getString("targetUrl"));

    // An episode row that is clicked in place moves on to the player list, which is read again while pending.
    String clicked = post("PortalWebView", "auditEpisode",
      json("{'serviceKey':'ogladajanime','query':'Frieren','episodeNumber':2}"));
    WebView portal = hidden();
    finished(portal, 1_200);
    reply(portal, "{'next':'https://ogladajanime.pl/anime/frieren'}");
    finished(portal, 1_200);
    // An in-place click waits 1.2 s, and a pending read waits another 1.2 s, all without
    // reloading.
    reply(portal, "{'clicked':true,'sources':[]}");
    later(1_200);
    reply(portal, "{'pending':true,'sources':[]}");
    later(1_200);
    reply(portal, "{'sources':[{'name':'O','url':'https://cdn.example/o'}]}");
    JSONObject played = data(clicked);
    assertEquals("available", played.getString("status"));
    assertEquals(1, played.getJSONArray("sources").length());
    // The episode was reached by a click, not by loading a URL, so targetUrl stays the series
    // page.
    assertEquals("https://ogladajanime.pl/anime/frieren", played.getString("targetUrl"));

    assertEquals("Audyt wymaga portalu, tytułu i dodatniego numeru odcinka.",
      rejection("PortalWebView", "auditEpisode", "{'serviceKey':'shinden','query':' ','episodeNumber':2}"));
    // Unlike searchPortal, an unknown key is not refused here: the call succeeds with an error
    // status.
    JSONObject noRoute = call("PortalWebView", "auditEpisode",
      json("{'serviceKey':'nieznany','query':'Frieren','episodeNumber':2}")).getJSONObject("data");
    assertEquals("error", noRoute.getString("status"));
    assertEquals("Brak lokalnej trasy wyszukiwania dla tego portalu.", noRoute.getString("message"));
  }

  @Test
  public void probeInWebViewReadsLoginAndChallenge() throws Exception {
    // The shinden key reads the page 3 s after loading starts, finished or not.
    String loggedIn = post("PortalWebView", "probeInWebView", json("{'url':'https://shinden.pl/','serviceKey':'shinden'}"));
    // No onPageFinished is fired, so the 3 s timer alone starts the read.
    later(3_000);
    reply(hidden(), "{'cloudflare':false,'loggedIn':true}");
    JSONObject session = data(loggedIn);
    assertTrue(session.getBoolean("reachable"));
    assertTrue(session.getBoolean("isLoggedIn"));
    assertEquals("Aktywna lokalna sesja została potwierdzona w tym samym WebView.", session.getString("message"));

    // This key waits for onPageFinished and then 1.5 s before reading.
    String challenged = post("PortalWebView", "probeInWebView", json("{'url':'https://miorosubs.example/','serviceKey':'miorosubs'}"));
    finished(hidden(), 1_500);
    reply(hidden(), "{'cloudflare':true,'loggedIn':true}");
    JSONObject challenge = data(challenged);
    assertTrue(challenge.getBoolean("isCloudflare"));
    // A reported challenge forces isLoggedIn to false, even though the page said it was logged in.
    assertFalse(challenge.getBoolean("isLoggedIn"));

    assertEquals("Adres portalu musi być bezpiecznym adresem HTTP(S).",
      rejection("PortalWebView", "probeInWebView", "{'url':'portal.example'}"));
  }

  @Test
  public void probeChecksThePortalOverHttpWithTheWebViewCookies() throws Exception {
    LoopbackHttps.start();
    LoopbackHttps.reply("portal.example/", 200, "<html>Witaj</html>");
    // A 503 whose body has the challenge page text is flagged isCloudflare.
    LoopbackHttps.reply("portal.example/busy", 503, "<html>Just a moment...</html>");
    // The cookie is set for the loopback address the probe fetches, which makes hasSessionCookie
    // true.
    CookieManager.getInstance().setCookie(LoopbackHttps.address("portal.example/"), "sess=1");
    JSONObject open = data(post("PortalWebView", "probe", json("{'url':'" + LoopbackHttps.address("portal.example/") + "'}")));
    assertTrue(open.getBoolean("reachable"));
    assertTrue(open.getBoolean("hasSessionCookie"));
    assertEquals(200, open.getInt("httpStatus"));
    assertFalse(open.getBoolean("isCloudflare"));

    JSONObject busy = data(post("PortalWebView", "probe", json("{'url':'" + LoopbackHttps.address("portal.example/busy") + "'}")));
    assertEquals(503, busy.getInt("httpStatus"));
    assertTrue(busy.getBoolean("isCloudflare"));

    int closedPort;
    // Port 0 picks a free port, and closing the socket leaves nothing listening there. Connecting
    // fails, giving reachable false inside a successful answer.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      closedPort = socket.getLocalPort();
    }
    JSONObject closed = data(post("PortalWebView", "probe", json("{'url':'http://127.0.0.1:" + closedPort + "/'}")));
    assertFalse(closed.getBoolean("reachable"));

    // An address without a scheme is refused.
    assertEquals("Adres portalu musi być bezpiecznym adresem HTTP(S).",
      rejection("PortalWebView", "probe", "{'url':'portal.example'}"));
  }
}
