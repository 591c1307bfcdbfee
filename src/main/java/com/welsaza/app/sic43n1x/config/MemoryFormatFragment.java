/*
 * Builds a tag memory format form: four radio buttons pick a size code, one checkbox asks for a
 * lock and another for writing the CC, and a button runs the tag writes on a worker thread. The
 * click handler reconnects, optionally authenticates, and reads the config pages at Info.nADR.
 * Only when the top bit of byte 1 in page Info.nADR-1 is clear does it rewrite config1 with the
 * size byte and, if asked, set that bit. It then checks page 3 and writes the CC and page 4 only
 * when requested and not already present. The widgets sit in static fields filled by initWidget,
 * which must run before checkBoxListener and rdiEvent use them.
 */
package com.welsaza.app.sic43n1x.config;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.welsaza.app.sic43n1x.R;
import com.welsaza.app.sic43n1x.SIC43N1xFragment;
import com.welsaza.app.sic43n1x.util.Boast;
import com.welsaza.app.sic43n1x.util.Info;
import com.welsaza.app.sic43n1x.util.UserConfig;

/**
 * Widgets are static, so all instances share them and the view inflated last owns them.
 */
public class MemoryFormatFragment extends SIC43N1xFragment {

	private static Button btnFormatMem;
	private static CheckBox chkBoxlockMem, chkBoxCC;

	private static RadioButton rdi144byteS2, rdi944bytes, rdi888bytes,
			rdi144bytes;

	/**
	 * Four bytes written to page 3; bytes 0, 1 and 3 are set before each write, while byte 2 is
	 * never assigned in this class and stays 0 unless other code sets it.
	 */
	public static byte[] DataCC = new byte[4];
	/**
	 * Set to Info.nADR-1 just before the lock page is written.
	 */
	public static byte AddrSizeLock = 0;

    /**
     * True means the next time the lock box becomes checked it shows the confirmation dialog; Yes
     * clears it and unchecking sets it again.
     */
    private boolean alert = true;
	/**
	 * Size code 0 to 3 set by the radio handlers; the default 1 matches rdi888bytes being checked
	 * in setStatus.
	 */
	private byte sizeSelected = 1;
	
	private static CheckedTextView chktxtCC, chktxtLockMem;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// The view is built and wired only once; later calls reuse it.
		if (rootView == null) {

			rootView = inflater.inflate(R.layout.memory_format_page, container,
					false);
			initWidget(rootView);
			checkBoxListener(rootView);
			rdiEvent();
			setStatus();
			
			btnFormatMem.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tag I/O blocks, so it runs off the UI thread; any exception stops the
					// sequence with a "Failed" toast, and the writes made before it stay on the
					// tag.
					new Thread(new Runnable() {

						@Override
						public void run() {

                            try {

                                String txtResult = "";

                                refreshNFC();

                                if (!nfc.isConnected()) {
                                    nfc.connect();
                                }

                                // Sends the stored Info.passwordAUTH frame as-is before any read
                                // or write when Info.passAUTH0 is set.
                                if(Info.passAUTH0)
                                {
                                    nfc.transceive(Info.passwordAUTH);
                                }

                                // Must run before the frame is built, because byte 5 of the
                                // config1 write is taken from UserConfig.conf1[3].
                                UserConfig.setConf1Byte3MEMCFG(sizeSelected);

                                // A Type 2 read returns 16 bytes from four pages starting at the
                                // address, so bytes 0–3 are page nADR and bytes 4–7 are page
                                // nADR+1.
                                byte[] tx = new byte[] {(byte) 0x30, (byte) (Info.nADR) }; // Read config pages
                                byte[] rx;

                                    rx = nfc.transceive(tx);

                                    Log.i("State_Send", "Read data Config");

                                    byte[] tmpConf0 = new byte[4];  // 4 byte size 32bit
                                    byte[] tmpConf1 = new byte[4];
                                    System.arraycopy( rx, 0, tmpConf0,0, 4);
                                    System.arraycopy( rx, 4, tmpConf1,0, 4);

                                    // Only the top bit of byte 1 of the page before the config
                                    // pages decides whether anything is written; when it is set,
                                    // the result is "Memory is locked".
                                    tx = new byte[] {(byte) 0x30, (byte) (Info.nADR-1) };
                                    rx = nfc.transceive(tx);
                                    byte cfgLock = (byte) (rx[1]&(byte)0x80);

                                    if(cfgLock != (byte)0x80) {
                                        // Write frame is command, page, then four data bytes; the
                                        // first three config1 bytes are kept as read and only the
                                        // fourth is replaced, e.g. read 11 22 33 44 is written
                                        // back as 11 22 33 then conf1[3].
                                        tx = new byte[6]; //                       - addr -----config1----
                                        tx[0] = (byte) 0xA2;
                                        tx[1] = (byte)(Info.nADR+1);
                                        System.arraycopy(tmpConf1, 0, tx, 2, 3);
                                        tx[5] = UserConfig.conf1[3];

                                        Log.e("SendData_Config1", String.format("%02X", Info.nADR) + "\nMemory" + Info.sizeMem);

                                        for (byte i : tx) {
                                            Log.e("SendData_Config1", String.format("%02X", i));
                                        }

                                        nfc.transceive(tx);

                                        // Reuses the six-byte frame: copies the four
                                        // Info.dataLockMem bytes, then forces the same top bit
                                        // tested before the writes into byte 1, e.g. 0x05 becomes
                                        // 0x85, so a later run sees the memory as locked.
                                        if (chkBoxlockMem.isChecked()) {

                                            AddrSizeLock = (byte) (Info.nADR-1);
                                            Log.e("Log", String.format("%02X %02X", AddrSizeLock, (Info.nADR-1)));
                                            tx[0] = (byte) 0xA2;
                                            tx[1] = (byte)AddrSizeLock;

                                            System.arraycopy(Info.dataLockMem, 0, tx, 2, 4);
                                            byte tmp = Info.dataLockMem[1];
                                            tmp |= (byte)0x80;
                                            tx[3] = tmp;
                                            nfc.transceive(tx);
                                        }

                                        // Writes four zero bytes to page nADR-1; any exception
                                        // from this write is swallowed, so it cannot turn the run
                                        // into "Failed".
                                        tx = new byte[6];
                                        tx[0] = (byte) 0xA2;
                                        tx[1] = (byte) (Info.nADR-1);
                                        try {
                                            nfc.transceive(tx);
                                        } catch (Exception ignored) {
                                            // failure of this write is ignored
                                        }

                                        txtResult += "Success!!";
                                    }
                                    else
                                        txtResult += "Memory is locked";

                                    /* Check " CC programed already." */

                                    rx = nfc.transceive(new byte[] {(byte) 0x30, (byte) 0x03 }); // Start address =3

                                    // Page 3 counts as programmed when bytes 0, 1 and 3 are E1, 10
                                    // and 00; byte 2 is not checked. This read happens whether or
                                    // not the memory was locked.
                                    boolean checkProgramedCC;

                                    if((rx[0] == (byte) 0xE1) && (rx[1] == (byte)0x10) && (rx[3] == (byte)0))
                                        checkProgramedCC = true;
                                    else
                                        checkProgramedCC = false;

                                    // The CC and page 4 are written only when the box is checked
                                    // and page 3 does not already match; otherwise the text just
                                    // reports it.
                                    if(chkBoxCC.isChecked()) {

                                        if(!checkProgramedCC) {
                                            tx = new byte[6];
                                            tx[0] = (byte) 0xA2;
                                            tx[1] =  (byte)0x03;

                                            DataCC[0]= (byte)0xE1;  // setting DataCC
                                            DataCC[1]= (byte)0x10;
                                            DataCC[3]= 0;

                                            System.arraycopy(DataCC, 0, tx, 2, 4);
                                            nfc.transceive(tx);

                                            /* Write page 4 */
                                            tx[0]= (byte) 0xA2; // write command
                                            // The same frame is reused, so every data byte is
                                            // overwritten here with fixed values.
                                            tx[1]= (byte) 0x04; // page 4
                                            tx[2]= (byte) 0x03;
                                            tx[3]= (byte) 0x00;
                                            tx[4]= (byte) 0x00;
                                            tx[5]= (byte) 0x00;
                                            nfc.transceive(tx);

                                            txtResult += "\nCC is Programed.";
                                        }
                                        else
                                            txtResult += "\nCC Programmed already.";
						            }

                                // One toast joins all messages, e.g. unlocked memory with CC
                                // checked and not yet programmed gives "Success!!\nCC is
                                // Programed.".
                                Boast.runToast(getActivity(), txtResult);
                            } catch (Exception e) {
                                Boast.runToast(getActivity(), "Failed");
                                e.printStackTrace();
                            }
                        }
					}).start();

				}
			});
			
		}
		else {

	        // A view can have only one parent, so the cached view is detached from the old
	        // container before being returned again.
	        ViewGroup parent = (ViewGroup) rootView.getParent();
	        if (parent != null)
	            parent.removeView(rootView);
	    }

		return rootView;
	}

	/**
	 * The radio buttons are not grouped by this code, so each handler records its code (144bytes
	 * 0, 888bytes 1, 944bytes 2, 144byteS2 3) and unchecks the other three by hand.
	 */
	private void rdiEvent() {
		rdi144bytes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                sizeSelected = 0;
				rdi888bytes.setChecked(false);
				rdi944bytes.setChecked(false);
				rdi144byteS2.setChecked(false);
			}
		});
		
		rdi888bytes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                sizeSelected = 1;
				rdi144bytes.setChecked(false);
				rdi944bytes.setChecked(false);
				rdi144byteS2.setChecked(false);
			}
		});
		
		rdi944bytes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                sizeSelected = 2;
				rdi888bytes.setChecked(false);
				rdi144bytes.setChecked(false);
				rdi144byteS2.setChecked(false);
			}
		});
		
		rdi144byteS2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                sizeSelected = 3;
				rdi888bytes.setChecked(false);
				rdi944bytes.setChecked(false);
				rdi144bytes.setChecked(false);
			}
		});
		
		// Tapping the CC label flips the checkbox, which also fires the CC change listener.
		chktxtCC.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(chkBoxCC.isChecked())
				{
					chkBoxCC.setChecked(false);
				}
				
				else
				{
					chkBoxCC.setChecked(true);
				}
			}});
		
		
		// Unchecks the lock box only when it is checked and CC is not; in every other case it
		// checks it, so while CC is checked the lock stays on.
		chktxtLockMem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(chkBoxlockMem.isChecked() && !chkBoxCC.isChecked())
				{
					chkBoxlockMem.setChecked(false);
				}
				
				else
				{
					chkBoxlockMem.setChecked(true);
				}
			}});
	}
	
	/**
	 * Needs chkBoxlockMem already set by initWidget; checking CC forces the lock on and disables
	 * its box, unchecking CC clears and re-enables it.
	 */
	private void checkBoxListener(View rootView) {
		chkBoxCC = (CheckBox) rootView.findViewById(R.id.chkBoxCC);
		chkBoxCC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if (buttonView.isChecked()) {
					// Checking the lock box here fires its own listener, which may show the
					// confirmation dialog.
					chkBoxlockMem.setChecked(true); 
					chkBoxlockMem.setEnabled(false);
				} else { 
					chkBoxlockMem.setChecked(false);
					chkBoxlockMem.setEnabled(true);
				}
			}
		});

		chkBoxlockMem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The dialog appears only when the box becomes checked while alert is true; the
				// message warns more strongly when CC is also checked.
				if (buttonView.isChecked()) {

                    if(alert)
                    {

                        if(chkBoxlockMem.isChecked()) {
                            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                            // Not cancelable, so the user must pick No or Yes.
                            alertDialog.setCancelable(false);
                            alertDialog.setTitle("Set Lock Memory");
                            if (chkBoxlockMem.isChecked() && chkBoxCC.isChecked())
                                alertDialog.setMessage("Are You Sure?\nProgramming CC(Capability Container) is irreversible process !!");
                            else
                                alertDialog.setMessage("Are You Sure?");

                            alertDialog.setButton("No", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Unchecking CC also runs the CC listener, which re-enables
                                    // the lock box.
                                    chkBoxlockMem.setChecked(false);
                                    chkBoxCC.setChecked(false);
                                    alert = true;
                                }
                            });

                            alertDialog.setButton2("Yes", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The box is already checked, so this adds no change; alert
                                    // false stops the dialog from showing again until the box is
                                    // unchecked.
                                    chkBoxlockMem.setChecked(true);
                                    alert = false;
                                }
                            });

                            alertDialog.show();
                        }
                    }
				} else {
					alert = true;
				}
			}
		});
	}

	private void initWidget(View rootView) {

		chkBoxlockMem = (CheckBox) rootView.findViewById(R.id.chkboxLockMem);
		chkBoxCC = (CheckBox) rootView.findViewById(R.id.chkBoxCC);

		btnFormatMem = (Button) rootView.findViewById(R.id.btnFormatMem);

		rdi144byteS2 = (RadioButton) rootView.findViewById(R.id.rdi144byteS2);

		rdi944bytes = (RadioButton) rootView.findViewById(R.id.rdi944bytes);

		rdi888bytes = (RadioButton) rootView.findViewById(R.id.rdi888bytes);

		rdi144bytes = (RadioButton) rootView.findViewById(R.id.rdi144bytes);
		
		chktxtCC = (CheckedTextView) rootView.findViewById(R.id.chktxtCC);
		
		chktxtLockMem = (CheckedTextView) rootView.findViewById(R.id.chktxtLockMem);

	}
	
	/**
	 * Both boxes start unchecked and 888bytes is the default, which matches sizeSelected starting
	 * at 1.
	 */
	private void setStatus()
	{
		chkBoxlockMem.setChecked(false);
		chkBoxCC.setChecked(false);
		rdi144byteS2.setChecked(false);
		rdi944bytes.setChecked(false);
		rdi888bytes.setChecked(true);							/**Default*/
		rdi144bytes.setChecked(false);
	}

}
