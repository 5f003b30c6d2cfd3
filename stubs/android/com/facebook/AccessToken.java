// Stand-in for Facebook's access token (the Facebook SDK is a sign-in service not reached here):
// nobody is ever signed in with Facebook.
package com.facebook;

public abstract class AccessToken {

    public static AccessToken getCurrentAccessToken() {
        return null;
    }
}
