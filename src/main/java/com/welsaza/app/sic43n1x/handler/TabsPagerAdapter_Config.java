/*
 * Supplies the five configuration pages to a tab pager. getCount fixes the count at 5, and the
 * pager calls getItem for positions 0 to 4 only when it holds no fragment for that position yet.
 * Each call builds a new fragment in the order memory format, PIN, initial NDEF, password and
 * password removal.
 */
package com.welsaza.app.sic43n1x.handler;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.welsaza.app.sic43n1x.config.InitialNDEFFragment;
import com.welsaza.app.sic43n1x.config.MemoryFormatFragment;
import com.welsaza.app.sic43n1x.config.PasswordFragment;
import com.welsaza.app.sic43n1x.config.PinFragment;
import com.welsaza.app.sic43n1x.config.RemovePasswordFragment;

public class TabsPagerAdapter_Config extends FragmentPagerAdapter {
	
	public TabsPagerAdapter_Config(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int index) {

		Fragment fragment = null;
		
		switch (index) {
        case 0:
            fragment = new MemoryFormatFragment();
            break;
        case 1:
             fragment = new PinFragment();
             break;
        case 2:
            fragment = new InitialNDEFFragment();
            break;
        case 3:
        	fragment = new PasswordFragment();
        	break;
        case 4:
        	fragment = new RemovePasswordFragment();
        	break;
		// Reached only for indexes outside 0 to 4, and then getItem returns null.
		default:
			break;
		}														
		return fragment;
	}

	@Override
	public int getCount() {

		return 5;
	}

}
