/*
 * Tests the AppUpdate plugin's checkForUpdate and downloadUpdate against an update index served by
 * LoopbackHttps. Its URL handler sends the plugin's https request for the index to the loopback
 * server. Each case sets the index status and body, calls the plugin and reads the resolved data.
 * Queued downloads are inspected through Robolectric's shadow DownloadManager. The app under test
 * reports versionCode 1, so only a higher code counts as newer.
 */
package com.calvavel.pl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;

/** Checking for an update and downloading it; the index is answered from a loopback server. */
public class AppUpdatePluginTest extends AppTestBase {
  private static final String INDEX = "app-updates.example/update.json";

  /**
   * The loopback server and the https redirection are set up before MainActivity is built, so they
   * are in place before the plugin's first request.
   */
  @Override
  protected void beforeStart() throws Exception {
    LoopbackHttps.start();
  }

  /**
   * Replaces the index answer before each call so that one test can serve several indexes in turn.
   * Every answer must succeed, because index problems come back as data.error rather than as a
   * rejection.
   */
  private JSONObject update(String method, int status, String index) throws Exception {
    LoopbackHttps.reply(INDEX, status, index);
    JSONObject answer = call("AppUpdate", method, "{}");
    assertTrue(answer.getBoolean("success"));
    return answer.getJSONObject("data");
  }

  private ShadowDownloadManager downloads() {
    return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
  }

  @Test
  public void aNewerIndexIsAvailableAndAnEqualOneIsNot() throws Exception {
    JSONObject newer = update("checkForUpdate", 200,
      "{\"versionCode\":2,\"apkUrl\":\"https://app-updates.example/a.apk\"}");
    assertTrue(newer.getBoolean("available"));
    assertEquals(1, newer.getLong("currentVersionCode"));
    // With no versionName or fileName in the index, both are derived from the version code:
    // versionCode 2 gives "1.0 (2)" and "CalvaVel-2.apk".
    assertEquals("1.0 (1)", newer.getString("currentVersionName"));
    assertEquals(2, newer.getLong("latestVersionCode"));
    assertEquals("1.0 (2)", newer.getString("latestVersionName"));
    assertEquals("CalvaVel-2.apk", newer.getString("fileName"));
    // A check only reports; it never queues a download.
    assertFalse(newer.has("downloadId"));

    JSONObject equal = update("checkForUpdate", 200,
      "{\"versionCode\":1,\"apkUrl\":\"https://app-updates.example/a.apk\"}");
    assertFalse(equal.getBoolean("available"));
  }

  @Test
  public void downloadQueuesOnlyANewerApk() throws Exception {
    // When the index gives versionName and fileName, the request title is "CalvaVel " plus
    // versionName, and the destination uses the file name as given.
    JSONObject queued = update("downloadUpdate", 200, "{\"versionCode\":3,\"versionName\":\"1.2 (3)\","
      + "\"apkUrl\":\"https://app-updates.example/a.apk\",\"fileName\":\"CalvaVel-3.apk\"}");
    assertTrue(queued.getBoolean("queued"));
    DownloadManager.Request request = downloads().getRequest(queued.getLong("downloadId"));
    ShadowDownloadManager.ShadowRequest shadowRequest = shadowOf(request);
    assertEquals("CalvaVel 1.2 (3)", shadowRequest.getTitle().toString());
    assertEquals("https://app-updates.example/a.apk", shadowRequest.getUri().toString());
    assertEquals("CalvaVel-3.apk", shadowRequest.getDestination().getLastPathSegment());

    // An index that is not newer than the app queues nothing, so the count stays at the one
    // request made above.
    JSONObject none = update("downloadUpdate", 200,
      "{\"versionCode\":1,\"apkUrl\":\"https://app-updates.example/a.apk\"}");
    assertFalse(none.has("downloadId"));
    assertEquals(1, downloads().getRequestCount());
  }

  @Test
  public void badIndexesResolveWithTheirMessageAndNeverReject() throws Exception {
    // Each row holds a status, an index body and the expected error. The rows cover an HTTP error,
    // a zero version code, an APK on another host, plain http and a file name that contains a
    // path.
    String[][] cases = {
      {"404", "{}", "Serwer aktualizacji zwrócił HTTP 404."},
      {"200", "{\"versionCode\":0,\"apkUrl\":\"https://app-updates.example/a.apk\"}",
        "Nieprawidłowy numer wersji w update.json."},
      {"200", "{\"versionCode\":2,\"apkUrl\":\"https://cdn.example/a.apk\"}",
        "Adres APK musi prowadzić przez HTTPS do app-updates.example."},
      {"200", "{\"versionCode\":2,\"apkUrl\":\"http://app-updates.example/a.apk\"}",
        "Adres APK musi prowadzić przez HTTPS do app-updates.example."},
      {"200", "{\"versionCode\":2,\"apkUrl\":\"https://app-updates.example/a.apk\",\"fileName\":\"../x.apk\"}",
        "Nieprawidłowa nazwa pliku APK w update.json."},
    };
    for (String[] bad : cases) {
      JSONObject data = update("downloadUpdate", Integer.parseInt(bad[0]), bad[1]);
      // The index body serves as the assertion message, so a failure names its row.
      assertEquals(bad[1], bad[2], data.getString("error"));
    }
    // None of the bad indexes reaches the DownloadManager.
    assertEquals(0, downloads().getRequestCount());
  }
}
