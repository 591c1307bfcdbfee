/*
 * Taps StandInTag objects on the Config screen and checks four things: the detection toast, the
 * size and configuration pages copied into Info, the rejection of a tag with another first UID
 * byte, and the password dialogs that a write-protected tag brings up.
 */
package com.welsaza.app.sic43n1x;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.welsaza.app.sic43n1x.config.ConfigActivity;
import com.welsaza.app.sic43n1x.util.Info;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInTag;

/** The Config screen's tag check and password prompt. */
public class ConfigActivityTest extends Screens {

	/**
	 * AUTH0 0x10 guards pages from 0x10 on, with password 11 22 33 44 and PACK AB CD. PROT stays
	 * clear, so StandInTag asks for authentication only for writes from that page.
	 */
	private StandInTag protectedTag() {
		StandInTag tag = new StandInTag(888);
		tag.pages[tag.adr + 1][3] = 0x10;
		tag.pages[tag.adr + 3] = bytes(0x11, 0x22, 0x33, 0x44);
		tag.pages[tag.adr + 4] = bytes(0xAB, 0xCD, 0, 0);
		return tag;
	}

	private void enterPassword(String password) {
		// On the Inform dialog the negative button is the one that opens the PASSWORD prompt.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("PASSWORD", title(dialog()));
		((EditText) shadowOf(dialog()).getView()).setText(password);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void tagIsCheckedAndItsConfigRead() {
		open(ConfigActivity.class);
		StandInTag tag = new StandInTag(888);
		tap(tag);
		assertEquals("Tag Detected.", ShadowToast.getTextOfLatestToast());
		assertEquals(888, Info.sizeMem);
		// For 888 bytes StandInTag puts ADR at 0xE2. nADR is the next page, 0xE3, which holds
		// conf0, and conf1 follows at 0xE4.
		assertEquals((byte) 0xE3, (byte) Info.nADR);
		assertArrayEquals(tag.pages[0xE3], Info.conf0);
		assertArrayEquals(tag.pages[0xE4], Info.conf1);
	}

	@Test
	public void otherMakersTagIsNotSupported() {
		open(ConfigActivity.class);
		StandInTag tag = new StandInTag(144);
		tag.uid[0] = 0x04;
		tap(tag);
		assertEquals("Tag not support.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void protectedTagAsksForThePassword() {
		open(ConfigActivity.class);
		tap(protectedTag());
		assertEquals("Inform", title(dialog()));
		enterPassword("11223344");
		assertTrue(ShadowToast.showedToast("Password Correct"));
		assertEquals("Tag Detected.", ShadowToast.getTextOfLatestToast());
		assertTrue(Info.passAUTH0);
	}

	@Test
	public void wrongPasswordPromptsAgain() {
		open(ConfigActivity.class);
		tap(protectedTag());
		enterPassword("99999999");
		assertEquals("Password Incorrect", ShadowToast.getTextOfLatestToast());
		assertEquals("PASSWORD", title(dialog()));
		((EditText) shadowOf(dialog()).getView()).setText("11223344");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Tag Detected.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void readProtectedTagPromptsOnTheSecondTap() {
		open(ConfigActivity.class);
		StandInTag tag = protectedTag();
		// Bit 0x80 here is PROT, which StandInTag applies at each activation, so reads from page
		// 0x10 on fail too. The expected prompt comes only with the second tap.
		tag.pages[tag.adr + 2][0] = (byte) 0x80;
		tap(tag);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		tap(tag);
		assertEquals("Inform", title(dialog()));
	}
}
