/*
 * Stand-in for Google sign-in's account (play-services-auth): an Android account of type
 * "com.google" with the scopes it was signed in for. The email is the account name when the
 * client asked for it; display name and photo are null, as there is no profile service.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.net.Uri;

import java.util.Set;

public final class GoogleSignInAccount {
  private final Account account;
  final Set<String> scopes;
  private final boolean email;

  GoogleSignInAccount(Account account, Set<String> scopes, boolean email) {
    this.account = account;
    this.scopes = scopes;
    this.email = email;
  }

  public Account getAccount() {
    return account;
  }

  public String getEmail() {
    return email ? account.name : null;
  }

  public String getDisplayName() {
    return null;
  }

  public Uri getPhotoUrl() {
    return null;
  }
}
