package com.motorola.cmp.common.runnable;

import android.content.Context;
import android.widget.Toast;

import com.motorola.cmp.R;
import com.motorola.cmp.common.Log;
import com.motorola.cmp.preferences.SocialNetworkUtil;

/**
 * A runnable implementation to save twitter auth params.
 */
public class SaveTwitterAuthParams implements Runnable {

    private final String mData;
    private final Context mContext;

    /**
     * Constructor.
     * @param context {@link Context}
     * @param data authentication details.
     */
    public SaveTwitterAuthParams(Context context, final String data) {
        mData = data;
        mContext = context;
    }

    @Override
    public void run() {
        /*
         * the callback URL will have params like:
         * "?token=blahBlahBlahBlahBlahBLahBlahBlah&token_secret=BlahBlahBlahBlahBlahBlahBlah"
         * so we grab the token and secret
         */

        String token = null;
        String secret = null;
        try {
            // Takes the text after the first '?'. With no '?', index 1 throws, and the catch shows
            // the failure toast.
            String[] data = mData.split("\\?")[1].split("&");
            for (String tmp : data) {
                String key = tmp.split("=")[0];
                // A pair with no '=' throws here. A missing token or token_secret stays null and
                // is still passed on to be saved.
                String value = tmp.split("=")[1];
                if ("token".equals(key)) {
                    token = value;
                } else if ("token_secret".equals(key)) {
                    secret = value;
                }
            }
            SocialNetworkUtil.setNetworkValuesExtraSmooth(mContext, "twitter", token, secret);
        } catch (Exception e) {
            // Any parsing or saving failure ends here, and nothing is saved.
            Log.e(mContext.getString(R.string.app_name),
                    "exception processing twitter response url", e);
            Toast.makeText(mContext, R.string.login_partner_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
