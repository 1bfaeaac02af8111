package com.motorola.cmp.host;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part for the tab host: LocalActivityManager asks whether a child intent is an SDK
 * sandbox activity, and on SDK 35 under Robolectric that check fails on a null context. A phone
 * answers "no" for the app's own activities.
 */
@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

    @Implementation
    protected static boolean isSdkSandboxActivityIntent(android.content.Context context, Intent intent) {
        return false;
    }
}
