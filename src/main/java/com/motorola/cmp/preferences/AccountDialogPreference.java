/*
 * Defines an account preference whose status widget shows the user's login state as an icon or a
 * spinner, with a matching summary. setUserStatus stores a status code and, only when the code
 * changes, calls notifyChanged so the list rebinds the row. onBindView then picks the icon,
 * summary and dependency signal from that stored code. The class also inverts the parent's
 * shouldDisableDependents result.
 */
package com.motorola.cmp.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.motorola.cmp.R;

public class AccountDialogPreference extends UserPassDialogPreference {
    public AccountDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Swaps in the shared status layout, which supplies the img_status and progress_status
        // views that onBindView looks up.
        this.setWidgetLayoutResource(R.layout.preference_account_status);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ImageView img = (ImageView) view.findViewById(R.id.img_status);

        ProgressBar loading = (ProgressBar) view.findViewById(R.id.progress_status);
        // Codes 1 to 5 each set the spinner, the icon and the summary; any other code matches no
        // case, so the views and summary keep whatever they last showed.
        switch (mStatus) {
            case 1 : // logged in
                loading.setVisibility(View.GONE);
                img.setVisibility(View.VISIBLE);
                img.setImageResource(R.drawable.status_ok);
                setSummary(R.string.preference_pelvazo_acct_status_logged_in);
                // The flag is Android's disableDependents argument, so status 1 passes true and
                // every other listed status passes false.
                notifyDependencyChange(true);
                break;
            case 2 : // account missing
                loading.setVisibility(View.GONE);
                img.setVisibility(View.GONE);
                setSummary(R.string.preference_pelvazo_acct_status_missing);
                notifyDependencyChange(false);
                break;
            case 3 : // incorrect credentials
                loading.setVisibility(View.GONE);
                img.setVisibility(View.VISIBLE);
                img.setImageResource(R.drawable.status_alert);
                setSummary(R.string.preference_pelvazo_acct_status_incorrect);
                notifyDependencyChange(false);
                break;
            case 4 : // verifying user
                loading.setVisibility(View.VISIBLE);
                img.setVisibility(View.GONE);
                setSummary(R.string.verifying_user);
                notifyDependencyChange(false);
                break;
            case 5 : // communication error
                loading.setVisibility(View.GONE);
                img.setVisibility(View.VISIBLE);
                img.setImageResource(R.drawable.status_alert);
                setSummary(R.string.preference_pelvazo_acct_status_comm_error);
                notifyDependencyChange(false);
                break;
        }
        super.onBindView(view);
    }

    /**
     * Starts at 4, so a new row shows the spinner until a real status arrives.
     */
    private int mStatus = 4;
    public void setUserStatus(int status) {
        // Skipping equal codes avoids a rebind, and the setSummary calls it would repeat, when
        // nothing changed.
        if (status != mStatus) {
            mStatus = status;
            notifyChanged();
        }
    }
    @Override
    public boolean shouldDisableDependents() {
	// Returns the opposite of the parent's decision, so dependents are disabled in exactly the
	// cases where the parent would enable them.
	return !super.shouldDisableDependents();
    }
}
