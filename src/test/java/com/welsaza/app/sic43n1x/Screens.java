/*
 * Base for the screen tests. Each test runs under Robolectric on a phone reporting NFC and keeps
 * the activity last opened in screen. It then acts on that activity as a user would: tapping
 * StandInTag objects, choosing tabs, clicking views and pressing dialog buttons. The helpers idle
 * the main looper after acting, so posted work has run before the test asserts.
 */
package com.welsaza.app.sic43n1x;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.welsaza.app.sic43n1x.config.PasswordFragment;
import com.welsaza.app.sic43n1x.util.Info;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInTag;

/** A phone with NFC, its screens and the taps a user makes on them. */
@RunWith(RobolectricTestRunner.class)
public abstract class Screens {
	protected ActivityController<? extends Activity> screen;

	@Before
	public void phoneWithNfc() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_NFC, true);
		// The app keeps these across screens; each test starts as a fresh app.
		Info.passAUTH0 = false;
		PasswordFragment.blankPass = PasswordFragment.blankPACK = PasswordFragment.blankAUTH0 = false;
	}

	protected <T extends Activity> T open(Class<T> activity) {
		// setup takes the activity through create, start and resume, so foreground dispatch has
		// been enabled before the first tap.
		ActivityController<T> controller = Robolectric.buildActivity(activity).setup();
		screen = controller;
		idle();
		return controller.get();
	}

	protected void tap(StandInTag tag) {
		// Hands the tag intent straight to onNewIntent, the path foreground dispatch takes for the
		// screen in front.
		screen.newIntent(tag.tap());
		idle();
	}

	protected void tab(int position) {
		screen.get().getActionBar().setSelectedNavigationItem(position);
		idle();
	}

	@SuppressWarnings("unchecked")
	protected <V extends View> V view(int id) {
		return (V) screen.get().findViewById(id);
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks and waits, at most 5 s, for the toast that the tag I/O thread sends back. */
	protected String clickForToast(int id) throws InterruptedException {
		int shown = ShadowToast.shownToastCount();
		view(id).performClick();
		// 500 turns of 10 ms give the 5 s limit, and idling each turn runs the toast posted from
		// the other thread. When none comes, the latest earlier toast is returned and the test
		// fails on its text.
		for (int i = 0; i < 500 && ShadowToast.shownToastCount() == shown; i++) {
			Thread.sleep(10);
			idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	protected static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	protected static String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	/**
	 * Narrows each int, so 0xAB becomes (byte) -85.
	 */
	protected static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) values[i];
		}
		return b;
	}
}
