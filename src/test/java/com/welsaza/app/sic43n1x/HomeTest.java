/*
 * Checks the home screen's three buttons and the About screen's button, which starts a view intent
 * for its web address.
 */
package com.welsaza.app.sic43n1x;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.Button;

import com.welsaza.app.sic43n1x.about.AboutActivity;
import com.welsaza.app.sic43n1x.config.ConfigActivity;
import com.welsaza.app.sic43n1x.status.StatusActivity;

import org.junit.Test;

public class HomeTest extends Screens {

	@Test
	public void buttonsOpenTheirScreensDimmingTheTappedOne() {
		MainActivity home = open(MainActivity.class);
		int[] ids = { R.id.btnConfig, R.id.btnStatus, R.id.btnAbouts };
		Class<?>[] screens = { ConfigActivity.class, StatusActivity.class, AboutActivity.class };
		for (int i = 0; i < ids.length; i++) {
			view(ids[i]).performClick();
			// getNextStartedActivity removes the intent it returns, so each pass sees only its own
			// button's start.
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
			for (int id : ids) {
				// The tapped button dims to alpha 150 while the others stay at 210.
				assertEquals(id == ids[i] ? 150 : 210, ((Button) view(id)).getBackground().getAlpha());
			}
			// Pausing and resuming home, as on return from the started screen, is what brings
			// every button back to 210.
			screen.pause().resume();
			for (int id : ids) {
				assertEquals(210, ((Button) view(id)).getBackground().getAlpha());
			}
		}
	}

	@Test
	public void aboutOpensTheWebAddress() {
		AboutActivity about = open(AboutActivity.class);
		assertEquals("About", about.getActionBar().getTitle());
		view(R.id.btnUriSIC).performClick();
		Intent browse = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(Uri.parse("http://www.company.example/"), browse.getData());
	}
}
