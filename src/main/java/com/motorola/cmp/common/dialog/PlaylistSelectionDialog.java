/*
 * Shows a dialog that lists the device's playlists under a leading "new playlist" entry so the
 * user can pick one. Callers first pass a click listener to display, then call prepare to fill the
 * list from the media cursor. A tapped row's position goes to that listener, and the dialog
 * closes.
 */
package com.motorola.cmp.common.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.motorola.cmp.R;
import com.motorola.cmp.common.MediaCursorFetcher;

import java.util.ArrayList;

public class PlaylistSelectionDialog extends AlertDialog {

    public static final int ID = R.id.dialog_add_to_playlist;
    private final ListView mListView;
    private final Context mContext;
    /**
     * Static, so one listener is shared by every instance, and each display call replaces it for
     * all of them.
     */
    private static DialogInterface.OnClickListener mListener;

    public PlaylistSelectionDialog(final Context context) {
        super(context);

        mContext = context;

        setTitle(R.string.add_to_playlist);

        final LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListView = (ListView) inflater.inflate(R.layout.dialog_listview, null);

        setView(mListView);
    }

    /**
     * Only stores the listener; the returned dialog ID is how the caller asks for the dialog to be
     * shown.
     */
    public static int display(final DialogInterface.OnClickListener listener) {
        mListener = listener;

        return R.id.dialog_add_to_playlist;
    }

    /**
     * Builds a new adapter on each call, so playlists added since the last call are shown.
     */
    public void prepare() {
        final String[] entries = getPlaylists();
        final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(mContext,
                R.layout.select_dialog_item,
                android.R.id.text1, entries);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View v, final int position,
                    final long id) {
                // Position 0 means "new playlist"; position n of one or more is the nth cursor
                // row.
                mListener.onClick(PlaylistSelectionDialog.this, position);
                dismiss();
            }
        });
    }

    private String[] getPlaylists() {
        Cursor cursor = null;

        try {
            cursor = MediaCursorFetcher.getPlaylists(mContext, null);
            final ArrayList<String> list = new ArrayList<String>();
            // The first entry lets the user create a new playlist
            list.add(mContext.getString(R.string.new_playlist));

            // A null cursor still gives a one-entry list holding only the "new playlist" option.
            if (cursor == null) {
                return list.toArray(new String[list.size()]);
            }

            while (cursor.moveToNext()) {
                list.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            }

            return list.toArray(new String[list.size()]);
        } finally {
            // Runs on every exit path, including when a missing "name" column makes
            // getColumnIndexOrThrow throw.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
