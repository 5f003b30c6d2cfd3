// Stand-in for a Google account (Google sign-in is a service not reached here): none is ever
// signed in.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public abstract class GoogleSignInAccount {

    public abstract String getEmail();

    public abstract String getDisplayName();

    public abstract String getId();

    public abstract Uri getPhotoUrl();
}
