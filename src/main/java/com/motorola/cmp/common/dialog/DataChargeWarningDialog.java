/*
 * Warns about data charges and records the user's choice. OK, Quit and the back key each set a
 * result code and dismiss the dialog, and callers read it afterwards through okClicked and
 * shouldQuit. A checkbox writes its inverse to a shared preference as soon as it is toggled.
 */
package com.motorola.cmp.common.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.motorola.cmp.R;

public class DataChargeWarningDialog extends AlertDialog
{
	/**
	 * Result code: 0 until a choice is made, 1 for OK, -1 for Quit or back; while it stays 0, both
	 * accessors return false.
	 */
	private int quitClicked = 0;
	
	public DataChargeWarningDialog(Context context)
	{
		super(context);
		
		setIcon(android.R.drawable.ic_dialog_alert);
		setTitle(context.getString(R.string.attention));

		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.data_charge_warning_dialog, null, false);
		
		CheckBox dontShow = (CheckBox)v.findViewById(R.id.checkbox_disable_data_charge_warning);
		dontShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				Context context = buttonView.getContext();
				SharedPreferences prefs = context.getSharedPreferences("PelvaZoPrefsFile", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				// Stored inverted: checking the box saves false, so the flag means show the
				// warning; commit writes synchronously.
				editor.putBoolean("show_initial_data_warning", !isChecked);
				editor.commit();
			}
		});
		
		setView(v);

		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				quitClicked = 1;
				dismiss();
			}
		});
		
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.quit), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				quitClicked = -1;
				dismiss();
			}
		});
	}
	
	/** If true, this means "quit" was clicked or back was pressed. */
	public boolean shouldQuit()
	{
		// when a user hits back, then it behaves as if they clicked "quit" 
		return quitClicked < 0;
	}
	
	/** if true, means "ok" was clicked */
	public boolean okClicked()
	{
		return quitClicked == 1;
	}
	

	/**
	 * Back is handled here without calling the superclass, so the default cancel path does not run
	 * and the press is recorded as Quit; other keys fall through.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean processed = true;
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// when a user hits back, then it behaves as if they clicked "quit" 
			quitClicked = -1;
			dismiss();
		}
		else
		{
			processed = super.onKeyDown(keyCode, event);
		}
		
		return processed;
	}
}
