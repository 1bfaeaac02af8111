package com.motorola.cmp.preferences;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.motorola.cmp.R;
import com.motorola.cmp.common.FlurryAgent;
import com.pelvazo.common.MemoryLeaksManager;

/**
 * Basic Webview for OAuth which displays the auth page to the user.
 */
public class WebAuthActivity extends Activity {

    /**
     * This is the webview which handles social network authentications
     */
    protected WebView mWebView;

    @Override
    protected void onCreate(Bundle icicle) {

        super.onCreate(icicle);
        MemoryLeaksManager.getInstance().monitorObject(this);

        // Window features must be requested before setContentView, which is why these calls come
        // first.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        final LinearLayout.LayoutParams FILL = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);

        // the root is linear layout
        LinearLayout root = new LinearLayout(this);
        root.setLayoutParams(FILL);

        // add the web view
        mWebView = new WebView(this);
        root.addView(mWebView, FILL);
        setContentView(root);
        // Page progress callbacks drive the title-bar progress requested above.
        mWebView.setWebChromeClient(new FbWebChrome());
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Without this client, page starts would not reach handleUrlLoading.
        mWebView.setWebViewClient(new InternalWebViewClient());

    }

    /**
     * Template method which gives a chance to subclasses to handle url loads.
     * @param view
     * @param url
     */
    protected void handleUrlLoading(WebView view, String url) {
        // noop

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing true clears the disk cache as well as the memory cache.
        mWebView.clearCache(true);
        if (mWebView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
        }
        mWebView.destroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onEndSession in onStop. Subclasses that override onStart must call super.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Basic listener which fires updates to the activity progress bar.
     */
    protected class FbWebChrome extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress > 0 && newProgress < 100) {
                WebAuthActivity.this.setProgressBarVisibility(true);
                // Window progress runs 0..10000, so the page's 0..100 is scaled by 100: 42 becomes
                // 4200.
                WebAuthActivity.this.setProgress(newProgress * 100);
                WebAuthActivity.this.setProgressBarIndeterminateVisibility(true);
            } else {
                // Both 0 and 100 hide the bars, so they disappear once a page completes.
                WebAuthActivity.this.setProgressBarVisibility(false);
                WebAuthActivity.this.setProgressBarIndeterminateVisibility(false);
            }
        }
    };

    /**
     * Internal webview which, when urls are loaded, delegates to
     * {@link WebAuthActivity#handleUrlLoading(WebView, String)}
     */
    protected class InternalWebViewClient extends WebViewClient {
        /**
         * Forwards events to
         * {@link WebAuthActivity#handleUrlLoading(WebView, String)}.
         * @param view the final WebView
         * @param url the final URL
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Called at every page start, so handleUrlLoading also sees intermediate URLs reached
            // by redirects.
            handleUrlLoading(view, url);
        }
    }

}
