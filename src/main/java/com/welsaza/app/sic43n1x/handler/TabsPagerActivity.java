/*
 * Ties action-bar tabs to viewPager in both directions: choosing tab N shows page N, and swiping
 * to page N selects tab N. The titles passed to setTabsPager must therefore follow the adapter's
 * pages in order. Subclasses must assign viewPager before calling setTabsPager, which registers
 * the page listener on it.
 */
package com.welsaza.app.sic43n1x.handler;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.welsaza.app.sic43n1x.SIC43N1xService;

/**
 * Puts one action-bar tab per page of viewPager: selecting a tab shows its page, and swiping to a
 * page selects its tab.
 */
public abstract class TabsPagerActivity extends SIC43N1xService implements ActionBar.TabListener {

	protected ViewPager viewPager;

	protected void setTabsPager(String[] tabs) {
		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for (String tab : tabs) {
			// Each tab's position, its index in tabs, is the page number onTabSelected shows.
			actionBar.addTab(actionBar.newTab().setText(tab).setTabListener(this));
		}
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
