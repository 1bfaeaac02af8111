/*
 * Displays the title, album, artist and album art of one identified song and, when a merchant
 * session is available, lets the user buy it. onCreate reads the SongInfo from the parent's extras
 * for this tab, falling back to its most recent saved state. If neither gives a song, it navigates
 * back. The buy button opens either the in-app BuySongActivity or the merchant's own external
 * intent. onTabSaveInstanceState writes the song and listen start time under the same keys
 * onCreate reads, so the screen can be rebuilt from saved state.
 */
package com.motorola.cmp.songid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.cmp.MainActivity;
import com.motorola.cmp.R;
import com.motorola.cmp.common.AppConfigSettings;
import com.motorola.cmp.store.BuySongActivity;
import com.motorola.cmp.views.RemoteImageView;
import com.pelvazo.common.MemoryLeaksManager;
import com.pelvazo.common.model.Song;
import com.pelvazo.common.model.SongInfo;
import com.pelvazo.common.partner.songid.SongIDProvider;
import com.pelvazo.common.partner.store.MerchantSession;
import com.pelvazo.common.tabs.TabChildActivity;

/**
 * Shows details about a song that was returned from 
 * the server and gives the user an option to buy.
 * 
 */
public class SongIDSongDetailActivity extends Activity implements TabChildActivity {
    /**
     * Key under which other screens may pass an Advertisement alongside song results.
     */
    public static final String KEY_SONGID_AD = "songid_ad";

	/**
	 * Key for the SongInfo parcelable, shared with the main and results screens and with the saved
	 * tab state.
	 */
	public static final String KEY_SONGID_SONGINFO = "songid_songinfo";

	private RemoteImageView mAlbumArt;
	private TextView mSongTitle;
	private TextView mAlbumName;
	private TextView mArtistName;
    private Button mBtnBuy;

	private boolean mUpdatesActive = false;
	/**
	 * Listen start time carried over from earlier screens; it is -1 if absent.
	 */
	private long mStart = -1;
    /**
     * Song being shown. It stays null when neither bundle supplies one, which triggers goBack.
     */
    private SongInfo mSong = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                
		// Before creating the Activity, get the song info that was
		// passed in by the previous Activity.
		
		MemoryLeaksManager.getInstance().monitorObject(this);
		
        // first checking for extras, then mostRecentState.  This way if for some reason
        // it gets resumed by the TabHost without 'extras', we'll use 'most recent'
        
        Bundle b = ((MainActivity)getParent()).getExtras("songid_detail");
      
        if (b == null) {      	    
            b = ((MainActivity)getParent()).getMostRecentState("songid_detail");
        }
		
	    if (b != null) {
	    	mSong = b.getParcelable(KEY_SONGID_SONGINFO);
			mStart  = b.getLong("songid_listen_start", -1);
	    }
		
		// No layout is set in this branch, so none of the view fields get assigned.
		if (mSong == null) {
			Log.e("PelvaZo", 
			    "Trying to view songid detail but no song was passed in.");
			goBack();
		} else {
		
			// OK, we have all the song data and we haven't finished, so continue.
			setContentView(R.layout.songid_song_detail);
			
			// Set the SongID logo image
		    SongIDProvider prov = AppConfigSettings.getSongIDProvider( this );
			((ImageView)findViewById(R.id.logo_image)).setImageDrawable(prov.getBrandLogoDrawable(this));
				
			// Set song details
			
			mAlbumArt = (RemoteImageView) findViewById(R.id.albumcover);
			mSongTitle = (TextView)findViewById(R.id.text1);
			mAlbumName = (TextView)findViewById(R.id.text2);
			mArtistName = (TextView)findViewById(R.id.text3);
			mBtnBuy = (Button)findViewById(R.id.btnBuy);

			// A null session hides the buy button, but the listener is still attached below.
			if(AppConfigSettings.getNewMerchantSession(this) == null)
				mBtnBuy.setVisibility(Button.GONE);
			
			mBtnBuy.setOnClickListener(buyButtonListener);
			
			Song s = new Song();
			s.artist = mSong.artist;
			s.album = mSong.album;
			s.title = mSong.title;
			s.useDB = false;

			mSongTitle.setText(mSong.title);
			mAlbumName.setText(mSong.album);
			mArtistName.setText(mSong.artist);
			
			mAlbumArt.setImageUrl(mSong.album_art_thumb_url, true);
		}
    }

    /**
     * A new merchant session is requested on each click rather than reused from onCreate, and
     * nothing happens if it is null.
     */
    private final View.OnClickListener buyButtonListener = new View.OnClickListener() {
       public void onClick(View arg0) {
            MerchantSession ms = AppConfigSettings.getNewMerchantSession(SongIDSongDetailActivity.this);
            if( ms != null ) {
	            Intent i;
	            // The in-app store receives album, artist and title as extras, while an external
	            // store builds its own intent from the same three values.
	            if(!ms.isExternalStore()) {
					i = new Intent(SongIDSongDetailActivity.this, BuySongActivity.class);
					i.putExtra("album_title", mSong.album);
					i.putExtra("artist_name", mSong.artist);
					i.putExtra("song_title", mSong.title);
	            } else {
	            	i = ms.getExternalIntent(mSong.artist, mSong.album, mSong.title);
	            }
	            
	            startActivity(i);
            }
        }
    };
    
	private void goBack(){
		((MainActivity)getParent()).goBack();
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bConsumed = false;
		// Back is routed to the parent's navigation rather than finishing this activity.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			goBack();
			bConsumed = true;
		}
		else
		{
			bConsumed = super.onKeyDown(keyCode, event);
		}
		
		return bConsumed;
	}

    
	@Override
	protected void onStop()
	{
		super.onStop();
	}

	
	//
	// TabChildActivity interface
	//
	public void onTabSaveInstanceState(Bundle b) {
		// Written under the keys onCreate reads from getMostRecentState, so restoring needs no
		// extras.
		b.putParcelable(KEY_SONGID_SONGINFO, mSong);
		b.putLong("songid_listen_start", mStart);
	}

	public Object onTabSaveObject() {
		return null;
	}
	
}
