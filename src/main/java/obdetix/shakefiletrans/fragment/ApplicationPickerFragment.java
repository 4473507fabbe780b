/*
 * Builds the application list once in onCreate and fills its adapter from a background task while
 * a progress dialog blocks the screen. The same inflated view is handed back on every
 * onCreateView. Short clicks toggle an item's selection in the adapter, and long clicks reach
 * onActionChoosen through the action dialog.
 */
package obdetix.shakefiletrans.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import obdetix.shakefiletrans.R;
import obdetix.shakefiletrans.adapter.ApplicationAdapter;
import obdetix.shakefiletrans.dialog.FileActionDialog;
import obdetix.shakefiletrans.utils.DataManager;

/**
 * Lists installed applications for selection. A long click opens the action dialog with the
 * APP_ACTION set, and only select-all and unselect-all are handled here.
 */
public class ApplicationPickerFragment extends Fragment implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener,
		FileActionDialog.FileActionListener {
	/**
	 * Inflated without a parent in onCreate, so this one view outlives any number of onCreateView
	 * calls.
	 */
	View mParentView;

	ListView mAppsListView;

	ApplicationAdapter mAppAdapter;

	FileActionDialog mActionDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mParentView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_app_picker, null);
		mAppsListView = (ListView) mParentView.findViewById(R.id.appListView);
		mAppsListView.setOnItemClickListener(this);
		mAppsListView.setOnItemLongClickListener(this);
		mAppAdapter = DataManager.getAppsAdapter(getActivity());
		mAppsListView.setAdapter(mAppAdapter);

		// The dialog cannot be cancelled by the user, and onPostExecute is the only place it is
		// dismissed.
		final ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setTitle("Loading applications");
		dialog.setMessage("Please wait...");
		dialog.setCancelable(false);
		dialog.show();
		AsyncTask<Void, Void, Void> loadAppTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Runs off the UI thread. The list is told about the new data only in
				// onPostExecute, which runs back on the UI thread.
				mAppAdapter.loadApps();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				mAppAdapter.notifyDataSetChanged();
				dialog.dismiss();
			}

		};

		loadAppTask.execute(new Void[0]);

		// Dialog when long click + longpress
		mActionDialog = new FileActionDialog(getActivity());
		mActionDialog.setOnFileActionListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A view still attached to an old container cannot be added to a new one, so it is
		// detached first whenever the fragment's view is recreated.
		if (mParentView.getParent() != null) {
			ViewGroup parent = (ViewGroup) mParentView.getParent();
			parent.removeView(mParentView);
		}
		return mParentView;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The position is not recorded, because both actions handled here apply to the whole list.
		mActionDialog.show(FileActionDialog.APP_ACTION);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mAppAdapter.changeSelection(view, position);
	}

	@Override
	public void onActionChoosen(int action) {
		// Any other action code matches no case and is ignored.
		switch (action) {
		case FileActionDialog.ACTION_SELECT_ALL:
			mAppAdapter.selectAll(true);
			break;

		case FileActionDialog.ACTION_UNSELECT_ALL:
			mAppAdapter.selectAll(false);
			break;
		}
	}
}
