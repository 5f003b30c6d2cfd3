// Stand-in for MSAL's client (Microsoft sign-in is a service not reached here): acquiring a token
// ends in the callback's onError, and there are no signed-in users.
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class PublicClientApplication {

    public PublicClientApplication(Context context, String clientId) {
    }

    public void acquireToken(Activity activity, String[] scopes, AuthenticationCallback callback) {
        callback.onError(new MsalClientException("Microsoft sign-in cannot be reached"));
    }

    public List<User> getUsers() throws MsalClientException {
        return new ArrayList<>();
    }

    /**
     * Does nothing here; the real client removes the user's cached account.
     */
    public void remove(User user) {
    }

    public void handleInteractiveRequestRedirect(int requestCode, int resultCode, Intent data) {
    }
}
