package com.motorola.cmp.host;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The platform's own view switching: Robolectric's ViewAnimator shadow keeps the shown child apart
 * from the platform's field, so TextSwitcher.setText writes the child that is shown instead of the
 * next one. With this shadow the platform's code runs.
 */
@Implements(ViewAnimator.class)
public class ShadowHostViewAnimator extends ShadowViewGroup {
}
