/*
 * Shows the device's audio files in a list, lets the user toggle rows with a tap, and acts on a
 * long-pressed row through a file action dialog. The view is inflated once in onCreate and handed
 * back from onCreateView on each call, so the list and its adapter outlive view recreation. Audio
 * entries are fetched on a worker thread and posted back to the main thread through a Handler
 * before the adapter is filled. onItemLongClick stores the row position in mLongClickPos and opens
 * the dialog, and onActionChoosen later reads that position, so a long press must come before any
 * action.
 */
package obdetix.shakefiletrans.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import obdetix.shakefiletrans.R;
import obdetix.shakefiletrans.adapter.AudioAdapter;
import obdetix.shakefiletrans.dialog.FileActionDialog;
import obdetix.shakefiletrans.utils.DataManager;
import obdetix.shakefiletrans.utils.FileUtils;

public class MusicPickerFragment extends Fragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, FileActionDialog.FileActionListener {
	ListView mListView;
	AudioAdapter mAdapter;
	View mParent;

	/**
	 * Position of the last long-pressed row; it is set only by onItemLongClick and read when the
	 * dialog reports the chosen action.
	 */
	private int mLongClickPos;
	Handler mHandler;
	FileActionDialog mFileActionDialog;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflated with no parent so the same view can be attached to whichever container
		// onCreateView is later given.
		mParent = LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_list_audio, null);
		mFileActionDialog = new FileActionDialog(getActivity());
		mFileActionDialog.setOnFileActionListener(this);
		init(mParent);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// detach the cached view from its previous parent before reuse
		if (mParent != null) {
			if (mParent.getParent() != null) {
				ViewGroup group = (ViewGroup) mParent.getParent();
				group.removeView(mParent);
			}
		}
		return mParent;
	}

	public void onDestroy() {
		super.onDestroy();
	}

	private void init(View parent) {
		mListView = (ListView) parent.findViewById(R.id.listAudio);
		mAdapter = DataManager.getAudioAdapter(getActivity());
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		// Created here on the thread that runs onCreate, so runnables posted from the worker
		// thread run on that thread's looper, where the adapter can be touched.
		mHandler = new Handler();
		Thread t = new Thread() {
			public void run() {
				// getAudios runs off the main thread, and its list reaches the adapter only inside
				// the posted runnable.
				final ArrayList<AudioAdapter.AudioItem> items = mAdapter.getAudios();
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// An empty result shows a toast while the screen is still there, but
						// addItems is still called with the empty list.
						if (items.size() == 0 && getActivity() != null) {
							Toast.makeText(getActivity(),
									"Can not load music", Toast.LENGTH_SHORT)
									.show();
						}
						mAdapter.addItems(items);
					}
				});
			}
		};
		t.start();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		mAdapter.changeSelection(view, position);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		mLongClickPos = position;
		mFileActionDialog.show(FileActionDialog.MUSIC_ACTION);
		return true;
	}

	@Override
	public void onActionChoosen(int action) {
		// Uses the position saved by the last long press, not the current selection.
		AudioAdapter.AudioItem item = (AudioAdapter.AudioItem) mAdapter.getItem(mLongClickPos);
		final String filename = item.sdcardPath;
		switch (action) {
		case FileActionDialog.ACTION_OPEN:
			FileUtils.previewFile(getActivity(), filename);
			break;
		case FileActionDialog.ACTION_DELETE:
			// The delete list starts from the selected rows, and the pressed row is appended when
			// it is not selected, so deleting works even when nothing else is chosen.
			final ArrayList<AudioAdapter.AudioItem> selectedWrappers = mAdapter.getSelectedItems();
			final AudioAdapter.AudioItem touchItem = (AudioAdapter.AudioItem) mAdapter
			.getItem(mLongClickPos);
			if (!touchItem.isSelected) {
				selectedWrappers.add(touchItem);
			}
			AlertDialog.Builder deleteMultiBuilder = new AlertDialog.Builder(
					getActivity());
			deleteMultiBuilder.setNegativeButton("Cancel", null);
			deleteMultiBuilder.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						// Each file is deleted one by one, then all of the paths are removed from
						// DataManager in one call.
						public void onClick(DialogInterface dialog, int which) {
							String[] filenames = new String[selectedWrappers
									.size()];
							for (int i = 0; i < selectedWrappers.size(); i++) {
								filenames[i] = selectedWrappers.get(i).sdcardPath;
								FileUtils.deleteFile(getActivity(), filenames[i]);
							}
							DataManager.removeFilenames(filenames);
							dialog.dismiss();
						}
					});
			deleteMultiBuilder.setTitle("Confirm");
			// More than one entry gets a generic message; otherwise the single entry's path is
			// shown.
			if(selectedWrappers.size() > 1) {
			deleteMultiBuilder.setMessage("Are you sure you want to delete all "
					+ "selected items?");
			}
			else {
				deleteMultiBuilder.setMessage("Are you sure you want to delete "
						+ selectedWrappers.get(0).sdcardPath);
			}
			deleteMultiBuilder.show();
			break;
		case FileActionDialog.ACTION_SELECT_ALL:
			// Select all and unselect all set or clear every row through DataManager. They do not
			// depend on the long-pressed row.
			DataManager.selectAll(DataManager.AUDIO_DATA, true);
			break;
		case FileActionDialog.ACTION_UNSELECT_ALL:
			DataManager.selectAll(DataManager.AUDIO_DATA, false);
			break;
		case FileActionDialog.ACTION_DELETE_SELECTED:
			// This deletes only the long-pressed file and ignores any other selection.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setNegativeButton("Cancel", null);
			builder.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							FileUtils.deleteFile(getActivity(), filename);
							DataManager.removeFilenames(new String[] { filename });
							dialog.dismiss();
						}
					});
			builder.setTitle("Confirm");
			builder.setMessage("Are you sure your want to delete " + filename);
			builder.show();
			break;
		}
	}

}
