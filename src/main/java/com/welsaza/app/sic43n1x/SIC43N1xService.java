package com.welsaza.app.sic43n1x;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

/**
 * NFC base of the tag screens. While the screen is in front the phone hands it every tag, and each
 * tag sets uid, tech, nfc and ndef before the subclass's onTagDetected runs on the main thread.
 */
public abstract class SIC43N1xService extends FragmentActivity {

	public static byte[] uid;
	public static String[] tech;
	public static NfcA nfc;
	/** Null when the tag offers no Ndef. */
	public static Ndef ndef;

	protected abstract void onTagDetected();

	@Override
	protected void onResume() {
		super.onResume();
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
		// A phone without NFC gives no adapter.
		if (adapter != null) {
			Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
					Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
			adapter.enableForegroundDispatch(this, pendingIntent, null, null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
		if (adapter != null) {
			adapter.disableForegroundDispatch(this);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (tag != null) {
			uid = tag.getId();
			tech = tag.getTechList();
			nfc = NfcA.get(tag);
			ndef = Ndef.get(tag);
			onTagDetected();
		}
	}

	/**
	 * Gives nfc a fresh connection before the next command. A failure is only logged; the next
	 * transceive then fails.
	 */
	protected void nfcReConnect() {
		try {
			if (nfc.isConnected())
				nfc.close();
			nfc.connect();
		} catch (Exception e) {
			Log.e("nfcReConnect", "" + e);
		}
	}
}
