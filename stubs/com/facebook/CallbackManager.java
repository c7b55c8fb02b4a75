// Stand-in for the Facebook SDK's CallbackManager (com.facebook). No Facebook activity is ever
// started here, so no activity result belongs to it.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // This is always false, whereas the SDK hands a matching result to the
                    // registered callback and returns true.
                    return false;
                }
            };
        }
    }
}
