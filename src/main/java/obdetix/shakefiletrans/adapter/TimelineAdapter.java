/*
 * Groups gallery items into date periods (today, yesterday, this week and so on back to older) and
 * shows each non-empty period as a list row with a circular cover thumbnail, a date range and an
 * item count. loadItems builds the periods from a gallery list: each holds, in ascending order,
 * the positions of the gallery items that fall inside it, plus the path of one of them as its
 * cover. remove and updateTodayItem shift those positions when a gallery entry is deleted or a new
 * one is put at index 0, so they must be called in step with changes to that gallery list. getView
 * decodes cover thumbnails on demand and keeps them in a cache keyed by path, falling back to a
 * shared placeholder bitmap.
 */
package obdetix.shakefiletrans.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.utils.ImageUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import obdetix.shakefiletrans.R;
import obdetix.shakefiletrans.utils.DataManager;
import obdetix.shakefiletrans.utils.FileUtils;

public class TimelineAdapter extends BaseAdapter {
	/**
	 * Row titles. Only indexes 0 to 3, 7 and 8 are used as titles; the three-, six- and nine-month
	 * rows set lower-case titles of their own, which still match these entries under
	 * getTimelineItemFromTitle's case-insensitive compare.
	 */
	public static final String TIMELINE[] = { "Today", "Yesterday",
			"This Week", "This Month", "Last Three Months",
			"Last Six Months", "Last Nine Months", "Last Year",
			"Older" };
	
	/**
	 * One period row. startTime and endTime are inclusive bounds in seconds, mIndexList holds
	 * positions into the gallery list, and sdcardPath is the cover path used as the thumbnail
	 * cache key.
	 */
	public static class TimelineItem {
		public String timelineTitle;
		public String timelineDate;
		public long startTime;
		public long endTime;
		String sdcardPath;
		public ArrayList<Integer> mIndexList = new ArrayList<Integer>();
	}
	
	Bitmap noImgFound;
	/**
	 * Circular cover thumbnails keyed by sdcardPath; remove recycles and drops an entry when its
	 * period's cover changes.
	 */
	HashMap<String, Bitmap> mCachedThumbnail;
	Context mContext;
	LayoutInflater mInflater;
	ArrayList<TimelineItem> mItems;
	ImageLoader mLoader;
	
	public TimelineAdapter(Context context, ImageLoader loader) {
		mContext = context;
		mItems = new ArrayList<TimelineItem>();
		mLoader = loader;
		mInflater = LayoutInflater.from(mContext);
		mCachedThumbnail = new HashMap<String, Bitmap>();
		// The decoded resource is recycled once getCircleBitmap has run, so only the 64x64
		// circular result is kept.
		Bitmap temp = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_media);
		noImgFound = ImageUtils.getCircleBitmap(temp, 64, 64);
		temp.recycle();
	}
	
	/**
	 * Both arguments are seconds, multiplied by 1000 for Date, and 0 means an open end: both set
	 * gives "start ~ end", only start gives "start ~ ", only end gives the end date alone, and
	 * both 0 gives an empty string.
	 */
	public String getStringTimeline(long startTime, long endTime) {
		SimpleDateFormat formatter = new SimpleDateFormat("yy MMM d");
		String startTimeString, endTimeString;
		if (startTime == 0) {
			startTimeString = "";
		} else {
			startTimeString = formatter.format(new Date(startTime * 1000));
		}
		if (endTime == 0) {
			endTimeString = "";
		} else {
			endTimeString = formatter.format(new Date(endTime * 1000));
		}
		String returnValue = "";
		if (startTimeString.length() > 0 && endTimeString.length() > 0) {
			returnValue = startTimeString + " ~ "+endTimeString;
		} else if (startTimeString.length() > 0) {
			returnValue = startTimeString + " ~ ";
		} else if (endTimeString.length() > 0) {
			returnValue = endTimeString;
		}
		return returnValue;
	}
	
	/**
	 * Returns the first row whose title matches ignoring case, or null when nothing matches or no
	 * periods are loaded.
	 */
	public TimelineItem getTimelineItemFromTitle(String title) {
		for (TimelineItem item : mItems) {
			if (item.timelineTitle.equalsIgnoreCase(title)) {
				return item;
			}
		}
		return null;
	}
	
	public void loadItems(ArrayList<GalleryAdapter.GalleryItem> data) {
		// Period boundaries in seconds, counted back from the start of today; a month counts as 30 days
		Calendar c = Calendar.getInstance();
		// currentTime is now in seconds; after the clock fields are reset, currentDate is local
		// midnight of today.
		long currentTime = c.getTimeInMillis() / 1000;
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		long currentDate = c.getTimeInMillis() / 1000;
		// Example: weekDate is currentDate - 604800, monthDate is currentDate - 2592000, and
		// oneYearDate is currentDate - 31104000, i.e. 360 days back.
		long yesterdayDate = currentDate - 86400;
		long weekDate = currentDate - (86400 * 7); 
		long monthDate = currentDate - (86400 * 30);
		long threeMonthDate = currentDate - (86400 * 30 * 3);
		long sixMonthDate = currentDate - (86400 * 30 * 6);
		long nineMonthDate = currentDate - (86400 * 30 * 9);
		long oneYearDate = currentDate - (86400 * 30 * 12);
		TimelineItem today = new TimelineItem();
		today.timelineTitle = TIMELINE[0];
		// Today's label shows only its end, the present moment.
		today.timelineDate = getStringTimeline(0, currentTime);
		today.startTime = currentDate;
		today.endTime = currentTime;
		TimelineItem yesterday = new TimelineItem();
		yesterday.timelineTitle = TIMELINE[1];
		yesterday.timelineDate = getStringTimeline(yesterdayDate, currentDate);
		yesterday.startTime = yesterdayDate;
		// Each period ends one second before the next newer one starts, so the ranges do not
		// overlap, matching the < and >= tests in the loop below.
		yesterday.endTime = currentDate - 1;
		TimelineItem week = new TimelineItem();
		week.timelineTitle = TIMELINE[2];
		week.timelineDate = getStringTimeline(weekDate, yesterdayDate);
		week.startTime = weekDate;
		week.endTime = yesterdayDate - 1;
		TimelineItem month = new TimelineItem();
		month.timelineTitle = TIMELINE[3];
		month.timelineDate = getStringTimeline(monthDate, weekDate );
		month.startTime = monthDate;
		month.endTime = weekDate - 1;
		TimelineItem threeMonth = new TimelineItem();
		threeMonth.timelineTitle = "Last three months";
		threeMonth.timelineDate = getStringTimeline(threeMonthDate,  monthDate);
		threeMonth.startTime = threeMonthDate;
		threeMonth.endTime = monthDate - 1;
		TimelineItem sixMonth = new TimelineItem();
		sixMonth.timelineTitle = "Last six months";
		sixMonth.timelineDate = getStringTimeline(sixMonthDate,  threeMonthDate);
		sixMonth.startTime = sixMonthDate;
		sixMonth.endTime = threeMonthDate - 1;
		TimelineItem nineMonth = new TimelineItem();
		nineMonth.timelineTitle = "Last nine months";
		nineMonth.timelineDate = getStringTimeline(nineMonthDate,  sixMonthDate);
		nineMonth.startTime = nineMonthDate;
		nineMonth.endTime = sixMonthDate - 1;
		TimelineItem year = new TimelineItem();
		year.timelineTitle = TIMELINE[7];
		year.timelineDate = getStringTimeline(oneYearDate,  nineMonthDate);
		year.startTime = oneYearDate;
		year.endTime = nineMonthDate - 1;
		TimelineItem older = new TimelineItem();
		older.timelineTitle = TIMELINE[8];
		older.timelineDate = getStringTimeline(0,  oneYearDate);
		older.startTime = 0;
		older.endTime = oneYearDate - 1;
		// Each gallery position goes into exactly one period by dateAdded; an item dated three
		// days ago fails the today and yesterday tests and lands in week. An item dated after
		// currentTime matches no branch and appears in no period. The cover is replaced until it
		// is non-empty, so it ends up as the first item in the period with a non-empty path.
		for (int i = 0; i < data.size(); i++) {
			GalleryAdapter.GalleryItem item = data.get(i);
			long dateTime = item.dateAdded;
			if (dateTime <= currentTime && dateTime >= currentDate) {
				today.mIndexList.add(i);
				if (today.sdcardPath == null || today.sdcardPath.length() == 0) {
					today.sdcardPath = item.sdcardPath;
				}
			} else if (dateTime < currentDate && dateTime >= yesterdayDate) {
				yesterday.mIndexList.add(i);
				if (yesterday.sdcardPath == null || yesterday.sdcardPath.length() == 0) {
					yesterday.sdcardPath = item.sdcardPath;
				}
			} else if (dateTime < yesterdayDate && dateTime >= weekDate) {
				week.mIndexList.add(i);
				if (week.sdcardPath == null || week.sdcardPath.length() == 0) {
					week.sdcardPath = item.sdcardPath;
				}
			} else if (dateTime < weekDate && dateTime >= monthDate) {
				month.mIndexList.add(i);
				if (month.sdcardPath == null || month.sdcardPath.length() == 0) {
					month.sdcardPath = item.sdcardPath;
				}
			} else if (dateTime < monthDate && dateTime >= threeMonthDate) {
				threeMonth.mIndexList.add(i);
				if (threeMonth.sdcardPath == null || threeMonth.sdcardPath.length() == 0) {
					threeMonth.sdcardPath = item.sdcardPath;
				}
			} else if (dateTime < threeMonthDate && dateTime >= sixMonthDate) {
				sixMonth.mIndexList.add(i);
				if (sixMonth.sdcardPath == null || sixMonth.sdcardPath.length() == 0) {
					sixMonth.sdcardPath = item.sdcardPath;
				}
			} else if (dateTime < sixMonthDate && dateTime >= nineMonthDate) {
				nineMonth.mIndexList.add(i);
				if (nineMonth.sdcardPath == null || nineMonth.sdcardPath.length() == 0) {
					nineMonth.sdcardPath = item.sdcardPath;
				}
			} else if (dateTime < nineMonthDate && dateTime >= oneYearDate) {
				year.mIndexList.add(i);
				if (year.sdcardPath == null || year.sdcardPath.length() == 0) {
					year.sdcardPath = item.sdcardPath;
				}
			} else if (dateTime < oneYearDate) {
				older.mIndexList.add(i);
				if (older.sdcardPath == null || older.sdcardPath.length() == 0) {
					older.sdcardPath = item.sdcardPath;
				}
			}
		}
		// The old rows are cleared only now, and periods with no items are skipped, so rows stay
		// newest first.
		mItems.clear();
		if (today.mIndexList.size() > 0) {
			mItems.add(today);
		}
		if (yesterday.mIndexList.size() > 0) {
			mItems.add(yesterday);
		}
		if (week.mIndexList.size() > 0) {
			mItems.add(week);
		}
		if (month.mIndexList.size() > 0) {
			mItems.add(month);
		}
		if (threeMonth.mIndexList.size() > 0) {
			mItems.add(threeMonth);
		}
		if (sixMonth.mIndexList.size() > 0) {
			mItems.add(sixMonth);
		}
		if (nineMonth.mIndexList.size() > 0) {
			mItems.add(nineMonth);
		}
		if (year.mIndexList.size() > 0) {
			mItems.add(year);
		}
		if (older.mIndexList.size() > 0) {
			mItems.add(older);
		}
	}
	
	/**
	 * position is an index into the gallery list, not a row position. Positions above it move down
	 * by one and the matching one is dropped: removing 5 from [2, 5, 7] leaves [2, 6].
	 */
	public void remove(int position) {
		TimelineItem removeItem = null;
		for (TimelineItem item: mItems) {
			int oldIndexPosition = -1;
			for (int i = 0; i < item.mIndexList.size(); i++) {
				if (item.mIndexList.get(i) == position) {
					oldIndexPosition = i;
				}
				if (item.mIndexList.get(i) > position) {
					item.mIndexList.set(i, item.mIndexList.get(i) - 1);
				}
			}
			if (oldIndexPosition != -1) {
				item.mIndexList.remove(oldIndexPosition);
			}
			// currentItem is read at position, so the gallery list must still contain the entry
			// being removed when this runs.
			GalleryAdapter galleryAdapter = (GalleryAdapter) DataManager
					.getData(DataManager.PHOTO_DATA);
			GalleryAdapter.GalleryItem currentItem = galleryAdapter.getData().get(position);
			
			// When the removed entry was this period's cover, its cached thumbnail is recycled and
			// a new cover is taken from the first remaining entry that is a different object; if
			// none remains, the path is left as it was.
			if (item.sdcardPath.equalsIgnoreCase(currentItem.sdcardPath)) {
				Log.e("Ronan", "Update new sdcardPath");
				// Find new sdcardPath
				Bitmap temp = mCachedThumbnail.get(item.sdcardPath);
				if (temp != null) {
					temp.recycle();
				}
				mCachedThumbnail.remove(item.sdcardPath);
				for (int realIndex: item.mIndexList) {
					// indices from position on were shifted down, but the gallery list still holds the removed entry
					GalleryAdapter.GalleryItem target = galleryAdapter.getData().get(realIndex >= position ? realIndex + 1 : realIndex);
					if (target != currentItem) {
						item.sdcardPath = target.sdcardPath;
						break;
					}
				}
			}
			// The empty period is removed after the loop because removing from mItems while
			// iterating it with for-each would throw ConcurrentModificationException.
			if (item.mIndexList.size() == 0) {
				removeItem = item;
			}
		}
		if (removeItem != null) {
			mItems.remove(removeItem);
		}
	}
	
	/**
	 * Called when a new gallery entry is inserted at index 0: every stored position shifts up by
	 * one and position 0 is put first in the Today row.
	 */
	public void updateTodayItem(GalleryAdapter.GalleryItem newItem) {
		// update all index
		for (TimelineItem item : mItems) {
			for (int i = 0; i < item.mIndexList.size(); i++) {
				item.mIndexList.set(i, item.mIndexList.get(i) + 1);
			}
		}
		
		// add item to today
		boolean isHasTodayItem = false;
		TimelineItem todayItem = null;
		if (mItems.size() > 0) {
			// Rows are ordered newest first, so a Today row can only be the first one.
			TimelineItem firstItem = (TimelineItem) getItem(0);
			if (firstItem.timelineTitle.equalsIgnoreCase(TIMELINE[0])) {
				isHasTodayItem = true;
				todayItem = firstItem;
				// An existing Today row keeps its current cover path, so no cached thumbnail has
				// to change.
				todayItem.mIndexList.add(0, 0);
			}
		}
		if (!isHasTodayItem) {
			// A new Today row gets the new item as its cover; its startTime and endTime stay at 0.
			todayItem = new TimelineItem();
			todayItem.timelineTitle = TIMELINE[0];
			Calendar c = Calendar.getInstance();
			long currentTime = c.getTimeInMillis() / 1000;
			todayItem.timelineDate = getStringTimeline(0, currentTime);
			todayItem.mIndexList.add(0, 0);
			if (todayItem.sdcardPath == null) {
				todayItem.sdcardPath = newItem.sdcardPath;
			}
			mItems.add(0, todayItem);
		}
		
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TimelineItem item = mItems.get(position);
		ViewHolder holder;
		if (convertView == null) {
			// Inflated with no parent; the ViewHolder tag lets recycled views skip the
			// findViewById lookups.
			convertView = mInflater.inflate(R.layout.timeline_item, null);
			holder = new ViewHolder();
			holder.mThumbnail = (ImageView) convertView
					.findViewById(R.id.timelineThumbnail);
			holder.mTimelineDateTxv = (TextView) convertView
					.findViewById(R.id.timelineDatetime);
			holder.mTimelineTitleTxv = (TextView) convertView
					.findViewById(R.id.timelineTitle);
			holder.mTotalTxv = (TextView) convertView
					.findViewById(R.id.timelineNumber);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Cover lookup order: the resized copy from FileUtils.getResizeFilename, else a video
		// frame when the MIME type contains "video", else the file itself, all loaded at 64x64 on
		// the calling thread. Only successful loads are cached, so a failed path is tried again on
		// the next getView.
		if (!mCachedThumbnail.containsKey(item.sdcardPath)) {
			String thumbnailPath = FileUtils.getResizeFilename(
					mContext, item.sdcardPath);
			if (thumbnailPath != null) {
				Bitmap bitmap = mLoader.loadImageSync("file://" + thumbnailPath, 
						new ImageSize(64, 64));
				if (bitmap != null) {
					Bitmap thumbnail = ImageUtils.getCircleBitmap(bitmap, 64, 64);
					mCachedThumbnail.put(item.sdcardPath, thumbnail);
					bitmap.recycle();
				}
			} else {
				String dataType = FileUtils.getMimeType(item.sdcardPath);
				if (dataType != null && dataType.contains("video")) {
					Bitmap bitmap = FileUtils.getThumbnail(item.sdcardPath);
					if (bitmap != null) {
						Bitmap thumbnail = ImageUtils.getCircleBitmap(bitmap, 64, 64);
						mCachedThumbnail.put(item.sdcardPath, thumbnail);
						bitmap.recycle();
					}
				} else {
					Bitmap bitmap = mLoader.loadImageSync("file://" + item.sdcardPath, 
							new ImageSize(64, 64));
					if (bitmap != null) {
						Bitmap thumbnail = ImageUtils.getCircleBitmap(bitmap, 64, 64);
						mCachedThumbnail.put(item.sdcardPath, thumbnail);
						bitmap.recycle();
					}
				}
			}
		}
		// A path with no cached thumbnail shows the shared placeholder instead.
		if (mCachedThumbnail.containsKey(item.sdcardPath)) {
			holder.mThumbnail.setImageBitmap(
					mCachedThumbnail.get(item.sdcardPath));
		} else {
			holder.mThumbnail.setImageBitmap(noImgFound);
		}
		holder.mTimelineDateTxv.setText(item.timelineDate);
		holder.mTimelineTitleTxv.setText(item.timelineTitle);
		// The count is the number of gallery positions in the period, e.g. "3 items".
		holder.mTotalTxv.setText(item.mIndexList.size() + " items");
		return convertView;
	}
	
	/**
	 * Holds a row's child views so a recycled row can be refilled without looking them up again.
	 */
	static class ViewHolder {
		ImageView mThumbnail;
		TextView mTimelineDateTxv;
		TextView mTimelineTitleTxv;
		TextView mTotalTxv;
	}
}
