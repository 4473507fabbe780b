/*
 * Feeds a view pager with one fragment per gallery item. The adapter keeps the items appended
 * through addAll. getItem builds a fragment that carries the item's sdcard path in its arguments
 * and the loader in a field. The fragment's whole view is one ImageView, which the loader fills
 * from a file URI built from that path.
 */
package obdetix.shakefiletrans.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * One page per gallery item, showing its picture (a video's frame) through the loader it is
 * handed, as the gallery grid does.
 */
public class GalleryDetailPagerAdapter extends FragmentStatePagerAdapter {
	ImageLoader mImageLoader;
	ArrayList<GalleryAdapter.GalleryItem> mItems;

	public GalleryDetailPagerAdapter(FragmentManager fm, Context context, ImageLoader imageLoader) {
		super(fm);
		mImageLoader = imageLoader;
		// The list starts empty, so getCount is 0 until addAll runs. The context argument is not
		// kept.
		mItems = new ArrayList<GalleryAdapter.GalleryItem>();
	}

	public void addAll(ArrayList<GalleryAdapter.GalleryItem> items) {
		mItems.addAll(items);
	}

	@Override
	public Fragment getItem(int position) {
		GalleryDetailFragment fragment = new GalleryDetailFragment();
		Bundle args = new Bundle();
		// The path goes into the arguments so the fragment can still read it when the pager
		// rebuilds the page from saved state.
		args.putString("PATH", mItems.get(position).sdcardPath);
		fragment.setArguments(args);
		fragment.mImageLoader = mImageLoader;
		return fragment;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	public static class GalleryDetailFragment extends Fragment {
		ImageLoader mImageLoader;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			ImageView view = new ImageView(getActivity());
			view.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// A page rebuilt by the system has no loader; it falls back to the shared one.
			ImageLoader loader = mImageLoader != null ? mImageLoader : ImageLoader.getInstance();
			loader.displayImage("file://" + getArguments().getString("PATH"), view);
			return view;
		}
	}
}
