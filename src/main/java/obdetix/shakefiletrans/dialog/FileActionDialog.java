/*
 * Shows a list of file actions and sends the numeric code of the tapped entry to a
 * FileActionListener. show(type) picks one of several label arrays for the content type.
 * onItemClick then maps the row position through ACTION_CODES. The dialog closes after a choice or
 * on Cancel, and Cancel does not notify the listener.
 */
package obdetix.shakefiletrans.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import obdetix.shakefiletrans.R;

public class FileActionDialog implements OnItemClickListener, OnClickListener {

	public static final int
		ACTION_SELECT_ALL = 3,
		ACTION_UNSELECT_ALL = 4,
		ACTION_OPEN = 1,
		ACTION_DELETE = 2,
		ACTION_DELETE_SELECTED = 5,
		ACTION_OPEN_SELECTED = 6,
		
		GALLERY_ACTION = 16,
		MUSIC_ACTION = 17,
		APP_ACTION = 18,
		FILE_ACTION = 19;
	
	// Action codes indexed by the position of the chosen entry in the list
	public static final int[] ACTION_CODES = {
		ACTION_SELECT_ALL,
		ACTION_UNSELECT_ALL,
		ACTION_OPEN,
		ACTION_DELETE,
		ACTION_DELETE_SELECTED,
		ACTION_OPEN_SELECTED
	};
	public static final String[] ACTIONS = {
		"Select All","Unselect All","Open","Delete",
		"Delete Selected"
	};
	public static final String[] GALLERY_ACTIONS = {
		"Select All","Unselect All","Open","Delete",
	};
	public static final String[] MUSIC_ACTIONS = {
		"Select All","Unselect All","Open","Delete",
	};
	public static final String[] APP_ACTIONS = {
		"Select All","Unselect All"
	};
	public static final String[] FILE_ACTIONS = {
		"Select All","Unselect All","Open","Delete",
	};
	
	ListView mActionList;
	Activity mActivity;
	Dialog mDialog;
	Button mCancelBtn;
	public FileActionDialog(Activity activity) {
		mActivity = activity;
	}
	public interface FileActionListener{
		void onActionChoosen(int actionCode);
	}
	FileActionListener mListener;
	ArrayAdapter<String> mAdapter;

	public void setOnFileActionListener(FileActionListener listener){
		mListener = listener;
	}
	
	public void show(int type){
		// Does nothing while a dialog is already showing, so a second call cannot replace the list
		// with another type's actions.
		if(mDialog== null || !mDialog.isShowing()){
			mDialog = new Dialog(mActivity);
			mDialog.setContentView(R.layout.dialog_file_action);
			mDialog.setTitle("Select Action");
			mActionList = (ListView) mDialog.findViewById(R.id.fileActionList);
			String[] actions;
			switch (type) {
			case GALLERY_ACTION:
				actions = GALLERY_ACTIONS;
				break;
			case MUSIC_ACTION:
				actions = MUSIC_ACTIONS;
				break;
			case APP_ACTION:
				actions = APP_ACTIONS;
				break;
			case FILE_ACTION:
				actions = FILE_ACTIONS;
				break;
			// Types other than the four named ones fall back to ACTIONS, which is the only array
			// that includes "Delete Selected".
			default:
				actions = ACTIONS; break;
			}
			mAdapter = new ArrayAdapter<String>(mActivity,android.R.layout.simple_list_item_1,actions);
			mActionList.setAdapter(mAdapter);
			mActionList.setOnItemClickListener(this);
			mCancelBtn = (Button) mDialog.findViewById(R.id.cancelFileActionBtn);
			mCancelBtn.setOnClickListener(this);
			mDialog.show();
		}
	}
	public void hide(){
		if(mDialog != null && mDialog.isShowing()){
			mDialog.dismiss();
			// Cleared so the next show() builds a new dialog.
			mDialog = null;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(mListener!= null){
			mListener.onActionChoosen(ACTION_CODES[position]);
		}
		hide();
	}
	@Override
	public void onClick(View v) {
		int id =v.getId();
		switch(id){
		case R.id.cancelFileActionBtn:
			hide();
			break;
		}
	}
	
}
