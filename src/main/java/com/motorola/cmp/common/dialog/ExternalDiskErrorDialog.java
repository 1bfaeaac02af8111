/*
 * Error dialog, titled with the error string, whose message is the storage I/O error text built by
 * StringUtilsExtended.
 */
package com.motorola.cmp.common.dialog;

import android.content.Context;

import com.motorola.cmp.common.StringUtilsExtended;

public class ExternalDiskErrorDialog extends ErrorDialog {
  
  public ExternalDiskErrorDialog(Context context) {
    super(context);
    setMessage(StringUtilsExtended.getSDIOErrorString(context));
  }

}
