/*
 * Stand-in for Google Play services' GoogleAuthUtil (play-services-auth), whose calls go to Google
 * Play services, a host program that no machine here has. getToken asks Android's own
 * AccountManager for the auth token of that type ("oauth2:<scope>") and throws when it gives none.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
  private GoogleAuthUtil() {}

  public static String getToken(Context context, Account account, String scope) throws Exception {
    String token = AccountManager.get(context).blockingGetAuthToken(account, scope, true);
    if (token == null) throw new IOException("No auth token for " + scope);
    return token;
  }
}
