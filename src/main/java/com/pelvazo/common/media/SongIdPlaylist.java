/*
 * Keeps a playlist of MediaStore audio ids, where each Integer is both the media item and its id,
 * filled from MediaStore queries. Album and artist additions read ids through
 * MediaCursorFetcher.getSongIDs; the single-filter variants pass 0 for the other id. The rows are
 * appended in one addMedia call. Restoring reads the members of the MediaStore playlist with this
 * playlist's id. Storing clears those members and re-adds the current ids in position order
 * through MediaStoreUtils. Song objects are built from an id only when requested.
 */
package com.pelvazo.common.media;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.pelvazo.common.Log;
import com.pelvazo.common.model.Song;

public class SongIdPlaylist extends AbstractSongPlaylist<Integer> {

    private static final long serialVersionUID = 664245911774089297L;
    
    /**
     * A single factory is shared by every instance, since it only allocates Integer arrays for
     * both the media and the id type.
     */
    private static final SongIdFactory FACTORY = new SongIdFactory();
    
    private Context mContext = null;
    
    public SongIdPlaylist(Context context) {
        super(FACTORY, null);
        mContext = context;
    }

    @Override
    protected final Integer getMediaId(Integer media) {
        return media.intValue();
    }
    
    public final void addSongsByArtistOrThrow(int artistId) throws Exception {
        addSongsByAlbumAndArtistOrThrow(0, artistId);
    }
    
    public final boolean addSongsByArtist(int artistId) {
        return addSongsByAlbumAndArtist(0, artistId);
    }

    public final void addSongsByAlbumOrThrow(int albumId) throws Exception {
        addSongsByAlbumAndArtistOrThrow(albumId, 0);
    }
    
    public final boolean addSongsByAlbum(int albumId) {
        return addSongsByAlbumAndArtist(albumId, 0);
    }
    
    /**
     * Any exception from the query or the cursor walk is logged with both ids and rethrown, and
     * the cursor is closed in every case. The boolean variant below turns such an exception into
     * false.
     */
    public final void addSongsByAlbumAndArtistOrThrow(int albumId, int artistId) throws Exception {
        Cursor c = null;
        try {
            c = MediaCursorFetcher.getSongIDs(mContext, albumId, artistId, 0, null, false);
            addSongsFromCursor(c);    
        } catch (Exception ex) {
            Log.e("PelvaZo", "Could not add songs by album and artist, IDs: " + albumId + ", " + artistId);
            throw ex;
        } finally {
            if (c != null) c.close();
        }
    }
    
    public final boolean addSongsByAlbumAndArtist(int albumId, int artistId) {
        try {
            addSongsByAlbumAndArtistOrThrow(albumId, artistId);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * A null or empty cursor adds nothing. Otherwise the array is sized from getCount and filled
     * row by row from the _ID column, so three rows give a three-element array.
     */
    private final void addSongsFromCursor(final Cursor playlistCursor) {
        if (playlistCursor != null) {
            if (playlistCursor.moveToFirst()) {
                Integer[] media = new Integer[playlistCursor.getCount()];
                int i = 0;
                do {
                    media[i++] = playlistCursor.getInt(playlistCursor.getColumnIndexOrThrow(
                                        MediaStore.Audio.Media._ID));
                } while (playlistCursor.moveToNext());
                addMedia(media);
            }
        }
    }
    
    /**
     * Returns an empty array rather than null when the cursor is null or has no rows, and rethrows
     * after logging on failure.
     */
    private final Integer[] fetchMediaFromPlaylistOrThrow(final int playlistId) throws Exception {
        Cursor c = null;
        // start with an empty array so null is never returned
        Integer[] ids = new Integer[0];
        try {
            c = MediaCursorFetcher.getSongIDs(mContext, 0, 0, playlistId, null, false);
            if (c != null) {
                if (c.moveToFirst()) {
                    ids = new Integer[c.getCount()];
                    int i = 0;
                    do {
                        ids[i++] = c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                    } while (c.moveToNext());   
                }
            }    
        } catch (Exception ex) {
            Log.e("PelvaZo", "Could not fetch media by playlist ID: " + playlistId);
            throw ex;
        } finally {
            if (c != null) c.close();
        }
        return ids;
    }

    @Override
    protected Integer[] restorePlaylistMedia() throws Exception {
        return fetchMediaFromPlaylistOrThrow(getId());
    }

    @Override
    protected void storePlaylistMedia() {
        // replace the stored members with the current ones
        MediaStoreUtils.clearPlaylist(mContext, getId());
        final int[] ids = new int[getSize()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = getMediaId(getMediaAtPosition(i));
        }
        MediaStoreUtils.addSongsToPlaylist(mContext, ids, getId());
    }

    @Override
    protected Song mediaTypeToSong(Integer media) {
        // Stays null when the Song constructor throws for this id, so callers get null rather than
        // an exception.
        Song s = null;
        try {
            s = new Song(mContext, media.intValue());
        } catch (Exception ex) {
            Log.e("PelvaZo", "Could not create song by id: " + media);
        }
        return s;
    }

    private static class SongIdFactory implements AbstractPlaylist.Factory<Integer, Integer> {

        @Override
        public Integer[] createMediaTypeArray(int capacity) {
            return new Integer[capacity];
        }

        @Override
        public Integer[] createIdTypeArray(int capacity) {
            return new Integer[capacity];
        }
        
    }

}
