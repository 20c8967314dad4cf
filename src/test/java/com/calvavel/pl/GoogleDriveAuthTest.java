/*
 * Tests GoogleDriveAuth's signIn, restoreSession and signOut with Robolectric's shadow
 * AccountManager. The test adds a Google account, with or without a Drive token, then answers the
 * account chooser that signIn starts for a result. The plugin resolves with the token stored for
 * the chosen account. restoreSession returns that session until signOut clears it.
 */
package com.calvavel.pl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Google Drive sign-in, session restore and sign-out, through the AccountManager stand-in. */
public class GoogleDriveAuthTest extends AppTestBase {
  /**
   * The token type under which the test stores the Drive token; a sign-in succeeds here only when
   * a token of this type is set.
   */
  private static final String DRIVE_TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/drive.file";

  /**
   * A null token adds the account with no Drive token, which sets up the refused-access case.
   */
  private Account account(String name, String token) {
    Account account = new Account(name, "com.google");
    AccountManager manager = AccountManager.get(activity);
    shadowOf(manager).addAccount(account);
    if (token != null) manager.setAuthToken(account, DRIVE_TOKEN_TYPE, token);
    return account;
  }

  /** Signs in, answering the account chooser with the account, or cancelling it with null. */
  private JSONObject signIn(Account chosen) throws Exception {
    String callbackId = post("GoogleDriveAuth", "signIn", "{}");
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    // The chooser result passes the account's name and type as AccountManager extras; a cancelled
    // chooser returns no data and RESULT_CANCELED.
    Intent data = chosen == null ? null : new Intent()
      .putExtra(AccountManager.KEY_ACCOUNT_NAME, chosen.name)
      .putExtra(AccountManager.KEY_ACCOUNT_TYPE, chosen.type);
    shadowOf(activity).receiveResult(started.intent,
      chosen == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    return answer(callbackId);
  }

  @Test
  public void signInRestoreAndSignOut() throws Exception {
    // Before any sign-in, restore reports not connected.
    assertFalse(call("GoogleDriveAuth", "restoreSession", "{}").getJSONObject("data").getBoolean("connected"));

    JSONObject signedIn = signIn(account("ania@example.com", "token-1")).getJSONObject("data");
    assertTrue(signedIn.getBoolean("connected"));
    assertEquals("token-1", signedIn.getString("accessToken"));
    assertEquals("ania@example.com", signedIn.getString("email"));

    JSONObject restored = call("GoogleDriveAuth", "restoreSession", "{}").getJSONObject("data");
    assertEquals("token-1", restored.getString("accessToken"));

    // After signOut, restore reports not connected even though the account and its token are still
    // in AccountManager.
    assertTrue(call("GoogleDriveAuth", "signOut", "{}").getBoolean("success"));
    assertFalse(call("GoogleDriveAuth", "restoreSession", "{}").getJSONObject("data").getBoolean("connected"));
  }

  @Test
  public void aCancelledChooserAndAMissingTokenReject() throws Exception {
    // Each failure rejects with its own message: one for a cancelled chooser, another for an
    // account with no Drive token.
    assertEquals("Nie udało się zalogować kontem Google.",
      signIn(null).getJSONObject("error").getString("message"));
    assertEquals("Google nie przyznał dostępu do Dysku.",
      signIn(account("bez@example.com", null)).getJSONObject("error").getString("message"));
  }
}
