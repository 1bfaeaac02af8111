/*
 * Binds song cursor rows to a two-line layout for picking music, showing the title and, when the
 * layout has a second line, the artist. The constructor passes the album, artist and playlist ids
 * straight to SongListAdapter along with a fixed false flag. newView builds a ViewHolder once for
 * each row view, and bindView reads it back from the view's tag.
 */
package com.motorola.cmp.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.cmp.R;

/**
 * Just like the SongListAdapter but without DRM songs
 * and without the now playing indicator.
 *
 */
public class MusicPickerAdapter extends SongListAdapter {

    public MusicPickerAdapter(Context ctx, int album_id, int artist_id, int playlist_id) {
        super(ctx, album_id, artist_id, playlist_id, false);
    }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // This relies on newView having stored the holder as the view's tag.
        ViewHolder holder = (ViewHolder) view.getTag();

        String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
        String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
        String pathToFile = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
        // The media store's unknown marker is replaced with a localized string, so the row does
        // not show the raw placeholder.
        if (MediaStore.UNKNOWN_STRING.equals(title)) {
            title = context.getString(R.string.unknown_track);
        }
        holder.t1.setText(title);
        // text2 is null when the inflated layout has no view with that id, so the artist is only
        // set when the layout provides it.
        if (holder.t2 != null) {
            if (MediaStore.UNKNOWN_STRING.equals(artist)) {
                artist = context.getString(R.string.unknown_artist);
            }
            holder.t2.setText(artist);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = mInflator.inflate(R.layout.song_item2, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.t1 =(TextView) v.findViewById(R.id.text1);
        holder.t2 =(TextView) v.findViewById(R.id.text2);
        holder.v1 = (ImageView) v.findViewById(R.id.now_playing_icon);
        v.setTag(holder);
        return v;
    }
}
