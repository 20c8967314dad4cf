/*
 * Capacitor host activity. It registers the app's native plugins, colours the system bars and
 * routes the back key. Normally back is passed to the web layer as an 'animehubback' event. While
 * AppNavigationPlugin has set the diagnostics exit lock, presses are counted, notices go to the
 * page as 'animehubdiagnosticexitnotice' events, and the third quick press closes the task.
 */
package com.calvavel.pl;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;

import androidx.core.view.WindowCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  private boolean diagnosticsExitLocked = false;
  private int lockedDiagnosticsBackPresses = 0;
  private long lastLockedDiagnosticsBackAt = 0;

  public void setDiagnosticsExitLocked(boolean locked) {
    diagnosticsExitLocked = locked;
    // Unlocking resets the counter so that a later lock starts again from zero.
    if (!locked) {
      lockedDiagnosticsBackPresses = 0;
      lastLockedDiagnosticsBackAt = 0;
    }
  }

  private void showLockedDiagnosticsExitMessage(String message) {
    if (getBridge() == null || getBridge().getWebView() == null) return;
    // Backslashes are escaped before quotes so the message fits in a single-quoted JavaScript
    // literal. Doing it the other way round would double the backslash added for each quote.
    String escaped = message
      .replace("\\", "\\\\")
      .replace("'", "\\'");
    getBridge().getWebView().evaluateJavascript(
      "window.dispatchEvent(new CustomEvent('animehubdiagnosticexitnotice', { detail: '" + escaped + "' }))",
      null
    );
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate, which creates the Capacitor bridge that loads
    // them.
    registerPlugin(AppNavigationPlugin.class);
    registerPlugin(AniListAuthPlugin.class);
    registerPlugin(GoogleDriveAuthPlugin.class);
    registerPlugin(OfflineBackupPlugin.class);
    registerPlugin(PortalWebViewPlugin.class);
    registerPlugin(PlayerWebViewPlugin.class);
    registerPlugin(AppUpdatePlugin.class);
    registerPlugin(StartIoAdsPlugin.class);
    registerPlugin(TrustedClockPlugin.class);
    super.onCreate(savedInstanceState);
    Window window = getWindow();
    // With true, the layout stays clear of the status and navigation bars instead of drawing under
    // them.
    WindowCompat.setDecorFitsSystemWindows(window, true);
    window.setStatusBarColor(Color.rgb(11, 15, 25));
    window.setNavigationBarColor(Color.rgb(11, 15, 25));
  }

  @Override
  public void onBackPressed() {
    if (diagnosticsExitLocked) {
      // While locked, the app exits only on the third press, each within two seconds of the previous one.
      long now = System.currentTimeMillis();
      // Presses at 0 s and 1.5 s make the count 2. A press at 4 s is more than 2000 ms after the
      // last one, so the count restarts at 1.
      if (now - lastLockedDiagnosticsBackAt > 2000) {
        lockedDiagnosticsBackPresses = 0;
      }
      lastLockedDiagnosticsBackAt = now;
      lockedDiagnosticsBackPresses += 1;

      if (lockedDiagnosticsBackPresses == 1) {
        showLockedDiagnosticsExitMessage("Naciśnij jeszcze 2 razy, aby opuścić aplikację");
        return;
      }
      if (lockedDiagnosticsBackPresses == 2) {
        showLockedDiagnosticsExitMessage("Naciśnij jeszcze raz, aby opuścić aplikację");
        return;
      }

      // Only the third press in a run reaches this line.
      finishAndRemoveTask();
      return;
    }

    // Whenever the bridge exists, the web page handles back and the native default never runs.
    if (getBridge() != null && getBridge().getWebView() != null) {
      getBridge().getWebView().evaluateJavascript(
        "window.dispatchEvent(new Event('animehubback'))",
        null
      );
      return;
    }
    super.onBackPressed();
  }
}
