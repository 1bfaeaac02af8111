/*
 * Shows a confirmation dialog that names the current FM region. A positive answer opens a region
 * list. That list is created on the fly, bound to this preference's manager, and given a change
 * listener that rewrites this dialog's message with the newly chosen region's name. The message is
 * built by replacing the literal "%1" in a string resource, not by format arguments.
 */
package com.motorola.cmp.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;

import com.motorola.cmp.R;
import com.motorola.cmp.fm.FMRegion;

public class FmRadioDialogPreference extends DialogPreference {

    /**
     * Holds the list created on each positive click; each new positive click replaces it.
     */
    private FmRadioListPreference mFMRadioListPreference;

    public FmRadioDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateDialogMessage();
    }

    public FmRadioDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        updateDialogMessage();
    }


    /**
     * Update the Main dialog message with the current region from user's preferences.
     */
    private void updateDialogMessage(){
        String dialogMessage = getContext().getString(R.string.fm_radio_pref_dlg_text);
        // String.replace swaps every literal "%1" occurrence, so the resource must contain that
        // exact token.
        dialogMessage = dialogMessage.replace("%1", FMRegion.getSavedRegion(getContext()));
        setDialogMessage(dialogMessage);
    }

    private void setDialogMessageRegion(String regionIndex){
        String dialogMessage = getContext().getString(R.string.fm_radio_pref_dlg_text);
        // The value arrives as the list's entry-value string, such as "2", and is parsed back to
        // an index to look up the region's display text; a non-numeric value would throw
        // NumberFormatException.
        String s = getContext().getString(FMRegion.getRegionResId(Integer.parseInt(regionIndex)));
        dialogMessage = dialogMessage.replace("%1", s);
        setDialogMessage(dialogMessage);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
        if(which == DialogInterface.BUTTON_POSITIVE){
            // Show the sublist dialog
            mFMRadioListPreference = FmRadioListPreference.create(getContext(), getPreferenceManager());
            mFMRadioListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                public boolean onPreferenceChange(Preference preference, Object newValue) {
                     setDialogMessageRegion((String)newValue);
                     // Returning true accepts the choice, so the list goes on to store it through
                     // its setValue override.
                     return true;
                }
            });
            // A null state opens a fresh dialog with no restored selection.
            mFMRadioListPreference.showDialog(null);
        }
    }
}
