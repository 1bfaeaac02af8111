package com.pelvazo.common.tabs;

import android.os.Bundle;

/**
 * A child activity of TabHostActivity that keeps its state when the host switches tabs or is
 * recreated.
 */
public interface TabChildActivity {

    /** The object the host retains across a configuration change. */
    Object onTabSaveObject();

    /** Writes the child's state into b, which the host stores for the tab. */
    void onTabSaveInstanceState(Bundle b);
}
