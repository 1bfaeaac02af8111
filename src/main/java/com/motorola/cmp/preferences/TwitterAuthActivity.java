/*
 * Loads a Twitter auth page in the inherited WebView each time the activity starts, and watches
 * each page that begins loading for the callback URL.
 */
package com.motorola.cmp.preferences;

import android.webkit.WebView;

import com.motorola.cmp.R;
import com.motorola.cmp.common.runnable.SaveTwitterAuthParams;

public class TwitterAuthActivity extends WebAuthActivity {

    private static final String TWITTER_AUTH_URL =
        "https://lyrics.example/services/app/twitter.php?test=clear";

    @Override
    protected void onStart() {
        super.onStart();
        setTitle(getString(R.string.twitter_auth));
        mWebView.loadUrl(TWITTER_AUTH_URL);
    }

    /**
     * Saves the auth parameters once the twitter auth callback is reached.
     */
    @Override
    protected void handleUrlLoading(WebView view, String url) {

        // A URL containing "twitter_auth" marks the callback; its parameters are saved, then the
        // activity closes.
        if (url.contains("twitter_auth")) {

            new SaveTwitterAuthParams(this, url).run();

            // pop back to blip page
            finish();

        } else {
            super.handleUrlLoading(view, url);
        }
    }

}
