/*
 * Stand-in for Google sign-in's client (play-services-auth). Its sign-in intent is Android's own
 * account chooser for accounts of type "com.google"; signOut forgets the signed-in account.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignInClient {
  private final Context context;

  GoogleSignInClient(Context context) {
    this.context = context;
  }

  public Intent getSignInIntent() {
    return AccountManager.newChooseAccountIntent(
      null, null, new String[] {GoogleSignIn.ACCOUNT_TYPE}, null, null, null, null);
  }

  public Task<Void> signOut() {
    GoogleSignIn.preferences(context).edit().clear().apply();
    return Tasks.forResult(null);
  }
}
