/*
 * Backs a list of songs offered for purchase, one row per song with a title and a preview control
 * that is either a play/stop image button or a progress spinner. Two boolean arrays, parallel to
 * the song array and fixed to its length, hold per-row playing and preparing flags. The setters
 * and cancelAllPreviews change these flags and call notifyDataSetChanged so that getView redraws
 * the controls. Clicks on either control go to the OnPreviewListener with the row's song and
 * index, and the listener is left to start playback and report progress back through the setters.
 */
package com.motorola.cmp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.motorola.cmp.R;
import com.pelvazo.common.model.SongInfo;

public class SongListPurchaseAdapter extends BaseAdapter {

    private final SongInfo[] mSongs;
    private final LayoutInflater mLayoutInflater;
    /**
     * Playing flag per song index, with the same length as mSongs, so any index outside 0 to
     * length-1 throws.
     */
    private boolean[] mPreviewState;
    /**
     * Preparing flag per index; getView gives the playing flag precedence, so this one only shows
     * while the playing flag is false.
     */
    private boolean[] mPreparingPreviewState;
    private final OnPreviewListener mPreviewListener;

    public interface OnPreviewListener {
        /**
         * Receives the song read from the clicked control's tag and the row position that listener
         * was bound to.
         */
        void onPreviewStart(SongInfo lToPlay, int index);
    }

    public SongListPurchaseAdapter(Context context, OnPreviewListener l,
            SongInfo[] songs) {
        mSongs = songs;
        mPreviewState = new boolean[songs.length];
        mPreparingPreviewState = new boolean[songs.length];
        mPreviewListener = l;
        mLayoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Marks a preview as playing or stopped and always ends its preparing phase, so the row
     * switches from the spinner back to the image button.
     */
    public void setPreviewState(int index, boolean state) {
        mPreviewState[index] = state;
        mPreparingPreviewState[index] = false;
        notifyDataSetChanged();
    }

    public void setPreparingPreviewState(int index, boolean state) {
        mPreparingPreviewState[index] = state;
        notifyDataSetChanged();
    }

    public boolean isPlayingPreview(int index) {
        return mPreviewState[index];
    }
    
    public boolean isPreparingPreview(int index) {
        return mPreparingPreviewState[index];
    }

    /**
     * Clears both flags for every row except selectedIndex, which keeps its state; an index
     * outside the array, such as -1, clears all rows.
     */
    public void cancelAllPreviews(int selectedIndex) {
        for (int i = 0; i < mSongs.length; i++) {
            if (i == selectedIndex) {
                continue;
            }
            mPreviewState[i] = false;
            mPreparingPreviewState[i] = false;
        }
        notifyDataSetChanged();
    }

    public int getCount() {
        return mSongs.length;
    }

    public Object getItem(int i) {
        return mSongs[i];
    }

    public long getItemId(int i) {
        return i;
    }

    /**
     * Binds one row's position to the shared preview listener; a new instance is attached on every
     * getView call, so a recycled row reports the position it currently shows.
     */
    private class OnButtonListener implements View.OnClickListener {

        private final int mPosition;
        private final OnPreviewListener mPreviewListener;

        public OnButtonListener(int position, OnPreviewListener previewListener) {
            super();
            mPosition = position;
            mPreviewListener = previewListener;
        }

        public void onClick(View v) {
            mPreviewListener.onPreviewStart((SongInfo) v.getTag(), mPosition);
        }

    }

    public View getView(int i, View v, ViewGroup parent) {
        View lRow = v;

        // Only freshly inflated rows get a ViewHolder; recycled rows reuse the one already stored
        // in their tag.
        if (lRow == null) {
            lRow = mLayoutInflater.inflate(R.layout.song_layout_row, parent,
                    false);
            ViewHolder lViewHolder = new ViewHolder(
                    (TextView) lRow.findViewById(R.id.song_title),
                    (ImageView) lRow.findViewById(R.id.preview_button),
                    (ProgressBar) lRow.findViewById(R.id.preview_button_progress));
            lRow.setTag(lViewHolder);
        }

        ViewHolder holder = (ViewHolder) lRow.getTag();

        holder.songTitle.setText(mSongs[i].title);
        // Both controls carry the song as their tag because OnButtonListener reads the song from
        // whichever view was clicked.
        holder.previewButton.setTag(mSongs[i]);
        holder.previewButtonProgress.setTag(mSongs[i]);

        OnButtonListener buttonListener = new OnButtonListener(i,
                mPreviewListener);
        holder.previewButton.setOnClickListener(buttonListener);
        holder.previewButtonProgress.setOnClickListener(buttonListener);

        // Playing shows the stop image, otherwise preparing shows only the spinner, otherwise the
        // play image shows with the spinner hidden; each branch sets visibility explicitly because
        // the row may be recycled from a different state.
        if (mPreviewState[i]) {
            holder.previewButton.setImageResource(R.drawable.button_stop_sample);

            holder.previewButtonProgress.setVisibility(View.GONE);
            holder.previewButton.setVisibility(View.VISIBLE);
        } else {
            if (mPreparingPreviewState[i]) {
                holder.previewButtonProgress.setVisibility(View.VISIBLE);
                holder.previewButton.setVisibility(View.GONE);
            } else {
                holder.previewButton
                        .setImageResource(R.drawable.button_play_sample);

                if (holder.previewButtonProgress.getVisibility() != View.GONE) {
                }
                holder.previewButtonProgress.setVisibility(View.GONE);
                if (holder.previewButton.getVisibility() != View.VISIBLE) {
                    holder.previewButton.setVisibility(View.VISIBLE);
                }
            }
        }
        return lRow;
    }

    private class ViewHolder {
        public final TextView songTitle;
        public final ImageView previewButton;
        public final ProgressBar previewButtonProgress;

        public ViewHolder(TextView songTitle, ImageView previewButton,
                ProgressBar previewButtonProgress) {
            super();
            this.songTitle = songTitle;
            this.previewButton = previewButton;
            this.previewButtonProgress = previewButtonProgress;
        }
    }

}
