/*
 * Base class for the app's alert dialogs, plus static helpers that give a prepared dialog a
 * message and button callbacks and then show it. Each helper wraps the dialog in a Builder. Its
 * setters change the wrapped dialog directly and return the Builder for chaining, so calling a
 * setter again on the same dialog replaces what the earlier call set. Subclasses set the icon and
 * title in their constructors, and a helper or Builder then adds the text and buttons before show.
 */
package com.motorola.cmp.common.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.motorola.cmp.R;

public abstract class MessageDialog extends AlertDialog
{
  /**
   * The cancel callback and the No button share pOnNo, so backing out of the dialog behaves the
   * same as tapping No.
   */
  public static void showYesNo(MessageDialog pDialog,
      final String pText,
      final Runnable pOnYes,
      final Runnable pOnNo)
  {
    new MessageDialog.Builder(pDialog)
      .setMessage(pText)
      .setCancel(pOnNo)
      .setNegative(R.string.no,pOnNo)
      .setPositive(R.string.yes,pOnYes)
      .show();
  }

  public static void showRetryCancel(MessageDialog pDialog,
      final String pText,
      final Runnable pOnRetry,
      final Runnable pOnCancel)
  {
    new MessageDialog.Builder(pDialog)
    .setMessage(pText)
    .setCancel(pOnCancel)
    .setNegative(R.string.cancel,pOnCancel)
    .setPositive(R.string.retry,pOnRetry)
    .show();
  }
  
  /**
   * With no text, the dialog keeps whatever message it already has, because Builder.setMessage
   * skips null.
   */
  public static void showOk(MessageDialog pDialog)
  {
    showOk(pDialog,null,null,null);
  }

  public static void showOk(MessageDialog pDialog,
      final String pText)
  {
    showOk(pDialog,pText,null,null);
  }

  public static void showOk(MessageDialog pDialog,
      final String pText,
      final Runnable pOnOk)
  {
    showOk(pDialog,pText,pOnOk,null);
  }

  @Deprecated
  public static void showOk(MessageDialog pDialog,
      final String pText,
      final Runnable pOnOk,
      final Runnable pOnCancel)
  {
    // setCancel(null) still makes the dialog cancelable, just with no callback.
    new MessageDialog.Builder(pDialog)
    .setMessage(pText)
    .setCancel(pOnCancel)
    .setPositive(R.string.ok,pOnOk)
    .show();
  }


  ////////////////////////////////////////
  
  protected MessageDialog(Context pContext)
  {
    super(pContext);
  }

  /////////////////////////////////////////////
  ////// BUILDER
  /////////////////////////////////////////////

  public static class Builder
  {
    /**
     * The dialog being configured; every setter works on it in place, so the Builder holds no
     * state of its own.
     */
    AlertDialog mDialog;
    public Builder(AlertDialog pDialog)
    {
      mDialog = pDialog;
    }
    
    public Builder setTitle(String pText)
    {
      mDialog.setTitle(pText);
      return this;
    }

    public Builder setTitle(int pResText)
    {
      mDialog.setTitle(pResText);
      return this;
    }

    public Builder setMessage(int pResTex)
    {
      return setMessage(mDialog.getContext().getString(pResTex));
    }

    public Builder setMessage(String pText)
    {
      // A null text leaves any existing message in place instead of clearing it.
      if (pText != null)
      {
        mDialog.setMessage(pText);
      }
      return this;
    }

    /**
     * Makes the dialog cancelable and sets a runnable to be executed when
     * the dialog is canceled.
     */
    public Builder setCancel(final Runnable pTask)
    {
      mDialog.setCancelable(true);
      if (pTask != null)
      {
        mDialog.setOnCancelListener(new OnCancelListener()
        {
          public void onCancel(DialogInterface pDialog)
          {
            pTask.run();
          }
        });
      }
      return this;
    }
    
    public Builder setNegative(int pResText, Runnable pTask)
    {
      return setNegative(mDialog.getContext().getResources().getString(pResText),pTask);
    }
    
    public Builder setNegative(String pText, Runnable pTask)
    {
      return setButton(DialogInterface.BUTTON_NEGATIVE,pText,pTask);
    }

    public Builder setPositive(int pResText, Runnable pTask)
    {
      return setPositive(mDialog.getContext().getResources().getString(pResText), pTask);
    }
    
    public Builder setPositive(String pText, Runnable pTask)
    {
      return setButton(DialogInterface.BUTTON_POSITIVE,pText,pTask);
    }
    
    /**
     * A null task installs a button with no listener, so a tap closes the dialog and runs nothing.
     */
    protected Builder setButton(int pButtonType, String pText, final Runnable pTask)
    {
      mDialog.setButton(pButtonType, 
          pText, 
          (pTask == null) ? null : new OnClickListener()
          {
            public void onClick(DialogInterface pDialog, int pWhich)
            {
              pTask.run();
            }
          });
      return this;
    }
    
    public AlertDialog get()
    {
      return mDialog;
    }
    
    public void show()
    {
      mDialog.show();
    }
  }
}
