/*
 * Supplies the three status pages to a tab pager. getCount reports 3, and getItem maps positions
 * 0, 1 and 2 to new read-data, read-status and tamper-check fragments, returning null for any
 * other index. The pager keeps pages it has created, so getItem builds each one only when it is
 * first needed.
 */
package com.welsaza.app.sic43n1x.handler;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.welsaza.app.sic43n1x.status.ReadDataFragment;
import com.welsaza.app.sic43n1x.status.ReadStatusFragment;
import com.welsaza.app.sic43n1x.status.TamperCheckFragment;

public class TabsPagerAdapter_Status extends FragmentPagerAdapter {
	
	public TabsPagerAdapter_Status(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int index) {

		Fragment fragment = null;
		
		switch (index) {
        case 0:
             fragment = new ReadDataFragment();
             break;
        
        case 1:
            fragment = new ReadStatusFragment();
            break;

        case 2:
        	fragment = new TamperCheckFragment();
        	break;
		default:
			break;
		}														
		return fragment;
	}

	@Override
	public int getCount() {

		return 3;
	}

}
