package com.motorola.cmp.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.cmp.R;
import com.motorola.cmp.common.StringUtilsExtended;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog preference that stores a user name and password under keys given as XML attributes. Its
 * registered dependents are enabled only while both values are non-empty.
 */
public class UserPassDialogPreference extends DialogPreference {
    /* user name input field */
    private EditText mUsername;
    /* password input field */
    private EditText mPassword;
    /* preference key used to store the user name */
    protected String mUserKey;
    /* preference key used to store the password */
    protected String mPasswordKey;
    // label text for user name
    protected String mUserLabel;
    /* app icon */
    protected Drawable mIcon;
    private List<Preference> mDependents;
    // if we are not reading from default shared prefs file
    protected String mPrefsFile;
    protected Context mCtx;

    public UserPassDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.UserPassDialogPreference);
        
        // Indexes follow the attribute order of the UserPassDialogPreference styleable: 0 user
        // key, 1 user label, 2 password key, 3 icon.
        mUserKey = ta.getString(0);
        mPasswordKey =  ta.getString(2);
        mUserLabel =  ta.getString(1);
        mIcon = ta.getDrawable(3);
        ta.recycle();
        if (mIcon != null) {
            // The img_icon view used in onBindView exists only in this widget layout, so both
            // places use the same non-null icon check.
            setWidgetLayoutResource(R.layout.preference_image);
        }
        setDialogLayoutResource(R.layout.preference_login);
        mCtx = context;
    }
    
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        if (mIcon != null) {
            ImageView icon = (ImageView) view.findViewById(R.id.img_icon);
            icon.setImageDrawable(mIcon);
            setDialogIcon(mIcon);
        }

    }
    

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        mUsername = (EditText) view.findViewById(R.id.edit_email);
        mPassword = (EditText) view.findViewById(R.id.edit_password);
        if (mUserLabel != null) {
            TextView tv = (TextView) view.findViewById(R.id.text_user);
            tv.setText(mUserLabel + ":");
        }

        final SharedPreferences sp = mCtx.getSharedPreferences(getPrefsName(), 0);
        
        // Missing keys show as empty fields.
        mUsername.setText(sp.getString(mUserKey, ""));
        mPassword.setText(sp.getString(mPasswordKey, ""));
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);

        if (which == DialogInterface.BUTTON_POSITIVE) {
            // update user name in prefs
            String username = mUsername.getText().toString().toLowerCase();
            String password = mPassword.getText().toString();
            final SharedPreferences. Editor e = mCtx.getSharedPreferences(getPrefsName(), 0).edit();
            
            e.putString(mUserKey, username);
            e.putString(mPasswordKey, password);
            e.commit();
            notifyChanged();
            // notify dependents if we no longer have data sufficient to login
            notifyDependencyChange((!StringUtilsExtended.hasChars(username) || !StringUtilsExtended.hasChars(password)));
            // Listeners receive only the user name. The values are already saved, whatever the
            // listener returns.
            callChangeListener(username);
        }
    }
    
    
    private String getPrefsName() {
    String prefs_file;
    // A subclass may set mPrefsFile to use another prefs file. Null falls back to
    // "PelvaZoPrefsFile".
    if (mPrefsFile != null) {
        prefs_file = mPrefsFile;
    } else {
        prefs_file = "PelvaZoPrefsFile";
    }
    return prefs_file;
}



    /**
     * Registers another preference for dependency handling, also ensuring that
     * current dependency state is handled.
     * @param dependent the Preference that depends on instances of this
     * preference
     */
    public void registerDependent(Preference dependent) {
        if (mDependents == null) {
            mDependents = new ArrayList<Preference>();
        }

        // There is no duplicate check, so a preference registered twice is notified twice.
        mDependents.add(dependent);
        // check whether the new dependent must be disabled right away
        dependent.onDependencyChanged(this, shouldDisableDependents());

    }

    /**
     * Replaces the framework notification, so only preferences added through registerDependent are
     * told.
     */
    @Override
    public void notifyDependencyChange(boolean disableDependents) {
        if (mDependents != null) {
            for (Preference p : mDependents) {
                p.onDependencyChanged(this, disableDependents);
            }
        }
    }

    /**
     * Checks whether both the user and password keys have characters.
     * @return true if the user name or password is not set.
     */
    @Override
    public boolean shouldDisableDependents() {
        SharedPreferences sp = mCtx.getSharedPreferences(getPrefsName(), 0);
        // A missing key reads as null. Dependents are disabled if either value has no characters.
        return (!StringUtilsExtended.hasChars(sp.getString(mUserKey, null)) || !StringUtilsExtended
                .hasChars(sp.getString(mPasswordKey, null)));
    }
}
