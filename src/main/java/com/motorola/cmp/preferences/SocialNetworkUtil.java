package com.motorola.cmp.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.motorola.cmp.R;
import com.motorola.cmp.common.AppConfigSettings;
import com.motorola.cmp.common.Log;
import com.motorola.cmp.community.external.SocialNetwork;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains the configurations of the supported networks
 */
public class SocialNetworkUtil {

    /**
     * These are key constants. Only KEY_BLIP_VIA_TWITTER is placed in KEYS.
     */
    public static final long KEY_BLIP_ADD_NETWORK = 5000;
    public static final long KEY_BLIP_VIA_SMS = 5001;
    public static final long KEY_BLIP_VIA_EMAIL = 5002;
    
    public static final long KEY_BLIP_VIA_TWITTER = 6001;

    /**
     * NETWORKS and the arrays below are parallel: index i of each describes the same network.
     * NETWORKS.length decides how many entries are read, so every array needs at least that many.
     */
    private static final String[] NETWORKS = {
        "twitter"
    };
    private static final int[] ICONS = {
        R.drawable.logo_twitter
    };
    private static final String[] FORMATTED_NAME = {
        "Twitter"
    };
    private static final int[] USERNAME_LABEL = {
        R.string.user_email
    };
    private static final int[] TITLE_LABEL = {
        R.string.twitter_login
    };
    private static final int[] SUMMARY_LABEL = {
        R.string.twitter_login_summary
    };
    private static final Class<?>[] CONFIGURATION_ACTIVITY = {
        TwitterAuthActivity.class
    };

    /**
     * Only the first NETWORKS.length flags are read.
     */
    private static final boolean SUPPORTS_FOLLOW[] = {
        false, false
    };
    
    private static final long[] KEYS = {
        KEY_BLIP_VIA_TWITTER,
    };

    /**
     * Retrieves a list of all networks
     * @return
     */
    public static SocialNetwork[] getAllNetworks() {

        // A new array is built on each call, so callers may modify the one returned.
        SocialNetwork[] thisList = new SocialNetwork[NETWORKS.length];

        for (int i = 0; i < thisList.length; i++) {
            thisList[i] = new SocialNetwork(SocialNetworkUtil.NETWORKS[i],
                    SocialNetworkUtil.ICONS[i], SocialNetworkUtil.FORMATTED_NAME[i],
                    SocialNetworkUtil.USERNAME_LABEL[i], SocialNetworkUtil.TITLE_LABEL[i],
                    SocialNetworkUtil.SUMMARY_LABEL[i], SocialNetworkUtil.CONFIGURATION_ACTIVITY[i],
                    SocialNetworkUtil.SUPPORTS_FOLLOW[i],
                    SocialNetworkUtil.KEYS[i]);
        }

        return thisList;
    }

    /**
     * Gets a list of all enabled networks with a way to configure sign-ins
     * @param ctx context
     * @return
     */
	public static SocialNetwork[] getEnabledNetworks(Context ctx) {
		SocialNetwork[] allNetworks = null;
		// Returns null, not an empty array, when blipping is disabled or no network is listed.
		// Callers must check for null.
		if (!AppConfigSettings.socialBlippingEnabled()) {
			Log.d("CMP", "blipping not enabled!");
		}
		else {
			List<SocialNetwork> thisList = new ArrayList<SocialNetwork>();
			int i = 0;

			// Every listed network is added; nothing here filters by a configured sign-in.
			for (i = 0; i < NETWORKS.length; i++) {
				Log.d("CMP", "blip add network " + NETWORKS[i]);
				thisList.add(new SocialNetwork(SocialNetworkUtil.NETWORKS[i],
						SocialNetworkUtil.ICONS[i],
						SocialNetworkUtil.FORMATTED_NAME[i],
						SocialNetworkUtil.USERNAME_LABEL[i],
						SocialNetworkUtil.TITLE_LABEL[i],
						SocialNetworkUtil.SUMMARY_LABEL[i],
						SocialNetworkUtil.CONFIGURATION_ACTIVITY[i],
						SocialNetworkUtil.SUPPORTS_FOLLOW[i],
						SocialNetworkUtil.KEYS[i]));
			}

			allNetworks = thisList.size() > 0 ? thisList
					.toArray(new SocialNetwork[thisList.size()]) : null;
		}
		return allNetworks;
	}
    
    /**
     * Stores a network's auth token and token secret and marks it enabled
     * @param ctx context
     * @param network network prefix
     * @param token social net token
     * @param tokenSecret social net token secret
     */
    public static void setNetworkValuesExtraSmooth(Context ctx, String network, String token, String tokenSecret) {
        // Keys are prefixed by the network name: "twitter" gives "twitter_token",
        // "twitter_token_secret" and "twitter_enabled".
        SharedPreferences.Editor e = ctx.getSharedPreferences("PelvaZoPrefsFile", 0).edit();
        
        e.putString(network + "_token", token);
        e.putString(network + "_token_secret", tokenSecret);
        e.putBoolean(network + "_enabled", true);
        // commit writes synchronously, so the values are stored when this returns.
        e.commit();
    }
    


    /**
     * Sets a network's username and password
     * @param ctx context
     * @param network network prefix
     * @param user social net user
     * @param pass social net pw
     */
    public static void setNetworkValues(Context ctx, String network, String user, String pass) {
        SharedPreferences.Editor e = ctx.getSharedPreferences("PelvaZoPrefsFile", 0).edit();
        // Values are stored as given, using the same prefix scheme, such as "twitter_user" and
        // "twitter_passwd". The enabled flag is left unchanged.
        e.putString(network + "_user", user);
        e.putString(network + "_passwd", pass);
        e.commit();
    }
}
