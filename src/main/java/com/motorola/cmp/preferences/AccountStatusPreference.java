/*
 * Shows account login status as a read-only preference row: an icon or spinner in the widget area,
 * with the title and summary chosen from a stored status code. setUserStatus records the code and
 * calls notifyChanged only on a change, and onBindView renders it. Unlike the dialog variant, it
 * sends no dependency notifications and shows the alert icon for a missing account.
 */
package com.motorola.cmp.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.motorola.cmp.R;

public class AccountStatusPreference extends Preference {
    public AccountStatusPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_account_status);
    }
    @Override
    protected void onBindView(View view) {
        ImageView img = (ImageView) view.findViewById(R.id.img_status);
        ProgressBar loading = (ProgressBar) view.findViewById(R.id.progress_status);
        
        // Codes outside 1 to 5 fall through with no change, leaving the previous icon, spinner and
        // texts in place.
        switch (mStatus) {
        case 1 : // logged in
            loading.setVisibility(View.GONE);
            img.setVisibility(View.VISIBLE);
            img.setImageResource(R.drawable.status_ok);
            setSummary(R.string.preference_pelvazo_acct_status_logged_in);
            // Every case sets the same title, so the title stays fixed whatever the status.
            setTitle(R.string.preference_pelvazo_acct_status);
            break;
        case 2 : // account missing
            loading.setVisibility(View.GONE);
            img.setVisibility(View.VISIBLE);
            img.setImageResource(R.drawable.status_alert);
            setSummary(R.string.preference_pelvazo_acct_status_missing);
            setTitle(R.string.preference_pelvazo_acct_status);
            break;
        case 3 : // incorrect credentials
            loading.setVisibility(View.GONE);
            img.setVisibility(View.VISIBLE);
            img.setImageResource(R.drawable.status_alert);
            setSummary(R.string.preference_pelvazo_acct_status_incorrect);
            setTitle(R.string.preference_pelvazo_acct_status);
            break;
        case 4 : // verifying user
            // Status 4 is the only case that shows the spinner and hides the icon.
            loading.setVisibility(View.VISIBLE);
            img.setVisibility(View.GONE);
            setSummary(R.string.verifying_user);
            setTitle(R.string.preference_pelvazo_acct_status);
            break;
        case 5 : // communication error
            loading.setVisibility(View.GONE);
            img.setVisibility(View.VISIBLE);
            img.setImageResource(R.drawable.status_alert);
            setSummary(R.string.preference_pelvazo_acct_status_comm_error);
            setTitle(R.string.preference_pelvazo_acct_status);
            break;                
        }
        // Runs after the texts are set so the framework binds the new title and summary into the
        // row's views.
        super.onBindView(view);
    }
    
    /**
     * The default of 4 makes a fresh row show the verifying state.
     */
    private int mStatus = 4;
    public void setUserStatus(int status) {
        // Only a changed code triggers notifyChanged, which causes the row to rebind through
        // onBindView.
        if (status != mStatus) {
            mStatus = status;
            notifyChanged();
        }
    }
}
