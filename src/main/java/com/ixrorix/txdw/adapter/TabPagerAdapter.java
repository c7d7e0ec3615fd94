/*
 * Supplies one ViewPager page per MipmapFragment and titles each tab with that fragment's texture
 * name. setBackgroundColor pushes a color to every fragment and asks each one to redraw.
 */
package com.ixrorix.txdw.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ixrorix.txdw.ui.MipmapFragment;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {

	private List<MipmapFragment> fragments = new ArrayList<>();
	
	public TabPagerAdapter(FragmentManager fragmentManager, List<MipmapFragment> mipmapFragmentList) {
		super(fragmentManager);
		// The caller's list replaces the empty initializer and is kept by reference, so its order
		// sets the tab order.
		this.fragments = mipmapFragmentList;
	}
	
	@Override
	public int getCount() {
		return fragments.size();
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return fragments.get(position).getTextureName();
	};
	
	@Override
	public Fragment getItem(final int position) {
		return fragments.get(position);
	}

	public void setBackgroundColor(int color) {
		for (MipmapFragment f : fragments) {
			f.setBackgroundColor(color);
			// The refresh follows the set so the new color shows on fragments already on screen.
			f.refreshBackground();
		}
	}
}
