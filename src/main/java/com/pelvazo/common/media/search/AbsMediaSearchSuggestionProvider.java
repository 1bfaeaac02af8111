/*
 * Serves Android search suggestions for local media. A UriMatcher built in onCreate sends
 * suggestion-query URIs to getSuggestions. That method runs a local media search on the first
 * selection argument and turns each found artist, album or song into one MatrixCursor row.
 * Subclasses supply the authority, the icon and the two text lines for each item, and onCreate
 * must run before query or getType can match anything. Shortcut-refresh URIs are recognised but
 * answered with a null cursor, and every write operation throws.
 */
package com.pelvazo.common.media.search;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.pelvazo.common.media.search.MediaSearchItems.AbsItem;
import com.pelvazo.common.media.search.MediaSearchItems.Album;
import com.pelvazo.common.media.search.MediaSearchItems.Artist;
import com.pelvazo.common.media.search.MediaSearchItems.Song;

import java.util.ArrayList;

abstract public class AbsMediaSearchSuggestionProvider extends ContentProvider {

	private static final int SEARCH_SUGGEST = 0;

	private static final int SHORTCUT_REFRESH = 1;

	/**
	 * Column order must match the order of values in each row built by getSuggestions: id, icon,
	 * two text lines, the query, shortcut id, intent data, intent data id.
	 */
	private static final String[] COLUMNS = {
		BaseColumns._ID,
		SearchManager.SUGGEST_COLUMN_ICON_1,
		SearchManager.SUGGEST_COLUMN_TEXT_1,
		SearchManager.SUGGEST_COLUMN_TEXT_2,
		SearchManager.SUGGEST_COLUMN_QUERY,
		SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
		SearchManager.SUGGEST_COLUMN_INTENT_DATA,
		SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID };

	/**
	 * Null until onCreate runs, and query and getType both dereference it.
	 */
	private UriMatcher mUriMatcher = null;

	@Override
	public boolean onCreate() {
		mUriMatcher = buildUriMatcher();
		return true;
	}

	/**
	 * Registers each path both bare and with one trailing segment, so URIs with or without an
	 * extra segment map to the same code.
	 */
	private UriMatcher buildUriMatcher() {

		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		// suggestion queries
		matcher.addURI(getAuthority(), SearchManager.SUGGEST_URI_PATH_QUERY,
				SEARCH_SUGGEST);
		matcher.addURI(getAuthority(), SearchManager.SUGGEST_URI_PATH_QUERY
				+ "/*", SEARCH_SUGGEST);

		// shortcut refresh requests
		matcher.addURI(getAuthority(),
				SearchManager.SUGGEST_URI_PATH_SHORTCUT, SHORTCUT_REFRESH);
		matcher.addURI(getAuthority(),
				SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*",
				SHORTCUT_REFRESH);

		return matcher;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Log.d("PelvaZo", "MediaSearchSuggestionProvider:query:" + uri);
		// The typed text comes from the first selection argument, not from the URI, so
		// selectionArgs must hold at least one element or this line throws.
		String query = selectionArgs[0];

		Cursor cursor = null;

		switch (mUriMatcher.match(uri)) {

			case SEARCH_SUGGEST: {
				cursor = getSuggestions(query);
				break;
			}

			// Matching this case keeps shortcut requests out of the default branch, so they get a
			// null cursor instead of an exception.
			case SHORTCUT_REFRESH: {
				// shortcuts are not refreshed
				break;
			}
			default: {
				throw new IllegalArgumentException("Unknown URL " + uri);
			}
		}

		return cursor;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		String type = null;
		// Maps the same match codes to the framework MIME types, and unknown URIs throw just as
		// they do in query.
		switch (mUriMatcher.match(uri)) {
			case SEARCH_SUGGEST:
				type = SearchManager.SUGGEST_MIME_TYPE;
				break;
			case SHORTCUT_REFRESH:
				type = SearchManager.SHORTCUT_MIME_TYPE;
				break;
			default:
				throw new IllegalArgumentException("Unknown URL " + uri);
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns null, not an empty cursor, when the query is null or shorter than three characters;
	 * e.g. "ab" gives null while "abc" runs the search.
	 */
	private Cursor getSuggestions(String query) {
		MatrixCursor cursor = null;

		// only search for queries of at least three characters
		if (query != null && query.length()>2){
			cursor = new MatrixCursor(COLUMNS);
			ArrayList<AbsItem> items = new ArrayList<AbsItem>();
			// If the search is interrupted, the items found before that point are still turned
			// into rows.
			try {
				MediaSerchEngine.searchLocalByPhrase(getContext(), query, items);
			} catch (InterruptedException e) {
			}
			// Row ids are list positions, so they start at 0 and follow the search order of
			// artists, then albums, then songs.
			for (int i = 0; i < items.size(); i++) {
				AbsItem item = items.get(i);
				// The type label is appended to the intent data URI; e.g. an Album with id 42
				// yields the base URI ending in "album" and intent data id 42.
				String type;
				if (item instanceof Artist)
					type = "artist";
				else if (item instanceof Album)
					type = "album";
				else if (item instanceof Song)
					type = "song";
				else type = "other";
				Object[] row = {
					i, getIcon(item), getFirstRow(item),
					getSecondRow(item), query, "_-1",
					"content://pelvazo/" + type,
					item.getId()
				};
				cursor.addRow(row);
			}
		}
		return cursor;
	}

	/**
	 * Called from onCreate while the matcher is built, so it must not depend on state set up
	 * later.
	 */
	protected abstract String getAuthority();

	/**
	 * Value placed in the icon column of each suggestion row.
	 */
	protected abstract int getIcon(AbsItem item);

	/**
	 * Text for the first display line of a suggestion row.
	 */
	protected abstract String getFirstRow(AbsItem item);

	/**
	 * Text for the second display line of a suggestion row.
	 */
	protected abstract String getSecondRow(AbsItem item);
}
