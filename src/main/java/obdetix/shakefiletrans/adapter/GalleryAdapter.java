/*
 * Backs a GridView of the device's images and videos. getGalleryItems reads both media-store
 * cursors through FileUtils, skips images inside the thumbnail folder, and sorts newest first by
 * file modification time. The full list lives in data, while mIndexList holds the grid's positions
 * into it; getCount, getItem and getView all go through mIndexList, so a timeline filter only
 * swaps indexes. Image loads start in getView only while mScrollStopped is true; otherwise a
 * placeholder is shown and updateImage later loads the holders it receives.
 */
package obdetix.shakefiletrans.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.FontAwesomeText;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import obdetix.shakefiletrans.R;
import obdetix.shakefiletrans.utils.DataManager;
import obdetix.shakefiletrans.utils.FileUtils;
import obdetix.shakefiletrans.utils.ObdeTixUtils;

public class GalleryAdapter extends BaseAdapter {

	/**
	 * One media entry. dateAdded holds seconds, taken from the file's modification time, and is
	 * the sort key; getView prefers a non-null thumnailPath over looking up a resize file.
	 */
	public static class GalleryItem {
		public boolean isSelected;
		public String sdcardPath;
		public long size;
		public long dateAdded;
		public String thumnailPath;
		public String bucketName;
		public String displayName;
		public boolean isVideo;
		public boolean isReceiving;
	}

	/**
	 * Cached child views of one grid cell, stored as the cell's tag. mPosition is -1 on a freshly
	 * inflated cell until getView finishes binding it; updateImage skips holders whose mLoaded is
	 * true.
	 */
	public class ViewHolder {
		ImageView imgQueue;
		FontAwesomeText mVideoText;
		ProgressBar mProgressBar;
		FontAwesomeText mSelectionMark;
		boolean mLoaded;
		int mPosition;
		
	}

	/**
	 * Drives the cell's progress bar and image for one displayImage call, writing into the holder
	 * captured when the load began.
	 */
	public class GalleryImageLoadingListener implements ImageLoadingListener {

		ViewHolder holder;
		int position;

		public GalleryImageLoadingListener(ViewHolder holder, int position)
		{
			this.holder = holder;
			this.position = position;
		}
		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			Log.e("GalleryAdapter", "Cancel loading "+imageUri);
			holder.mProgressBar.setVisibility(View.GONE);
			holder.mLoaded = false;
			
		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			holder.mProgressBar.setVisibility(View.GONE);

			// The bitmap is written back through FileUtils.saveBitmap only when the loaded URI is
			// not already a resize file, so a resized copy is not saved again.
			if(!FileUtils.isResizeFilename(mContext, imageUri))
				FileUtils.saveBitmap(mContext, loadedImage, imageUri);
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			holder.imgQueue.setImageResource(R.drawable.no_media);
			holder.mProgressBar.setVisibility(View.GONE);
			// Each listed failure type shows its own toast; a type not listed shows none, though
			// the no_media image is still set.
			switch (failReason.getType()) {
			case IO_ERROR:
				Toast.makeText(mContext, "Input/Output error", Toast.LENGTH_SHORT).show();
				break;
			case DECODING_ERROR:
				Toast.makeText(mContext, "Image can't be decoded", Toast.LENGTH_SHORT).show();
				break;
			case NETWORK_DENIED:
				Toast.makeText(mContext, "Downloads are denied", Toast.LENGTH_SHORT).show();
				break;
			case OUT_OF_MEMORY:
				Toast.makeText(mContext, "Out Of Memory error", Toast.LENGTH_SHORT).show();
				break;
			case UNKNOWN:
				Toast.makeText(mContext, "Unknown error", Toast.LENGTH_SHORT).show();
				break;
			}
			
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			holder.imgQueue.setImageResource(R.drawable.loading_file);
			holder.mProgressBar.setVisibility(View.VISIBLE);
		}
		
	}

	/**
	 * Full item list; grid positions never index it directly, only through mIndexList.
	 */
	private ArrayList<GalleryItem> data = new ArrayList<GalleryItem>();
	private LayoutInflater inflater = null;
	private boolean isActionMultiplePick;
	GridView mGridView;
	ImageLoader imageLoader;
	/**
	 * Gates image loading in getView. updateImage sets it back to true after loading the holders
	 * it is given.
	 */
	public boolean mScrollStopped;
	ImageSize mImageSize;
	ArrayList<ViewHolder> mRecycledHolders;
	HashMap<String, Bitmap> mCachedBitmaps;

	/**
	 * Maps grid position to index in data, e.g. [0, 2] shows data items 0 and 2 as grid cells 0
	 * and 1.
	 */
	public ArrayList<Integer> mIndexList;
	Activity mContext;
	/**
	 * "All" means every item; any other value is matched as a TimelineAdapter title in reload and
	 * compared with "Today" in add.
	 */
	public String mDisplayTimeline;

	public GalleryAdapter(Activity context, ImageLoader imgLoader) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = imgLoader;
		mContext = context;
		mImageSize = new ImageSize(64, 64);
		mScrollStopped = true;
		mRecycledHolders = new ArrayList<ViewHolder>();
		mCachedBitmaps = new HashMap<String, Bitmap>();
		mIndexList = new ArrayList<Integer>();
		mDisplayTimeline = "All";
	}

	public ArrayList<GalleryItem> getGalleryItems() {
		ArrayList<GalleryItem> items = new ArrayList<GalleryItem>();
		String tmpFolder = FileUtils.getThumbnailFolder(mContext);
		
		//Get images
		Cursor cursor = FileUtils.getImages(mContext);

		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				GalleryItem item = new GalleryItem();
				int dataColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				item.sdcardPath = cursor.getString(dataColumnIndex);
				// Images stored under the app's thumbnail folder are skipped, so saved thumbnails
				// never show as gallery items. The video loop has no such filter.
				if(item.sdcardPath.contains(tmpFolder))
					continue;
				
				int sizeCloumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
				item.size = cursor.getLong(sizeCloumnIndex);
				int dateAddedColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
				item.dateAdded = cursor.getLong(dateAddedColumnIndex);
				// The DATE_ADDED value just read is replaced by lastModified in seconds;
				// File.lastModified gives 0 for a missing file, which sorts that item last.
				item.dateAdded = new File(item.sdcardPath).lastModified()/1000;
				int bucketNameColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
				item.bucketName = cursor.getString(bucketNameColumnIndex);

				int displayColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
				item.displayName = cursor.getString(displayColumnIndex);
				
				items.add(item);
			}
		}

		//Get video
		cursor = FileUtils.getVideos(mContext);

		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				GalleryItem item = new GalleryItem();
				int dataColumnIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
				item.sdcardPath = cursor.getString(dataColumnIndex);
				item.isVideo = true;
				int sizeCloumnIndex = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);
				item.size = cursor.getLong(sizeCloumnIndex);
				int dateAddedColumnIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);
				item.dateAdded = cursor.getLong(dateAddedColumnIndex);
				item.dateAdded = new File(item.sdcardPath).lastModified()/1000;
				int bucketNameColumnIndex = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
				item.bucketName = cursor.getString(bucketNameColumnIndex);

				int displayColumnIndex = cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
				item.displayName = cursor.getString(displayColumnIndex);
				items.add(item);
			}
		}

		Collections.sort(items, new Comparator<GalleryItem>() {

			@Override
			public int compare(GalleryItem lhs, GalleryItem rhs) {
				// Descending order: rhs 1700 and lhs 1600 return 100, so the newer rhs comes
				// before lhs.
				return (int) (rhs.dateAdded - lhs.dateAdded);
			}

		});
		return items;
	}

	/**
	 * Identity mapping over data, e.g. 3 items give [0, 1, 2].
	 */
	public void construcIndexList()
	{
		mIndexList.clear();
		for(int i = 0; i < data.size(); i++)
			mIndexList.add(i);
	}
	
	public void reload()
	{
		ArrayList<GalleryItem> items = getGalleryItems();
		reload(items);
	}

	/**
	 * Replaces data, refreshes the shared TimelineAdapter from it, then rebuilds mIndexList. If no
	 * timeline title matches mDisplayTimeline, mIndexList keeps its previous contents. Does not
	 * call notifyDataSetChanged.
	 */
	public void reload(ArrayList<GalleryItem> items) {

		data.clear();
		data.addAll(items);
		
		// DataManager's TIMELINE_DATA must hold a TimelineAdapter, or this cast fails. It is
		// rebuilt from the new data before any timeline indexes are read.
		TimelineAdapter adapter = (TimelineAdapter)DataManager.getData(DataManager.TIMELINE_DATA);
		adapter.loadItems(getData());
		if(mDisplayTimeline.equalsIgnoreCase("All"))
			construcIndexList();
		else
		{
			adapter.loadItems(getData());
			TimelineAdapter.TimelineItem item = adapter.getTimelineItemFromTitle(mDisplayTimeline);
			if(item!=null)
			{
				mIndexList.clear();
				mIndexList.addAll(item.mIndexList);
			}
		}
		
	}

	public void setMultipleSelect(boolean multiple) {
		isActionMultiplePick = multiple;
	}

	public ArrayList<GalleryItem> getData() {
		return data;
	}
	
	/**
	 * Iterates grid positions, so only items visible under the current index list change, whereas
	 * isAllSelected checks all of data.
	 */
	public void selectAll(boolean selection)
	{
		for(int i=0;i < getCount(); i++)
		{
			GalleryItem item = getItem(i);
			item.isSelected = selection;
		}
		notifyDataSetChanged();
	}

	/**
	 * Starts loads for holders not yet loaded, using the resize file when FileUtils has one and
	 * the original path otherwise. Each holder's item comes from its mPosition as set by getView.
	 */
	public void updateImage(ArrayList<ViewHolder> listholders)
	{
		for(ViewHolder holder : listholders)
		{
			if(holder!= null)
			{
				GalleryItem item = getItem(holder.mPosition);
				if(item==null || holder.mLoaded) continue;
				String path =  item.sdcardPath;
				String resizeImg = FileUtils.getResizeFilename(mContext, path);
				if(resizeImg==null)
					resizeImg = path;
				imageLoader.displayImage("file://"+resizeImg, holder.imgQueue, new GalleryImageLoadingListener(holder, holder.mPosition));
			}
		}
		mScrollStopped = true;
		
		
	}

	public void clearCachedHolder() {
		mRecycledHolders.clear();
	}

	/**
	 * Returns true when data is empty.
	 */
	public boolean isAllSelected() {
		boolean result = true;
		for (GalleryItem item : data) {
			if (!item.isSelected) {
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * Returns false when data is empty.
	 */
	public boolean isAnySelected() {
		boolean result = false;
		for (GalleryItem item : data) {
			if (item.isSelected) {
				result = true;
				break;
			}
		}
		return result;
	}

	public ArrayList<GalleryItem> getSelected() {
		ArrayList<GalleryItem> result = new ArrayList<GalleryItem>();
		for (GalleryItem item : data) {
			if (item.isSelected)
				result.add(item);
		}
		return result;
	}

	/**
	 * Checks every item once on the calling thread to decide whether to block the UI. Only then
	 * does it show a non-cancelable dialog, create thumbnails for videos that lack a resize file
	 * on a background thread (rechecking each), and dismiss the dialog in onPostExecute. The copy
	 * into an array is what AsyncTask.execute takes as its varargs.
	 */
	public void checkNewVideo(ArrayList<GalleryItem> items) {
		boolean hasNew = false;
		GalleryItem[] its = new GalleryItem[items.size()];
		for(int i=0;i < items.size(); i++)
		{
			GalleryItem item = items.get(i);
			if(item.isVideo && FileUtils.getResizeFilename(mContext, item.sdcardPath)==null)
			{
				hasNew=true;
			}
			its[i]=item;
		}
		
		if(hasNew)
		{
			
			final ProgressDialog dialog = new ProgressDialog(mContext);
			dialog.setTitle("Importing Files");
			dialog.setMessage("Importing new videos");
			dialog.setCancelable(false);
			dialog.show();
			AsyncTask<GalleryItem, Void, Void> task = new AsyncTask<GalleryItem, Void, Void>(){
				@Override
				protected Void doInBackground(GalleryItem... params)
				{	
					for(GalleryItem item: params)
					{
						if(item.isVideo && FileUtils.getResizeFilename(mContext, item.sdcardPath)==null)
						{
							Bitmap bmp = FileUtils.getThumbnail(item.sdcardPath);
							FileUtils.saveBitmap(mContext, bmp, item.sdcardPath);
						}
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result)
				{
					dialog.dismiss();
				}
			};
			task.execute(its);
		}
		
	}

	/**
	 * Replaces data and resets mIndexList to the identity mapping whatever mDisplayTimeline is,
	 * then refreshes the grid.
	 */
	public void addAll(ArrayList<GalleryItem> items) {
		try
		{
			data.clear();
			data.addAll(items);
		}
		catch(Exception ex)
		{

		}
		construcIndexList();
		notifyDataSetChanged();
		
	}

	/**
	 * Inserts into data and shifts every stored index at or after position up by one. Example at
	 * position 0: [0, 1, 2] becomes [1, 2, 3], then under "Today" or "All" becomes [0, 1, 2, 3].
	 * An empty index list gets [0] under any timeline. Does not notify the grid.
	 */
	public void add(GalleryItem item, int position) {
		data.add(position, item);
		for(int i = 0; i < mIndexList.size();i++)
		{
			if(mIndexList.get(i)>=position)
				mIndexList.set(i, mIndexList.get(i)+1);
		}
		
		if(mIndexList.size()==0)
			mIndexList.add(0, 0);
		else
		{
			//Check if mDisplayTimeline is today or not (today always at the beginning)
			boolean isToday;
			isToday = (mDisplayTimeline.equals("Today") || mDisplayTimeline.equals("All"));
			if(isToday)
				mIndexList.add(0, 0);
		}
			
		
	}

	/**
	 * Flips the item at a grid position and repaints only that cell's mark through the view's
	 * holder, with no notifyDataSetChanged.
	 */
	public void changeSelection(View v, int position) {
		ViewHolder holder = (ViewHolder) v.getTag();
		GalleryItem item = getItem(position);
		item.isSelected = !item.isSelected;
		toggleMark(holder.mSelectionMark,item.isSelected);
	}

	public void toggleMark(FontAwesomeText mark, boolean isSelected) {
		if (isSelected) {
			mark.setIcon("fa-check-square-o");
			mark.setTextColor(mContext.getResources().getColor(R.color.bbutton_info));
		} else {
			mark.setIcon("fa-square-o");
			mark.setTextColor(Color.BLACK);
		}
	}

	/**
	 * Finds the item's data index before removing it, so decreaseIndex can fix mIndexList
	 * afterwards.
	 */
	public void remove(GalleryItem item) {
		int position = data.indexOf(item);
		data.remove(item);
		decreaseIndex(position);
		
	}
	
	/**
	 * Removes the index entry equal to position and shifts larger ones down. Example: [0, 2, 3]
	 * with position 2 gives [0, 2, 2], then dropping entry 1 gives [0, 2]. If position appears
	 * more than once, only its last occurrence is dropped.
	 */
	public void decreaseIndex(int position)
	{
		int posIndex = -1;
		for(int i=0;i<mIndexList.size();i++)
		{
			if(mIndexList.get(i)==position)
				posIndex = i;
			if(mIndexList.get(i)>position)
				mIndexList.set(i, mIndexList.get(i)-1);
		}
		if(posIndex!=-1)
			mIndexList.remove(posIndex);
	}

	/**
	 * index is a grid position and is first turned into a data index; mIndexList is adjusted even
	 * when that data index is out of range.
	 */
	public void remove(int index) {
		int realIndex = mIndexList.get(index);
		if(realIndex< data.size())
			data.remove(realIndex);
		decreaseIndex(realIndex);
	}

	/**
	 * Empties both the ImageLoader's disc cache and its memory cache.
	 */
	public void clearCache() {
		imageLoader.clearDiscCache();
		imageLoader.clearMemoryCache();
	}

	/**
	 * Empties data and mIndexList and refreshes the grid; clean below leaves mIndexList untouched
	 * and does not notify.
	 */
	public void clear() {
		data.clear();
		mIndexList.clear();
		notifyDataSetChanged();
	}

	public void clean() {
		data.clear();
		clearCache();
	}

	/**
	 * One fade-in Animation instance is started on all three views.
	 */
	public void showItems(ViewHolder holder, boolean show) {
		if (show) {
			Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
			holder.mSelectionMark.startAnimation(anim);
			holder.mVideoText.startAnimation(anim);
			holder.imgQueue.startAnimation(anim);
			holder.imgQueue.setVisibility(View.VISIBLE);
			holder.mSelectionMark.setVisibility(View.VISIBLE);
			holder.mVideoText.setVisibility(View.VISIBLE);
		} else {
			holder.imgQueue.setVisibility(View.GONE);
			holder.mSelectionMark.setVisibility(View.GONE);
			holder.mVideoText.setVisibility(View.GONE);
		}
	}

	/**
	 * subList must hold indexes valid in data, since getItem uses them directly. Does not notify
	 * the grid.
	 */
	public void setSubSet(ArrayList<Integer> subList)
	{
		mIndexList.clear();
		mIndexList.addAll(subList);
	}
	@Override
	public int getCount() {
		return mIndexList.size();
	}

	@Override
	public GalleryItem getItem(int index) {
		return data.get(mIndexList.get(index));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		GalleryItem item = getItem(position);

		ViewHolder holder;
		// New cells are square, screen width divided by the column count, e.g. 1080 px over 3
		// columns gives 360 px.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.gallery_item, null);
			int numColumn = ObdeTixUtils.getGalleryColumns(mContext);
			int itemSize = ObdeTixUtils.mScreenWidth / numColumn;
			convertView.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
			holder = new ViewHolder();
			holder.imgQueue = (ImageView) convertView.findViewById(R.id.imgQueue);
			holder.mSelectionMark = (FontAwesomeText) convertView.findViewById(R.id.selectionGalleryMark);
			holder.mVideoText = (FontAwesomeText) convertView.findViewById(R.id.videoMarkText);
			holder.mProgressBar = (ProgressBar)convertView.findViewById(R.id.progressGalleryDownload);
			holder.mProgressBar.setTag(position);			

			holder.mPosition = -1;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();			
		}
		// set on every bind, so a recycled cell follows the current pick mode
		if (isActionMultiplePick) {
			holder.mSelectionMark.setVisibility(View.VISIBLE);
		} else {
			holder.mSelectionMark.setVisibility(View.GONE);
		}

		if (item.isVideo) {
			holder.mVideoText.setVisibility(View.VISIBLE);
		} else {
			
			holder.mVideoText.setVisibility(View.GONE);
		}
		holder.mProgressBar.setVisibility(View.GONE);
				
		if (isActionMultiplePick) {
			toggleMark(holder.mSelectionMark, item.isSelected);
		}
		
		String path =  item.sdcardPath;
		// While scrolling stops, the image source is tried in order: thumnailPath, then the
		// FileUtils resize file, then the original file.
		if(mScrollStopped)
		{	
			String resizeFilename = item.thumnailPath;
			if(resizeFilename==null)
			{
				resizeFilename = FileUtils.getResizeFilename(mContext, path);			
			}

			if(resizeFilename==null){
				resizeFilename=path;			
			}

			imageLoader.displayImage("file://"+resizeFilename, holder.imgQueue, new GalleryImageLoadingListener(holder, position));
		}
		else
		{
			// During scrolling, only the placeholder is set and mLoaded is cleared so updateImage
			// will load this holder later.
			holder.imgQueue.setImageResource(R.drawable.loading_file);
			holder.mLoaded = false;
		}
		holder.imgQueue.setTag(position);
		
		// Recorded last, so updateImage maps this recycled holder to the item it now shows.
		holder.mPosition = position;

		return convertView;
	}

}
