/*
 * Capacitor plugin "AniListAuth" that gives JavaScript a signIn method. It starts
 * AniListAuthActivity for a result, and handleSignInResult resolves the call with accessToken or
 * rejects it when the activity was cancelled or returned no token.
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

@CapacitorPlugin(name = "AniListAuth")
public final class AniListAuthPlugin extends Plugin {
  @PluginMethod
  public void signIn(PluginCall call) {
    Intent intent = new Intent(getContext(), AniListAuthActivity.class);
    // Capacitor finds the callback by this string, so it must match the method name
    // handleSignInResult.
    startActivityForResult(call, intent, "handleSignInResult");
  }

  @ActivityCallback
  private void handleSignInResult(PluginCall call, ActivityResult result) {
    if (call == null) return;
    // Back, the title bar and a callback without a token all reach here as a cancel.
    if (result.getResultCode() != android.app.Activity.RESULT_OK
      || result.getData() == null) {
      call.reject("Logowanie AniList zostało anulowane.");
      return;
    }
    String accessToken = result.getData().getStringExtra(AniListAuthActivity.RESULT_ACCESS_TOKEN);
    if (accessToken == null || accessToken.isEmpty()) {
      call.reject("AniList nie zwrócił tokenu dostępu.");
      return;
    }
    JSObject value = new JSObject();
    value.put("accessToken", accessToken);
    call.resolve(value);
  }
}
