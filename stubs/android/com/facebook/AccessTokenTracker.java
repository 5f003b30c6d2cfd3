// Stand-in for Facebook's access token tracker (sign-in service not reached here): every tracker
// made and not stopped is told when LoginManager.logOut() clears the token.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker {
    static final List<AccessTokenTracker> trackers = new ArrayList<>();

    public AccessTokenTracker() {
        trackers.add(this);
    }

    public void stopTracking() {
        trackers.remove(this);
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public static void notifyLogOut() {
        for (AccessTokenTracker tracker : new ArrayList<>(trackers)) {
            // The old token is always null here; the SDK passes the cleared token.
            tracker.onCurrentAccessTokenChanged(AccessToken.getCurrentAccessToken(), null);
        }
    }
}
