/*
 * Shows the status screen's page dump in a TextView kept in a static field, so the package's
 * static calls can set it without holding the fragment.
 */
package com.welsaza.app.sic43n1x.status;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welsaza.app.sic43n1x.R;
import com.welsaza.app.sic43n1x.SIC43N1xFragment;

/**
 * Memory Content tab: StatusActivity's page dump. Updates do nothing until the view has been
 * inflated.
 */
public class ReadDataFragment extends SIC43N1xFragment {
	private static TextView tvReadBlock;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The page is inflated once and reused. When onCreateView runs again, the kept view may
		// still sit in its previous container, so it is detached first, since a view can have only
		// one parent.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.read_block_page, container, false);
			tvReadBlock = (TextView) rootView.findViewById(R.id.tvReadBlock);
		} else {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		}
		return rootView;
	}

	static void showDataHexAll(String data) {
		if (tvReadBlock != null) {
			tvReadBlock.setText(data);
		}
	}

	static void ClearshowData() {
		showDataHexAll("");
	}
}
