/*
 * Builds the gallery and timeline adapters from DataManager on a bare activity, fills the gallery
 * with items of chosen path and dateAdded, and checks the index lists each keeps into the
 * gallery's data list. buckets() renders the timeline as title followed by indexes, so one string
 * shows both grouping and positions. Every change is applied to both adapters together, since both
 * hold positions into the same list and a change to one alone would leave the other pointing at
 * wrong items.
 */
package obdetix.shakefiletrans.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import obdetix.shakefiletrans.Phone;
import obdetix.shakefiletrans.utils.DataManager;

/** How the gallery grid and the timeline keep their indexes into the gallery data. */
@RunWith(RobolectricTestRunner.class)
public class GalleryIndexTest {
	/**
	 * Seconds in a day; dateAdded is in seconds, which is why mNow divides milliseconds by 1000.
	 */
	static final long DAY = 86400;
	GalleryAdapter mGallery;
	TimelineAdapter mTimeline;
	long mNow;

	@Before
	public void setUp() throws Exception {
		Phone.mountStorageWithMediaStore();
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		mGallery = DataManager.getGalleryAdapter(activity, null);
		mTimeline = DataManager.getTimelineAdapter(activity, null);
		mNow = System.currentTimeMillis() / 1000;
	}

	static GalleryAdapter.GalleryItem item(String path, long dateAdded) {
		GalleryAdapter.GalleryItem item = new GalleryAdapter.GalleryItem();
		item.sdcardPath = path;
		item.dateAdded = dateAdded;
		return item;
	}

	/**
	 * Only the buckets the timeline counts are listed; a bucket whose last item is removed drops
	 * out, as the second assertion shows.
	 */
	String buckets() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < mTimeline.getCount(); i++) {
			TimelineAdapter.TimelineItem bucket = (TimelineAdapter.TimelineItem) mTimeline.getItem(i);
			text.append(bucket.timelineTitle).append(bucket.mIndexList).append(' ');
		}
		return text.toString().trim();
	}

	@Test
	public void timelineBucketsByDateAndShiftsOnRemoveAndOnAReceivedItem() {
		// With /a now, /b and /e two and three days back, /c forty and /d four hundred, data
		// indexes 0 to 4 fall into Today [0], This Week [1, 4], Last three months [2] and Older
		// [3].
		mGallery.addAll(new ArrayList<GalleryAdapter.GalleryItem>(Arrays.asList(item("/a", mNow), item("/b", mNow - 2 * DAY),
				item("/c", mNow - 40 * DAY), item("/d", mNow - 400 * DAY), item("/e", mNow - 3 * DAY))));
		mTimeline.loadItems(mGallery.getData());
		assertEquals("Today[0] This Week[1, 4] Last three months[2] Older[3]", buckets());

		// Removing index 2 (/c) empties its bucket and shifts higher indexes down: 3 to 2, 4 to 3.
		mTimeline.remove(2);
		mGallery.remove(2);
		assertEquals("Today[0] This Week[1, 3] Older[2]", buckets());

		GalleryAdapter.GalleryItem received = item("/new", mNow);
		// Inserting at data position 0 shifts every stored index up one, and updateTodayItem then
		// puts 0 into Today: [0, 1], [2, 4], [3].
		mGallery.add(received, 0);
		mTimeline.updateTodayItem(received);
		assertEquals("Today[0, 1] This Week[2, 4] Older[3]", buckets());
		assertEquals("/new", mGallery.getItem(0).sdcardPath);
		assertEquals("/a", mGallery.getItem(1).sdcardPath);
	}

	@Test
	public void theYearBucketIsFoundByItsTitle() {
		mGallery.addAll(new ArrayList<GalleryAdapter.GalleryItem>(Arrays.asList(item("/a", mNow - 300 * DAY))));
		mTimeline.loadItems(mGallery.getData());
		// An item 300 days old lands in the bucket titled TIMELINE[7], found by that title.
		assertEquals(Arrays.asList(0), mTimeline.getTimelineItemFromTitle(TimelineAdapter.TIMELINE[7]).mIndexList);
	}

	@Test
	public void theGridMapsItsPositionsThroughTheIndexOnAddAndRemove() {
		mGallery.addAll(new ArrayList<GalleryAdapter.GalleryItem>(Arrays.asList(item("/a", 0), item("/b", 0), item("/c", 0))));
		// a timeline subset that skips /b
		mGallery.setSubSet(new ArrayList<Integer>(Arrays.asList(0, 2)));
		mGallery.mDisplayTimeline = "This Week";
		// Adding at data position 0 shifts the subset from [0, 2] to [1, 3]; the new item does not
		// join it.
		mGallery.add(item("/new", 0), 0);
		assertEquals(Arrays.asList(1, 3), mGallery.mIndexList);
		// Removing by item: /b sits at data index 2 and is not in the subset, so only the later
		// index moves, [1, 3] to [1, 2].
		mGallery.remove(mGallery.getData().get(2));
		assertEquals(Arrays.asList(1, 2), mGallery.mIndexList);
		assertEquals("/c", mGallery.getItem(1).sdcardPath);
		// remove(int) takes a grid position: grid 0 maps to data 1 (/a), leaving [1], which now
		// points at /c.
		mGallery.remove(0);
		assertEquals(Arrays.asList(1), mGallery.mIndexList);
		assertEquals("/c", mGallery.getItem(0).sdcardPath);
	}
}
