package com.motorola.cmp.common.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.motorola.cmp.R;
import com.motorola.cmp.adapters.IconifiedListAdapter;
import com.motorola.cmp.common.FlurryAgent;
import com.motorola.cmp.common.Language;
import com.motorola.cmp.common.LanguageServer;
import com.motorola.cmp.common.ResultsHandler;
import com.pelvazo.common.db.LyricsCache;

/**
 * Lists the available lyric languages and marks the current default with an icon. A tap stores the
 * chosen language as the default, clears the lyrics cache and finishes with
 * RESULT_LANGUAGE_CHANGED. Languages are loaded again on every resume: they come straight from
 * LanguageServer when it already holds them. Otherwise a background thread fetches them and
 * reports back through LangResultsHandler, which either builds the list or shows an error dialog
 * that closes the activity.
 */
public class LanguageSelectionActivity extends ListActivity {

	private Language mLanguages[] = null;
	private final LangResultsHandler mHandler = new LangResultsHandler();
	public static final int RESULT_LANGUAGE_CHANGED = 4400;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_scrollable_loading);
		setTitle(this.getString(R.string.choose_def_lang));

	}

	private void ensureLanguages() {
		
		// Cleared first so each resume decides afresh between the already-loaded path and the
		// background fetch.
		mLanguages = null;
		
		if ( LanguageServer.getInstance(this).hasLauguages() ) {
			mLanguages = LanguageServer.getInstance(this).getLanguages(this);
		} 
		
		if (mLanguages != null) {
			initList();
		}
		
		else {

			Thread t = new Thread() {
				@Override
				public void run() {
					
					mLanguages = LanguageServer.getInstance(LanguageSelectionActivity.this).getLanguages(LanguageSelectionActivity.this);

					if (mLanguages != null) {
						// A result with zero or one language is handled the same way as a failed
						// fetch.
						if (mLanguages.length > 1)
							mHandler.dispatchFinished();
						else
							mHandler.dispatchCommunicationsError();
					}
					else
						mHandler.dispatchCommunicationsError();
				}
			};
			t.start();
			
		}
	}
	
	private class LangResultsHandler extends ResultsHandler {

		@Override
		public void onFinished() {
			// Skips the work when the result arrives after the activity has begun finishing, for
			// example when the user left while the fetch was running.
			if (isFinishing() == false)
				initList();
		}

		@Override
		public void onCommunicationsError() {
			if (isFinishing() == false) {
				AlertDialog dlg = new AlertDialog.Builder(LanguageSelectionActivity.this)
					.setMessage(R.string.communications_error)
					.setTitle(R.string.error)
					.setNegativeButton(R.string.go_back, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.setTitle(R.string.error)
					.show();	
			
				// Dismissing the dialog any other way, such as with the back key, also closes the
				// activity, so the screen is not left without a list.
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				});
			} // end if not finishing
		}
	}
	
	private void initList()	{
		
		IconifiedListAdapter adapter = new IconifiedListAdapter(this);

		Drawable defIcon = this.getResources().getDrawable(R.drawable.status_ok);
		Language defLang = LanguageServer.getDefaultLanguage(this);
		for ( Language l : mLanguages ) {
			// Only an entry equal to the stored default gets the check icon; with no default set,
			// no entry is marked.
			if (defLang != null && defLang.equals(l) ) {
				adapter.addItem(new IconifiedListAdapter.ListItem( defIcon, l.languageDescription));
			} else {
				adapter.addItem(new IconifiedListAdapter.ListItem( null, l.languageDescription));
			}
		}
		setListAdapter(adapter);
		
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Positions line up with mLanguages because initList adds one adapter item per language,
		// in array order.
		LanguageServer.getInstance(this).setDefaultLanguage(this, mLanguages[position]);
		
		//Remove whole cache for language changes here
		LyricsCache.emptyCache(this);
		
		
		this.setResult(RESULT_LANGUAGE_CHANGED);
		
		finish();
	}
	
	///////////////// Flurry: for aggregating statistics data
	@Override
	protected void onStart() 
	{
	    super.onStart();
	    FlurryAgent.onStartSession( this, getString(R.string.flurry_api_key));
	    FlurryAgent.onEvent("select lyric language");
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		ensureLanguages();
		
	}
	
	
}
