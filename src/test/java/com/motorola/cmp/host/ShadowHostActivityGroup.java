package com.motorola.cmp.host;

import android.app.Activity;
import android.app.ActivityGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/**
 * The host's part for the tab host: Robolectric's getCurrentActivity() answers only what a test
 * set with setCurrentActivity. A phone answers with the embedded activity the group's
 * LocalActivityManager last started (the tab's screen, to which the tab host hands its menu).
 */
@Implements(ActivityGroup.class)
public class ShadowHostActivityGroup extends ShadowActivityGroup {

    @Implementation
    @Override
    protected Activity getCurrentActivity() {
        return ((ActivityGroup) realActivity).getLocalActivityManager().getCurrentActivity();
    }
}
