/*
 * Shows a preference row for account creation whose widget area always shows the add icon and
 * hides the spinner. Every constructor ends in the two-argument one, which sets the shared status
 * layout; the defStyle argument is not used.
 */
package com.motorola.cmp.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.motorola.cmp.R;

public class CreateAccountPreference extends Preference {

    public CreateAccountPreference(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    public CreateAccountPreference(Context context) {
        this(context, null);
    }
    
    public CreateAccountPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_account_status);
    }

    @Override
    protected void onBindView(View view) {
        // The parent binds first, then the status views from the widget layout are overridden with
        // fixed visibility and the add icon.
        super.onBindView(view);
        ImageView img = (ImageView) view.findViewById(R.id.img_status);
        ProgressBar loading = (ProgressBar) view.findViewById(R.id.progress_status);

        loading.setVisibility(View.GONE);
        img.setVisibility(View.VISIBLE);
        img.setImageResource(R.drawable.status_add);
    }
}
