package com.motorola.cmp.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part for the platform's crash handler, which Host installs as the platform does: on a
 * phone it logs the crash, tells the system and kills the app's process (System.exit, which here
 * would end the test JVM). Here it logs the crash and hands it to Host, which fails the test.
 */
@Implements(className = "com.android.internal.os.RuntimeInit$KillApplicationHandler", isInAndroidSdk = false)
public class ShadowKillApplicationHandler {

    @Implementation
    protected void uncaughtException(Thread thread, Throwable e) {
        Host.crashed(thread, e);
    }
}
