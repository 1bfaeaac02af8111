/*
 * Error dialog with the error title and alert icon, preset with the communications error message.
 */
package com.motorola.cmp.common.dialog;

import android.content.Context;

import com.motorola.cmp.R;

public class NetworkErrorDialog extends ErrorDialog {
  
  public NetworkErrorDialog(Context pContext) {
    super(pContext);
    setMessage(pContext.getString(R.string.communications_error));
  }

}
