/*
 * Tamper Check tab: the layout is inflated once, and the root view and its two widgets are cached
 * in static fields. This lets StatusActivity update them through static methods without an
 * instance. Each updater does nothing until the view has been created.
 */
package com.welsaza.app.sic43n1x.status;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsaza.app.sic43n1x.R;
import com.welsaza.app.sic43n1x.SIC43N1xFragment;

public class TamperCheckFragment extends SIC43N1xFragment {
	/**
	 * Static so the static updaters can reach them; null until the first onCreateView.
	 */
	private static TextView txtReturnTmp;
	private static ImageView imgViewTagTamper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// On later calls the cached view is detached from its old parent first, because Android
		// refuses to add a view that already has one.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.tamper_check_page, container, false);
			txtReturnTmp = (TextView) rootView.findViewById(R.id.txtReturnTmp);
			txtReturnTmp.setGravity(Gravity.CENTER);
			imgViewTagTamper = (ImageView) rootView.findViewById(R.id.imgViewTagTamper);

		} else {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		}
		return rootView;
	}

	/**
	 * Returns true for a recognised reply. 0x00 0x00 shows Untampered and 0xFF 0xFF shows
	 * Tampered. Anything else clears the tab and returns false. The reply must hold two bytes.
	 */
	public static boolean setCheckTamper(byte[] rx) {
		// Returns false without looking at rx if the tab has not been created.
		if (txtReturnTmp != null) {
			if (rx[0] == (byte) 0x00 && rx[1] == (byte) 0x00) {
				txtReturnTmp.setText("Untampered");
				txtReturnTmp.setGravity(Gravity.CENTER);
				txtReturnTmp.setTextColor(Color.GREEN);
				imgViewTagTamper.setImageResource(R.drawable.tag_untamper);
			} else if (rx[0] == (byte) 0xFF && rx[1] == (byte) 0xFF) {
				txtReturnTmp.setText("Tampered");
				txtReturnTmp.setTextColor(Color.RED);
				txtReturnTmp.setGravity(Gravity.CENTER);
				imgViewTagTamper.setImageResource(R.drawable.tag_tamper);
			} else {
				clearChkTamper();
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Blanks the text and restores the plain tag image; the text colour is left as it was.
	 */
	static void clearChkTamper() {
		if (txtReturnTmp != null) {
			txtReturnTmp.setText("");
			imgViewTagTamper.setImageResource(R.drawable.tag);
		}
	}

	static void setTextTamper(String set) {
		if (txtReturnTmp != null) {
			// Only the text changes; the image and colour keep their last values.
			txtReturnTmp.setText(set);
		}
	}
}
