/*
 * Lets the user type a search term and returns it to the calling activity. The subclass's layout
 * must hold views with the ids android.R.id.title, edit and button1. onCreate fills the title and
 * the edit field's hint from the intent extras. The button then sends back the typed text under
 * KEY_RESULT with RESULT_OK and finishes.
 */
package com.pelvazo.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public abstract class AbstractSearchActivity extends Activity {

    public static final String KEY_TITLE = "help";
    public static final String KEY_LABEL = "label";
    public static final String KEY_RESULT = "result";

    /**
     * Any of the three ids missing from this layout makes the unchecked findViewById calls below
     * return null and fail when used.
     */
    protected abstract int getContentLayout() ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);	
	setContentView(getContentLayout());	    

	TextView tv = (TextView)findViewById(android.R.id.title);
	EditText editText = (EditText)findViewById(android.R.id.edit);
	Bundle extras = getIntent().getExtras();
	// With no extras, the title and hint keep whatever the layout sets.
	if (extras != null) {
	    tv.setText(extras.getString(KEY_TITLE));  
	    editText.setHint(extras.getString(KEY_LABEL));
	}	
	Button btSearch = (Button) findViewById(android.R.id.button1);
	btSearch.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {	
		Intent i = new Intent();
		EditText edit = (EditText)findViewById(android.R.id.edit);
		i.putExtra(KEY_RESULT, edit.getText().toString());
		setResult(Activity.RESULT_OK, i);
		AbstractSearchActivity.this.finish();
	    }   	    	        
	});		
    }
}
