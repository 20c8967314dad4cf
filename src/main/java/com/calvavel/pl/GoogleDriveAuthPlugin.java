/*
 * Capacitor plugin "GoogleDriveAuth" that signs in with Google for the drive.file scope and hands
 * an OAuth access token to JavaScript. signIn opens Google's account picker, and restoreSession
 * reuses the last signed-in account when it already holds the scope. Both go through
 * resolveWithToken, which gets the token off the main thread and resolves connected, accessToken,
 * email, displayName and photoUrl. signOut builds a client with the same options and clears Google
 * sign-in.
 */
package com.calvavel.pl;

import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

@CapacitorPlugin(name = "GoogleDriveAuth")
public final class GoogleDriveAuthPlugin extends Plugin {
  /**
   * drive.file limits Drive access to files this app created or opened.
   */
  private static final String DRIVE_FILE_SCOPE =
    "https://www.googleapis.com/auth/drive.file";

  /**
   * A client is built fresh on each call from the same options, so sign-in and sign-out act on the
   * same configuration.
   */
  private GoogleSignInClient signInClient() {
    GoogleSignInOptions options = new GoogleSignInOptions.Builder(
      GoogleSignInOptions.DEFAULT_SIGN_IN)
      .requestEmail()
      .requestScopes(new Scope(DRIVE_FILE_SCOPE))
      .build();
    return GoogleSignIn.getClient(getContext(), options);
  }

  @PluginMethod
  public void signIn(PluginCall call) {
    Intent intent = signInClient().getSignInIntent();
    // Capacitor finds the callback by this string, which must match handleSignInResult.
    startActivityForResult(call, intent, "handleSignInResult");
  }

  @ActivityCallback
  private void handleSignInResult(PluginCall call, ActivityResult result) {
    if (call == null) return;
    try {
      // getResult(Exception.class) rethrows the task's failure, a cancelled picker included, so
      // every failure becomes a reject.
      GoogleSignInAccount account = GoogleSignIn
        .getSignedInAccountFromIntent(result.getData())
        .getResult(Exception.class);
      resolveWithToken(call, account);
    } catch (Exception error) {
      call.reject("Nie udało się zalogować kontem Google.", error);
    }
  }

  @PluginMethod
  public void restoreSession(PluginCall call) {
    GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getContext());
    // Having no session, or a session without the Drive scope, resolves connected:false instead of
    // rejecting.
    if (account == null || !GoogleSignIn.hasPermissions(
      account, new Scope(DRIVE_FILE_SCOPE))) {
      call.resolve(new JSObject().put("connected", false));
      return;
    }
    resolveWithToken(call, account);
  }

  @PluginMethod
  public void signOut(PluginCall call) {
    signInClient().signOut()
      .addOnSuccessListener(unused -> call.resolve())
      .addOnFailureListener(error ->
        call.reject("Nie udało się rozłączyć konta Google.", error));
  }

  private void resolveWithToken(PluginCall call, GoogleSignInAccount account) {
    // GoogleAuthUtil needs the Android Account object, so a missing one is rejected before any
    // token request.
    if (account == null || account.getAccount() == null) {
      call.reject("Google nie zwrócił danych wybranego konta.");
      return;
    }
    // getToken blocks and is not allowed on the main thread, so it runs on the plugin's executor.
    execute(() -> {
      try {
        // The "oauth2:" prefix tells getToken that the rest of the string is a scope.
        String token = GoogleAuthUtil.getToken(
          getContext(),
          account.getAccount(),
          "oauth2:" + DRIVE_FILE_SCOPE
        );
        JSObject value = new JSObject();
        value.put("connected", true);
        value.put("accessToken", token);
        value.put("email", account.getEmail());
        value.put("displayName", account.getDisplayName());
        value.put("photoUrl",
          account.getPhotoUrl() == null ? null : account.getPhotoUrl().toString());
        call.resolve(value);
      } catch (Exception error) {
        call.reject("Google nie przyznał dostępu do Dysku.", error);
      }
    });
  }
}
