/*
 * Shows a dialog-themed activity with a title and one button per option string from the launching
 * intent, and returns the tapped option's position to the caller. Each button carries its
 * zero-based index as its tag, which onClick reads back into the result intent before finishing.
 */
package com.motorola.cmp.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.motorola.cmp.R;
import com.motorola.cmp.common.FlurryAgent;
import com.pelvazo.common.MemoryLeaksManager;

public class ChoicePopupDialog extends Activity implements View.OnClickListener {
	public static String KEY_OPTS = "key_options";
	public static String KEY_TITLE = "key_title";
	
	public static String RESULT_BUTTON_KEY = "button_pressed";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		  MemoryLeaksManager.getInstance().monitorObject(this);		
		
		setTheme(R.style.Theme_twDialog);
		setContentView(R.layout.popup_choices);
		
		LinearLayout root = (LinearLayout) findViewById(R.id.root_layout);
		final String[] opts = getIntent().getStringArrayExtra(KEY_OPTS);
		final String title = getIntent().getStringExtra(KEY_TITLE);

		((TextView)findViewById(R.id.text_message)).setText(title);
		
		// Both extras are required; if either is missing, creation stops with an exception.
		if (null == opts || null == title) {
			throw new IllegalArgumentException("Must supply title and options.");
		}
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(10, 0, 10, 5);
		int index = 0;
		for (final String opt : opts) {
			Button b = new Button(this);
			b.setText(opt);
			b.setOnClickListener(this);
			// Tags follow the array order, so for options {"A","B","C"} tapping "B" returns 1.
			b.setTag(new Integer(index++));
			root.addView(b, lp);
		}
		
	}

	@Override
	public void onClick(View v) {
		Integer button = (Integer)v.getTag();
		Intent intent = new Intent();
		// The caller reads the index from the result under RESULT_BUTTON_KEY, paired with
		// RESULT_OK.
		intent.putExtra(RESULT_BUTTON_KEY, button.intValue());
		this.setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	
	///////////////// Flurry: for aggregating statistics data
	@Override
	protected void onStart() 
	{
	    super.onStart();
	    // The analytics session opened here is closed in onStop, so the two stay paired across
	    // visibility changes.
	    FlurryAgent.onStartSession( this, getString(R.string.flurry_api_key));
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
