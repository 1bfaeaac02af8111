/*
 * Maps the user's country to one of the FM regions and keeps the chosen region in shared
 * preferences. REGIONS and COUNTRIES are parallel tables indexed by region, and a region index is
 * the value stored under KEY_REGION. When no region is saved, reads fall back to the region
 * computed from the network, SIM or locale country each time, without storing it. getBand hands a
 * region's band code, frequency range and step to the package.
 */
package com.motorola.cmp.fm;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.motorola.cmp.R;

import java.util.Locale;

import static com.motorola.android.fmradio.FMRadioManagerOPT.BAND_EU;
import static com.motorola.android.fmradio.FMRadioManagerOPT.BAND_EU_50K;
import static com.motorola.android.fmradio.FMRadioManagerOPT.BAND_JAPAN;
import static com.motorola.android.fmradio.FMRadioManagerOPT.BAND_US;

/**
 * The FM regions the user can choose, each with its band. The chosen region is stored under the
 * key "REGION" (its index) in the app's preferences file.
 */
public class FMRegion {
    public static final String KEY_REGION = "REGION";
    /* 0 when the region was taken from the location, 1 when the user chose it */
    public static final String KEY_REGION_SOURCE = "REGION_SOURCE";
    private static final String PREFS_NAME = "PelvaZoPrefsFile";

    /* Per region: name, band code of the FM radio service, lowest and highest frequency (kHz),
     * channel step (kHz). */
    private static final int[][] REGIONS = {
        {R.string.fm_radio_region_africa, BAND_EU, 87500, 108000, 100},
        {R.string.fm_radio_region_asia, BAND_EU, 87500, 108000, 100},
        {R.string.fm_radio_region_asia_indonesia, BAND_EU, 87500, 108000, 100},
        {R.string.fm_radio_region_asia_japan, BAND_JAPAN, 76000, 90000, 100},
        {R.string.fm_radio_region_asia_south_korea, BAND_US, 87900, 107900, 200},
        {R.string.fm_radio_region_asia_thailand, BAND_EU, 87500, 108000, 100},
        {R.string.fm_radio_region_australia, BAND_EU, 87500, 108000, 100},
        {R.string.fm_radio_region_europe, BAND_EU, 87500, 108000, 100},
        {R.string.fm_radio_region_europe_germany, BAND_EU_50K, 87500, 108000, 50},
        {R.string.fm_radio_region_europe_greece, BAND_EU_50K, 87500, 108000, 50},
        {R.string.fm_radio_region_europe_italy, BAND_EU_50K, 87500, 108000, 50},
        {R.string.fm_radio_region_europe_switzerland, BAND_EU_50K, 87500, 108000, 50},
        {R.string.fm_radio_region_india, BAND_EU, 87500, 108000, 100},
        {R.string.fm_radio_region_latin_america, BAND_US, 87900, 107900, 200},
        {R.string.fm_radio_region_middle_east, BAND_EU, 87500, 108000, 100},
        {R.string.fm_radio_region_russia, BAND_EU, 87500, 108000, 100},
        {R.string.fm_radio_region_usa, BAND_US, 87900, 107900, 200},
    };

    /* ISO country codes per region, in the order above; other countries get Europe. */
    private static final String[] COUNTRIES = {
        "dz ao bj bw bf bi cm cv cf td km cg cd ci dj eg gq er et ga gm gh gn gw ke ls lr ly mg mw ml"
            + " mr mu ma mz na ne ng rw st sn sc sl so za ss sd sz tz tg tn ug zm zw",
        "cn hk mo tw sg my ph vn kh la mm bd pk lk np mn bt bn mv",
        "id", "jp", "kr", "th", "au nz", "", "de", "gr", "it", "ch", "in",
        "mx gt bz sv hn ni cr pa cu do ht jm pr br ar cl uy py bo pe ec co ve gy sr",
        "ae sa qa kw bh om ye iq ir jo lb sy il ps tr",
        "ru by ua kz uz kg tj tm am az ge md",
        "us ca",
    };
    /**
     * Index of the Europe row in both REGIONS and COUNTRIES; the region for every country not
     * listed.
     */
    private static final int EUROPE = 7;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isRegionSet(Context context) {
        return prefs(context).contains(KEY_REGION);
    }

    /** The region of the network's country, else the SIM's, else the locale's. */
    public static int getRegionIndexByLocation(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm == null ? null : tm.getNetworkCountryIso();
        // An empty or malformed network country falls through to the SIM's, then to the default
        // locale's.
        if (country == null || country.length() != 2) {
            country = tm == null ? null : tm.getSimCountryIso();
        }
        if (country == null || country.length() != 2) {
            country = Locale.getDefault().getCountry();
        }
        // Lowercased with Locale.US so the codes compare the same whatever the device locale.
        country = country.toLowerCase(Locale.US);
        for (int i = 0; i < COUNTRIES.length; i++) {
            // Padding both sides with spaces makes only whole codes match; for example "ch"
            // matches Switzerland's " ch " at index 11 and not part of another entry.
            if ((" " + COUNTRIES[i] + " ").contains(" " + country + " ")) {
                return i;
            }
        }
        return EUROPE;
    }

    /**
     * Both values go into one commit; region indexes are not checked against getRegionsCount here.
     */
    public static void saveCurrentRegion(Context context, int regionIdx, int source) {
        prefs(context).edit()
                .putInt(KEY_REGION_SOURCE, source)
                .putInt(KEY_REGION, regionIdx)
                .commit();
    }

    /**
     * Listeners see changes to every key of this preferences file, not only the region.
     */
    public static void registerListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener l) {
        prefs(context).registerOnSharedPreferenceChangeListener(l);
    }

    public static void unregisterListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener l) {
        prefs(context).unregisterOnSharedPreferenceChangeListener(l);
    }

    /** The saved region's index; the location's region while none is saved. */
    public static int getSavedRegionIndex(Context context) {
        SharedPreferences prefs = prefs(context);
        // The EUROPE default is never used, since the key is checked first.
        return prefs.contains(KEY_REGION) ? prefs.getInt(KEY_REGION, EUROPE) : getRegionIndexByLocation(context);
    }

    public static String getSavedRegion(Context context) {
        return getRegion(context, getSavedRegionIndex(context));
    }

    public static int getRegionsCount() {
        return REGIONS.length;
    }

    public static String getRegion(Context context, int regionIdx) {
        return context.getString(getRegionResId(regionIdx));
    }

    /**
     * An index outside 0 to getRegionsCount() - 1 throws ArrayIndexOutOfBoundsException.
     */
    public static int getRegionResId(int regionIdx) {
        return REGIONS[regionIdx][0];
    }

    /* {band code, lowest frequency, highest frequency, step} of a region */
    static int[] getBand(int regionIdx) {
        // A new array is returned, so a caller writing to it leaves REGIONS unchanged; for example
        // index 8 gives {BAND_EU_50K, 87500, 108000, 50}.
        int[] r = REGIONS[regionIdx];
        return new int[] {r[1], r[2], r[3], r[4]};
    }
}
