/*
 * Shows photos and videos in a grid, with a timeline list as an alternate view whose rows narrow
 * the grid to one group. onCreate configures the static image loader before init, because init
 * passes that loader to both adapters and to the scroll listener. Items are read on a worker
 * thread and posted back through mHandler to the UI thread. There they fill both adapters and hide
 * the progress bar. Long clicks store a position and open the action dialog, and the choice
 * returns through onActionChoosen. toggleView, showTimeline and isSubGridViewShowing let callers
 * switch between the views or ask which one is showing.
 */
package obdetix.shakefiletrans.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;

import obdetix.shakefiletrans.R;
import obdetix.shakefiletrans.ViewGalleryDetailActivity;
import obdetix.shakefiletrans.adapter.GalleryAdapter;
import obdetix.shakefiletrans.adapter.TimelineAdapter;
import obdetix.shakefiletrans.dialog.FileActionDialog;
import obdetix.shakefiletrans.dialog.SortActionDialog;
import obdetix.shakefiletrans.utils.DataManager;
import obdetix.shakefiletrans.utils.FileUtils;
import obdetix.shakefiletrans.utils.ObdeTixUtils;
import obdetix.shakefiletrans.utils.VideoThumbailImageDecoder;

public class GalleryPickerFragment extends Fragment implements FileActionDialog.FileActionListener {

	View mParentView;
	ProgressBar mLoadingProgressBar;
	GridView mGridView;
	GalleryAdapter mAdapter;

	ListView mTimelineList;
	TimelineAdapter mTimelineAdapter;

	FileActionDialog mFileActionDialog;

	/**
	 * Written by the grid's long-click listener and read in onActionChoosen to find the item the
	 * action applies to.
	 */
	private int mLongClickPos;

	Handler mHandler;

	/**
	 * Public and static, and set by initImageLoader to the library's singleton from
	 * ImageLoader.getInstance, so every instance of this fragment configures the same loader.
	 */
	public static ImageLoader mImageLoader;

	AdapterView.OnItemClickListener mTimelineItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The clicked timeline row carries the indexes of its group. The grid is narrowed to
			// those indexes and labelled with the group title, and then the timeline is swapped
			// out for the grid.
			TimelineAdapter.TimelineItem item = (TimelineAdapter.TimelineItem) mTimelineAdapter.getItem(position);
			mAdapter.setSubSet(item.mIndexList);
			mAdapter.mDisplayTimeline = item.timelineTitle;
			mTimelineList.setVisibility(View.GONE);
			mGridView.setVisibility(View.VISIBLE);
			mAdapter.notifyDataSetChanged();
		}
	};

	AdapterView.OnItemClickListener mMultiItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View convertView, int position, long id) {
			mAdapter.changeSelection(convertView, position);
		}
	};
	AdapterView.OnItemLongClickListener mMultiItemLongListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> adapter, View convertView, int position, long id) {
			// The position is stored before the dialog appears, since onActionChoosen receives
			// only the action code.
			mLongClickPos = position;
			mFileActionDialog.show(FileActionDialog.GALLERY_ACTION);
			return true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mParentView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_list_photo_video, null);

		mFileActionDialog = new FileActionDialog(getActivity());
		mFileActionDialog.setOnFileActionListener(this);
		// Must come before init, which hands mImageLoader to the adapters and the scroll listener.
		initImageLoader();
		init(mParentView);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mParentView != null && mParentView.getParent() != null) {
			ViewGroup group = (ViewGroup) mParentView.getParent();
			group.removeView(mParentView);
		}
		return mParentView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void init(View parent) {
		// Created on the thread running onCreate, the main thread, so runnables posted to it from
		// the worker thread below run on the UI thread.
		mHandler = new Handler();
		mGridView = (GridView) parent.findViewById(R.id.gridGallery);
		mAdapter = DataManager.getGalleryAdapter(getActivity(), mImageLoader);

		mGridView.setAdapter(mAdapter);
		mGridView.setNumColumns(ObdeTixUtils.getGalleryColumns(getActivity()));
		// The library listener pauses image loading while the grid is scrolled and while it is
		// flung, and resumes it when scrolling stops.
		PauseOnScrollListener listener = new PauseOnScrollListener(mImageLoader, true, true, null);
		mGridView.setOnScrollListener(listener);
		mGridView.setOnItemClickListener(mMultiItemListener);
		mGridView.setOnItemLongClickListener(mMultiItemLongListener);
		mAdapter.setMultipleSelect(true);

		// Must run before the loader thread starts, because the runnable it posts uses
		// mTimelineAdapter.
		initTimeline();

		mLoadingProgressBar = (ProgressBar) parent.findViewById(R.id.loadingGallery);
		mLoadingProgressBar.setVisibility(View.VISIBLE);

		new Thread() {
			@Override
			public void run() {
				// Gives this worker thread a Looper of its own, so that Looper.myLooper() below
				// returns one rather than null.
				Looper.prepare();
				// Items are read on this worker thread. The adapters are only touched inside the
				// posted runnable, on the UI thread.
				final ArrayList<GalleryAdapter.GalleryItem> items = mAdapter.getGalleryItems();
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// The grid and the timeline receive the same list of items: the grid
						// through addAll and the timeline through loadItems.
						mAdapter.checkNewVideo(items);
						mLoadingProgressBar.setVisibility(View.GONE);
						mAdapter.addAll(items);
						mTimelineAdapter.loadItems(items);
						mTimelineAdapter.notifyDataSetChanged();
					}
				});
				// nothing more comes to this thread: its loop ends at once and the thread with it
				Looper.myLooper().quit();
				Looper.loop();
			}
		}.start();

	}

	private void initTimeline() {
		mTimelineList = (ListView) mParentView.findViewById(R.id.listTimeline);
		mTimelineList.setOnItemClickListener(mTimelineItemListener);
		mTimelineList.setDivider(null);
		mTimelineList.setDividerHeight(0);
		mTimelineAdapter = DataManager.getTimelineAdapter(getActivity(), mImageLoader);
		mTimelineList.setAdapter(mTimelineAdapter);
	}

	public void toggleView(String action) {
		// The first GALLERY_ACTION entry shows the timeline. Any other string rebuilds the full
		// index list and shows the whole grid labelled All. action must not be null, since equals
		// is called on it.
		if (action.equals(SortActionDialog.GALLERY_ACTION[0])) {
			mTimelineList.setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.GONE);
		} else {
			mTimelineList.setVisibility(View.GONE);
			mGridView.setVisibility(View.VISIBLE);
			mAdapter.construcIndexList();
			mAdapter.mDisplayTimeline = "All";
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Only swaps visibility, so a grid already narrowed to a timeline group keeps that subset.
	 */
	public void showTimeline(boolean show) {
		if (show) {
			mTimelineList.setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.GONE);
		} else {
			mTimelineList.setVisibility(View.GONE);
			mGridView.setVisibility(View.VISIBLE);
		}
	}

	public boolean isSubGridViewShowing() {
		// True when the grid is visible and the adapter's count is below the size of its full data
		// list. For example, a count of 12 against 40 items gives true, and 40 of 40 gives false.
		return mGridView.getVisibility() == View.VISIBLE && mAdapter.getCount() < mAdapter.getData().size();
	}

	private void initImageLoader() {
		// The cache folder sits at the root of external storage and is created if it does not
		// exist yet.
		String cache_dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.shakefiletransfer";
		File f = new File(cache_dir);
		f.mkdirs();
		File cacheDir = StorageUtils.getOwnCacheDirectory(getActivity(), cache_dir);
		// Images are cached on disc, scaled to exactly fit their target, and decoded as RGB_565,
		// which takes 2 bytes per pixel instead of 4 for ARGB_8888.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// Three loader threads take the newest request first (LIFO), so images just scrolled into
		// view load before older queued ones. Decoding goes through VideoThumbailImageDecoder,
		// which is given the library's base decoder.
		ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(getActivity()).defaultDisplayImageOptions(defaultOptions)
				.discCache(new UnlimitedDiscCache(cacheDir)).threadPoolSize(3).tasksProcessingOrder(QueueProcessingType.LIFO)
				.imageDecoder(new VideoThumbailImageDecoder(getActivity(), new BaseImageDecoder(false)));

		ImageLoaderConfiguration config = builder.build();
		mImageLoader = ImageLoader.getInstance();
		mImageLoader.init(config);
	}

	@Override
	public void onActionChoosen(int action) {

		// Looked up before the switch. The single-delete callback captures filename, so it deletes
		// the item that was long-clicked.
		final GalleryAdapter.GalleryItem item = mAdapter.getItem(mLongClickPos);
		final String filename = item.sdcardPath;
		switch (action) {
		case FileActionDialog.ACTION_OPEN: // preview the long-clicked item
			Intent intent = new Intent(getActivity(), ViewGalleryDetailActivity.class);
			// The detail view gets the long-click position as its start. ACTION_OPEN_SELECTED sends no
			// extra.
			intent.putExtra("DATA", mLongClickPos);
			getActivity().startActivity(intent);
			break;

		case FileActionDialog.ACTION_OPEN_SELECTED: // open the detail view without a start position
			Intent intent1 = new Intent(getActivity(), ViewGalleryDetailActivity.class);
			getActivity().startActivity(intent1);
			break;

		case FileActionDialog.ACTION_DELETE: // delete the selected items plus the long-clicked one
			final ArrayList<GalleryAdapter.GalleryItem> selectedWrappers = mAdapter.getSelected();
			GalleryAdapter.GalleryItem touchItem = mAdapter.getItem(mLongClickPos);
			// Added only if not already selected, so the same path is not deleted twice.
			if (!touchItem.isSelected) {
				selectedWrappers.add(touchItem);
			}
			AlertDialog.Builder deleteMultiBuilder = new AlertDialog.Builder(getActivity());
			deleteMultiBuilder.setNegativeButton("Cancel", null);
			deleteMultiBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// For each path the thumbnail is deleted before the file itself, and
					// afterwards all paths are handed to DataManager in one call.
					String[] filenames = new String[selectedWrappers.size()];
					for (int i = 0; i < selectedWrappers.size(); i++) {
						filenames[i] = selectedWrappers.get(i).sdcardPath;
						FileUtils.deleteThumbnailFile(getActivity(), filenames[i]);
						FileUtils.deleteFile(getActivity(), filenames[i]);
					}
					DataManager.removeFilenames(filenames);
					dialog.dismiss();
				}
			});
			deleteMultiBuilder.setTitle("Confirm");
			// A general message is shown for several items; otherwise the first item's path is
			// named.
			if (selectedWrappers.size() > 1)
				deleteMultiBuilder.setMessage("Are you sure you want to delete all selected items?");
			else
				deleteMultiBuilder.setMessage("Are you sure you want to delete " + selectedWrappers.get(0).sdcardPath);
			deleteMultiBuilder.show();
			break;

		case FileActionDialog.ACTION_DELETE_SELECTED: // delete only the long-clicked item
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setNegativeButton("Cancel", null);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.e("Dev", "Delete file " + filename);
					// The thumbnail is removed along with the file, as in the multi-delete path.
					FileUtils.deleteThumbnailFile(getActivity(), filename);
					FileUtils.deleteFile(getActivity(), filename);
					DataManager.removeFilenames(new String[] { filename });
					dialog.dismiss();
				}
			});
			builder.setTitle("Confirm");
			builder.setMessage("Are you sure your want to delete " + filename);
			builder.show();
			break;

		case FileActionDialog.ACTION_SELECT_ALL:
			// Select-all for gallery items goes through DataManager with PHOTO_DATA rather than
			// calling mAdapter directly.
			DataManager.selectAll(DataManager.PHOTO_DATA, true);
			break;

		case FileActionDialog.ACTION_UNSELECT_ALL:
			DataManager.selectAll(DataManager.PHOTO_DATA, false);
			break;
		}
	}
}
