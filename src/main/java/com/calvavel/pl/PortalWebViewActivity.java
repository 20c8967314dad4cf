/*
 * Screen where the user logs in to a portal or passes its challenge. PortalWebViewPlugin.open
 * starts it with portal_url and portal_title. Its WebView gets the plugin's own WebView setup and
 * shares the app's CookieManager, so a login or a challenge clearance earned here holds in the
 * plugin's hidden WebViews too. Finishing it, by the title bar or by back with no page history
 * left, returns to the plugin's portalClosed.
 */
package com.calvavel.pl;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class PortalWebViewActivity extends Activity {
  private WebView webView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.rgb(11, 15, 25));

    String title = getIntent().getStringExtra("portal_title");
    TextView titleBar = new TextView(this);
    titleBar.setText("‹  " + (title == null ? "Portal" : title));
    titleBar.setTextColor(Color.WHITE);
    titleBar.setTextSize(16);
    titleBar.setGravity(Gravity.CENTER_VERTICAL);
    titleBar.setPadding(28, 0, 18, 0);
    titleBar.setBackgroundColor(Color.rgb(19, 27, 46));
    // Tapping anywhere on the bar closes the portal; the plugin resolves closedByUser either way.
    titleBar.setOnClickListener(v -> finish());
    root.addView(titleBar, new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, 56));

    FrameLayout content = new FrameLayout(this);
    webView = new WebView(this);
    // The same settings as the plugin's hidden WebViews, user-agent tag " CalvaVelPL/1.0" included.
    PortalWebViewPlugin.configurePortalWebView(webView);
    // Links and redirects stay inside this WebView instead of opening a browser.
    webView.setWebViewClient(new WebViewClient());

    ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(100);
    content.addView(webView, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    content.addView(progress, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, 4, Gravity.TOP));
    root.addView(content, new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

    // Replaces the plugin's chrome client, whose only work is declining popups; WebChromeClient
    // declines them by default too.
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        progress.setProgress(newProgress);
        progress.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
      }
    });

    webView.loadUrl(getIntent().getStringExtra("portal_url"));
    setContentView(root);
  }

  @Override
  public void onBackPressed() {
    // Back moves through the portal's pages first and closes the screen only with no history left.
    if (webView != null && webView.canGoBack()) webView.goBack();
    else super.onBackPressed();
  }

  @Override
  protected void onDestroy() {
    if (webView != null) {
      webView.stopLoading();
      webView.destroy();
    }
    super.onDestroy();
  }
}
