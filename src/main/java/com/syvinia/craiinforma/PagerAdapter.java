/*
 * Feeds the main menu's ViewPager from a list of fragments built by the caller, one page per
 * element in list order, and supplies titles for the title strip.
 */
package com.syvinia.craiinforma;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pagine del menu principale (MenuFragment1 e, con la nuova versione del DB, MenuFragment2).
 */
public class PagerAdapter extends FragmentPagerAdapter {

	private List<Fragment> fragments;

	public PagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		// Keeps the caller's list itself rather than a copy, so changes to that list change the
		// pages.
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return this.fragments.get(position);
	}

	@Override
	public int getCount() {
		return this.fragments.size();
	}

	// Titoli per la PagerTitleStrip del layout menu
	@Override
	public CharSequence getPageTitle(int position) {
		// Page 0 takes its title from a string resource through App.actApp, which must be set by
		// then; every other page is titled Altro.
		if (position == 0)
			return App.actApp.getString(R.string.title_activity_menu1);
		return "Altro";
	}
}
