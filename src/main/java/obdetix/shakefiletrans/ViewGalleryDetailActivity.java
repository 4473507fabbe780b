/*
 * Shows gallery images full screen in a pager. The page list starts as the selected items of the
 * GalleryAdapter stored in DataManager and may be extended by one tapped item. It is then handed,
 * with the picker fragment's shared ImageLoader, to GalleryDetailPagerAdapter.
 */
package obdetix.shakefiletrans;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Window;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import obdetix.shakefiletrans.adapter.GalleryAdapter;
import obdetix.shakefiletrans.adapter.GalleryAdapter.GalleryItem;
import obdetix.shakefiletrans.adapter.GalleryDetailPagerAdapter;
import obdetix.shakefiletrans.fragment.GalleryPickerFragment;
import obdetix.shakefiletrans.utils.DataManager;

public class ViewGalleryDetailActivity extends FragmentActivity{
	ViewPager mPager; 
	GalleryDetailPagerAdapter mAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The loader is the static one held by GalleryPickerFragment rather than a new instance.
		ImageLoader imageLoader=GalleryPickerFragment.mImageLoader;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_view_gallery_detail);
		
		mPager=(ViewPager)findViewById(R.id.galleryPager);
		mAdapter=new GalleryDetailPagerAdapter(getSupportFragmentManager(), this, imageLoader);
		
		// "DATA" is a position in the gallery adapter that DataManager holds as PHOTO_DATA. When it
		// is -1 (not supplied), only the selected items are paged.
		int positiong=getIntent().getIntExtra(
				"DATA", -1);
		
	    ArrayList<GalleryItem> items=((GalleryAdapter) DataManager.getData(
							DataManager.PHOTO_DATA)).getSelected();
		if(positiong!=-1){
			GalleryAdapter adapter = (GalleryAdapter) DataManager
					.getData(DataManager.PHOTO_DATA);
			GalleryItem item = adapter.getItem(positiong);
			// An item that is already selected is already in the list, so only an unselected one
			// is appended. For example, with A and B selected and a tap on unselected C, the pager
			// shows A, B, C.
			if (!item.isSelected) {
				items.add(item);
			}
		}
		mAdapter.addAll(items);
		mPager.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}
}
