package com.pelvazo.common.media;

import android.content.Context;
import android.view.SurfaceView;

import com.pelvazo.common.AndroidUtils;
import com.pelvazo.common.model.Video;

/**
 * A VideoPlayer that follows a bound VideoPlaylist. With no playlist bound, every load method
 * returns false.
 */
public class PlaylistVideoPlayer extends VideoPlayer {

	private VideoPlaylist mPlaylist = null;
	
	public PlaylistVideoPlayer(Context context, SurfaceView surfaceView) {
		super(context, surfaceView);
	}
	
	public PlaylistVideoPlayer(Context context, SurfaceView surfaceView, int createFlags) {
		super(context, surfaceView, createFlags);
	}	

	public void bindPlaylist(VideoPlaylist playlist) {
		mPlaylist = playlist;
	}
	
	public VideoPlaylist getPlaylist() {
		return mPlaylist;
	}
	
	public Video getCurrentVideo() {
		return (mPlaylist != null) ? mPlaylist.getCurrentMedia() : null;
	}
	
	/**
	 * Stops the playing and loads the current video of the playlist.
	 */
	public boolean loadCurrentVideo() {
		// Playback stops even when nothing can be loaded afterwards.
		stop(false);
		if (mPlaylist != null) {
			Video v = mPlaylist.getCurrentMedia();
			
			if (v != null) {
				// Prefetch is 1 only while Wi-Fi is active, and 0 on other connections.
				final int prefetch = AndroidUtils.isWifiActive(getContext()) ? 1 : 0;
				// Resumes from the position stored on the video.
				load(new VideoUrlProviderWrapper(v, prefetch), false, v.current_position);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Move to the next position in the playlist and load it.
	 * @param useShuffle passed to the playlist when moving to the next position
	 * @return true if a new video was loaded, false otherwise
	 */
	public boolean loadNextVideo(boolean useShuffle) {
		if (mPlaylist != null) {
			mPlaylist.moveToNextPosition(useShuffle);
			return loadCurrentVideo();
		}
		return false;
	}
	
	/**
	 * Back to the previous position in the list and load it.
	 * @param useShuffle passed to the playlist when moving to the previous position
	 * @param stayOnFirst whether or not "prev" on the first video should stay there
	 * @return true if a new video could be loaded, false otherwise  
	 */
	public boolean loadPrevVideo(boolean useShuffle, boolean stayOnFirst) {
		if (mPlaylist != null) {
			mPlaylist.moveToPrevPosition(useShuffle);
			if(stayOnFirst==true){
				// A position of -1 after moving back means the playlist stepped before its start.
				// With stayOnFirst set, the first entry is reloaded instead.
				if ((mPlaylist.getPosition()== -1)) {
					mPlaylist.moveToFirstPosition();
				}
			}
			return loadCurrentVideo();
		}		
		return false;
	}
	

}
