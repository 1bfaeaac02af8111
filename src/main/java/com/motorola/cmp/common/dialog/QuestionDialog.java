/*
 * Message dialog preset with the system info icon; callers add the text and buttons.
 */
package com.motorola.cmp.common.dialog;

import android.content.Context;

public class QuestionDialog extends MessageDialog
{
  public QuestionDialog(Context pContext)
  {
    super(pContext);
    setIcon(android.R.drawable.ic_dialog_info);
  }
}
