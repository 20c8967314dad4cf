/*
 * Tests how MainActivity starts and handles the back key. Back normally goes to the page as an
 * 'animehubback' event. While AppNavigation's diagnostics exit lock is on, back shows a countdown
 * instead, and the activity finishes on the third press that comes soon enough. The counts come
 * from pageScripts, which counts matching scripts evaluated on the bridge WebView.
 */
package com.calvavel.pl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.json.JSONObject;
import org.junit.Test;

/** The start, the back key and the diagnostics exit lock, and exit. */
public class MainActivityTest extends AppTestBase {
  @Test
  public void startsTheBridgeWithAllPluginsAndColouredBars() {
    // Every plugin the page calls has to be registered with the bridge.
    for (String name : new String[] {"AppNavigation", "AniListAuth", "GoogleDriveAuth",
      "OfflineBackup", "PortalWebView", "PlayerWebView", "AppUpdate", "StartIoAds", "TrustedClock"}) {
      assertNotNull(name, activity.getBridge().getPlugin(name));
    }
    assertEquals(Color.rgb(11, 15, 25), activity.getWindow().getStatusBarColor());
    assertEquals(Color.rgb(11, 15, 25), activity.getWindow().getNavigationBarColor());
  }

  @Test
  public void backGoesToThePageUntilTheLockCountsThreeQuickPresses() throws Exception {
    // Without the lock, back is sent to the page and does not close the app.
    activity.onBackPressed();
    assertEquals(1, pageScripts("new Event('animehubback')"));

    JSONObject locked = call("AppNavigation", "setDiagnosticsExitLocked", "{\"locked\":true}");
    assertTrue(locked.getBoolean("success"));
    activity.onBackPressed();
    // The first locked press shows the two-more-presses message instead of sending the page event.
    assertEquals(1, pageScripts("'Naciśnij jeszcze 2 razy, aby opuścić aplikację'"));
    // More than 2 s later the count starts again.
    Thread.sleep(2100);
    activity.onBackPressed();
    // After the pause, the same first-press message appears again, which shows the count
    // restarted.
    assertEquals(2, pageScripts("'Naciśnij jeszcze 2 razy, aby opuścić aplikację'"));
    activity.onBackPressed();
    assertEquals(1, pageScripts("'Naciśnij jeszcze raz, aby opuścić aplikację'"));
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    // The third quick press finishes the activity, and the page event count is still one, so no
    // event was sent while locked.
    assertTrue(activity.isFinishing());
    assertEquals(1, pageScripts("new Event('animehubback')"));
  }

  @Test
  public void unlockingReturnsBackToThePage() throws Exception {
    call("AppNavigation", "setDiagnosticsExitLocked", "{\"locked\":true}");
    activity.onBackPressed();
    // Turning the lock off drops the pending count, so the next three presses each reach the page
    // and none closes the app.
    call("AppNavigation", "setDiagnosticsExitLocked", "{\"locked\":false}");
    activity.onBackPressed();
    activity.onBackPressed();
    activity.onBackPressed();
    assertEquals(3, pageScripts("new Event('animehubback')"));
    assertFalse(activity.isFinishing());
  }

  @Test
  public void exitAppFinishesTheActivity() throws Exception {
    JSONObject answer = call("AppNavigation", "exitApp", "{}");
    assertTrue(answer.getBoolean("success"));
    assertTrue(activity.isFinishing());
  }
}
