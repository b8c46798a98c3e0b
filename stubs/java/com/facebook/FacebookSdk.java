// Stand-in for the Facebook SDK, a sign-in and analytics service that is not rebuilt here: only
// the members that this app calls, doing nothing that needs Facebook.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }
}
