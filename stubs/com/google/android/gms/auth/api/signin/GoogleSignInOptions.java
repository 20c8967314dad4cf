/*
 * Stand-in for Google sign-in's options (play-services-auth): the scopes a client asks for, kept
 * as their URIs, and whether the email was asked for.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.LinkedHashSet;
import java.util.Set;

public final class GoogleSignInOptions {
  public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new LinkedHashSet<>(), false);

  final Set<String> scopes;
  final boolean email;

  private GoogleSignInOptions(Set<String> scopes, boolean email) {
    this.scopes = scopes;
    this.email = email;
  }

  public static final class Builder {
    private final Set<String> scopes;
    private boolean email;

    public Builder(GoogleSignInOptions options) {
      scopes = new LinkedHashSet<>(options.scopes);
      email = options.email;
    }

    public Builder requestEmail() {
      email = true;
      return this;
    }

    public Builder requestScopes(Scope scope) {
      scopes.add(scope.getScopeUri());
      return this;
    }

    public GoogleSignInOptions build() {
      return new GoogleSignInOptions(new LinkedHashSet<>(scopes), email);
    }
  }
}
