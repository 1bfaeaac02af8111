/*
 * Shows a yes/no warning before an action that uses data, or runs the action at once when
 * DataManager says no warning is needed. The constructor inflates a layout with a checkbox whose
 * state is written to shared preferences on every change, so the choice is kept whether the user
 * then taps yes or no. showWarningIfNeeded is the entry point: it builds the dialog, adds the
 * buttons and shows it, and only the positive button runs the passed action.
 */
package com.motorola.cmp.common.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.motorola.cmp.R;
import com.motorola.cmp.preferences.DataManager;

/**
 * Dialog warning about data usage, with an option to disable further warnings.
 */
public class DataModeWarningDialog extends MessageDialog{
  
    private CheckBox mCheckbox;
  
    protected DataModeWarningDialog(Context pContext) 
    {
      super(pContext);
      setIcon(android.R.drawable.ic_dialog_info);
      setTitle(pContext.getString(R.string.data_saving_mode));
      
      View v = LayoutInflater.from(pContext).inflate(R.layout.data_warning_dialog, null, false);
      mCheckbox = (CheckBox)v.findViewById(R.id.checkbox_disable_warnings);
      mCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          // store it for future use...
          SharedPreferences sp = buttonView.getContext().getSharedPreferences(
              "PelvaZoPrefsFile", Context.MODE_PRIVATE);
          SharedPreferences.Editor editor  = sp.edit();
          // Stores the inverse of the checkbox: ticking it writes false and unticking it writes
          // true.
          editor.putBoolean("enable_data_warnings", !isChecked);
          editor.commit();
        }
      });
      setView(v);
    }
    
    public static void showWarningIfNeeded(Context ctx, final Runnable proceed) {
      boolean showWarn = DataManager.shouldShowDataWarning(ctx);
      if(showWarn) {
        DataModeWarningDialog dia = new DataModeWarningDialog(ctx);
        // With no listener, the negative button only closes the dialog and the action never runs.
        dia.setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getString(R.string.no), (OnClickListener) null);
        dia.setButton(DialogInterface.BUTTON_POSITIVE, ctx.getString(R.string.yes), new OnClickListener() {
          
          @Override
          public void onClick(DialogInterface dialog, int which) {
            proceed.run();
          }
        });
        dia.show();
      } else {
        proceed.run();
      }
    }
  }
