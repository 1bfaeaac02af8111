/*
 * A checkbox preference that forces itself checked whenever the preference it depends on asks to
 * disable it, then lets the base class apply the disabled state.
 */
package com.motorola.cmp.preferences;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.util.AttributeSet;

public class WiFiRequiredPreference extends CheckBoxPreference {

	public WiFiRequiredPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onDependencyChanged(Preference dependency,
			boolean disableDependent) {
		if (disableDependent) {
			setChecked(true);
		}
		super.onDependencyChanged(dependency, disableDependent);
	}

}
