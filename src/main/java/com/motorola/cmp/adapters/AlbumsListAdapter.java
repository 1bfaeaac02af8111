/*
 * Binds album rows from a media cursor, each showing the album name, a sublabel and cover art in
 * an AlbumView. newView builds the row and caches its views in a holder in the row's tag, and
 * bindView reads that holder back on every bind. One constructor runs the album query for an
 * artist itself and installs a filter provider that re-runs it with the typed constraint; the
 * other takes a ready cursor. The cursor must carry the columns artist, album, _id and album_art,
 * plus numsongs_by_artist when an artist id above zero was given.
 */
package com.motorola.cmp.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.TextView;

import com.motorola.cmp.R;
import com.motorola.cmp.views.AlbumView;
import com.pelvazo.common.media.MediaCursorFetcher;
import com.pelvazo.common.model.Song;

public class AlbumsListAdapter extends ScrollableCursorAdapter {

    private LayoutInflater mInflator;
    /**
     * Artist the rows are limited to. It stays 0 with the cursor constructor, which makes bindView
     * show the artist name instead of a song count.
     */
    private int            mArtist_id;

    /**
     * Counter shared by every instance of this class, read and advanced by genId to number each
     * AlbumView that newView creates.
     */
    private static volatile int cIdsCnt = 0;

    /**
     * Row views are looked up once in newView and kept in the row's tag, so bindView skips
     * findViewById on recycled rows.
     */
    private class ViewHolder {
        public TextView  t1;
        public TextView  t2;
        public AlbumView album;
    }

    // filtering ctor
    public AlbumsListAdapter( final Context context, final int artist_id ) {
        // Starts with no cursor; the artist's album cursor is set just below, and the filter
        // provider re-runs the same query with the constraint text as the last argument.
        super( context, null, false, "album" );
        mInflator = (LayoutInflater) context
                .getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        mArtist_id = artist_id;
        changeCursor( MediaCursorFetcher.getAlbums( context, artist_id, null ) );

        this.setFilterQueryProvider( new FilterQueryProvider() {

            @Override
            public Cursor runQuery( CharSequence constraint ) {
                return MediaCursorFetcher.getAlbums( context, artist_id,
                        constraint.toString() );
            }
        } );
    }

    public AlbumsListAdapter( final Context context, final Cursor c ) {
        super( context, c, false, "album" );
        mInflator = (LayoutInflater) context
                .getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    }

    @Override
    public void bindView( View view, Context context, Cursor cursor ) {
        Song s = new Song();
        ViewHolder holder = (ViewHolder) view.getTag();

        s.artist = cursor.getString( cursor.getColumnIndex( "artist" ) );
        s.album = cursor.getString( cursor.getColumnIndex( "album" ) );
        s.album_id = cursor.getInt( cursor.getColumnIndex( "_id" ) );
        String strUri = cursor.getString( cursor
                .getColumnIndex( "album_art" ) );

        // The literal "<unknown>" in the artist or album column is swapped for the localized label
        // before it is shown.
        if ( "<unknown>".equals( s.artist ) ) {
            s.artist = context.getString( R.string.unknown_artist );
        }

        if ( "<unknown>".equals( s.album ) ) {
            s.album = context.getString( R.string.unknown_album );
        }
        // build the main label
        holder.t1.setText( s.album );
        // build the sublabel
        if ( mArtist_id > 0 ) {
            // With an artist given, the sublabel counts that artist's songs on the album: 3 gives
            // "3 " plus the plural string, while both 1 and 0 take the singular one.
            int num_songs = cursor.getInt( cursor
                    .getColumnIndex( "numsongs_by_artist" ) );
            if ( num_songs > 1 ) {
                holder.t2.setText( num_songs + " "
                        + context.getString( R.string.songs ) );
            } else {
                holder.t2.setText( num_songs + " "
                        + context.getString( R.string.song ) );
            }
        } else {
            holder.t2.setText( s.artist );
        }

        // The cover art URI read from album_art is handed to the AlbumView together with the song.
        holder.album.setSong( s, strUri );
    }

    /**
     * Returns the counter value and then advances it, so the first row view gets 0, the next 1,
     * and so on across instances.
     */
    protected synchronized int genId() {
        return cIdsCnt++;
    }

    @Override
    public View newView( Context context, Cursor cursor, ViewGroup parent ) {
        View v = mInflator.inflate( R.layout.album_list_item, parent, false );

        ViewHolder holder = new ViewHolder();
        holder.t1 = (TextView) v.findViewById( R.id.text1 );
        holder.t2 = (TextView) v.findViewById( R.id.text2 );
        holder.album = (AlbumView) v.findViewById( R.id.albumcover );
        holder.album.ID = genId();

        v.setTag( holder );

        return v;
    }

    @Override
    public void changeCursor( Cursor cursor ) {
        super.changeCursor( cursor );
    }

    @Override
    public char getFirstLetter( int pos ) {
        // Reads the album name at pos. An "<unknown>" album takes the superclass's letter for the
        // next position, and a null cursor or null name falls back to 'A'.
        Cursor c = (Cursor) getItem( pos );
        String s = null;
        char ret = 'A';

        if ( c != null ) {
            s = c.getString( c.getColumnIndexOrThrow( "album" ) );

            if ( "<unknown>".equals( s ) ) {
                return super.getFirstLetter( pos + 1 );
            }
        }

        if ( s != null ) {
            ret = s.charAt( 0 );
        }

        return ret;
    }
}
