package com.pelvazo.common.tabs;

import android.view.Menu;
import android.view.MenuItem;

/**
 * A child activity of TabHostActivity that supplies the host's options menu.
 */
public interface TabExtraOptionsMenu {

    void appendMenuItems(Menu menu);

    boolean onMenuOptionSelected(MenuItem item);
}
