package com.pelvazo.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A licence agreement dialog. Accepting stores true under the given key in the "eula" preferences
 * and then calls the activity's onEulaAgreedTo; refusing or cancelling finishes the activity.
 */
public class Eula {

	private static final String PREFERENCES_EULA = "eula";

	/**
	 * Implemented by every activity that shows an agreement.
	 */
	public interface OnEulaAgreedTo {
		void onEulaAgreedTo();
	}

	/**
	 * Returns true when the agreement was accepted before; otherwise shows it and returns false.
	 */
	public static boolean show(Activity activity, String prefKey, int messageId, int titleId,
			int acceptId, int refuseId) {
		if (activity.getSharedPreferences(PREFERENCES_EULA, Context.MODE_PRIVATE).getBoolean(prefKey, false)) {
			return true;
		}
		create(activity, prefKey, messageId, titleId, acceptId, refuseId).show();
		return false;
	}

	public static Dialog create(final Activity activity, final String prefKey, int messageId, int titleId,
			int acceptId, int refuseId) {
		DialogInterface.OnClickListener refuse = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		};
		return new AlertDialog.Builder(activity)
				.setTitle(titleId)
				.setMessage(messageId)
				.setPositiveButton(acceptId, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.getSharedPreferences(PREFERENCES_EULA, Context.MODE_PRIVATE).edit()
								.putBoolean(prefKey, true).commit();
						((OnEulaAgreedTo) activity).onEulaAgreedTo();
					}
				})
				.setNegativeButton(refuseId, refuse)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						activity.finish();
					}
				})
				.create();
	}
}
