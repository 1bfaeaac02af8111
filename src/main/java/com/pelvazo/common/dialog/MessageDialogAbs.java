/*
 * Builds and shows message dialogs by configuring an existing AlertDialog through a chaining
 * Builder. The static helpers pass a MessageDialogAbs instance as the dialog to configure. Each
 * helper sets the message, cancel behaviour and buttons on that instance, then shows it. Button
 * labels come from the abstract resource-id getters that each subclass implements.
 */
package com.pelvazo.common.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public abstract class MessageDialogAbs extends AlertDialog {

	protected MessageDialogAbs(Context context) {
		super(context);
	}

	/**
	 * Builder wraps one dialog and changes it in place. Each setter returns the same builder so
	 * calls can chain, and show() displays that same dialog.
	 */
	public static class Builder {
		AlertDialog	mDialog;

		public Builder(AlertDialog dialog) {
			mDialog = dialog;
		}

		public AlertDialog get() {
			return mDialog;
		}

		/**
		 * A null runnable gives the button a null listener, so the button still appears with its
		 * title but runs none of our code when tapped.
		 */
		protected Builder setButton(int which, String title, final Runnable r) {
			mDialog.setButton(which, title,
				r == null ? null : new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						r.run();
					}
				});
			return this;
		}

		public Builder setCancel(final Runnable r) {
			// The dialog is made cancelable even when r is null, so a cancel still closes it, just
			// without a callback.
			mDialog.setCancelable(true);
			if (r != null) {
				mDialog.setOnCancelListener(new OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						r.run();
					}
				});
			}
			return this;
		}

		public Builder setMessage(int id) {
			return setMessage(mDialog.getContext().getString(id));
		}

		public Builder setMessage(String msg) {
			// A null message leaves any message already on the dialog unchanged.
			if (msg != null) mDialog.setMessage(msg);
			return this;
		}

		public Builder setNegative(int label, Runnable r) {
			return setNegative(mDialog.getContext().getResources().getString(label), r);
		}

		public Builder setNegative(String label, Runnable r) {
			return setButton(AlertDialog.BUTTON_NEGATIVE, label, r);
		}

		public Builder setPositive(int label, Runnable r) {
			return setPositive(mDialog.getContext().getResources().getString(label), r);
		}

		public Builder setPositive(String label, Runnable r) {
			return setButton(AlertDialog.BUTTON_POSITIVE, label, r);
		}

		public Builder setTitle(int id) {
			mDialog.setTitle(id);
			return this;
		}

		public Builder setTitle(String title) {
			mDialog.setTitle(title);
			return this;
		}

		public void show() {
			mDialog.show();
		}
	}

	public static void showOk(MessageDialogAbs context) {
		showOk(context, null, null, null);
	}

	public static void showOk(MessageDialogAbs context, String msg) {
		showOk(context, msg, null, null);
	}

	public static void showOk(MessageDialogAbs context, String msg, Runnable ok) {
		showOk(context, msg, ok, null);
	}

	/**
	 * The context argument is the dialog being shown, and its getResOk() supplies the positive
	 * button label.
	 */
	public static void showOk(MessageDialogAbs context, String msg,
		final Runnable ok, final Runnable cancel) {
		new Builder(context).setMessage(msg).setCancel(cancel)
			.setPositive(context.getResOk(), ok)
			.show();
	}

	/**
	 * The cancel runnable runs both from the negative button and when the dialog is cancelled.
	 */
	public static void showRetryCancel(MessageDialogAbs context, String msg,
		Runnable retry, final Runnable cancel) {
		new Builder(context).setMessage(msg).setCancel(cancel)
			.setNegative(context.getResIdCancel(), cancel)
			.setPositive(context.getResIdRetry(), retry)
			.show();
	}

	public static void showYesNo(MessageDialogAbs context, String msg,
		Runnable yes, final Runnable no) {
		new Builder(context).setMessage(msg).setCancel(no)
			.setNegative(context.getResIdNo(), no)
			.setPositive(context.getResIdYes(), yes)
			.show();
	}

	public static void showYesNo(MessageDialogAbs context, String title, String msg,
		Runnable yes, final Runnable no) {
		new Builder(context).setTitle(title).setMessage(msg).setCancel(no)
			.setNegative(context.getResIdNo(), no)
			.setPositive(context.getResIdYes(), yes)
			.show();
	}

	/**
	 * Subclasses return string resource ids for the button labels used by the show helpers.
	 */
	protected abstract int getResIdCancel();
	protected abstract int getResOk();
	protected abstract int getResIdNo();
	protected abstract int getResIdRetry();
	protected abstract int getResIdYes();
}
