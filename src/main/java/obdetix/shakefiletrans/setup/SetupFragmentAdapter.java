/*
 * Supplies the two setup pages to a pager. Position 0 gets a new ShakeSettingFragment2, and every
 * other position gets HowToUse; with a count of 2, that is only position 1.
 */
package obdetix.shakefiletrans.setup;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Pages of the setup screen: the shake settings first, then how to use, whose start button ends
 * the setup.
 */
public class SetupFragmentAdapter extends FragmentPagerAdapter {

	public SetupFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		if (position == 0)
			return new ShakeSettingFragment2();
		return new HowToUse();
	}

	@Override
	public int getCount() {
		return 2;
	}
}
