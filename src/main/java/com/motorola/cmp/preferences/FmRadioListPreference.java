/*
 * Lists the FM regions as a single-choice dialog whose entry values are region indexes as strings.
 * Choosing a value both stores it and saves it as the current region through FMRegion. Before each
 * dialog opens, the selection is refreshed from the saved region. The static create method binds a
 * standalone instance to a preference manager so the dialog can be shown without a preference
 * screen.
 */
package com.motorola.cmp.preferences;

import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.motorola.cmp.R;
import com.motorola.cmp.fm.FMRegion;

public class FmRadioListPreference extends ListPreference {

    public FmRadioListPreference(Context context) {
        this(context, null);
    }

    public FmRadioListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogTitle(R.string.fm_radio_pref_list_title);

        int count = FMRegion.getRegionsCount();
        String values[] = new String[count];
        String display[] = new String[count];

        // With a count of 3, the values become "0", "1" and "2", and each display entry is the
        // region name for that index.
        for(int i =0; i < count; i++){
            values[i] = String.valueOf(i);
            display[i] = FMRegion.getRegion(getContext(), i);
        }
        setEntryValues(values);
        setEntries(display);

    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        int regionIndex = Integer.valueOf(value);
        // Each stored value is also saved as the FM region; the final argument 1 is passed through
        // as given.
        FMRegion.saveCurrentRegion(getContext(), regionIndex, 1);
    }

    @Override
    protected void showDialog(Bundle state) {
        // Calls the parent's setValue directly to select the saved region without running this
        // class's override, which would save the region again.
        super.setValue(String.valueOf(FMRegion.getSavedRegionIndex(getContext())));
        super.showDialog(state);
    }

    /**
     * Create a FmRadioListPreference and bind it to the preference manager to obtain the preference values;
     * @param context
     * @param manager
     * @return an instance of itself {@link FmRadioListPreference}
     */
    public static FmRadioListPreference create(Context context, PreferenceManager manager) {
        FmRadioListPreference instance = new FmRadioListPreference(context);
        // Attaching to the manager gives the instance access to the shared preferences and to the
        // manager's dialog handling.
        instance.onAttachedToHierarchy(manager);
        return instance;
    }

}
