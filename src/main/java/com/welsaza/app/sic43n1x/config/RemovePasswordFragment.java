/*
 * Sends the typed password to the tag, rewrites the two config pages at Info.nADR, then probes
 * three candidate pages to refresh Info.sizeMem and Info.nADR. All tag I/O runs on a new
 * background thread for each button press, and any exception shows the Remove failed toast.
 */
package com.welsaza.app.sic43n1x.config;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.welsaza.app.sic43n1x.R;
import com.welsaza.app.sic43n1x.SIC43N1xFragment;
import com.welsaza.app.sic43n1x.util.Boast;
import com.welsaza.app.sic43n1x.util.Info;
import com.welsaza.app.sic43n1x.util.UserConfig;

public class RemovePasswordFragment extends SIC43N1xFragment
{
	/**
	 * These widgets are static and shared by every instance, and they are rebound only when the
	 * layout is inflated.
	 */
	private static Button btnLogin;
	private static EditText edtPasswordtoChk;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
    	if (rootView == null)
		{
	        rootView = inflater.inflate(R.layout.removepass_page, container, false);
	        btnLogin = (Button)rootView.findViewById(R.id.btnLogin);
	        edtPasswordtoChk = (EditText) rootView.findViewById(R.id.edtPasswordtoChk);
	        btnLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					new Thread(new Runnable() {
						@Override
						public void run()
						{
							byte[] tx,rx,InputPassword ;
							InputPassword = new byte[4];
							byte[] config0 = new byte[4];
							byte[] config1 = new byte[4];
							try {
								refreshNFC();
								if(!nfc.isConnected())
									nfc.connect();
								// Each pairs by index with a size in sizesM below.
								final byte[] adrRead = new byte[]{0x28,(byte) 0xE2,(byte) 0xF0};
								// tx is the 0x1B command byte followed by the four bytes that
								// UserConfig.stringHextoInt fills from the typed text.
								tx = new byte[5];
								tx[0] = 0x1B;
								String str = edtPasswordtoChk.getText().toString();
								UserConfig.stringHextoInt(InputPassword,str,str.length());
								System.arraycopy(InputPassword,0,tx,1,InputPassword.length);
								nfc.transceive(tx);
								// Bytes 0-3 of the reply become the first config page and bytes
								// 4-7 the second.
								tx = new byte[]{0x30,(byte) Info.nADR} ;
								rx = nfc.transceive(tx);
								System.arraycopy(rx,0,config0,0,4);
								System.arraycopy(rx,4,config1,0,4);
								// The first page keeps bytes 0-2 and gets 0xFF in byte 3.
								tx = new byte[]{(byte) 0xA2,(byte) Info.nADR,
										config0[0],config0[1],config0[2],(byte) 0xFF};
								nfc.transceive(tx);
								// A new array is zero-filled, so tx[2], byte 0 of the second page,
								// is written as 0 while bytes 1-3 keep their read values.
								tx = new byte[6];
								tx[0] = (byte) 0xA2;
								tx[1] = (byte) (Info.nADR + 1);
								tx[3] = config1[1];
								tx[4] = config1[2];
								tx[5] = config1[3];
								nfc.transceive(tx);
								Boast.runToast(getActivity(),"Remove Success!!");

								// Stops at the first page whose byte 3 is 0xBD, taking its size
								// and the next page as Info.sizeMem and Info.nADR. With no match,
								// both stay unchanged. A hit at 0xE2 gives sizeMem 888 and nADR
								// 0xE3.
								for(int i = 0;i < 3;i++) {
									tx = new byte[]{0x30,adrRead[i]};
									rx = nfc.transceive(tx);
									final int[] sizesM = new int[]{144,888,944};
									// A null or empty reply stops the probe and leaves Info as it
									// is.
									if(rx == null || rx.length == 0)
										break;
									if(rx[3] == (byte) 0xBD)
									{
										Info.sizeMem = sizesM[i];
										Info.nADR = (byte) (adrRead[i] + 1);
										break;
									}
								}
							} catch (Exception e) {
								Boast.runToast(getActivity(),"Remove failed");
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
}
