// Stand-in for Google's sign-in client (Google sign-in is a service not reached here): its
// sign-in intent reaches no activity; signing out completes at once.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.api.signin.SIGN_IN");
    }

    public Task<Void> signOut() {
        return new Task<>(null, null);
    }
}
