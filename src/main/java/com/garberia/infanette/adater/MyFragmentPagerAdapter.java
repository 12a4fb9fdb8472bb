/*
 * Feeds a ViewPager from a caller-supplied list of fragments and lets that list be swapped at
 * runtime. setFragments removes the old fragments from the fragment manager before installing the
 * new list. Because getItemPosition returns POSITION_NONE, notifyDataSetChanged makes the pager
 * drop every page and ask getItem again, so the new fragments are shown rather than cached ones.
 */
package com.garberia.infanette.adater;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import java.util.ArrayList;

public class MyFragmentPagerAdapter extends FragmentPagerAdapter {

	private FragmentManager fragmentManager;
	private ArrayList<Fragment> fragments;

	public MyFragmentPagerAdapter(FragmentManager fm,
			ArrayList<Fragment> fragments) {
		super(fm);
		this.fragmentManager = fm;
		this.fragments = fragments;
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}
	
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	public void setFragments(ArrayList<Fragment> fragments) {
		// Skipped when the adapter was built with a null list, so nothing is removed in that case.
		if (this.fragments != null) {
			FragmentTransaction ft = fragmentManager.beginTransaction();
			for (Fragment f : this.fragments) {
				ft.remove(f);
			}
			ft.commit();
			// Runs the removals now, before notifyDataSetChanged, so that re-instantiating pages
			// cannot find the old fragments still attached in the manager.
			fragmentManager.executePendingTransactions();
		}
		
		this.fragments = fragments;
		notifyDataSetChanged();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		return super.instantiateItem(container, position);
	}
}
