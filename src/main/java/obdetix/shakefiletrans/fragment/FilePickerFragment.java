/*
 * Browses external storage one folder at a time in a list backed by the FileAdapter from
 * DataManager. Clicking a directory replaces the adapter's items with that directory's contents,
 * while clicking a file toggles its selection. A long click stores the row in mLongClickPos before
 * opening the action dialog. The chosen action then comes back through onActionChoosen and acts on
 * that stored row. Deletions remove the files on disk and then pass the removed paths to
 * DataManager.
 */
package obdetix.shakefiletrans.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import obdetix.shakefiletrans.R;
import obdetix.shakefiletrans.adapter.FileAdapter;
import obdetix.shakefiletrans.dialog.FileActionDialog;
import obdetix.shakefiletrans.utils.DataManager;
import obdetix.shakefiletrans.utils.FileUtils;
import obdetix.shakefiletrans.utils.ObdeTixUtils;

public class FilePickerFragment extends Fragment implements AdapterView.OnItemClickListener, FileActionDialog.FileActionListener,
		AdapterView.OnItemLongClickListener {

	View mParent;
	ListView mListFiles;
	FileAdapter mAdapter;
	TextView mCurrentFolderTxt;

	FileActionDialog mFilecActionDialog;

	/**
	 * Set by onItemLongClick before the dialog opens and read in onActionChoosen, so it must still
	 * point at the same row when the action arrives.
	 */
	private int mLongClickPos;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mParent = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_list_file, null);
		mFilecActionDialog = new FileActionDialog(getActivity());
		mFilecActionDialog.setOnFileActionListener(this);

		init(mParent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// onCreate always sets mParent, and the view is detached from its previous container so it
		// can be returned again.
		if (mParent != null && mParent.getParent() != null) {
			ViewGroup group = (ViewGroup) mParent.getParent();
			group.removeView(mParent);
		}
		return mParent;
	}

	private void init(View view) {
		mListFiles = (ListView) view.findViewById(R.id.listFile);
		mAdapter = DataManager.getFileBrowser();

		mListFiles.setAdapter(mAdapter);
		mListFiles.setOnItemClickListener(this);
		mListFiles.setOnItemLongClickListener(this);

		mCurrentFolderTxt = (TextView) view.findViewById(R.id.currentFolderName);
		// The header starts at the app's external directory, and onItemClick replaces it with each
		// folder entered.
		mCurrentFolderTxt.setText(ObdeTixUtils.getAppExternalDirectory());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FileAdapter.FileWrapper wrapper = (FileAdapter.FileWrapper) mAdapter.getItem(position);
		if (wrapper.isDirectory()) {
			// Old entries are cleared before the new folder's listing is added, so the list holds
			// one folder at a time.
			mAdapter.clear();
			ArrayList<File> files = FileUtils.browsePath(wrapper.getPath());
			// Check if we came from the root
			if (wrapper.getFile().getAbsolutePath().equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
				// No parent folder is passed when the folder entered is the storage root itself.
				// Any other folder passes its parent File along with its files.
				mAdapter.addItems(files, null);
			} else {
				mAdapter.addItems(files, wrapper.getFile().getParentFile());
			}
			mCurrentFolderTxt.setText(wrapper.getPath());
		} else {
			// Files are never opened on a short click; they only flip their selected state.
			mAdapter.changeSelection(view, position);
		}
	}

	@Override
	public void onActionChoosen(int action) {

		// Looked up once from the stored position. The single-delete callback captures this
		// wrapper, so it deletes the row as it was at long-click time.
		final FileAdapter.FileWrapper wrapper = (FileAdapter.FileWrapper) mAdapter.getItem(mLongClickPos);

		switch (action) {
		case FileActionDialog.ACTION_OPEN: // preview
			FileUtils.previewFile(getActivity(), wrapper.getPath());
			break;

		case FileActionDialog.ACTION_DELETE: // delete the selected items plus the long-clicked one
			final ArrayList<FileAdapter.FileWrapper> selectedWrappers = mAdapter.getSelected();
			FileAdapter.FileWrapper touchItem = (FileAdapter.FileWrapper) mAdapter.getItem(mLongClickPos);
			// The long-clicked item is added only if it is not already selected, so it is not
			// listed twice. For example, two selected files plus an unselected long-clicked third
			// gives three deletions.
			if (!touchItem.isSelected) {
				selectedWrappers.add(touchItem);
			}
			AlertDialog.Builder deleteMultiBuilder = new AlertDialog.Builder(getActivity());
			deleteMultiBuilder.setNegativeButton("Cancel", null);
			deleteMultiBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Each path is recorded as its file is deleted, and then all paths go to
					// DataManager in one call.
					String[] filenames = new String[selectedWrappers.size()];
					for (int i = 0; i < selectedWrappers.size(); i++) {
						filenames[i] = selectedWrappers.get(i).getPath();
						FileUtils.deleteFile(getActivity(), filenames[i]);
					}
					DataManager.removeFilenames(filenames);
					dialog.dismiss();
				}
			});
			deleteMultiBuilder.setTitle("Confirm");
			// With more than one item a general message is shown; otherwise the first item's path
			// is named.
			if (selectedWrappers.size() > 1)
				deleteMultiBuilder.setMessage("Are you sure you want to delete all selected items?");
			else
				deleteMultiBuilder.setMessage("Are you sure you want to delete " + selectedWrappers.get(0).getPath());
			deleteMultiBuilder.show();
			break;

		case FileActionDialog.ACTION_DELETE_SELECTED: // delete only the long-clicked item
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setNegativeButton("Cancel", null);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					FileUtils.deleteFile(getActivity(), wrapper.getPath());
					DataManager.removeFilenames(new String[] { wrapper.getPath() });
					dialog.dismiss();
				}
			});
			builder.setTitle("Confirm");
			builder.setMessage("Are you sure your want to delete " + wrapper.getPath());
			builder.show();
			break;

		case FileActionDialog.ACTION_SELECT_ALL:
			// Select-all goes through DataManager with OTHER_DATA rather than calling this
			// fragment's adapter directly.
			DataManager.selectAll(DataManager.OTHER_DATA, true);
			break;

		case FileActionDialog.ACTION_UNSELECT_ALL:
			DataManager.selectAll(DataManager.OTHER_DATA, false);
			break;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Saved before the dialog is shown, because the action callback has no position of its
		// own.
		mLongClickPos = position;
		mFilecActionDialog.show(FileActionDialog.FILE_ACTION);
		return true;
	}
}
