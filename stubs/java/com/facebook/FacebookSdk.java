// Stand-in for the Facebook SDK (an ad-measurement service, not served here): only the call the
// app makes. It keeps nothing and sends nothing.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }
}
