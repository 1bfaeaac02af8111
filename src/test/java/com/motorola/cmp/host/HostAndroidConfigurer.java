package com.motorola.cmp.host;

import javax.inject.Inject;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * The host's part for the app's Apache HTTP client (registered in
 * META-INF/services/org.robolectric.config.AndroidConfigurer): a phone has one copy of
 * org.apache.http, the platform's. Here httpclient 4.5 stands in for it, but android-all also holds
 * 22 classes of the platform's copy, among them conn.ssl.SSLSocketFactory, which Robolectric's
 * sandbox would load first, so https through the client fails. The sandbox takes the whole package
 * from the class path instead.
 */
public class HostAndroidConfigurer extends AndroidConfigurer {

    @Inject
    public HostAndroidConfigurer(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        super.configure(builder, interceptors);
        builder.doNotAcquirePackage("org.apache.http.");
    }
}
