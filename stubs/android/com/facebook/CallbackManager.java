// Stand-in for Facebook's callback manager (sign-in service not reached here): no Facebook
// activity ever answers, so it has no results to hand on.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Always false; the SDK's true marks requests it handled.
                    return false;
                }
            };
        }
    }
}
