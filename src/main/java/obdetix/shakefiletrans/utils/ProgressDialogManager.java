/*
 * Builds three kinds of progress dialog without showing them: an indeterminate waiting dialog, a
 * horizontal bar for a connection with a given maximum, and the app's own file-sending dialog.
 * Each is not cancelable by back or outside touch, so its Cancel button and listener are the way
 * out.
 */
package obdetix.shakefiletrans.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;

import obdetix.shakefiletrans.dialog.FileSendingDialog;

public class ProgressDialogManager {
	public static ProgressDialog makeWaitingDialog(Context context, String title,String message, OnClickListener listener) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		dialog.setTitle(title);
		dialog.setCancelable(false);
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", listener);
		return dialog;
	}
	
	public static ProgressDialog makeProgressConnectionDialog(Context context, String title,String message,int maxProgress, OnClickListener cancelListener) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		// Later setProgress values are measured against this maximum.
		dialog.setMax(maxProgress);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setCancelable(false);
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", cancelListener);
		return dialog;
	}
	
	public static FileSendingDialog makeProgressSendingDialog(Activity activity, String title,String message, OnClickListener cancelListener) {
		FileSendingDialog dialog = new FileSendingDialog(activity);
		// The setters chain because each returns the dialog.
		dialog.setTitle(title)
		.setMessage(message)
		.setCancelButton("Cancel")
		.setOnCancelListener(cancelListener);
		return dialog;
	}

}
