package com.calvavel.pl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class AniListAuthActivity extends Activity {
  /**
   * Extra key for the returned token; AniListAuthPlugin reads the same constant, so both ends stay
   * in step.
   */
  static final String RESULT_ACCESS_TOKEN = "anilist_access_token";
  private static final String CLIENT_ID = "YOUR_ANILIST_CLIENT_ID";
  /**
   * Scheme and host are compared case-insensitively with every navigation to spot the redirect
   * back from AniList.
   */
  private static final String CALLBACK_SCHEME = "calvavel";
  private static final String CALLBACK_HOST = "anilist-callback";
  private WebView webView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.rgb(11, 15, 25));

    TextView titleBar = new TextView(this);
    titleBar.setText("‹  Logowanie AniList                                      Anuluj");
    titleBar.setTextColor(Color.WHITE);
    titleBar.setTextSize(16);
    titleBar.setGravity(Gravity.CENTER_VERTICAL);
    titleBar.setPadding(28, 0, 18, 0);
    titleBar.setBackgroundColor(Color.rgb(19, 27, 46));
    // Tapping anywhere on the bar finishes without calling setResult, so the caller gets
    // Activity's default RESULT_CANCELED and the plugin rejects.
    titleBar.setOnClickListener(v -> finish());
    root.addView(titleBar, new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, 56));

    FrameLayout content = new FrameLayout(this);
    webView = new WebView(this);
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setSupportMultipleWindows(false);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    // Cookies, including third-party ones for this WebView, are enabled for the AniList login
    // pages.
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

    ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(100);
    content.addView(webView, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    content.addView(progress, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, 4, Gravity.TOP));
    root.addView(content, new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Both overloads lead to the same check: the Uri form serves newer API levels and the
        // String form serves older ones that lack WebResourceRequest.
        return handleNavigation(request.getUrl());
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleNavigation(Uri.parse(url));
      }
    });
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        progress.setProgress(newProgress);
        // The bar hides once loading reaches 100 and shows again when the next page starts.
        progress.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
      }
    });

    webView.loadUrl(authorizeUrl());
    setContentView(root);
  }

  private String authorizeUrl() {
    // response_type=token asks for the implicit grant, so the token comes back in the URL fragment
    // rather than the query, which is why handleNavigation reads getFragment.
    return "https://anilist.co/api/v2/oauth/authorize?client_id=" + CLIENT_ID + "&response_type=token";
  }

  private boolean handleNavigation(Uri uri) {
    if (!CALLBACK_SCHEME.equalsIgnoreCase(uri.getScheme())
      || !CALLBACK_HOST.equalsIgnoreCase(uri.getHost())) {
      return false;
    }
    String token = fragmentParameter(uri.getFragment(), "access_token");
    if (token != null && !token.isEmpty()) {
      Intent result = new Intent();
      result.putExtra(RESULT_ACCESS_TOKEN, token);
      setResult(RESULT_OK, result);
    } else {
      setResult(RESULT_CANCELED);
    }
    finish();
    return true;
  }

  // Returns the decoded value of a key in an implicit-grant URL fragment, "" for a bare key, null if absent.
  private String fragmentParameter(String fragment, String name) {
    if (fragment == null || fragment.isEmpty()) return null;
    // Pairs are split on '&' and only the first '=' divides key from value. For
    // "a=1&access_token=x%20y" the result is "x y". When a key appears twice, the first one wins.
    for (String pair : fragment.split("&")) {
      int equals = pair.indexOf('=');
      String key = Uri.decode(equals >= 0 ? pair.substring(0, equals) : pair);
      if (name.equals(key)) return equals >= 0 ? Uri.decode(pair.substring(equals + 1)) : "";
    }
    return null;
  }

  @Override
  public void onBackPressed() {
    // Back moves through the login pages first and only closes the activity when there is no
    // history left.
    if (webView != null && webView.canGoBack()) webView.goBack();
    else super.onBackPressed();
  }

  @Override
  protected void onDestroy() {
    if (webView != null) {
      // Loading is stopped before destroy so the WebView's resources are released when the
      // activity ends.
      webView.stopLoading();
      webView.destroy();
    }
    super.onDestroy();
  }
}
