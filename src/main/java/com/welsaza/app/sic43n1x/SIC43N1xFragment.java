package com.welsaza.app.sic43n1x;

import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Base of the tab fragments. Each fragment keeps its own inflated page in rootView.
 */
public class SIC43N1xFragment extends Fragment {

	protected View rootView;
	protected NfcA nfc;
	protected Ndef ndef;

	/** Points nfc and ndef at the tag last handed to the screen. */
	protected void refreshNFC() {
		nfc = SIC43N1xService.nfc;
		ndef = SIC43N1xService.ndef;
	}
}
