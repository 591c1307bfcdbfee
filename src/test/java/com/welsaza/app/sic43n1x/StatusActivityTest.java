/*
 * Reads StandInTag objects on the Status screen and checks the decoded status fields, the page
 * dump, the tamper text and picture, and Clone Tag. Clone Tag writes the read configuration onto
 * the next tag tapped. A StandInTag keeps its pages between screens, so a configuration written on
 * the Config screen can be read back here.
 */
package com.welsaza.app.sic43n1x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.welsaza.app.sic43n1x.config.ConfigActivity;
import com.welsaza.app.sic43n1x.status.StatusActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.StandInTag;

/** The Status screen, its Tamper Check tab and Clone Tag. */
public class StatusActivityTest extends Screens {

	private StandInTag read(StandInTag tag) {
		open(StatusActivity.class);
		tap(tag);
		return tag;
	}

	private int picture() {
		return shadowOf(((ImageView) view(R.id.imgViewTagTamper)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void tagIsReadIntoDumpAndStatus() {
		StandInTag tag = read(new StandInTag(944));
		assertEquals(1, screen.get().getActionBar().getSelectedNavigationIndex());
		assertEquals("Success.", ShadowToast.getTextOfLatestToast());
		// UID bytes print as hex with a trailing space: 39 24 01 02 03 04, then StandInTag's
		// serial byte.
		assertEquals(String.format("392401020304%02X ", tag.uid[6]), text(R.id.tvUid));
		assertEquals("NfcA", text(R.id.tvTechno));
		assertEquals("SIC43N1_50p", text(R.id.statusTagType));
		assertEquals("944 bytes", text(R.id.statusMemSize));
		// A new StandInTag has AUTH0 0xFF, an empty CC page and conf1 byte 2 at 0, which shows
		// here as not supported.
		assertEquals("0xFF ", text(R.id.statusProtectFrom));
		assertEquals("UNLOCK", text(R.id.statusLockMem));
		assertEquals("Not programed", text(R.id.statusCC));
		assertEquals("Open Drain", text(R.id.statusOutput));
		String dump = text(R.id.tvReadBlock);
		assertTrue(dump.startsWith("Page\t000\t(0x00)\t:\t\t39\t\t24"));
		// The 944 StandInTag has ADR 0xF0 and ADR + 5 pages, so the dump ends with the PACK page,
		// 0xF4 = 244.
		assertTrue(dump.contains("Page\t244\t(0xF4)"));
		assertFalse(dump.contains("Page\t245"));
		assertEquals("not supported.", text(R.id.txtReturnTmp));
	}

	@Test
	public void tagLostMidReadShowsNoStatus() {
		read(new StandInTag(144) {
			private int reads;

			@Override
			protected byte[] command(byte[] cmd) {
				// present turns false inside the tenth command, which is still answered. The proxy
				// then returns RESULT_TAGLOST from the eleventh command on.
				present = ++reads < 10;
				return super.command(cmd);
			}
		});
		assertEquals("Tag was lost.", ShadowToast.getTextOfLatestToast());
		assertEquals("UNKNOWN", text(R.id.statusMemSize));
	}

	@Test
	public void configWrittenOnConfigIsDecodedOnStatus() throws Exception {
		StandInTag tag = new StandInTag(888);
		open(ConfigActivity.class);
		tap(tag);
		view(R.id.rdi144byteS2).performClick();
		assertEquals("Success!!", clickForToast(R.id.btnFormatMem));
		tab(1);
		view(R.id.rdiSleepEnable).performClick();
		assertEquals("Success!!", clickForToast(R.id.btnWriteConf));
		// read opens a new Status screen on the same tag object, whose pages hold what Config
		// wrote.
		read(tag);
		assertEquals("ENABLE", text(R.id.statusSleep));
		assertEquals("Field Present", text(R.id.statusField));
		assertEquals("Float", text(R.id.statusOutput));
		assertEquals("-", text(R.id.statusIO));
		assertEquals("144 bytes Style2", text(R.id.statusMemSize));
	}

	@Test
	public void tamperCheckShowsTheLoop() {
		StandInTag tag = new StandInTag(144);
		// conf1 byte 2 at 0x10 is what lets the tamper tab give a result instead of not supported.
		tag.pages[tag.adr + 2][2] = 0x10;
		read(tag);
		assertEquals("Untampered", text(R.id.txtReturnTmp));
		assertEquals(R.drawable.tag_untamper, picture());
		// An open loop makes StandInTag answer the 0xAF status command with FF FF instead of 00
		// 00.
		tag.tamperOpen = true;
		tap(tag);
		assertEquals("Tampered", text(R.id.txtReturnTmp));
		assertEquals(R.drawable.tag_tamper, picture());
	}

	@Test
	public void tamperReplyOfOneFFByteIsNotTampered() {
		StandInTag tag = new StandInTag(144) {
			@Override
			protected byte[] command(byte[] cmd) {
				// A mixed FF 00 reply gives neither result: empty text and the plain tag picture.
				return cmd[0] == (byte) 0xAF ? bytes(0xFF, 0x00) : super.command(cmd);
			}
		};
		tag.pages[tag.adr + 2][2] = 0x10;
		read(tag);
		assertEquals("", text(R.id.txtReturnTmp));
		assertEquals(R.drawable.tag, picture());
	}

	@Test
	public void cloneWritesTheReadConfigToTheNextTag() {
		StandInTag source = new StandInTag(144);
		source.pages[source.adr + 1][0] = 0x0B;
		source.pages[source.adr + 2] = bytes(0x45, 0, 0x84, 0);
		read(source);
		assertTrue(view(R.id.btnCloneTag).isEnabled());
		view(R.id.btnCloneTag).performClick();
		assertEquals("Please tap a Tag that you want to write!!", shadowOf(dialog()).getMessage());
		StandInTag target = new StandInTag(888);
		tap(target);
		assertEquals("Completed.", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(source.pages[source.adr + 1], target.pages[target.adr + 1]);
		assertArrayEquals(source.pages[source.adr + 2], target.pages[target.adr + 2]);

		StandInTag passwordProtected = new StandInTag(944);
		passwordProtected.pages[passwordProtected.adr + 1][3] = 0x10;
		// Both configuration pages, 0xF1 and 0xF2, lie above AUTH0 0x10. StandInTag therefore
		// rejects writes to them without authentication, and conf1 keeps the 944 MEMCFG 0x02.
		tap(passwordProtected);
		assertEquals("failed.", ShadowToast.getTextOfLatestToast());
		assertEquals(0x02, passwordProtected.pages[passwordProtected.adr + 2][3]);
	}
}
