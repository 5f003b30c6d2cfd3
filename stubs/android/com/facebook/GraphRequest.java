// Stand-in for a Facebook Graph API request (a service not reached here): the request is never
// answered.
package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest();
    }

    /**
     * Dropped here; the SDK sends these parameters.
     */
    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
    }
}
