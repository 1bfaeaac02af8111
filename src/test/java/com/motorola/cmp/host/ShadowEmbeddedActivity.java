package com.motorola.cmp.host;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;

/**
 * The host's part for the tab host: Robolectric's getParent() answers only what a test set with
 * setParent, so an activity that LocalActivityManager embeds in an ActivityGroup finds no parent.
 * A phone answers with the parent the activity was attached to.
 * Also: Robolectric creates a managed dialog with onCreateDialog(id) only; a phone calls
 * onCreateDialog(id, args), whose default calls onCreateDialog(id).
 */
@Implements(Activity.class)
public class ShadowEmbeddedActivity extends ShadowActivity {

    @Implementation
    @Override
    protected Activity getParent() {
        Activity parent = super.getParent();
        return parent != null ? parent : ReflectionHelpers.<Activity>getField(realActivity, "mParent");
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
        if (!dialogs.containsKey(id)) {
            Dialog d = ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onCreateDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
            if (d == null) return false;
            dialogs.put(id, d);
        }
        return super.showDialog(id, args);
    }
}
