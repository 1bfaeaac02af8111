/*
 * Fetches a Last.fm radio playlist through the roarsoftware client and turns its tracks into Song
 * objects. The songs either start a new LastFmPlaylist or are appended to an existing one. The
 * constructor rejects a missing username or password before anything else is stored. Each fetch
 * opens a new radio session with its own handshake, station change and playlist request. A FAILED
 * result or a null playlist becomes a checked exception whose text comes from result2Message.
 */
package com.pelvazo.common.lastfm;

import android.content.Context;

import com.pelvazo.common.StringUtils;
import com.pelvazo.common.exception.CommunicationException;
import com.pelvazo.common.exception.HandshakeFailedException;
import com.pelvazo.common.exception.MissingCredentialsException;
import com.pelvazo.common.media.LastFmPlaylist;
import com.pelvazo.common.model.Song;

import java.util.ArrayList;

import net.roarsoftware.lastfm.ImageSize;
import net.roarsoftware.lastfm.Playlist;
import net.roarsoftware.lastfm.Radio;
import net.roarsoftware.lastfm.Result;
import net.roarsoftware.lastfm.Track;
import net.roarsoftware.util.StringUtilities;

/**
 * Manages a playlist 
 *
 */
public class PlaylistManager {
	
	private final String mLastFmUrl;
	private final String mUsername;
	private final String mPassword;
	private final String mLastFmPlayerName;
	private final String mSoftwareVersion;
	
	public PlaylistManager(String lastFmUrl,
			String username, String password, String lastFmPlayerName, 
			String softwareVersion) throws MissingCredentialsException {
        // Checking here makes missing credentials fail at construction instead of during the first
        // handshake.
        if (!StringUtils.hasChars(username) || !StringUtils.hasChars(password)) {
            throw new MissingCredentialsException();
        }
		
		mLastFmUrl = lastFmUrl;
		mUsername = username;
		mPassword = password;
		mLastFmPlayerName = lastFmPlayerName;
		mSoftwareVersion = softwareVersion;
	}
	
	public LastFmPlaylist getManagedPlaylist(Context ctx) 
	throws HandshakeFailedException, CommunicationException {
		// Each call runs a full network round trip through getSongs; this manager is passed to the
		// new playlist together with the first batch.
		return new LastFmPlaylist(ctx, this, getSongs());
	}
	
	public void topOff(Context ctx, LastFmPlaylist playlist) 
	throws HandshakeFailedException, CommunicationException {
		// Appends a freshly fetched batch to the given playlist rather than replacing its
		// contents.
		playlist.addMedia(getSongs());
	}
	
    protected String result2Message(Result result) {
        // For error code 4, HTTP code 403 and message "Bad auth", this yields [4] (403) : "Bad
        // auth".
        return (result == null ? "result is null!" : 
        	new StringBuilder()
        		.append("[").append(result.getErrorCode()).append("] ")
        		.append("(").append(result.getHttpErrorCode()).append(") : ")
        		.append("\"").append(result.getErrorMessage()).append("\"")
        		.toString());
    }
    
	private Song[] getSongs() throws HandshakeFailedException, CommunicationException {
        // Create a new radio station for this last fm url
        final Radio.RadioStation lastFmStation = new Radio.RadioStation(mLastFmUrl);

        // A new Radio is created on every fetch, so no session carries over between calls.
        Radio lastFmRadio = Radio.newRadio(mLastFmPlayerName, mSoftwareVersion);

        // handshake
        Result res = lastFmRadio.handshake(mUsername, StringUtilities.md5(mPassword));

        // A null result passes this check; only an explicit FAILED status throws.
        if (res != null && res.getStatus() == Result.Status.FAILED) {
            throw new HandshakeFailedException(result2Message(res));
        }

        // change station
        res = lastFmRadio.changeStation(lastFmStation);
        if (res != null && res.getStatus() == Result.Status.FAILED) {
            throw new CommunicationException(result2Message(res));
        }

        // 'fetch' playlist
        Playlist pls = lastFmRadio.fetchPlaylist();

        if (pls == null) {
            throw new CommunicationException("Fetched null playlist!");
        }
        
        ArrayList<Song> songs = new ArrayList<Song>();

        // Songs keep the order in which the fetched playlist lists its tracks.
        for (Track t : pls.getTracks()) {
            songs.add(getSong(t));
        }
        
        return songs.toArray(new Song[songs.size()]);
    }
    
    public static Song getSong(Track track) {
    	Song s = new Song();
		s.path						= track.getLocation();
		s.title 					= track.getName();
		s.artist					= track.getArtist();
		s.song_type					= 10;
		s.album						= track.getAlbum();
		// Only the medium-size cover image URL is kept.
		s.album_art_url				= track.getImageURL(ImageSize.MEDIUM);
		return s;
    }

}
