/*
 * Writes password protection settings to the tag from a form of three text fields, a
 * protection-type radio pair and a 0–7 limit spinner. The button reads the protection field on the
 * UI thread, then a worker thread reconnects, optionally authenticates, and asks UserConfig to
 * parse password, PACK and protection value. Only if all three succeed does it read the config
 * pages at Info.nADR and write config0, config1, the password page at nADR+2 and the PACK page at
 * nADR+3, in that order. The pass and passACK arrays and the blank flags are public static state
 * read here after those checks; this class never assigns them.
 */
package com.welsaza.app.sic43n1x.config;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.welsaza.app.sic43n1x.R;
import com.welsaza.app.sic43n1x.SIC43N1xFragment;
import com.welsaza.app.sic43n1x.util.Boast;
import com.welsaza.app.sic43n1x.util.Info;
import com.welsaza.app.sic43n1x.util.UserConfig;

import java.util.ArrayList;

public class PasswordFragment extends SIC43N1xFragment {

	private static Button btnSetPassword;
	private static EditText edtProtection, edtInputPack, edtInputPass;
	private static Spinner spnLimitITEM;
	private static RadioButton rdiProtectReadWrite, rdiProtectWrite;

	/**
	 * pass fills all four data bytes of page nADR+2; passACK fills the first two of page nADR+3,
	 * and the other two are sent as zero.
	 */
	public static byte[] pass = new byte[4];
	public static byte[] passACK = new byte[2];

	/**
	 * Read only when a UserConfig check fails, to choose between the "fill in all blanks" and
	 * "fill in the form" messages.
	 */
	public static boolean blankPass = false;
	public static boolean blankPACK = false;
	public static boolean blankAUTH0 = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		if (rootView == null) {

			rootView = inflater.inflate(R.layout.password_page, container,
					false);
			initWidget(rootView);
			addListItem();
			btnSetPassword.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					final String strAUTH0 = edtProtection.getText().toString();

					new Thread(new Runnable() {

						@Override
						public void run() {
							try {

								refreshNFC();

								if (!nfc.isConnected()) {
									nfc.connect();
								}
								if (Info.passAUTH0) {
									nfc.transceive(Info.passwordAUTH);
								}

								String str = edtInputPass.getText().toString();
								String strPACK = edtInputPack.getText().toString();

								// The && chain short-circuits, so if the password check fails,
								// pack and setConf0Byte3AUTH0 are not called.
								if (UserConfig.password(str)
										&& UserConfig.pack(strPACK)
										&& UserConfig.setConf0Byte3AUTH0(strAUTH0)) {

									byte[] tx = new byte[] { (byte) 0x30, // read
																		// command
											(byte) (Info.nADR) };
									byte[] rx = nfc.transceive(tx);

									byte[] tmpConf0 = new byte[4]; // 4 byte
																	// size 32bit
									byte[] tmpConf1 = new byte[4];
									System.arraycopy(rx, 0, tmpConf0, 0, 4);
									System.arraycopy(rx, 4, tmpConf1, 0, 4);

									// Keeps the first three config0 bytes as read and replaces
									// only byte 3 with UserConfig.conf0[3].
									tx = new byte[6]; // - addr -----config0----
									tx[0] = (byte) 0xA2;
									tx[1] = (byte) (Info.nADR);
									System.arraycopy(tmpConf0, 0, tx, 2, 3);
									tx[5] = UserConfig.conf0[3];
									nfc.transceive(tx);

									// Gets the current byte 0 of config1 along with the radio and
									// spinner choice; the write then keeps bytes 1–3 as read.
									UserConfig.setConf1Byte0AUTHL(
											rdiProtectReadWrite.isChecked(),
											spnLimitITEM
													.getSelectedItemPosition(),
											tmpConf1[0]);

									tx = new byte[6]; // - addr -----config1----
									tx[0] = (byte) 0xA2;
									tx[1] = (byte) (Info.nADR + 1);
									tx[2] = UserConfig.conf1[0];
									System.arraycopy(tmpConf1, 1, tx, 3, 3);
									nfc.transceive(tx);

									tx = new byte[6]; // password
									tx[0] = (byte) 0xA2;
									tx[1] = (byte) (Info.nADR + 2);
									System.arraycopy(pass, 0, tx, 2, 4);
									nfc.transceive(tx);

									tx = new byte[6]; // password ACK
									tx[0] = (byte) 0xA2;
									tx[1] = (byte) (Info.nADR + 3);
									System.arraycopy(passACK, 0, tx, 2, 2);
									nfc.transceive(tx);

									Boast.runToast(getActivity(), "Success!!");

								} else if (blankPACK || blankPass || blankAUTH0) {

									Boast.runToast(getActivity(),
											"Please fill in all blanks!!");

								} else {

									Boast.runToast(getActivity(),
											"Please fill in the form completely.");
								}

							} catch (Exception e) {

								// Any exception is reported as a lost tag, and pages written
								// before it stay written.
								Boast.runToast(getActivity(), "Tag was lost");
								e.printStackTrace();
							}
						}
					}).start();

				}
			});

		} else {

			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null)
				parent.removeView(rootView);
		}
		return rootView;
	}

	private void initWidget(View rootView) {

		btnSetPassword = (Button) rootView.findViewById(R.id.btnSetPassword);

		edtProtection = (EditText) rootView.findViewById(R.id.edtProtection);
		edtInputPass = (EditText) rootView.findViewById(R.id.edtInputPass);
		edtInputPack = (EditText) rootView.findViewById(R.id.edtInputPack);

		spnLimitITEM = (Spinner) rootView.findViewById(R.id.spnLimit);

		rdiProtectReadWrite = (RadioButton) rootView
				.findViewById(R.id.rdiProtectReadWrite);
		rdiProtectWrite = (RadioButton) rootView
				.findViewById(R.id.rdiProtectWrite);
		// Write-only protection is the default; the two handlers uncheck each other by hand.
		rdiProtectWrite.setChecked(true);

		rdiProtectReadWrite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rdiProtectWrite.setChecked(false);
			}
		});

		rdiProtectWrite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rdiProtectReadWrite.setChecked(false);
			}
		});

	}

	/**
	 * The items are 0 to 7 in order, so the selected position passed to setConf1Byte0AUTHL equals
	 * the value shown.
	 */
	private void addListItem() {

		ArrayList<String> listLimit = new ArrayList<String>();
		listLimit.add("0");
		listLimit.add("1");
		listLimit.add("2");
		listLimit.add("3");
		listLimit.add("4");
		listLimit.add("5");
		listLimit.add("6");
		listLimit.add("7");

		ArrayAdapter<String> limitAdp = new ArrayAdapter<String>(getActivity()
				.getApplicationContext(), R.layout.simple_spinner_item,
				listLimit);
		limitAdp.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

		spnLimitITEM.setAdapter(limitAdp);

	}
}
