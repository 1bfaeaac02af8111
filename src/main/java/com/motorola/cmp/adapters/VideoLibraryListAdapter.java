/*
 * Fills library rows from a database cursor whose column 1 holds a serialized Video blob and whose
 * column 0 holds its library id. newView inflates a row and stores a ViewHolder in its tag.
 * bindView, which CursorAdapter runs on both new and recycled rows, reads that holder, thaws the
 * blob through FreezerE and fills in the texts and thumbnail. The database handle passed in is
 * kept only so that closeDb can close it.
 */
package com.motorola.cmp.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.motorola.cmp.R;
import com.motorola.cmp.common.StringUtilsExtended;
import com.motorola.cmp.views.RemoteImageView;
import com.pelvazo.common.FreezerE;
import com.pelvazo.common.Log;
import com.pelvazo.common.model.Video;

public class VideoLibraryListAdapter extends CursorAdapter {

    protected LayoutInflater mInflator;
    private FreezerE<Video>  mFeezer;
    
    private SQLiteDatabase mDb;

    public VideoLibraryListAdapter(Context context, Cursor c, SQLiteDatabase db) {
        super(context, c);
        mInflator = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFeezer = new FreezerE<Video>();
        mDb = db;
    }
    
    /**
     * Closes the database given to the constructor; the cursor is not touched here.
     */
    public void closeDb() {
        mDb.close();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder)view.getTag();
        
        Video result = null;
        // A failed or null thaw is logged and the method returns early, leaving the row's views as
        // they were from any earlier binding.
        try {
            byte[] data = cursor.getBlob(1);
            result = (Video)mFeezer.thaw(data);
            if (result == null)
                throw new Exception(String.format("Thawing null at [%1$d]!", cursor.getPosition()));
            
            result.mylibrary_id = cursor.getInt(0);
        } catch (Exception e) {
            Log.e("ddd", "Error thawing video", e);
            return;
        }
        
        // Prefers artist and song title when both have characters; otherwise it falls back to the
        // video title and hides the second line when there is no description.
        if (StringUtilsExtended.hasChars(result.artist) && StringUtilsExtended.hasChars(result.song_title)) {
            holder.text1.setText(result.artist);
            holder.text2.setText(result.song_title);
            holder.text2.setVisibility(View.VISIBLE);
        } else {
            holder.text1.setText(result.video_title);
            if (result.video_description != null && result.video_description.length() > 0) {
                holder.text2.setVisibility(View.VISIBLE);
                holder.text2.setText(result.video_description);
            } else {
                holder.text2.setVisibility(View.GONE);
            }
        }
        
        if (result.thumb_url != null && result.thumb_url.length() > 0)
            holder.imageView.setImageUrl( result.thumb_url, true );
        else
            holder.imageView.setImageUrl(null, false);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        View               view = mInflator.inflate(R.layout.songid_result_item, parent, false);
        
        holder.text1       = (TextView)view.findViewById(R.id.text1);
        holder.text2       = (TextView)view.findViewById(R.id.text2);
        holder.imageView   = (RemoteImageView)view.findViewById(R.id.albumcover);
        
        // Enables image caching once per inflated row, since bindView only sets URLs.
        holder.imageView.setEnableCacheImage(true);
        view.setTag(holder);
        return view;
    }
    
    
    public class ViewHolder {
        TextView    text1;
        TextView    text2;
        RemoteImageView imageView;
    }

}
