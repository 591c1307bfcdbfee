/*
 * Runs each Config tab against a StandInTag detected on the Config screen and checks the toast and
 * the exact page bytes left behind. Tab 0 sets layout, lock and CC, tab 1 tamper and lock
 * configuration, tab 2 the first NDEF content, tab 3 a password, and tab 4 removes it. Presses
 * that reach the tag go through clickForToast.
 */
package com.welsaza.app.sic43n1x;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.nfc.NdefMessage;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.welsaza.app.sic43n1x.config.ConfigActivity;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import standin.StandInTag;

/** The Config tabs, each on the tag last detected on the Config screen. */
public class ConfigTabsTest extends Screens {

	private StandInTag detected(StandInTag tag) {
		open(ConfigActivity.class);
		tap(tag);
		return tag;
	}

	private void type(int id, String text) {
		((EditText) view(id)).setText(text);
	}

	/**
	 * User memory runs from page 4 to just before ADR, so for 888 bytes it is (0xE2 - 4) * 4 = 888
	 * bytes, the area holding the NDEF TLV.
	 */
	private static byte[] memory(StandInTag tag) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int p = 4; p < tag.adr; p++) {
			out.write(tag.pages[p], 0, 4);
		}
		return out.toByteArray();
	}

	@Test
	public void memoryFormatWritesLayoutLockAndCC() throws Exception {
		StandInTag tag = detected(new StandInTag(144));
		view(R.id.rdi144byteS2).performClick();
		view(R.id.chkBoxCC).performClick();
		assertEquals("Set Lock Memory", title(dialog()));
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Success!!\nCC is Programed.", clickForToast(R.id.btnFormatMem));
		// MEMCFG in conf1 byte 3 goes from 0 to 4 for the Style2 layout. Byte 1 of the ADR page at
		// 0x80 is the state the next test treats as locked memory.
		assertEquals(0x04, tag.pages[tag.adr + 2][3]);
		assertEquals((byte) 0x80, tag.pages[tag.adr][1]);
		// CC byte 2 is the data size in 8-byte units, 144 / 8 = 18 = 0x12. Page 4 gets an empty
		// NDEF TLV, type 03 with length 0.
		assertArrayEquals(bytes(0xE1, 0x10, 0x12, 0), tag.pages[3]);
		assertArrayEquals(bytes(0x03, 0, 0, 0), tag.pages[4]);
	}

	@Test
	public void lockedMemoryAndProgrammedCCAreLeftAlone() throws Exception {
		StandInTag tag = new StandInTag(888);
		tag.pages[tag.adr][1] = (byte) 0x80;
		tag.pages[3] = bytes(0xE1, 0x10, 0x6F, 0);
		detected(tag);
		((CheckBox) view(R.id.chkBoxCC)).setChecked(true);
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Memory is locked\nCC Programmed already.", clickForToast(R.id.btnFormatMem));
		// With memory locked, the 888 layout, MEMCFG 0x03, is left as it was.
		assertEquals(0x03, tag.pages[tag.adr + 2][3]);
	}

	@Test
	public void lockedMemoryStillTakesTheCC() throws Exception {
		StandInTag tag = new StandInTag(888);
		tag.pages[tag.adr][1] = (byte) 0x80;
		detected(tag);
		((CheckBox) view(R.id.chkBoxCC)).setChecked(true);
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Memory is locked\nCC is Programed.", clickForToast(R.id.btnFormatMem));
		assertEquals((byte) 0xE1, tag.pages[3][0]);
		assertArrayEquals(bytes(0x03, 0, 0, 0), tag.pages[4]);
	}

	@Test
	public void pinWritesTamperAndLockConfiguration() throws Exception {
		StandInTag tag = detected(new StandInTag(888));
		tab(1);
		view(R.id.rdiTamperEnable).performClick();
		assertEquals("Tamper Mode", title(dialog()));
		press(AlertDialog.BUTTON_NEGATIVE);
		((Spinner) view(R.id.spnTamperConf)).setSelection(3);
		((CheckBox) view(R.id.chkboxOnly)).setChecked(true);
		view(R.id.lockConfCheckText).performClick();
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Success!!", clickForToast(R.id.btnWriteConf));
		// conf1 byte 3 keeps 0x03, the 888 MEMCFG, so this write leaves the memory layout as it
		// was.
		assertEquals(0x03, tag.pages[tag.adr + 1][0]);
		assertArrayEquals(bytes(0x40, 0, 0x78, 0x03), tag.pages[tag.adr + 2]);
	}

	@Test
	public void pinReportsATagThatLeft() throws Exception {
		StandInTag tag = detected(new StandInTag(888));
		tab(1);
		tag.present = false;
		assertEquals("Tag was lost", clickForToast(R.id.btnWriteConf));
	}

	/** A tag whose CC was programmed before it was tapped, on the Initial NDEF tab. */
	private StandInTag ndefTab(int size, int cc2) {
		StandInTag tag = new StandInTag(size);
		// cc2 is the size over 8: 888 / 8 = 0x6F and 944 / 8 = 0x76. E1 10 with a zero byte 3 also
		// makes StandInTag's tap offer Ndef.
		tag.pages[3] = bytes(0xE1, 0x10, cc2, 0);
		detected(tag);
		tab(2);
		return tag;
	}

	@Test
	public void initialNdefWritesAUriRecord() throws Exception {
		StandInTag tag = ndefTab(888, 0x6F);
		view(R.id.rdiBtnUri).performClick();
		type(R.id.edtUri, "example.com");
		assertEquals("Success!!", clickForToast(R.id.btnInitialNDEF));
		byte[] memory = memory(tag);
		assertEquals(0x03, memory[0]);
		NdefMessage message = new NdefMessage(Arrays.copyOfRange(memory, 2, 2 + memory[1]));
		assertEquals("http://example.com", message.getRecords()[0].toUri().toString());
		assertEquals("the label shows the prefix written", "http://", text(R.id.tvUri));
	}

	@Test
	public void initialNdefTlvFollowsTheMemoryLayout() throws Exception {
		StandInTag tag = ndefTab(944, 0x76);
		view(R.id.rdiBtnTLV).performClick();
		assertEquals("Success!!", clickForToast(R.id.btnInitialNDEF));
		// The 944 layout expects a three-byte TLV of type 01 ahead of the empty NDEF TLV 03 00 and
		// the FE end mark.
		assertArrayEquals(bytes(0x01, 0x03, 0xF0, 0x0E), tag.pages[4]);
		assertArrayEquals(bytes(0x46, 0x03, 0x00, 0xFE), tag.pages[5]);
	}

	@Test
	public void initialNdefNeedsTheCC() throws Exception {
		StandInTag tag = detected(new StandInTag(144));
		tab(2);
		assertEquals("Failed, no CC programed.", clickForToast(R.id.btnInitialNDEF));
		assertArrayEquals(new byte[4], tag.pages[4]);
	}

	@Test
	public void passwordWritesPwdPackAuth0AndProtection() throws Exception {
		StandInTag tag = detected(new StandInTag(144));
		tab(3);
		type(R.id.edtInputPass, "12345678");
		type(R.id.edtInputPack, "ABCD");
		type(R.id.edtProtection, "10");
		view(R.id.rdiProtectReadWrite).performClick();
		((Spinner) view(R.id.spnLimit)).setSelection(5);
		assertEquals("Success!!", clickForToast(R.id.btnSetPassword));
		// The protection field is read as hex, so "10" gives AUTH0 0x10. 0x85 is the 0x80 bit that
		// StandInTag reads as PROT, plus 5 in the low bits for the limit at spinner position 5.
		assertEquals(0x10, tag.pages[tag.adr + 1][3]);
		assertEquals((byte) 0x85, tag.pages[tag.adr + 2][0]);
		// Password and PACK are typed as hex digits: 12345678 becomes four bytes and ABCD two,
		// with the PACK page padded with zeros.
		assertArrayEquals(bytes(0x12, 0x34, 0x56, 0x78), tag.pages[tag.adr + 3]);
		assertArrayEquals(bytes(0xAB, 0xCD, 0, 0), tag.pages[tag.adr + 4]);
	}

	@Test
	public void passwordFormMustBeComplete() throws Exception {
		StandInTag tag = detected(new StandInTag(144));
		tab(3);
		type(R.id.edtInputPack, "ABCD");
		type(R.id.edtProtection, "10");
		assertEquals("Please fill in all blanks!!", clickForToast(R.id.btnSetPassword));
		type(R.id.edtInputPass, "123");
		assertEquals("Please fill in the form completely.", clickForToast(R.id.btnSetPassword));
		assertEquals((byte) 0xFF, tag.pages[tag.adr + 1][3]);
	}

	/**
	 * Write-protected from page 0x10 with PROT clear. The Inform dialog from detection is answered
	 * with its positive button, not the negative one that leads to the password prompt.
	 */
	private StandInTag passwordTag() {
		StandInTag tag = new StandInTag(144);
		tag.pages[tag.adr + 1][3] = 0x10;
		tag.pages[tag.adr + 2][0] = 0x05;
		tag.pages[tag.adr + 3] = bytes(0x11, 0x22, 0x33, 0x44);
		detected(tag);
		press(AlertDialog.BUTTON_POSITIVE);
		tab(4);
		return tag;
	}

	@Test
	public void removePasswordClearsAuth0AndProtection() throws Exception {
		StandInTag tag = passwordTag();
		type(R.id.edtPasswordtoChk, "11223344");
		assertEquals("Remove Success!!", clickForToast(R.id.btnLogin));
		// Removal sets AUTH0 back to 0xFF and clears all of conf1 byte 0, the 0x05 included.
		assertEquals((byte) 0xFF, tag.pages[tag.adr + 1][3]);
		assertEquals(0, tag.pages[tag.adr + 2][0]);
	}

	@Test
	public void removePasswordRefusesAWrongPassword() throws Exception {
		StandInTag tag = passwordTag();
		type(R.id.edtPasswordtoChk, "99999999");
		assertEquals("Remove failed", clickForToast(R.id.btnLogin));
		assertEquals(0x10, tag.pages[tag.adr + 1][3]);
	}
}
