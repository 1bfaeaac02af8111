package com.motorola.cmp.host;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part for services: Robolectric only records startService/bindService. While a Host
 * runs, calls for the app's own services and the phone's services it stands in for go to it, which
 * resolves them (also by action), creates, starts and binds them as the phone does; other calls keep
 * Robolectric's behaviour.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowHostContextImpl extends ShadowContextImpl {

    @RealObject
    private Context mContext;

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        ComponentName started = Host.startService(service);
        ComponentName recorded = super.startService(service); // kept for tests that look at it
        return started != null ? started : recorded;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
        return Host.bindService(service, conn, mContext.getPackageName()) || super.bindService(service, conn, flags);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection conn) {
        if (!Host.unbindService(conn)) super.unbindService(conn);
    }

    /** One phone: every context (an activity's too) sees the TelephonyManager Host gave its identity. */
    @Implementation
    @Override
    protected Object getSystemService(String name) {
        Object phone = Context.TELEPHONY_SERVICE.equals(name) ? Host.phone() : null;
        return phone != null ? phone : super.getSystemService(name);
    }
}
