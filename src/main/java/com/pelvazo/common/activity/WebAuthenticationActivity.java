/*
 * Shows a WebView with JavaScript enabled inside a full-size LinearLayout, and lets the subclass
 * decide every URL navigation through handleUrlLoading. onCreate builds the view in order: request
 * progress features, create the layout, create the web view, attach the clients, then call
 * setupWebView to add it to the layout. Page progress drives the window's progress bars. onDestroy
 * clears the cache, detaches the view and destroys it.
 */
package com.pelvazo.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public abstract class WebAuthenticationActivity extends Activity
{
	protected class FbWebChrome extends WebChromeClient 
	{
		@Override
		public void onProgressChanged(WebView view, int progress) {
	        // Activities and WebViews measure progress with different scales.
	        // The progress meter will automatically disappear when we reach 100%
	    	if (progress > 0 && progress < 100)
	    	{
	    		setProgressBarVisibility(true);
	            // WebView reports progress from 0 to 100, while the window bar uses 0 to 10000, so
	            // a page at 50 sets 5000.
	            setProgress(progress * 100);
	    		setProgressBarIndeterminateVisibility(true);
	    	}
	    	else
	    	{
	    		// At 0 or 100, both bars are hidden.
	    		setProgressBarVisibility(false);
	    		setProgressBarIndeterminateVisibility(false);
	    	}
		}	
	}
	
	protected class InternalWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Returning true stops the WebView from loading the URL itself; returning false lets
			// it load normally.
			return handleUrlLoading(view,url);
		}
	}
    
    private LinearLayout mContentView;
    private WebView mWebView;
    
    public LinearLayout getContentView()
    {
    	return mContentView;
    }
    
    public WebView getWebView()
    {
    	return mWebView;
    }
    
    protected abstract boolean handleUrlLoading(WebView view, String url);
    
    protected LinearLayout initLayout()
    {
    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        mContentView = new LinearLayout(this);
        mContentView.setLayoutParams(params);
        return mContentView;
    }
    
    /**
     * Any clients set in an override are replaced in onCreate.
     */
    protected WebView initWebView()
    {
    	return new WebView(this);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why these calls come
        // first.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        mContentView = initLayout();
        setContentView(mContentView);
        mWebView = initWebView();
        mWebView.setWebChromeClient(new FbWebChrome());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new InternalWebViewClient());
        // This must run last, since it uses both mContentView and mWebView.
        setupWebView();
    }

    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	mWebView.clearCache(true);
    	// The view is removed from its parent before destroy, so the destroyed WebView is not left
    	// in the hierarchy.
    	if (mWebView.getParent() instanceof ViewGroup)
    	{
    		((ViewGroup) mWebView.getParent()).removeView(mWebView);
    	}
    	mWebView.destroy();
    }

    @Override
    protected void onStart()
    {
      super.onStart();
    }

    @Override
    protected void onStop()
    {
      super.onStop();
    }

	protected void setupWebView()
	{
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		mContentView.addView(mWebView, params);
	}
}
