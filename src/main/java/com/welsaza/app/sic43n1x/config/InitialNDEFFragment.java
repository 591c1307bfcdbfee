/*
 * Writes an initial NDEF layout to a tag from the Initial NDEF tab. Three radio buttons, kept
 * mutually exclusive by hand, choose a URI record, an empty NDEF TLV or a TLV layout; the button
 * starts a background thread that checks the capability container on page 3, then writes the
 * choice through the Ndef API (URI) or with raw page writes (the other two). Widgets and the last
 * payload are static and shared by every instance, and the TLV choice reads Info.conf1, which
 * ConfigActivity fills during tag detection.
 */
package com.welsaza.app.sic43n1x.config;

import android.graphics.Color;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welsaza.app.sic43n1x.R;
import com.welsaza.app.sic43n1x.SIC43N1xFragment;
import com.welsaza.app.sic43n1x.util.Boast;
import com.welsaza.app.sic43n1x.util.Info;
import com.welsaza.app.sic43n1x.util.UserConfig;

public class InitialNDEFFragment extends SIC43N1xFragment {

    // Initial NDEF
    private static RadioButton rdiBtnBlank, rdiBtnTLV, rdiBtnUri;
    private static Button btnInitialNDEF;
    private static EditText edtUri;
    private static TextView tvUri;
    /**
     * Last payload built by a write; replaced on each click.
     */
    public static byte[] payload;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // The view is built once; later calls return the same tree after detaching it from its old
        // parent, since a view can have only one parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.initial_ndef_page, container,
                    false);

            initWidget(rootView);
            rdiOnclick(rootView);

            btnInitialNDEF.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tag I/O runs off the UI thread; results are reported through Boast.runToast.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                refreshNFC();
                                
                                if (!nfc.isConnected())
                                    nfc.connect();

                                // Reads page 3 with command 0x30; bytes 0, 1 and 3 must be E1, 10
                                // and 00 or nothing is written. A reply shorter than 4 bytes
                                // throws and shows Failed.
                                byte chRx[] = nfc.transceive(new byte[] {
                                        (byte) 0x30, (byte) 0x03 });
                                if (chRx[0] == (byte) 0xE1
                                        && chRx[1] == (byte) 0x10
                                        && chRx[3] == (byte) 0x00) {
                                    // Raw write frame: command byte, page number, four data bytes.
                                    byte tx[] = new byte[6];
                                    // URI record
                                    if (rdiBtnUri.isChecked()) {
                                        // The raw connection is closed so the Ndef handle can
                                        // connect to the same tag.
                                        nfc.close();
                                        String str = edtUri.getText()
                                                .toString();

                                        byte[] tmpURI = new byte[str.length()];
                                        // One leading byte before the text holds the URI record's
                                        // identifier code, so a 10-character entry gives an
                                        // 11-byte payload.
                                        payload = new byte[str.length() + 1];

                                        UserConfig.stringtoByte(tmpURI, str);

                                        payload[0] = (byte) 0x03;
                                        System.arraycopy(tmpURI, 0, payload, 1,
                                                str.length());

                                        // Empty id; a failed write below throws into the catch and
                                        // shows Failed.
                                        NdefRecord record = new NdefRecord(
                                                NdefRecord.TNF_WELL_KNOWN,
                                                NdefRecord.RTD_URI, new byte[0],
                                                payload);
                                        NdefMessage ndefMsg = new NdefMessage(
                                                record);
                                        
                                        if (!ndef.isConnected())
                                            ndef.connect();
                                        
                                        ndef.writeNdefMessage(ndefMsg);
                                        ndef.close();
                                    }

                                    // Blank NDEF record
                                    if (rdiBtnBlank.isChecked()) {
                                        // Traced frame: A2 04 03 00 00 00, so page 4 gets 03 00 00
                                        // 00.
                                        payload = new byte[5];

                                        payload[0] = (byte) 0x04;
                                        payload[1] = (byte) 0x03;
                                        payload[2] = 0x00;
                                        payload[3] = 0x00;
                                        payload[4] = 0x00;

                                        // write data
                                        tx[0] = (byte) 0xA2;
                                        System.arraycopy(payload, 0, tx, 1, 5);
                                        nfc.transceive(tx);
                                    }

                                    // TLV
                                    if (rdiBtnTLV.isChecked()) {
                                        // Two frames share this buffer: bytes 0 to 4 write page 4
                                        // and bytes 5 to 9 write page 5. Bytes 3, 4 and 6 are not
                                        // set here.
                                        payload = new byte[10];

                                        payload[0] = (byte) 0x04;
                                        payload[1] = (byte) 0x01;
                                        payload[2] = (byte) 0x03;
                                        payload[5] = (byte) 0x05;
                                        payload[7] = (byte) 0x03;
                                        payload[8] = (byte) 0x00;
                                        payload[9] = (byte) 0xFE;

                                        // get field LOCK1
                                        UserConfig.TLV((byte) (Info.conf1[3] & 0x07));

                                        // write data
                                        tx[0] = (byte) 0xA2;
                                        System.arraycopy(payload, 0, tx, 1, 5);
                                        nfc.transceive(tx);

                                        // write data
                                        System.arraycopy(payload, 5, tx, 1, 5);
                                        nfc.transceive(tx);
                                    }

                                    // Shown for whichever option is checked, since each branch
                                    // throws on failure.
                                    Boast.runToast(getActivity(), "Success!!");
                                } else
                                    Boast.runToast(getActivity(),
                                            "Failed, no CC programed.");

                            } catch (Exception e) {
                                Boast.runToast(getActivity(), "Failed");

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

    /**
     * Acts as one radio group: checking any button unchecks the other two, and only the URI choice
     * enables the text field and brightens its label.
     */
    private void rdiOnclick(View rootView) {
        rdiBtnBlank.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if (isChecked) {
                    rdiBtnUri.setChecked(false);
                    rdiBtnTLV.setChecked(false);
                    edtUri.setEnabled(false);
                    tvUri.setTextColor(Color.LTGRAY);
                }
            }
        });

        rdiBtnUri.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if (isChecked) {
                    rdiBtnTLV.setChecked(false);
                    rdiBtnBlank.setChecked(false);
                    rdiBtnUri.setChecked(true);
                    edtUri.setEnabled(true);
                    tvUri.setTextColor(Color.WHITE);
                }
            }
        });

        rdiBtnTLV.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                if (isChecked) {
                    rdiBtnUri.setChecked(false);
                    rdiBtnBlank.setChecked(false);
                    edtUri.setEnabled(false);
                    tvUri.setTextColor(Color.LTGRAY);
                }
            }
        });
    }

    /**
     * Runs before rdiOnclick, so checking Blank here fires no listener and the label colour stays
     * as the layout sets it.
     */
    private void initWidget(View rootView) {
        rdiBtnBlank = (RadioButton) rootView.findViewById(R.id.rdiBtnBlank);
        rdiBtnTLV = (RadioButton) rootView.findViewById(R.id.rdiBtnTLV);
        rdiBtnUri = (RadioButton) rootView.findViewById(R.id.rdiBtnUri);
        edtUri = (EditText) rootView.findViewById(R.id.edtUri);
        tvUri = (TextView) rootView.findViewById(R.id.tvUri);
        btnInitialNDEF = (Button) rootView.findViewById(R.id.btnInitialNDEF);

        // Blank becomes the default whenever URI is not already checked.
        if (rdiBtnUri.isChecked())
            edtUri.setEnabled(true);
        else {
            rdiBtnBlank.setChecked(true);
            edtUri.setEnabled(false);
        }
    }
}
