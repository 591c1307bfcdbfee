/*
 * Drives tag detection for the configuration tabs through a small state machine: each tap runs
 * StateRunner, which moves from CHECK_TYPE (a UID byte check) to FIND_MEM (probing candidate pages
 * for the lock block and reading two config pages into Info) and ends in END, END_CAN_CONFIG or
 * PASSWORD_AUTH. The static state, the tag_start flag and uid_temp carry progress between taps, so
 * a later tap of the same tag after PASSWORD_AUTH resumes there, while a new UID restarts at
 * CHECK_TYPE and clears the stored password. Password entry runs through two dialogs, and a
 * password the tag accepts is kept in Info and sent before later reads.
 */
package com.welsaza.app.sic43n1x.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.welsaza.app.sic43n1x.R;
import com.welsaza.app.sic43n1x.SIC43N1xService;
import com.welsaza.app.sic43n1x.handler.TabsPagerActivity;
import com.welsaza.app.sic43n1x.handler.TabsPagerAdapter_Config;
import com.welsaza.app.sic43n1x.util.Boast;
import com.welsaza.app.sic43n1x.util.Info;
import com.welsaza.app.sic43n1x.util.UserConfig;

import java.io.IOException;
import java.util.Arrays;

public class ConfigActivity extends TabsPagerActivity {

	/* Array of strings storing Tabs names */
	private static final String tabs[] = { "Memory Format", "Pin", "Initial NDEF", 
			"Password", "Remove Password" };
	/**
	 * Static, so the step reached is kept between taps and shared by every instance; StateRunner
	 * reads it on each loop pass.
	 */
	private static STATE state = STATE.CHECK_TYPE;
	private TabsPagerAdapter_Config mAdapter;
	private AlertDialog dialog;
	
	/**
	 * UID of the tag that started the current run; null until the first tap and again after END or
	 * END_CAN_CONFIG, which sends the next tap through the first-tap branch.
	 */
	byte[] uid_temp;
	/**
	 * True while StateRunner is looping; it both guards onTagDetected against re-entry and is the
	 * loop condition, so every step that ends a run must clear it.
	 */
	boolean tag_start = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nfc_activity);

		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);

		// Initilization
        viewPager = (ViewPager) findViewById(R.id.pager);
        mAdapter = new TabsPagerAdapter_Config(getSupportFragmentManager());
        viewPager.setAdapter(mAdapter);
        setTabsPager(tabs);
	}

	public Activity getActivity() {
		return this;
	}
	
	/**
	 * Called for each detected tag; ignored while a run is active.
	 */
	protected void onTagDetected() {
		if (!tag_start) {
			tag_start = true;
			
			nfcReConnect();
			// initialize uid value
			if (uid_temp == null) {
				// First tap since a reset: remember this UID and start from the type check.
				uid_temp = uid;
				System.arraycopy(uid, 0, uid_temp, 0, uid.length);
				state = STATE.CHECK_TYPE;
			}
			// check the uid value
			else {
				// Same length: compare byte by byte; the first differing byte means a new tag, so
				// the password state is cleared and the run restarts at CHECK_TYPE. If every byte
				// matches, state is left as it was, e.g. PASSWORD_AUTH from an earlier tap.
				if (uid.length == uid_temp.length) {
					for (int i = 0 ; i < uid.length; i++) {
						if (uid[i] != uid_temp[i]) {
							state = STATE.CHECK_TYPE;
							uid_temp = uid;
							Info.passwordAUTH = null;
							Info.passAUTH0 = false;
							System.arraycopy(uid, 0, uid_temp, 0, uid.length);
							break;
						}
					}
				}
				else {
					// A different length is always treated as a different tag.
					state = STATE.CHECK_TYPE;
					uid_temp = uid;
					Info.passwordAUTH = null;
					Info.passAUTH0 = false;
				}
			}
			StateRunner();
		}
	}
	
	/**
	 * Runs steps until one clears tag_start. Each step only sets the next state, so the order is
	 * CHECK_TYPE, FIND_MEM, then one of the three endings. It runs on whatever thread calls it,
	 * including the UI thread from the password dialog.
	 */
	public void StateRunner() {
		while(tag_start){
			Log.i("State: ", state.name());
			switch (state) {
				case CHECK_TYPE:
					// Reset before probing so findMemSize can tell whether any candidate page
					// matched.
					Info.sizeMem = Info.LimitSizeMem;

					// check ADR value, tag type
					CHECK_TYPE();

					break;
				case FIND_MEM:
					nfcReConnect();
					// find the number of memory blocks of the tag
					findMemSize();

					break;
				case PASSWORD_AUTH:
					nfcReConnect();
					// AUTH password
					inputPasswordAndCheck();

					// Ends the loop with state still PASSWORD_AUTH, so the next tap of the same
					// tag comes straight back here; the dialog carries the flow on.
					tag_start = false;
					break;
				case END:

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Boast.showText(getActivity(),
									"Tag not support.");
						}
					});

					// Ending steps reset state and uid_temp so the next tap starts over, then
					// close the connection.
					state = STATE.CHECK_TYPE;
					uid_temp = null;
					tag_start = false;

					try {
						nfc.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				case END_CAN_CONFIG:

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Boast.showText(getActivity(),
									"Tag Detected.");
						}
					});

					state = STATE.CHECK_TYPE;
					uid_temp = null;
					tag_start = false;
					Log.i("nADR", ""+Info.nADR);

					try {
						nfc.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
		
					break;
				default:
					break;
			}
		}
	}
	
	private enum STATE {
		CHECK_TYPE, FIND_MEM, PASSWORD_AUTH, END, END_CAN_CONFIG
	}

	/**
	 * Only a tag whose first UID byte is 0x39 goes on to the memory probe; any other tag ends as
	 * unsupported.
	 */
	private void CHECK_TYPE() {
		if (SIC43N1xService.uid[0] == (byte) 0x39) {
			state = STATE.FIND_MEM;
		} 
		else {
			state = STATE.END;
		}
	}

	private void inputPasswordAndCheck() {
		// Skipped when a dialog is already up, e.g. the password prompt reopened after a wrong
		// entry.
		if (dialog == null || !dialog.isShowing()) {
			AlertDialog.Builder alertDialogInform = new AlertDialog.Builder(
					ConfigActivity.this);
			alertDialogInform.setTitle("Inform");
			alertDialogInform
					.setMessage("Unexpected error occurred. The tag could be protected by password. Otherwise, please re-tap the NFC firmly again.");
			alertDialogInform.setNegativeButton("Enter Password",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							// check password
							runOnUiThread(new Runnable() {
								public void run() {
									checkPasswordAUTH("Please enter password.");
								}
							});
						}
					});
			// Re-Tap only closes the dialog; state stays PASSWORD_AUTH, so the next tap of the
			// same tag shows this dialog again.
			alertDialogInform.setPositiveButton("Re-Tap",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			// show
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					alertDialogInform.setCancelable(false);
					dialog = alertDialogInform.create();
					dialog.show();
				}
			});
		}
	}

	/**
	 * Sets Info.sizeMem, Info.nADR, Info.dataLockMem, Info.conf0 and Info.conf1, then picks the
	 * next state.
	 */
	private void findMemSize() {

		// Byte 3 starts as 0xFF; the final check asks for a password when the tag supplies any
		// other value.
		byte conf0[] = { 0, 0, 0, (byte) 0xFF };
		Info.conf0 = conf0;
		Info.sizeMem = Info.LimitSizeMem;
		try {

			// ADR value in CC.
			byte adrRead[] = { 0x28, (byte) 0xE2, (byte) 0xF0 };
			/******************* AUTH block if password protected *****************/
			if (Info.passAUTH0)
				nfc.transceive(Info.passwordAUTH);

			// Reads each candidate page with command 0x30; a reply whose byte 3 is 0xBD marks the
			// lock block, and the page's index picks the size. Example: a match at 0xE2 gives
			// sizeMem 888 and nADR 0xE3, so pages 0xE3 and 0xE4 are read into conf0 and conf1. The
			// loop does not stop after a match, so a later match overrides an earlier one.
			for (int i = 0; i < adrRead.length; i++) {
				byte tx[] = { 0x30, adrRead[i] };
				int sizesM[] = { 144, 888, 944 }; // memory size with
													// corresponding ADR
													// value read
				if (!nfc.isConnected())
					nfc.connect();
				byte[] rx = nfc.transceive(tx);

				Log.e("Error11", "" + Info.sizeMem);

				// An empty answer ends the run as unsupported.
				if (rx == null || rx.length == 0) {
					state = STATE.END;
					return;
				}

				// read successfully
				if (rx.length > 3 && rx[3] == (byte) 0xBD) {
					// set lock memory block
					Info.dataLockMem = rx;
					System.arraycopy(rx, 0, Info.dataLockMem, 0, rx.length);

					// set size of memory
					Info.sizeMem = sizesM[i];
					Info.nADR  = (byte) (adrRead[i] + 1);

					// A short answer or an exception here is taken as a read blocked by a
					// password.
					for (int y = 0; y < 2; y++) {
						try{
							if (!nfc.isConnected())
								nfc.connect();
	
							byte tx1[] = { 0x30, (byte) (Info.nADR+y) };
							rx = nfc.transceive(tx1);
							if (rx.length > 3) {
								if (y == 0) {
									System.arraycopy(rx, 0, Info.conf0, 0, 4);
									Log.e("RX", new StringBuilder(Arrays.toString(rx))
										.append("\nConf0").append(Arrays.toString(Info.conf0)).toString());
								}
								else
									System.arraycopy(rx, 0, Info.conf1, 0, 4);
							} else {
								state = STATE.PASSWORD_AUTH;
								return;
							}
						}
						catch(Exception e1){
							state = STATE.PASSWORD_AUTH;
							return;
						}
					}
				}
			}

			// No page matched, or the config byte differs from 0xFF: ask for a password; otherwise
			// the tag is ready.
			if (Info.sizeMem != Info.LimitSizeMem) {
				if (Info.conf0[3] != (byte) 0xFF) {
					state = STATE.PASSWORD_AUTH;
				}
				else {
					state = STATE.END_CAN_CONFIG;
				}
			}
			else
				state = STATE.PASSWORD_AUTH;
		} catch (Exception e) {
			Log.e("Catch", "" + e);

			Log.e("Erroe222", Info.sizeMem + " " + Info.LimitSizeMem);

			// After an exception, a tag whose second UID byte is none of the listed values is
			// reported as unsupported.
			if(SIC43N1xService.uid[1] != (byte)0x1C && SIC43N1xService.uid[1] != (byte)0x24 && SIC43N1xService.uid[1] != (byte)0x2C && SIC43N1xService.uid[1] != 0){
				state = STATE.END;
			}

			else if (Info.sizeMem == Info.LimitSizeMem) {
				// Clearing tag_start ends the loop before the PASSWORD_AUTH step runs, so no
				// dialog appears now; the next tap of the same tag opens it.
				tag_start = false;
				state = STATE.PASSWORD_AUTH;
			} else if (Info.conf0[3] != (byte) 0xFF) {
				state = STATE.PASSWORD_AUTH;
			} else {
				state = STATE.END_CAN_CONFIG;
			}
		}
	}

	/**
	 * Shows a hex password prompt of up to 8 characters; message lets the wrong-password path
	 * reuse it.
	 */
	public void checkPasswordAUTH(String message) {
		if (dialog == null || !dialog.isShowing()) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("PASSWORD");
			alertDialog.setMessage(message);

			// EditText input
			final EditText input = new EditText(this);

			input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					8) });
			input.setKeyListener(DigitsKeyListener
					.getInstance("ABCDEFabcdef0123456789"));
			input.setInputType(InputType.TYPE_CLASS_TEXT);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			input.setLayoutParams(lp);
			alertDialog.setView(input);

			alertDialog.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
                            String strPass = input.getText().toString();

                            // convert string_hex to byte array
                            byte pass[] = new byte[strPass.length() / 2];
                            UserConfig.stringHextoInt(pass, strPass,
                                    strPass.length());

                            try {
								// tx is command 0x1B followed by the password bytes; the call
								// throws if the tag rejects it, and only when it does not is tx
								// kept in Info.passwordAUTH for findMemSize to resend.
								byte tx[] = new byte[5];
                                tx[0] = (byte) 0x1B;
                                System.arraycopy(pass, 0, tx, 1, pass.length);
								
								nfc.transceive(tx);

								Info.passwordAUTH = tx;
								System.arraycopy(tx, 0, Info.passwordAUTH, 0, tx.length);
								
								Info.passAUTH0 = true;
								Boast.runToast(ConfigActivity.this,
										"Password Correct");


								state = STATE.END_CAN_CONFIG;

							} catch (Exception e1) {
								Log.i("Catch", "" + e1);

								Info.passAUTH0 = false;
								dialog.dismiss();
								// Opens a fresh prompt; state stays PASSWORD_AUTH, so the
								// StateRunner call below ends without another dialog because this
								// one is showing.
								checkPasswordAUTH("Please enter password again!!");

								Boast.runToast(ConfigActivity.this,
										"Password Incorrect");

							}
							dialog.dismiss();
							
							// Restarts the loop on the UI thread; after success it runs
							// END_CAN_CONFIG and closes the connection.
							tag_start = true;
							StateRunner();
						}
					});
			alertDialog.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Info.passAUTH0 = false;
							// With tag_start normally false here, StateRunner returns at once and
							// the reset takes effect on the next tap.
							state = STATE.CHECK_TYPE;
							dialog.cancel();
							StateRunner();
						}
					});

			alertDialog.setCancelable(false);

			dialog = alertDialog.create();
			dialog.show();
		}
	}
}
