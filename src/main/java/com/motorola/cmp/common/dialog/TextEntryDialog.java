/*
 * Dialog that stacks labelled single-line text fields in a vertical layout and reads their text
 * back by label. Fields are added with addEditField, either directly or through the Builder. The
 * layout becomes the dialog's view only in show, which refuses to open when there are no fields.
 */
package com.motorola.cmp.common.dialog;

import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Hashtable;

public class TextEntryDialog extends MessageDialog
{  
  private LinearLayout mLayout;
  /**
   * Maps each label to its field. A repeated label points to the newest field, and a null label
   * makes Hashtable.put throw.
   */
  private Hashtable<String,EditText> mEdits = new Hashtable<String,EditText>();
  
  public TextEntryDialog(Context pContext)
  {
    super(pContext);
    mLayout = new LinearLayout(pContext);
    mLayout.setOrientation(LinearLayout.VERTICAL);
  }
  
  public void addEditField(final String pLabel)
  {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.setMargins(5,5,5,5);
    EditText et = new EditText(getContext());    
    et.setHint(pLabel);
    et.setSingleLine();
    mLayout.addView(et,lp);
    mEdits.put(pLabel,et);
  }
  
  public String getFieldValue(String pLabel)
  {
    EditText lEdit = mEdits.get(pLabel);
    // An unknown label gives an empty string rather than null.
    return (lEdit != null) ? lEdit.getText().toString() : "";
  }
  
  @Override
  public void show()
  {
    if (mEdits.size() <= 0)
    {
      throw new IllegalArgumentException("must have at least one field");
    }
    setView(mLayout);
    super.show();
  }
  ///////////////////////////////
  //// BUILDER ////
  ///////////////////////////////
  
  public static class Builder extends MessageDialog.Builder
  {
    /**
     * Same dialog as the base Builder's field, typed so that addEditField can be called on it.
     */
    TextEntryDialog mDialog;
    
    public Builder(TextEntryDialog pDialog)
    {
      super(pDialog);
      mDialog = pDialog;
    }
    
    public TextEntryDialog.Builder addEditField(String pLabel)
    {
      mDialog.addEditField(pLabel);
      return this;
    }
   
    public TextEntryDialog.Builder addEditField(int pResLabel)
    {
      return addEditField(mDialog.getContext().getString(pResLabel));
    }
  }
}
