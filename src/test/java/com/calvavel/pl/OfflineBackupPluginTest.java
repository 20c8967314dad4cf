/*
 * Tests OfflineBackup's saveJson, pickJson and automatic backup against one file in the app's
 * cache directory, which every picker returns. pick answers the picker the plugin started, grants
 * read and write on the file URI, then waits for the call's answer. A picker save makes automatic
 * backup available. Enabling it lets saveAutomaticJson rewrite the same document, and releasing
 * the permission turns both available and enabled off.
 */
package com.calvavel.pl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Saving a backup, loading one, and the automatic backup. */
public class OfflineBackupPluginTest extends AppTestBase {
  /**
   * The document that every picker in this class returns; documentText reads it back to check what
   * the plugin wrote.
   */
  private final File document = new File(RuntimeEnvironment.getApplication().getCacheDir(), "backup.json");

  /** Answers the document picker that the plugin started; null data is a cancelled picker. */
  private JSONObject pick(String callbackId, String action, Uri chosen) throws Exception {
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    // Checks the picker kind: saving must start a create-document picker and loading an
    // open-document one.
    assertEquals(action, started.intent.getAction());
    Intent data = null;
    if (chosen != null) {
      data = new Intent().setData(chosen)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }
    shadowOf(activity).receiveResult(started.intent, chosen == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    return answer(callbackId);
  }

  private JSONObject save(String contents) throws Exception {
    // JSONObject.quote turns the backup text into a JSON string literal inside the call's options.
    String callbackId = post("OfflineBackup", "saveJson", "{\"contents\":" + JSONObject.quote(contents) + "}");
    return pick(callbackId, Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(document));
  }

  private String documentText() throws Exception {
    return new String(Files.readAllBytes(document.toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void savesThroughThePickerAndLoadsItBack() throws Exception {
    // The new backup replaces a longer one in the chosen document completely.
    Files.write(document.toPath(), "{\"list\":[1,2,3,4,5,6,7,8,9]}".getBytes(StandardCharsets.UTF_8));
    // A picker save reports automatic backup as available right away.
    JSONObject saved = save("{\"list\":[1,2]}").getJSONObject("data");
    assertTrue(saved.getBoolean("saved"));
    assertTrue(saved.getBoolean("automaticBackupAvailable"));
    assertEquals("{\"list\":[1,2]}", documentText());

    String callbackId = post("OfflineBackup", "pickJson", "{}");
    JSONObject picked = pick(callbackId, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(document)).getJSONObject("data");
    assertTrue(picked.getBoolean("selected"));
    assertEquals("{\"list\":[1,2]}", picked.getString("contents"));
  }

  @Test
  public void cancelledPickersAndMissingContents() throws Exception {
    // Missing contents rejects at once, with no picker started.
    JSONObject missing = call("OfflineBackup", "saveJson", "{}");
    assertEquals("Brak danych kopii zapasowej.", missing.getJSONObject("error").getString("message"));

    String save = post("OfflineBackup", "saveJson", "{\"contents\":\"{}\"}");
    // A cancelled picker resolves rather than rejects, with saved or selected set to false.
    assertFalse(pick(save, Intent.ACTION_CREATE_DOCUMENT, null).getJSONObject("data").getBoolean("saved"));
    String load = post("OfflineBackup", "pickJson", "{}");
    assertFalse(pick(load, Intent.ACTION_OPEN_DOCUMENT, null).getJSONObject("data").getBoolean("selected"));
  }

  @Test
  public void automaticBackupFollowsThePersistedPermission() throws Exception {
    // Enabling before any save is refused, because no document has been chosen yet.
    JSONObject refused = call("OfflineBackup", "setAutomaticBackupEnabled", "{\"enabled\":true}");
    assertEquals("Najpierw zapisz plik JSON, aby wybrać jego lokalizację.",
      refused.getJSONObject("error").getString("message"));

    save("{\"long\":\"0123456789\"}");
    JSONObject status = call("OfflineBackup", "getAutomaticBackupStatus", "{}").getJSONObject("data");
    assertTrue(status.getBoolean("available"));
    assertFalse(status.getBoolean("enabled"));
    // While available but not enabled, the automatic save resolves with saved false.
    assertFalse(call("OfflineBackup", "saveAutomaticJson", "{\"contents\":\"{}\"}")
      .getJSONObject("data").getBoolean("saved"));

    assertTrue(call("OfflineBackup", "setAutomaticBackupEnabled", "{\"enabled\":true}")
      .getJSONObject("data").getBoolean("enabled"));
    // Once enabled, the automatic save writes to the document chosen by the earlier picker save.
    assertTrue(call("OfflineBackup", "saveAutomaticJson", "{\"contents\":\"{}\"}")
      .getJSONObject("data").getBoolean("saved"));
    // The shorter backup leaves no bytes of the longer one.
    assertEquals("{}", documentText());

    // Permission revoked outside the app: neither available nor enabled any more.
    activity.getContentResolver().releasePersistableUriPermission(Uri.fromFile(document),
      Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    status = call("OfflineBackup", "getAutomaticBackupStatus", "{}").getJSONObject("data");
    assertFalse(status.getBoolean("available"));
    assertFalse(status.getBoolean("enabled"));
  }
}
