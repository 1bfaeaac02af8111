/*
 * Login preference for one social network that reuses its parent's user-name and password dialog,
 * with keys, labels and titles taken from the network. A non-null icon bitmap returned by the
 * network becomes the widget icon. A click opens the network's own configuration screen when it
 * provides one, and the credential dialog otherwise.
 */
package com.motorola.cmp.preferences;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.motorola.cmp.R;
import com.motorola.cmp.community.external.SocialNetwork;
import com.pelvazo.common.RemoteImageCache;

public class NetworkAuthPreference extends UserPassDialogPreference {
    private SocialNetwork mNetwork;

    public NetworkAuthPreference(final Context context, final SocialNetwork network) {
        super(context, null);

        mNetwork = network;

        // Keys are built from the network name, so a network named x stores x_user and x_passwd.
        mUserKey = mNetwork.getNetworkName() + "_user";
		mPasswordKey = mNetwork.getNetworkName() + "_passwd";
		mUserLabel = getContext().getString(mNetwork.getUsernameLabel());

		setTitle(getContext().getString(mNetwork.getTitle()));
		setDialogTitle(getTitle());
		setSummary(getContext().getString(mNetwork.getSummary()));

        network.getIconBitmap(context, new RemoteImageCache.ProviderLogoListener() {
            public void onLogoProvided(Bitmap bmp) {
                mIcon = (bmp != null ? new BitmapDrawable(bmp) : null);
                
                if (mIcon != null) {
                	setWidgetLayoutResource(R.layout.preference_image);
                }
              
                // The login dialog layout is set only inside the icon callback, so it takes effect
                // once the callback has run, whether or not a bitmap came back.
                setDialogLayoutResource(R.layout.preference_login);
            }
        });
    }

    @Override
    protected void onClick() {
        final Intent i = mNetwork.getConfigurationIntent(getContext());
        if (i != null) {
            getContext().startActivity(i);
        } else {
            super.onClick();
        }
    }
}
