package com.motorola.cmp.store;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.motorola.cmp.R;

/**
 * The wifi check warning dialog.
 */
public class WifiWarningDialog extends AlertDialog implements DialogInterface.OnClickListener {
    
    /** The context */
    private final Context mContext;
    
    /** The continue button listener */
    private final Runnable mContinueListener;
    
    /** The "do not show again" checkbox */
    private final CheckBox mCheckBox;

    /**
     * Constructor.
     * @param context The context.
     * @param continueListener The continue button listener
     */
    protected WifiWarningDialog(Context context, Runnable continueListener) {
        super(context);
        mContext = context;
        mContinueListener = continueListener;
        
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.wifi_warning_dialog, null);
        setView(v);
        
        // Get references to any important UI elements in the view
        mCheckBox = (CheckBox) v.findViewById(R.id.show_warning_checkbox);
        
        // Initialize the state of all the UI elements
        setTitle(context.getString(R.string.wifi_required));
        // setButton is BUTTON1 in onClick, and setButton2 is BUTTON2, the cancel.
        setButton(context.getString(R.string._continue), this);
        setButton2(context.getString(R.string.cancel), this);
    }
    
    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The checkbox is stored whichever button was pressed, cancel included.
        if (mCheckBox.isChecked()) {
            SharedPreferences prefs = mContext.getSharedPreferences(
                    "PelvaZoPrefsFile", 0);
            SharedPreferences.Editor editor = prefs.edit();
            // Written to the shared "PelvaZoPrefsFile" store; the key and file name must match
            // wherever the flag is read.
            editor.putBoolean("wifi_check_flag", true);
            editor.commit();
        }
        
        if (which == DialogInterface.BUTTON1) {
            // Only continue runs the listener; any other button just dismisses.
            mContinueListener.run();
        } else {
            dismiss();
        }
    }
    
}
