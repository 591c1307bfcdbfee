/*
 * Lets the user pick the tag's pin settings with radio buttons, check boxes and two spinners, and
 * writes them to the tag when a button is pressed. initialWidget must run first, because rdiEvent,
 * addListItem, checkBoxListener and the write button all use the static widget fields it fills.
 * The click handlers enable, disable and clear dependent buttons so the tamper, sleep, auto and
 * drive-mode choices stay consistent. On write, the choices are packed into UserConfig.conf0 and
 * conf1. A background thread then reads the two config pages at Info.nADR and writes them back
 * with only the chosen bytes replaced.
 */
package com.welsaza.app.sic43n1x.config;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.welsaza.app.sic43n1x.R;
import com.welsaza.app.sic43n1x.SIC43N1xFragment;
import com.welsaza.app.sic43n1x.util.Boast;
import com.welsaza.app.sic43n1x.util.Info;
import com.welsaza.app.sic43n1x.util.UserConfig;

import java.util.ArrayList;

public class PinFragment extends SIC43N1xFragment
{
	/**
	 * The widgets are static, so every instance of this fragment shares them, and they are rebound
	 * only when a new layout is inflated.
	 */
	private static RadioButton rdiTamperEnable,rdiTamperDisable,rdiSleepEnable,rdiSleepDisable,rdiAutoEnable,rdiAutoDisable,rdiOpenDrain,rdiPushPull;
	private static CheckBox chkboxLockConf,chkboxOnly;
	private static Spinner spnTamperConfITEM,spnfieldEventITEM;
	private static CheckedTextView lockConfCheckText;
	private  static Button btnWriteConf;
	/**
	 * True while checking the lock box should raise the confirmation dialog; it is set false after
	 * the user confirms and back to true whenever the box is unchecked.
	 */
	private boolean alert = true;
	/**
	 * The tamper-enable handler sets this true just before testing it, so its dialog appears on
	 * every click.
	 */
	private boolean chkTam;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
    	// The inflated view is kept across calls, so widget binding and listener wiring happen
    	// only the first time.
    	if (rootView == null) {
	        rootView = inflater.inflate(R.layout.pin_page, container, false);
	        initialWidget(rootView);
	        rdiEvent();
	        addListItem();
	        checkBoxListener();
	        btnWriteConf.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v)
				{
					// These pack the sleep choice and the field-event position (0 to 3, default 3)
					// into conf0, and the tamper, auto, push-pull, only-box and tamper-current
					// choices into conf1. They run on the UI thread before the tag thread starts,
					// so the write uses the values chosen at the moment of the press.
					UserConfig.setConf0Byte0FDP(rdiSleepEnable.isChecked(),spnfieldEventITEM.getSelectedItemPosition());
					UserConfig.setConf1Byte2REFCFG(rdiTamperEnable.isChecked(),rdiAutoEnable.isChecked(),
							rdiPushPull.isChecked(),chkboxOnly.isChecked(),spnTamperConfITEM.getSelectedItemPosition());
					// Tag I/O blocks, so it runs off the UI thread; any exception ends in the Tag
					// was lost toast, and no later step runs.
					new Thread(new Runnable() {
						@Override
						public void run()
						{
							try {
								refreshNFC();
								if(!nfc.isConnected())
									nfc.connect();
								byte[] tx,rx,tmpConf0,tmpConf1;
								// When Info.passAUTH0 is set, the stored password is sent before
								// the read, and its reply is not checked.
								if(Info.passAUTH0) {
									nfc.transceive(Info.passwordAUTH);
								}
								// Bytes 0-3 of the reply are used as the page at nADR and bytes
								// 4-7 as the page at nADR + 1, so rx must hold at least eight
								// bytes or arraycopy throws.
								tx = new byte[]{0x30,(byte) Info.nADR};
								rx = nfc.transceive(tx);
								tmpConf0 = new byte[4];
								tmpConf1 = new byte[4];
								System.arraycopy(rx,0,tmpConf0,0,4);
								System.arraycopy(rx,4,tmpConf1,0,4);
								// The lock byte is computed from the box and the tag's current
								// byte 0 of the second page, not from earlier UserConfig state.
								UserConfig.setConf1Byte0AUTHL_lockConf(chkboxLockConf.isChecked(),tmpConf1[0]);
								// This is a read-modify-write that replaces only byte 0 of the
								// first page. For example, if the page read AA BB CC DD and
								// conf0[0] is 11, then 11 BB CC DD is written.
								tx = new byte[]{(byte) 0xA2,(byte) Info.nADR,
										UserConfig.conf0[0],tmpConf0[1],tmpConf0[2],tmpConf0[3]};
								nfc.transceive(tx);
								// The second page gets new bytes 0 and 2 and keeps bytes 1 and 3
								// as read.
								tx = new byte[]{(byte) 0xA2,(byte) (Info.nADR + 1),
										UserConfig.conf1[0],tmpConf1[1],UserConfig.conf1[2],tmpConf1[3]};
								nfc.transceive(tx);
								Boast.runToast(getActivity(), "Success!!");
							} catch (Exception e) {
								Boast.runToast(getActivity(), "Tag was lost");
								e.printStackTrace();
							}
						}
					}).start();
				}
	        });
        } else {
            // A View can have only one parent, so the cached root is detached from its old
            // container before it is returned.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        return rootView;
	}

	private void rdiEvent()
	{
		// This matches the defaults from initialWidget: with tamper off, the tamper-current
		// spinner is hidden and the only box is greyed.
		if(rdiTamperDisable.isChecked()){
			spnTamperConfITEM.setVisibility(View.INVISIBLE);
			chkboxOnly.setTextColor(Color.parseColor("#FFE8E8E8"));
		}
		// Tapping the label toggles the lock box, which goes through the same checked-change
		// listener and confirmation as tapping the box itself.
		lockConfCheckText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(chkboxLockConf.isChecked()) {
					chkboxLockConf.setChecked(false);
				} else {
					chkboxLockConf.setChecked(true);
				}
			}
		});

		// Tamper takes priority over the other modes. Enabling it clears and disables sleep, auto
		// and both drive buttons, so the write sends all of them as false.
		rdiTamperEnable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				chkTam = true;
				if(chkTam) {
					chkTam = false;
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
					alertDialog.create();
					alertDialog.setCancelable(false);
					alertDialog.setTitle("Tamper Mode");
					alertDialog.setMessage("Please ensure that pin RFD is connected to ground,else " +
							"tamper flag will permanently be set after programming.");
					alertDialog.setPositiveButton("No", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// These are the same restore steps as in the tamper-disable handler,
							// putting the page back in the tamper-off state.
							rdiTamperEnable.setChecked(false);
							rdiTamperDisable.setChecked(true);
							chkboxOnly.setEnabled(false);
							chkboxOnly.setChecked(false);
							chkboxOnly.setTextColor(Color.parseColor("#FFE8E8E8"));
							spnTamperConfITEM.setVisibility(View.INVISIBLE);
							rdiSleepEnable.setEnabled(true);
							rdiSleepDisable.setEnabled(true);
							if(!rdiSleepEnable.isChecked())
								rdiSleepDisable.setChecked(true);
							if(!rdiSleepEnable.isChecked()) {
								rdiAutoEnable.setEnabled(true);
								rdiAutoDisable.setEnabled(true);
								if(!rdiAutoEnable.isChecked())
									rdiAutoDisable.setChecked(true);
							}
							if(!rdiSleepEnable.isChecked() && !rdiAutoEnable.isChecked()) {
								rdiOpenDrain.setEnabled(true);
								rdiPushPull.setEnabled(true);
								if (!rdiPushPull.isChecked())
									rdiOpenDrain.setChecked(true);
							}
							chkTam = true;
						}
					});
					alertDialog.setNegativeButton("Yes", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							rdiTamperDisable.setChecked(false);
							chkTam = true;
						}
					});
					// show() returns at once, so the lines below apply the tamper-on state before
					// the user answers. No then restores the tamper-off state, while Yes only
					// keeps the disable button cleared.
					alertDialog.show();
				}
				chkboxOnly.setTextColor(Color.BLACK);
				spnTamperConfITEM.setVisibility(View.VISIBLE);
				chkboxOnly.setEnabled(true);
				spnTamperConfITEM.setEnabled(true);
				rdiTamperDisable.setChecked(false);
				rdiSleepEnable.setEnabled(false);
				rdiSleepEnable.setChecked(false);
				rdiSleepDisable.setEnabled(false);
				rdiSleepDisable.setChecked(false);
				rdiAutoEnable.setEnabled(false);
				rdiAutoEnable.setChecked(false);
				rdiAutoDisable.setEnabled(false);
				rdiAutoDisable.setChecked(false);
				rdiOpenDrain.setEnabled(false);
				rdiOpenDrain.setChecked(false);
				rdiPushPull.setEnabled(false);
				rdiPushPull.setChecked(false);
			}
	    });
		// This re-enables the dependent groups in order: sleep first, then auto only if sleep is
		// off, then drive mode only if both are off. Any group with nothing checked defaults to
		// its off or open-drain choice; for example, with sleep already on, auto and drive stay
		// disabled.
		rdiTamperDisable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					rdiTamperEnable.setChecked(false);
					chkboxOnly.setEnabled(false);
					chkboxOnly.setChecked(false);
					chkboxOnly.setTextColor(Color.parseColor("#FFE8E8E8"));
					spnTamperConfITEM.setVisibility(View.INVISIBLE);
					rdiSleepEnable.setEnabled(true);
					rdiSleepDisable.setEnabled(true);
					if(!rdiSleepEnable.isChecked())
						rdiSleepDisable.setChecked(true);
					if(!rdiSleepEnable.isChecked()) {
						rdiAutoEnable.setEnabled(true);
						rdiAutoDisable.setEnabled(true);
						if(!rdiAutoEnable.isChecked())
							rdiAutoDisable.setChecked(true);
					}
					if(!rdiSleepEnable.isChecked() && !rdiAutoEnable.isChecked()) {
						rdiOpenDrain.setEnabled(true);
						rdiPushPull.setEnabled(true);
						if (!rdiPushPull.isChecked())
							rdiOpenDrain.setChecked(true);
					}
			}
	    });
		// Sleep excludes auto and drive mode, so both groups are cleared and disabled and the
		// write sends auto and push-pull as false.
		rdiSleepEnable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rdiSleepDisable.setChecked(false);
				chkboxOnly.setEnabled(false);
				spnTamperConfITEM.setEnabled(false);
				chkboxOnly.setTextColor(Color.parseColor("#FFE8E8E8"));
				rdiTamperDisable.setEnabled(true);
				rdiTamperEnable.setEnabled(true);
				rdiAutoEnable.setEnabled(false);
				rdiAutoEnable.setChecked(false);
				rdiAutoDisable.setEnabled(false);
				rdiAutoDisable.setChecked(false);
				rdiOpenDrain.setEnabled(false);
				rdiOpenDrain.setChecked(false);
				rdiPushPull.setEnabled(false);
				rdiPushPull.setChecked(false);
			}
	    });
		// Turning sleep off offers auto again, and drive mode as well when auto is off.
		rdiSleepDisable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chkboxOnly.setTextColor(Color.parseColor("#FFE8E8E8"));
				rdiSleepEnable.setChecked(false);
				chkboxOnly.setEnabled(false);
				spnTamperConfITEM.setEnabled(false);
				rdiTamperDisable.setEnabled(true);
				rdiTamperEnable.setEnabled(true);
				rdiAutoDisable.setEnabled(true);
				rdiAutoEnable.setEnabled(true);
				if(!rdiAutoEnable.isChecked())
					rdiAutoDisable.setChecked(true);
				if(!rdiAutoEnable.isChecked()) {
					rdiOpenDrain.setEnabled(true);
					rdiPushPull.setEnabled(true);
					if (!rdiPushPull.isChecked()) {
						rdiOpenDrain.setChecked(true);
					}
				}
			}
	    });
		// Auto excludes drive mode, which is cleared and disabled.
		rdiAutoEnable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chkboxOnly.setTextColor(Color.parseColor("#FFE8E8E8"));
				chkboxOnly.setEnabled(false);
				spnTamperConfITEM.setEnabled(false);
				rdiTamperDisable.setEnabled(true);
				rdiTamperEnable.setEnabled(true);
				rdiSleepEnable.setEnabled(true);
				rdiSleepDisable.setEnabled(true);
				rdiAutoDisable.setChecked(false);
				rdiOpenDrain.setEnabled(false);
				rdiOpenDrain.setChecked(false);
				rdiPushPull.setEnabled(false);
				rdiPushPull.setChecked(false);
			}
	    });
		// Turning auto off offers drive mode again, defaulting to open drain when push-pull isn't
		// checked.
		rdiAutoDisable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chkboxOnly.setTextColor(Color.parseColor("#FFE8E8E8"));
				chkboxOnly.setEnabled(false);
				spnTamperConfITEM.setEnabled(false);
				rdiTamperDisable.setEnabled(true);
				rdiTamperEnable.setEnabled(true);
				rdiSleepEnable.setEnabled(true);
				rdiSleepDisable.setEnabled(true);
				rdiAutoEnable.setChecked(false);
				rdiOpenDrain.setEnabled(true);
				rdiPushPull.setEnabled(true);
				if(!rdiPushPull.isChecked())
					rdiOpenDrain.setChecked(true);
			}
	    });
		// Open drain and push-pull are kept exclusive by clearing the other one; only push-pull's
		// state is sent, so choosing open drain sends false.
		rdiOpenDrain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chkboxOnly.setTextColor(Color.parseColor("#FFE8E8E8"));
				chkboxOnly.setEnabled(false);
				spnTamperConfITEM.setEnabled(false);
				rdiTamperDisable.setEnabled(true);
				rdiTamperEnable.setEnabled(true);
				rdiSleepEnable.setEnabled(true);
				rdiSleepDisable.setEnabled(true);
				rdiAutoDisable.setEnabled(true);
				rdiAutoEnable.setEnabled(true);
				rdiPushPull.setChecked(false);
			}
	    });
		rdiPushPull.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chkboxOnly.setTextColor(Color.parseColor("#FFE8E8E8"));
				chkboxOnly.setEnabled(false);
				spnTamperConfITEM.setEnabled(false);
				rdiTamperDisable.setEnabled(true);
				rdiTamperEnable.setEnabled(true);
				rdiSleepEnable.setEnabled(true);
				rdiSleepDisable.setEnabled(true);
				rdiAutoDisable.setEnabled(true);
				rdiAutoEnable.setEnabled(true);
				rdiOpenDrain.setChecked(false);
			}
	    });
	}

	/**
	 * The alert flag makes the dialog show once per check. No unchecks the box, which resets alert
	 * to true through the else branch, and Yes sets alert false so the box stays checked without
	 * asking again. A later uncheck restores alert, so the next check asks again.
	 */
	private void checkBoxListener() {
		chkboxLockConf.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
	       	@Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	       		if (buttonView.isChecked()) {
	       			if(alert && chkboxLockConf.isChecked()) {
	       				AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
	       				alertDialog.create();
	       				alertDialog.setCancelable(false);
	       				alertDialog.setTitle("Set Lock Configuration");
	       				alertDialog.setMessage("Are You Sure?");
						// The button labelled No is the positive one and Yes the negative; each
						// handler sets the box state itself, and the dialog can't be dismissed
						// without a choice.
						alertDialog.setPositiveButton("No", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								chkboxLockConf.setChecked(false);
								alert = true;
							}
						});
						alertDialog.setNegativeButton("Yes", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								chkboxLockConf.setChecked(true);
								alert = false;
							}
						});
	   	        		alertDialog.show();
	       			}
	       		} else {
	       			alert = true;
	       		}
	        }
	    });
 	}

    /**
     * Defaults are tamper, sleep and auto off with open drain on, and the only box and
     * tamper-current spinner start disabled; rdiEvent's first check relies on these.
     */
    private void initialWidget(View rootView) {
		rdiTamperEnable = (RadioButton) rootView.findViewById(R.id.rdiTamperEnable);
		rdiTamperDisable = (RadioButton) rootView.findViewById(R.id.rdiTamperDisable);
		rdiTamperDisable.setChecked(true);
		rdiSleepEnable = (RadioButton) rootView.findViewById(R.id.rdiSleepEnable);
		rdiSleepDisable = (RadioButton) rootView.findViewById(R.id.rdiSleepDisable);
		rdiSleepDisable.setChecked(true);
		rdiAutoEnable = (RadioButton) rootView.findViewById(R.id.rdiAutoEnable);
		rdiAutoDisable = (RadioButton) rootView.findViewById(R.id.rdiAutoDisable);
		rdiAutoDisable.setChecked(true);
		rdiOpenDrain = (RadioButton) rootView.findViewById(R.id.rdiOpenDrain);
		rdiPushPull = (RadioButton) rootView.findViewById(R.id.rdiPushPull);
		rdiOpenDrain.setChecked(true);
		chkboxLockConf = (CheckBox) rootView.findViewById(R.id.chkboxLockConf);
		chkboxOnly = (CheckBox) rootView.findViewById(R.id.chkboxOnly);
		lockConfCheckText = (CheckedTextView) rootView.findViewById(R.id.lockConfCheckText);
		spnTamperConfITEM = (Spinner) rootView.findViewById(R.id.spnTamperConf);
		spnfieldEventITEM = (Spinner) rootView.findViewById(R.id.spnfieldEvent);
		btnWriteConf = (Button) rootView.findViewById(R.id.btnWriteConf);
		chkboxOnly.setEnabled(false);
		spnTamperConfITEM.setEnabled(false);
	}

	/**
	 * The write sends spinner positions, so list order matters: tamper current 6.4, 3.2, 1.6 and
	 * 0.8 uA sit at positions 0 to 3, and the field events at 0 to 3.
	 */
	private void addListItem() {
    	ArrayList<String> listTamperConf = new ArrayList<String>();
    	listTamperConf.add("6.4 uA");
    	listTamperConf.add("3.2 uA");
    	listTamperConf.add("1.6 uA");
    	listTamperConf.add("0.8 uA");
    	ArrayAdapter<String> tamperConfAdp = new ArrayAdapter<String>(
    			getActivity().getApplicationContext(), R.layout.simple_spinner_item, listTamperConf);
    	tamperConfAdp.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
	    spnTamperConfITEM.setAdapter(tamperConfAdp);
    	ArrayList<String> listFieldEvent = new ArrayList<String>();
    	listFieldEvent.add("No Field Detect");
    	listFieldEvent.add("1st SOF");
    	listFieldEvent.add("Select");
    	listFieldEvent.add("Field Present");
    	ArrayAdapter<String> fieldEventAdp = new ArrayAdapter<String>(
    			getActivity().getApplicationContext(), R.layout.simple_spinner_item, listFieldEvent);
    	fieldEventAdp.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
    	spnfieldEventITEM.setAdapter(fieldEventAdp);
    	spnfieldEventITEM.setSelection(3);
    }
}
