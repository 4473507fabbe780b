package obdetix.shakefiletrans.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import obdetix.shakefiletrans.R;
import obdetix.shakefiletrans.utils.ObdeTixUtils;

/**
 * Shows a transfer progress dialog with a bar, a percent label and a "sent/total" size label. The
 * title, message, cancel text and cancel listener are collected through chained setters and
 * applied when show() builds the AlertDialog. The setProgress methods write to views that show()
 * binds, so show() must be called before them.
 */
public class FileSendingDialog {
	AlertDialog mDialog;
	TextView mPercentTxv, mFileSizeTxv;
	ProgressBar mProgressBar;
	public String mTitle, mMessage;
	String mCancelBtnStr;
	DialogInterface.OnClickListener mOnCancelDialog;
	Activity mAct;
	public long mFileSize;
	public FileSendingDialog(Activity act) {
		mAct = act;
	}
	public FileSendingDialog setTitle(String title){
		mTitle = title;
		return this;
	}
	/**
	 * Unlike the title and cancel button, the message is also pushed to a dialog that is already
	 * showing.
	 */
	public FileSendingDialog setMessage(String message){
		mMessage = message;
		if(mDialog != null){
			mDialog.setMessage(message);
		}
		return this;
	}
	public FileSendingDialog setCancelButton(String text){
		mCancelBtnStr = text;
		return this;
	}
	public FileSendingDialog setOnCancelListener(DialogInterface.OnClickListener listener){
		mOnCancelDialog = listener;
		return this;
	}
	/**
	 * Stored as the total and formatted into the size label by the two-argument setProgress.
	 */
	public void setFileSize(long fileSize){
		mFileSize=fileSize;
	}
	/**
	 * The percent label mirrors the value, so a progress of 40 reads "40%".
	 */
	public void setProgress(int progress){
		mProgressBar.setProgress(progress);
		mPercentTxv.setText(progress+"%");
	}
	public void setProgress(int progress, long currentFileSize){
		setProgress(progress);
		String currentSize = ObdeTixUtils.getFileSizeString(currentFileSize);
		String fileSize = ObdeTixUtils.getFileSizeString(mFileSize);
		mFileSizeTxv.setText(currentSize+"/"+fileSize);
		mPercentTxv.setText(progress+"%");
	}
	public void show(){
		// dismiss() keeps the reference, so a dismissed dialog is seen as not showing and show()
		// builds a new one with fresh views.
		if(mDialog == null || !mDialog.isShowing()){
			View view = LayoutInflater.from(mAct).inflate(R.layout.file_sending_dialog,null);
			mProgressBar = (ProgressBar) view.findViewById(R.id.sendingProgress);
			mPercentTxv = (TextView) view.findViewById(R.id.sendingPercentTxv);
			mFileSizeTxv = (TextView) view.findViewById(R.id.sendingSizeTxv);
			AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
			builder.setView(view);
			builder.setTitle(mTitle);
			builder.setMessage(mMessage);
			builder.setNegativeButton(mCancelBtnStr, mOnCancelDialog);
			mDialog = builder.create();
			mDialog.show();
		}
	}
	public void dismiss(){
		if(mDialog != null && mDialog.isShowing()){
			mDialog.dismiss();
		}
	}
}
