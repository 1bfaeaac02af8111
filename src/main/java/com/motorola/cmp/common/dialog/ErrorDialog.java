/*
 * Message dialog with the system alert icon, titled either with the shared error string resource
 * or with a title the caller passes.
 */
package com.motorola.cmp.common.dialog;

import android.content.Context;

import com.motorola.cmp.R;

public class ErrorDialog extends MessageDialog
{
  public ErrorDialog(Context pContext)
  {
    super(pContext);
    setTitle(R.string.error);
    setIcon(android.R.drawable.ic_dialog_alert);
  }
  
  public ErrorDialog(Context pContext, String title)
  {
    super(pContext);
    setTitle(title);
    setIcon(android.R.drawable.ic_dialog_alert);
  }
}
