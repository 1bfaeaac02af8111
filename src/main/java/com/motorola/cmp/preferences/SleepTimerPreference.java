package com.motorola.cmp.preferences;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.motorola.cmp.R;
import com.motorola.cmp.receiver.SleepTimerReceiver;

/**
 * A custom preference which is responsible for the timing of the sleep timer.
 * 
 * As this entire class works cooperatively with {@link SleepTimerReceiver}, it
 * is worth a short summary of the design:
 * 
 * The summary of this preference will always display the latest timing value of
 * the sleep timer, as discussed at {@link #invalidateSummary()}. The options
 * shown when the preference is selected should always reflect the last set
 * value, as discussed at {@link #showDialog(Bundle)}. And once a new timing
 * value is selected for the dialog, then the sleep time timing preferences are
 * updated, as discussed at {@link #setValue(String)}.
 * 
 */
public class SleepTimerPreference extends ListPreference {

    /**
     * Array of possible values for the timer, in minutes
     */
    private static final int[] ENTRY_VALUES = { 0, 15, 30, 45, 60 };

    /**
     * Entry values are minute counts as strings, such as "15". setValue later parses them with
     * Integer.valueOf.
     */
    public SleepTimerPreference(Context context) {
        this(context, null);
    }

    public SleepTimerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setup correct entry values, notifiers, and notifications
        String[] entryVals = new String[ENTRY_VALUES.length];
        for (int i = 0; i < entryVals.length; i++) {
            entryVals[i] = String.valueOf(ENTRY_VALUES[i]);
        }
        setEntryValues(entryVals);

        // build entries
        String[] entries = new String[ENTRY_VALUES.length];
        for (int i = 0; i < entries.length; i++) {
            // getLabel returns null above 60, so ENTRY_VALUES must stay within 0..60 unless
            // getLabel is extended.
            entries[i] = getLabel(ENTRY_VALUES[i]);
        }
        setEntries(entries);

        // one-time setup of the summary text
        invalidateSummary();
    }

    /**
     * Returns the label for a time
     * @param len the time
     * @return string human-readable label describing the time
     */
    private String getLabel(int len) {
        String label = null;
        // Zero or a negative count means the timer is off.
        if (len <= 0) {
            label = getContext().getString(R.string.off);
        } else if (len < 60) {
            label = getContext().getResources().getQuantityString(R.plurals.sleep_timer_minutes_left, len, len);
        } else if (len == 60) {
            // special case
            label = "1 " + getContext().getString(R.string.hour);
        }

        return label;
    }

    /**
     * We intentionally do nothing with the "restoreValue" and defaultValue
     * passed in as part of this method. We do everything out-of-band in
     * {@link #showDialog(Bundle)}.
     * @param restoreValue
     * @param defaultValue
     */
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // unused
    }

    /**
     * Saves the given value to shared prefs and sets the timer to go off, or
     * cancels it.
     * @param value a non-negative integer representing the desired time in
     * minutes; zero or less cancels the timer
     */
    @Override
    public void setValue(String value) {
        SharedPreferences.Editor edit = getEditor();

        AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // Throws NumberFormatException for a non-numeric value. The entry values built in the
        // constructor are all integer strings.
        int mins = Integer.valueOf(value);
        if (mins > 0) {
            // set the alarm based on the new time
            long when = SystemClock.elapsedRealtime() + (60 * 1000 * mins);
            // The intent is built with the same action each time, so setting the timer again
            // replaces the pending alarm instead of adding a second one.
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, when, getPendingIntent(getContext()));

            edit.putLong("sleep_when", when);
            edit.putString("sleep_selection", value);
            edit.commit();
        } else { // unselected, cancel any alarm
            edit.putLong("sleep_when", 0);
            edit.putString("sleep_selection", "0");
            edit.commit();
            // Alarms are matched by intent, so a freshly built PendingIntent still removes the
            // alarm set earlier.
            am.cancel(getPendingIntent(getContext()));
        }

        callChangeListener(value);
        super.setValue(value);

    }

    /**
     * Overridden so that we can update summary text, but without disturbing
     * value in the shared prefs if it hasn't been fired
     * @return null string -- doesn't matter
     */
    @Override
    public String getValue() {
        // Always null. The live selection is read from "sleep_selection" and "sleep_when" in
        // showDialog and invalidateSummary.
        return null;
    }

    /**
     * Always display the options based on the last timed out value.
     * setValue(String) handles the actual selection of the value.
     */
    @Override
    protected void showDialog(Bundle state) {
        SharedPreferences pref = getContext().getSharedPreferences("PelvaZoPrefsFile", 0);
        // Positive only while a timer set by setValue is still pending. The 0 stored for "off"
        // gives a negative result.
        long timeRemaining = pref.getLong("sleep_when", 0) - SystemClock.elapsedRealtime();
        String selection = pref.getString("sleep_selection", "0");
        if (timeRemaining <= 0) {
            selection = "0";
            SharedPreferences.Editor edit = getEditor();
            edit.putString("sleep_selection", "0");
            edit.commit();
        }
        // Sets the base class value directly, so the dialog checks the live selection without
        // rescheduling the alarm through this class's setValue.
        super.setValue(selection);
        super.showDialog(state);

    }

    /**
     * helper
     * @param ctx
     * @return pending intent for the sleep time
     */
    public static PendingIntent getPendingIntent(Context ctx) {
        // Request code 0 and a fixed action make every call refer to the same broadcast.
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent before creating the new one.
        return PendingIntent.getBroadcast(ctx, 0,
                new Intent(SleepTimerReceiver.ACTION_GOTO_SLEEP), PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * if the sleep time timer has been fired, then clear the selection from
     * the shared prefs
     */
    public long invalidateSummary() {

        SharedPreferences prefs = getContext().getSharedPreferences("PelvaZoPrefsFile", 0);
        long when = prefs.getLong("sleep_when", 0);
        long timeRemaining = when - SystemClock.elapsedRealtime();
        if (timeRemaining <= 0) { // Alarm already fired
            // reset the selection to none
            super.setValue("0");
            SharedPreferences.Editor edit = getEditor();
            // getEditor is null while the preference is not attached to a preference manager,
            // which is the case when the constructor calls this method.
            if (edit != null) {
                edit.putString("sleep_selection", "0");
                edit.commit();
            }
            setSummary(getLabel(0));
        } else {
            // Rounds up so a partly elapsed minute still counts: 61,000 ms remaining shows 2
            // minutes. With 60 as the largest choice, the result stays within 1..60.
            int mins = (int) Math.ceil(timeRemaining / 60000.0);
            setSummary(getLabel(mins));
        }

        // Zero or negative once the timer has fired or was never set.
        return timeRemaining;
    }

}
