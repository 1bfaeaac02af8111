/*
 * Shows song lyrics as a plain list of text lines that cannot be clicked, driven by the status
 * callbacks of AbsLyricView. A status change either rebuilds the adapter from the current lyrics,
 * leaves the view alone, or swaps the loading text for an error message.
 */
package com.motorola.cmp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.cmp.R;
import com.motorola.cmp.common.SongLyrics;

public class SimpleLyricListView extends AbsLyricView {
	private ListView mList;
	private View mEmpty;
	private View mProgress;
	private TextView mMsg;

	public SimpleLyricListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.simple_lyric_list_view,
				this, true);
		mList = (ListView) findViewById(android.R.id.list);
		mEmpty = findViewById(android.R.id.empty);
		mProgress = findViewById(R.id.progress);
		mMsg = (TextView) findViewById(R.id.text_loading);
		// While the adapter is null or empty, the list hides itself and shows mEmpty, so
		// clearLyrics falls back to this view.
		mList.setEmptyView(mEmpty);
	}

	@Override
	protected void onLyricsStatusChanged(SongLyrics lyrics, int status) {
		// Statuses 0 and 7 build the list, 1 changes nothing, and any other value shows the error.
		switch (status) {
		case 0:
		case 7:
			initList();
			break;
		case 1:
			break;
		default:
			showError();
		}

	}

	private void initList() {
		// Reads getLyrics() rather than the lyrics argument, keeping line order and using each
		// line's toString().
		String[] lyrics = new String[getLyrics().getAllLyrics().size()];
		for (int i = 0; i < lyrics.length; ++i) {
			lyrics[i] = getLyrics().getAllLyrics().get(i)
					.toString();
		}
		SimpleLyricAdapter adapter = new SimpleLyricAdapter(getContext(),
				R.layout.lyric_list_line, R.id.text1, lyrics);
		mList.setAdapter(adapter);
	}

	private void showError() {
		mMsg.setText(R.string.no_lyrics_found);
		mProgress.setVisibility(View.GONE);
	}

	@Override
	protected boolean restoreState(AbsLyricViewState state) {
		// Rebuilds the list or the message from the restored status; there is no line to move to.
		if (state.lyrics != null) {
			onLyricsStatusChanged(state.lyrics, state.lyrics.getStatus());
		}
		return false;
	}

	@Override
	protected void clearLyrics() {
		mList.setAdapter(null);
	}

	/**
	 * Noop.
	 */
	@Override
	protected void moveLyrics(int pageTo, int lineTo) {
	}

	public class SimpleLyricAdapter extends ArrayAdapter<String> {

		public SimpleLyricAdapter(Context context, int resource,
				int textViewResourceId, Object[] objects) {
			// The cast only works because callers pass a real String[]; any other Object[] throws
			// ClassCastException.
			super(context, resource, textViewResourceId, (String[]) objects);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Every row is disabled, so lines can't be selected or clicked.
			return false;
		}

	}
}
