/*
 * Stand-in for Google sign-in (play-services-auth), whose calls go to Google Play services, a host
 * program that no machine here has. It goes through Android's own AccountManager: the account
 * chosen in its chooser is the signed-in account, and it is remembered on the device with the
 * scopes its client asked for until signOut.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class GoogleSignIn {
  static final String ACCOUNT_TYPE = "com.google";
  /** The last client's context and options, which the chooser's result is signed in with. */
  private static Context context;
  private static GoogleSignInOptions options;

  private GoogleSignIn() {}

  static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences("google_sign_in_stand_in", Context.MODE_PRIVATE);
  }

  public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
    GoogleSignIn.context = context.getApplicationContext();
    GoogleSignIn.options = options;
    return new GoogleSignInClient(GoogleSignIn.context);
  }

  /** Takes the chooser's result; a cancelled chooser (no account in it) fails with ApiException. */
  public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
    String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
    String type = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
    if (name == null || type == null || context == null) {
      return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
    }
    preferences(context).edit()
      .putString("name", name)
      .putString("type", type)
      .putString("scopes", String.join(" ", options.scopes))
      .putBoolean("email", options.email)
      .apply();
    return Tasks.forResult(new GoogleSignInAccount(new Account(name, type), options.scopes, options.email));
  }

  public static GoogleSignInAccount getLastSignedInAccount(Context context) {
    SharedPreferences preferences = preferences(context);
    String name = preferences.getString("name", null);
    String type = preferences.getString("type", null);
    if (name == null || type == null) return null;
    Set<String> scopes = new HashSet<>(Arrays.asList(preferences.getString("scopes", "").split(" ")));
    return new GoogleSignInAccount(new Account(name, type), scopes, preferences.getBoolean("email", false));
  }

  public static boolean hasPermissions(GoogleSignInAccount account, Scope scope) {
    return account != null && account.scopes.contains(scope.getScopeUri());
  }
}
