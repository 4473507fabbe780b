/*
 * Lets the user pick a sort key for a content type and, except for the gallery, an ascending or
 * descending order, then passes type, key and order to a SortActionListener. show(type) stores the
 * type and its key labels in fields that the click handlers read later. Choosing a key closes the
 * key list, and for non-gallery types a second single-choice dialog delivers the callback when an
 * order is tapped.
 */
package obdetix.shakefiletrans.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import obdetix.shakefiletrans.R;

public class SortActionDialog implements OnItemClickListener, OnClickListener {

	public static final int GALLERY_TYPE = 1,
			MUSIC_TYPE =2,
			APPLICATION_TYPE = 3,
			FILE_TYPE = 4;
	
	public static final String[]
			GALLERY_ACTION = {
				"Timeline","All"
			},
			MUSIC_ACTION = {
				"Title","Artist","Size"
			},
			APPLICATION_ACTION = {
				"Name","Size"
			},
			FILE_ACTION = {
				"Name","Size"
			},
			SORT_TYPE = {
				"Ascending","Descending"
			};	
	
	String[] mActions;
	ListView mActionList;
	Activity mActivity;
	Dialog mDialog;
	Button mCancelBtn;
	int mType;
	public SortActionDialog(Activity act) {
		mActivity = act;
	}
	public interface SortActionListener{
		void onAction(int type, String sortType, String order);
	}
	SortActionListener mListener;
	ArrayAdapter<String> mAdapter;

	public void setOnSortListener(SortActionListener listener){
		mListener = listener;
	}
	
	/**
	 * An unknown type returns before any state changes, so the previous type and labels are kept
	 * and no dialog opens.
	 */
	public void show(int type){
		switch (type) {
		case GALLERY_TYPE:
			mType = type;
			mActions = GALLERY_ACTION;
			break;
		case MUSIC_TYPE:
			mType = type;
			mActions = MUSIC_ACTION;
			break;
		case APPLICATION_TYPE:
			mType = type;
			mActions = APPLICATION_ACTION;
			break;
		case FILE_TYPE:
			mType = type;
			mActions = FILE_ACTION;
			break;
		default:return ;
		}
		// The type and labels are updated before this check, so a call while the dialog is open
		// changes the fields but not the list already on screen.
		if(mDialog== null || !mDialog.isShowing()){
			mDialog = new Dialog(mActivity);
			mDialog.setContentView(R.layout.dialog_file_action);
			mDialog.setTitle("Select Action");
			mActionList = (ListView) mDialog.findViewById(R.id.fileActionList);
			
			mAdapter = new ArrayAdapter<String>(mActivity,android.R.layout.simple_list_item_1,mActions);
			mActionList.setAdapter(mAdapter);
			mActionList.setOnItemClickListener(this);
			mCancelBtn = (Button) mDialog.findViewById(R.id.cancelFileActionBtn);
			mCancelBtn.setOnClickListener(this);
			mDialog.show();
		}
	}
	public void showOrderDialog(){}
	
	public void hide(){
		if(mDialog != null && mDialog.isShowing()){
			mDialog.dismiss();
			mDialog = null;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		// Gallery sorting has no order choice; other types ask for ascending/descending
		if(mType == GALLERY_TYPE){
			if(mListener!= null){
				// Gallery sorting always reports "Ascending" as its order.
				mListener.onAction(mType,mActions[position],SORT_TYPE[0]);
			}
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle("Choose Order");
			// No order is preselected; the callback runs only when an order is tapped, using the
			// key position captured from the outer click.
			builder.setSingleChoiceItems(SORT_TYPE, -1, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(mListener!= null){
						mListener.onAction(mType, mActions[position], SORT_TYPE[which]);
					}
					dialog.dismiss();
				}
			});
			builder.show();
		}
		// The key list closes right away, while the order dialog, if any, stays open on its own.
		hide();
	}
	@Override
	public void onClick(View v) {
		// The cancel button is the only registered view, so any click simply closes the dialog
		// without notifying the listener.
		hide();
	}
	
}
