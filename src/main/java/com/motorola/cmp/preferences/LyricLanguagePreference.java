/*
 * Shows the default lyric language as a preference summary, read from LanguageServer when the
 * preference is constructed. invalidateSummary can be called again later to refresh the summary
 * after the default changes.
 */
package com.motorola.cmp.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.motorola.cmp.common.Language;
import com.motorola.cmp.common.LanguageServer;

public class LyricLanguagePreference extends Preference {
    public LyricLanguagePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        invalidateSummary();
    }

    public LyricLanguagePreference(Context context) {
        this(context, null, 0);
    }
    
    public LyricLanguagePreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public void invalidateSummary() {
        Language def = LanguageServer.getDefaultLanguage(getContext());
        // Uses the description field of whatever language LanguageServer returns as the default.
        setSummary(def.languageDescription);
    }
}
