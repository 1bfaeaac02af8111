/*
 * Routes link taps inside a WebView. Links ending in ".mp3" start the downloader service. Links
 * matching a known substring go to whichever launcher callback was set through the setters. A link
 * ending in "?reload" steps the WebView back, and links off the site open in another app. Anything
 * left is loaded by the WebView itself. The checks run in a fixed order and the first match wins,
 * so a link that fits two patterns goes to the earlier one. Page load errors are logged and passed
 * to the optional error handler.
 */
package com.motorola.cmp.community;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.motorola.cmp.common.Log;
import com.motorola.cmp.service.PelvaZoDownloader;

/**
 * WebVIew client with some custom launching logic detects some user actions
 * in webview and launches UI accordingly.
 * For a new site, adds a new function that extendeds CommunityActivity.WebErrorHandler
 * called here onReceievedError so that activity can do something.
 * Similarly adds a class that extends CommunityActivity.MapActivityLauncher and
 * implement launchOnWorldUrl() which enables specified url handling logic to the 
 * activity.
 */
@Deprecated
public class PelvaZoWebViewClient extends WebViewClient {

    private static final String MATCH = "community-map.php";
    /**
     * These markers are matched with a case-sensitive String.contains anywhere in the URL; only
     * the ".mp3" and site checks lowercase the URL first.
     */
    private static final String WORLD_MAP_MATCH = "community-map-world?";
    private static final String MATCH_SHOUTWALL = "community-shoutwall?";
    private static final String MATCH_RELOAD = "?reload";
    private static final String MATCH_BACK_HOME = "community-back";
    private static final String MATCH_PLAYLIST_1 = "community-video-playlists";
    private static final String MATCH_PLAYLIST_2 = "playlistId";
    private static final String MATCH_PLAYLIST_3 = "playlistName"; 
    private static final String MATCH_YOUTUBE = "www.youtube.com";
    /**
     * Each launcher stays null until its setter is called, and a null launcher makes its branch
     * fall through to the later checks.
     */
    private CommunityActivity.MapActivityLauncher launcher;
    private CommunityActivity.WebErrorHandler errorHandler;
    private Context ctx;
	private CommunityActivity.VideoSearchActivityLauncher vidLauncher;
	private CommunityActivity.GoBackHomeLauncher homeLauncher;
	private CommunityActivity.PlaylistActivityLauncher playlistLauncher;
	private CommunityActivity.ShoutwallLauncher shoutwallLauncher;
    
    /**
     * The context is used to start the downloader service and to launch external viewers, so it
     * must be able to start both.
     */
    public PelvaZoWebViewClient(Context context) {
        this.ctx = context;
    }
    
    public void setLauncher(CommunityActivity.MapActivityLauncher launcher) {
        this.launcher = launcher;
    }
    
    public void setVideoSearchLauncher(CommunityActivity.VideoSearchActivityLauncher launcher) {
    	this.vidLauncher = launcher;
    }
    
    public void setGoBackHomeLauncher(CommunityActivity.GoBackHomeLauncher launcher) {
    	this.homeLauncher = launcher;
    }

    public void setPlaylistLauncher(CommunityActivity.PlaylistActivityLauncher launcher) {
    	this.playlistLauncher = launcher;
    }

    public void setWebErrorHandler(CommunityActivity.WebErrorHandler handler) {
        this.errorHandler = handler;
    }
    
    public void setShoutwallHandler(CommunityActivity.ShoutwallLauncher handler) {
        this.shoutwallLauncher = handler;
    }
    
    /**
     * Returning true means the link was handled here; returning false lets the WebView load it
     * itself.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	/*
    	 * Links ending in .mp3 are handed to the downloader.
    	 */
    	if (url.toLowerCase().endsWith(".mp3")) {
    	    // The URL goes to the service as the "download_url" extra, and the page itself does
    	    // not navigate.
    	    Intent intent = new Intent(ctx, PelvaZoDownloader.class);
    	    intent.putExtra("download_url", url);
    	    ctx.startService(intent);
    	    
            return true;
        }    		
    	/*
    	 * Playlist links are handed to the playlist launcher.
    	 */
		else if ((url.contains(MATCH_PLAYLIST_1)
				&& url.contains(MATCH_PLAYLIST_2)
				&& url.contains(MATCH_PLAYLIST_3))
				&& playlistLauncher != null) {
			// All three substrings must appear; for example, a URL with
			// "community-video-playlists" and "playlistId" but no "playlistName" falls through to
			// the later checks.
			playlistLauncher.launchOnUrl(url);
			return true;
		} else if (url.contains(WORLD_MAP_MATCH) && launcher != null) {
           // This check comes before the YouTube check, so a URL containing both markers goes to
           // the map launcher.
           launcher.launchOnWorldUrl(url);
           return true;
       } else if (url.contains(MATCH_YOUTUBE) && vidLauncher != null) {
    	   vidLauncher.launchOnUrl(url);
           return true;
       } else if (url.contains(MATCH_BACK_HOME) && homeLauncher != null) {
           homeLauncher.launchOnUrl(url);
           return true;
       } else if (url.endsWith(MATCH_RELOAD)) { 
            // The check uses endsWith, so a URL such as "...?reload=1" does not match here.
            view.goBack();
            return true;
       } else if (!url.toLowerCase().contains("www.pelvazo.com")) {
           // external links open in the browser
           try {
              Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
              ctx.startActivity(intent);
           } catch (ActivityNotFoundException e) {
        	  // The method still returns true when no app can open the link, so the WebView stays
        	  // on its current page.
        	  com.motorola.cmp.common.Log.e("MusicPortal", "Activity not found to handle: " + url, e);
           }
           return true;
       } else if (url.contains(MATCH_SHOUTWALL) && shoutwallLauncher != null) {
            shoutwallLauncher.launchOnUrl(url);
           return true;
       } else {
           super.onLoadResource(view, url);
           // Returning false lets the WebView load on-site pages that no earlier rule matched.
           return false;
       }
    }
    
    @Override
    public void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl) {
        // The error is always logged; the handler is told only if one was set.
        super.onReceivedError(view, errorCode, description, failingUrl);
        com.motorola.cmp.common.Log.e("MusicPortal", errorCode + " error from WebViewClient: " + description + ", URL: " + failingUrl);
        
        if (errorHandler != null) {
        	errorHandler.onError(errorCode, description, failingUrl);
        }
    }
    
    
    
}
