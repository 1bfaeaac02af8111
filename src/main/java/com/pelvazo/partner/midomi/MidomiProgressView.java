/*
 * Builds in code a vertical progress panel with two parts. The upper area holds a spinning,
 * indeterminate progress bar above a status label. A fixed strip along the bottom holds a
 * powered-by caption beside a logo. After construction only the status label changes, through
 * setTextLabel.
 */
package com.pelvazo.partner.midomi;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvazo.common.partner.songid.ProgressView;

public class MidomiProgressView extends LinearLayout implements ProgressView
{
	private TextView mPoweredBy;
	private ImageView mLogo;
	private ProgressBar mProgress;
	private TextView mText;
	
	public MidomiProgressView(Context context, int poweredByStringResId)
	{
		super(context);

		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.CENTER_HORIZONTAL);
		
		// Create LinearLayout to hold the Progress Bar Items
		LinearLayout progressLayout = new LinearLayout(context);
		progressLayout.setOrientation(LinearLayout.VERTICAL);
		progressLayout.setGravity(Gravity.CENTER);
		
		// Height 0 with weight 1 makes this area take all the height left over after the 30-pixel
		// bottom strip and its margin, keeping the strip pinned to the bottom.
		LinearLayout.LayoutParams progressLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 1);
		 
		mProgress = new ProgressBar(context);		
		mProgress.setIndeterminate(true);
		// Sizes given to LayoutParams are raw pixels, so the spinner is 70 by 70 pixels on every
		// screen.
		LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(70, 70);
		progressLayout.addView(mProgress, progressParams);
		
		mText = new TextView(context);
		mText.setGravity(Gravity.CENTER_HORIZONTAL);
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progressLayout.addView(mText, textParams);
		
		this.addView(progressLayout, progressLayoutParams);
		
		// Create Layout to hold the Powered By Items
		LinearLayout poweredByLayout = new LinearLayout(context);
		poweredByLayout.setOrientation(LinearLayout.HORIZONTAL);
		poweredByLayout.setGravity(Gravity.CENTER);
		
		LinearLayout.LayoutParams poweredLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 30);
		// The 5-pixel bottom margin lifts the strip off the panel's lower edge.
		poweredLayoutParams.setMargins(0, 0, 0, 5);
		
		mPoweredBy = new TextView(context);
		// Takes a string resource id supplied by the caller, not literal text.
		mPoweredBy.setText(poweredByStringResId);
		// Right padding spaces the caption from the logo beside it.
		mPoweredBy.setPadding(0, 0, 5, 0);
		
		LinearLayout.LayoutParams textPoweredParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		poweredByLayout.addView(mPoweredBy, textPoweredParams);		
		
		mLogo = new ImageView(context);
		// The logo is looked up by resource name in the hosting app's own package at run time, so
		// a drawable with that name must exist in whichever app shows this view.
		int logoResourceId = context.getResources().getIdentifier("logo_midomi", "drawable", context.getPackageName());
		mLogo.setImageResource(logoResourceId);
		
		LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		logoParams.setMargins(0, 0, 0, 3);		
		poweredByLayout.addView(mLogo, logoParams);
		
		this.addView(poweredByLayout, poweredLayoutParams);
	}

	public void setStartTime(long startTime)
	{
	}

	public void setTextLabel(String text)
	{
		mText.setText(text);
	}

}
