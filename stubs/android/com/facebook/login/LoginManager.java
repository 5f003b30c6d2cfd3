// Stand-in for Facebook's login manager (sign-in service not reached here): a sign-in attempt
// ends in the registered callback's onError; logOut tells the access token trackers.
package com.facebook.login;

import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * callbackManager is ignored here; in the SDK it routes login results to callback.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logIn() {
        if (callback != null) callback.onError(new FacebookException("Facebook cannot be reached"));
    }

    public void logOut() {
        AccessTokenTracker.notifyLogOut();
    }
}
