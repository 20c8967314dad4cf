/*
 * PortalWebView.open starts PortalWebViewActivity for a result, passing the URL and title as
 * intent extras. The activity shows a title bar above a WebView that loads the URL with JavaScript
 * on and a user agent ending in the app's tag. Robolectric does not launch started activities, so
 * the test builds one from the recorded intent. It then delivers the result to the host activity
 * by hand, which resolves the pending call.
 */
package com.calvavel.pl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** A portal opened for login or a challenge in PortalWebViewActivity. */
public class PortalWebViewActivityTest extends AppTestBase {
  @Test
  public void opensThePortalAndResolvesWhenTheUserClosesIt() throws Exception {
    String callbackId = post("PortalWebView", "open", "{\"url\":\"https://portal.example/login\",\"title\":\"Portal A\"}");
    Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(PortalWebViewActivity.class.getName(), started.getComponent().getClassName());
    assertEquals("https://portal.example/login", started.getStringExtra("portal_url"));
    assertEquals("Portal A", started.getStringExtra("portal_title"));

    ActivityController<PortalWebViewActivity> portal =
      Robolectric.buildActivity(PortalWebViewActivity.class, started).setup();
    // The content view's first child is the activity's layout, and that layout's first child is
    // the title bar.
    ViewGroup root = (ViewGroup) ((ViewGroup) portal.get().findViewById(android.R.id.content)).getChildAt(0);
    TextView titleBar = (TextView) root.getChildAt(0);
    assertTrue(titleBar.getText().toString().contains("Portal A"));
    WebView webView = RecordingWebView.loaded.get(RecordingWebView.loaded.size() - 1);
    assertEquals("https://portal.example/login", shadowOf(webView).getLastLoadedUrl());
    assertTrue(webView.getSettings().getUserAgentString().endsWith(" CalvaVelPL/1.0"));
    assertTrue(webView.getSettings().getJavaScriptEnabled());

    // Tapping the title bar finishes the activity, and destroying it must also destroy its
    // WebView.
    titleBar.performClick();
    assertTrue(portal.get().isFinishing());
    portal.destroy();
    assertTrue(shadowOf(webView).wasDestroyCalled());
    // A cancelled result with no data is what the plugin reads as the user closing the portal.
    shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
    assertTrue(answer(callbackId).getJSONObject("data").getBoolean("closedByUser"));
  }

  @Test
  public void anAddressThatIsNotHttpIsRejected() throws Exception {
    // A javascript: address is refused with the fixed message, and no activity is started.
    JSONObject answer = call("PortalWebView", "open", "{\"url\":\"javascript:alert(1)\"}");
    assertFalse(answer.getBoolean("success"));
    assertEquals("Adres portalu musi być bezpiecznym adresem HTTP(S).",
      answer.getJSONObject("error").getString("message"));
  }
}
