// Stand-in for the phone's social-accounts framework (BLUR), which the device firmware provides
// and SocialNetwork and BlipActivity query. It reports the framework absent, so the app uses its
// own network settings and logos.
package com.motorola.cmp.community.external;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

public final class BlurCredentials {

    private BlurCredentials() {
    }

    public static boolean isBlurEnabled(Context context) {
        return false;
    }

    /** -1: no such provider. */
    public static long getProviderId(Context context, String network) {
        return -1L;
    }

    public static Bitmap getProviderLogo(Context context, long providerId) {
        return null;
    }

    public static Intent getAccountsIntent(Context context) {
        return null;
    }
}
