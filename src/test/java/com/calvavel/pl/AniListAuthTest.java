/*
 * Drives AniList sign-in through the whole flow. The AniListAuth plugin's signIn starts
 * AniListAuthActivity for a result, and the test builds that activity from the started intent. It
 * then steers the activity's WebView client with navigations and hands the finished activity's
 * result code and intent back to MainActivity, so the plugin answers the pending call. Each
 * scenario calls openLogin first, because navigate and finishLogin rely on the fields it sets.
 */
package com.calvavel.pl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** AniList sign-in through AniListAuthActivity. */
public class AniListAuthTest extends AppTestBase {
  private String callbackId;
  private Intent started;
  private AniListAuthActivity login;

  /**
   * Posts signIn, checks that the activity started for a result is the login screen, builds that
   * screen, and returns the last WebView in RecordingWebView.loaded.
   */
  private WebView openLogin() {
    callbackId = post("AniListAuth", "signIn", "{}");
    ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
    started = next.intent;
    assertEquals(AniListAuthActivity.class.getName(), started.getComponent().getClassName());
    login = Robolectric.buildActivity(AniListAuthActivity.class, started).setup().get();
    return RecordingWebView.loaded.get(RecordingWebView.loaded.size() - 1);
  }

  /**
   * Asks the WebView's client whether it takes over a navigation; true means the client handled
   * the address itself instead of letting the page load it.
   */
  private boolean navigate(WebView webView, String url) {
    return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
  }

  /** Hands the finished login screen's result back to the plugin. */
  private JSONObject finishLogin() throws Exception {
    // The result is handed over only after the screen has finished, so this fails if a navigation,
    // back or the title bar did not close it.
    assertTrue(login.isFinishing());
    shadowOf(activity).receiveResult(started, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    return answer(callbackId);
  }

  private static String rejection(JSONObject answer) throws Exception {
    assertFalse(answer.getBoolean("success"));
    return answer.getJSONObject("error").getString("message");
  }

  @Test
  public void theCallbackTokenResolvesTheSignIn() throws Exception {
    WebView webView = openLogin();
    assertTrue(shadowOf(webView).getLastLoadedUrl()
      .startsWith("https://anilist.co/api/v2/oauth/authorize?client_id="));
    // An ordinary page address is left to the WebView and keeps the login screen open.
    assertFalse(navigate(webView, "https://anilist.co/login"));
    assertFalse(login.isFinishing());
    // A callback-scheme address ends the login: the token is read from the fragment and
    // percent-decoded, so "abc%20d" resolves as "abc d".
    assertTrue(navigate(webView, "calvavel://anilist-callback#token_type=Bearer&access_token=abc%20d"));
    assertEquals("abc d", finishLogin().getJSONObject("data").getString("accessToken"));
  }

  @Test
  public void noTokenBackAndTheTitleBarEachReject() throws Exception {
    WebView webView = openLogin();
    // The scheme is matched regardless of case, and a callback that carries no access token
    // rejects with the same message as back.
    assertTrue(navigate(webView, "CALVAVEL://anilist-callback#token_type=Bearer"));
    assertEquals("Logowanie AniList zostało anulowane.", rejection(finishLogin()));

    // Every openLogin posts a new call with its own callback id, so each rejection below belongs
    // to a separate sign-in.
    openLogin();
    login.onBackPressed();
    assertEquals("Logowanie AniList zostało anulowane.", rejection(finishLogin()));

    openLogin();
    // The content view's first child is the screen's root layout, and the root's first child is
    // the title bar, whose click finishes the screen.
    ViewGroup root = (ViewGroup) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
    root.getChildAt(0).performClick();
    assertEquals("Logowanie AniList zostało anulowane.", rejection(finishLogin()));
  }
}
