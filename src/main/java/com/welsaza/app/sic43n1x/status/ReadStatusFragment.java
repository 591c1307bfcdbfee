/*
 * Shows the decoded configuration and identity of a scanned tag on the read-status page.
 * onCreateView inflates the layout once, binds every status view into static fields through
 * setWidget and fills the static tag-type map. The static update methods take raw configuration
 * bytes, mask out bit fields and write a label and colour into the matching view. Each one tests a
 * view for null before writing, so calls made before the page is built leave the screen unchanged.
 * clearStatus sets the configuration views back to UNKNOWN, and the clone button stays disabled
 * until cloneTagEnable turns it on.
 */
package com.welsaza.app.sic43n1x.status;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welsaza.app.sic43n1x.R;
import com.welsaza.app.sic43n1x.SIC43N1xFragment;
import com.welsaza.app.sic43n1x.SIC43N1xService;

import java.util.HashMap;

public class ReadStatusFragment extends SIC43N1xFragment {

	/**
	 * Static so the static update methods below can reach them without a fragment instance;
	 * setWidget assigns them all together, which is why each method null-checks only one or two
	 * views before using the rest.
	 */
	private static TextView statusAuto, statusOnly, statusLock, statusProtect,
	statusTamperDetect, statusTech, statusTagType, statusLimit, statusIO,
	statusOutput,statusSleep,statusField,statusLockMem,statusMemSize,
	statusCC,statusProtectFrom,statusUid;

	private static Button btnCloneTag;

	@SuppressLint("UseSparseArrays")
	private static HashMap<Byte, String> map = new HashMap<Byte, String>();
	
	/**
	 * Holds the same nine keys that addTagType puts in map, so a match here means map.get returns
	 * a label rather than null; the two must be edited together.
	 */
	private static byte[] checkMapUID = new byte[] { 0x00, 0x02, 0x08, 0x10, 0x18, 0x1C, 0x24, 0x2C, 0x38 };



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// When rootView is already set, the earlier layout, bindings, dialog and map are reused
		// instead of being built again.
		if (rootView == null) {
			// Inflate the layout for this fragment
			rootView = inflater.inflate(
					R.layout.read_status_page, container, false);

			setWidget(rootView);

			// Created here so the listener set by clickClone has a dialog to configure when the
			// button is pressed.
			StatusActivity.alertCloneStatus = new AlertDialog.Builder(
					getActivity()).create();

			btnCloneTag = (Button) rootView.findViewById(R.id.btnCloneTag);
			// Starts disabled; cloneTagEnable is the only code here that turns it on.
			btnCloneTag.setEnabled(false);

			addTagType(); // Add tag types to Hashmap

		} else {
			// Do not inflate the layout again.
			// The returned View of onCreateView will be added into the
			// fragment.
			// However it is not possible to add the view to multiple
			// view hierarchies.
			// We remove the view from the previous view hierarchy instance, if
			// it exists.
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}

		}

		return rootView;

	}

	/**
	 * Initialize HashMap for collecting UID tag type.
	 */
	private void addTagType() {

		// Running this again puts the same keys with the same labels, so the map is unchanged;
		// keys 0x08, 0x10 and 0x38 share one label.
		map.put((byte) 0x00, "SIC Sample");
		map.put((byte) 0x02, "SIC4310");
		map.put((byte) 0x18, "SIC43U1_16p");
		map.put((byte) 0x1C, "SIC43N1Fx03_50p");
		map.put((byte) 0x24, "SIC43N1_50p");
		map.put((byte) 0x2C, "SIC43N1Fx13_50p");
		map.put((byte) 0x08, "SIC43C1_16p");
		map.put((byte) 0x10, "SIC43C1_16p");
		map.put((byte) 0x38, "SIC43C1_16p");
	}

	// Enable Clone Tag button
	static void cloneTagEnable(boolean clone) {

		// Does nothing until onCreateView has looked the button up.
		if (btnCloneTag != null) {

			btnCloneTag.setEnabled(clone);
		}
	}

	

	
	
	// Click-event clone tag
	
	static void clickClone() {

		if (btnCloneTag != null) {
			// Each call replaces the button's previous listener rather than adding another. The
			// click reuses StatusActivity.alertCloneStatus, so onCreateView must already have
			// created it.
			btnCloneTag.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {

					// Display message
					StatusActivity.alertCloneStatus.setTitle("Message");
					StatusActivity.alertCloneStatus
							.setMessage("Please tap a Tag that you want to write!!");
					StatusActivity.alertCloneStatus.setButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									StatusActivity.alertCloneStatus.dismiss();

								}
							});

					// Not cancelable, so back or an outside tap will not close it; only the Cancel
					// button dismisses it.
					StatusActivity.alertCloneStatus.setCancelable(false);
					StatusActivity.alertCloneStatus.show();
				}
			});

		}
	}

	

	/**
	 * 
	 * check conf0 byte0
	 */
	protected static void chkConf0byte0(byte status) {
		
		byte FDP = status;//0x03
		byte sleepEN = status;
		// The two low bits pick one of four field-detect states and bit 3 is the sleep flag.
		// Example: 0x0B gives FDP 0x03 (Field Present) and sleepEN 0x08 (ENABLE).
		FDP &= 0x03;
		sleepEN &= 0x08;
		if(statusField != null){
			
			switch (FDP) {
			case 0x00:
				
				statusField.setText("No Field Detect");
				statusField.setTextColor(Color.parseColor("#00caff"));
				break;
			case 0x01:
				statusField.setText("1st SOF");
				statusField.setTextColor(Color.parseColor("#00caff"));
				break;	
			case 0x02:
				statusField.setText("Select");
				statusField.setTextColor(Color.parseColor("#00caff"));
				break;			
			case 0x03:
				statusField.setText("Field Present");
				statusField.setTextColor(Color.parseColor("#00caff"));
				break;
			default:
				statusField.setText("UNKNOWN");
				statusField.setTextColor(Color.LTGRAY);
				break;
			}
			///sleep enable
			if(sleepEN == 0x08){//0x08
				statusSleep.setText("ENABLE");
				statusSleep.setTextColor(Color.parseColor("#FF68CF00"));
			}else if(sleepEN == 0x00){
				
				statusSleep.setText("DISABLE");
				statusSleep.setTextColor(Color.RED);
			}else{
				statusSleep.setText("UNKNOWN");
				statusSleep.setTextColor(Color.LTGRAY);
			}
		
		}
	}

	
	protected static void chkConf0byte3(int ProtectFrom) {
		if(statusProtectFrom != null){
			// The cast keeps only the low 8 bits, so 0x1F0 shows as 0xF0; %02X prints a Byte
			// unsigned, so even negative bytes give two hex digits.
			statusProtectFrom.setText(String.format("0x%02X ",(byte)ProtectFrom));
			statusProtectFrom.setTextColor(Color.parseColor("#00caff"));
		}
	}
	
	
	protected static void chkMemSize(int sizeMem) {
		if(statusMemSize != null){
			// Writes text only and leaves the colour as it was; memorySize and chkConf1Byte3 write
			// the same view, so whichever runs last decides what is shown.
			statusMemSize.setText(Integer.toString(sizeMem) + " Bytes");
			
		}
	}

	
/**
 * check conf1 byte0	
 * @param :bits7,6 & bits 2-0	
 */
	protected static void chkConf1Byte0(byte data) {
		
		// Bits 7 and 6 are single flags, and bits 2 to 0 form a 3-bit limit. Example: 0x45 gives
		// b6 0x40 (LOCK), b7 0 (Write) and limit 0b101.
		byte b7protect = (byte) (data & (byte) 0x80);
		byte b6cfgLock = (byte) (data & (byte) 0x40);
		byte bit2Authl = (byte) (data & (byte) 0x07);

		if (statusLock != null) {

			if (b6cfgLock == 0x40) {// Lock
				statusLock.setText("LOCK");
				statusLock.setTextColor(Color.RED);

			} else if (b6cfgLock == 0x00) {
				statusLock.setText("UNLOCK");
				statusLock.setTextColor(Color.parseColor("#FF68CF00"));
			}
			// Check Protect 
			if (b7protect == (byte) 0x00) {
				statusProtect.setText("Write");
				statusProtect.setTextColor(Color.parseColor("#00caff"));

			} else if (b7protect == (byte) 0x80) {
				statusProtect.setText("Read and Write");
				statusProtect.setTextColor(Color.parseColor("#00caff"));
			} else {
				statusProtect.setText("UNKNOWN");
				statusProtect.setTextColor(Color.LTGRAY);
			}
			// Check LIMIT
			statusLimit.setTextColor(Color.parseColor("#00caff"));
			// Every value from 0 to 7 has a case, so the limit view always receives binary text.
			switch (bit2Authl) {
			case 0x07:
				statusLimit.setText("0b111 ");
				break;
			case 0x06:
				statusLimit.setText("0b110 ");
				break;
			case 0x05:
				statusLimit.setText("0b101 ");
				break;
			case 0x04:
				statusLimit.setText("0b100 ");
				break;
			case 0x03:
				statusLimit.setText("0b011 ");
				break;
			case 0x02:
				statusLimit.setText("0b010 ");
				break;
			case 0x01:
				statusLimit.setText("0b001 ");
				break;
			case 0x00:
				statusLimit.setText("0b000 ");
				break;
				default:
					break;
			}
		}
	}
	
	
	
	/**
	 * Binds every static view field to this layout. A later call from another instance rebinds
	 * them, so updates go to the most recently built page.
	 */
	protected void setWidget(View rootView) {

		statusLock = (TextView) rootView
				.findViewById(R.id.statusLock);
		statusTamperDetect = (TextView) rootView
				.findViewById(R.id.statusTamperDetect);
		statusOnly = (TextView) rootView
				.findViewById(R.id.statusOnly);
		statusSleep =  (TextView) rootView	
				.findViewById(R.id.statusSleep);
		statusAuto = (TextView) rootView
				.findViewById(R.id.statusAuto);
		statusOutput = (TextView) rootView
				.findViewById(R.id.statusOutput);
		statusField = (TextView) rootView
				.findViewById(R.id.statusField);
		statusLockMem =  (TextView) rootView
				.findViewById(R.id.statusLockMem);
		statusCC = (TextView) rootView
				.findViewById(R.id.statusCC);
		statusMemSize =  (TextView) rootView
				.findViewById(R.id.statusMemSize);
		statusProtect = (TextView) rootView
				.findViewById(R.id.statusProtect);
		statusProtectFrom =  (TextView) rootView
				.findViewById(R.id.statusProtectFrom);
		statusLimit = (TextView) rootView
				.findViewById(R.id.statusLimit);
		
		
		
		statusIO = (TextView) rootView
				.findViewById(R.id.statusIO);
		statusUid = (TextView) rootView.findViewById(R.id.tvUid); // For UID
		statusTech = (TextView) rootView.findViewById(R.id.tvTechno); // For Tech
		statusTagType = (TextView) rootView.findViewById(R.id.statusTagType); // For tag type

	}
	
	/**
	 * check Capability Container
	 * 
	 * @param data
	 *            capability container bytes
	 * 
	 * */
	protected static void chkCC(byte[] data) {

		if (statusCC != null) {
			// Needs data to hold at least four bytes; bytes 0, 1 and 3 are compared and byte 2 is
			// not checked. Any mismatch shows Not programed.
			if (data[0] == (byte) 0xE1 && data[1] == (byte) 0x10
					&& data[3] == (byte) 0x00) {
				
				statusCC.setTextColor(Color.parseColor("#FF68CF00"));
				statusCC.setText("Programed");

			} else {
				
				statusCC.setText("Not programed");
				statusCC.setTextColor(Color.RED);
			}
		}
	}
	
	/**
	 * Show Memory Size
	 * 
	 * @param value
	 *            memory size in bytes
	 * */
	protected static void memorySize(int value) {

		if (statusMemSize != null) {

			statusMemSize.setTextColor(Color.parseColor("#00caff"));
		
			// %03d pads to three digits, so 48 shows as 048 bytes; larger values print in full.
			statusMemSize.setText(String.format("%03d bytes", value));
		}
	}
	
	/**
	 * 
	 * Check sleep tamper input only auto detect Status
	 * 
	 * @param data
	 *            conf1 byte2
	 * @param sleep
	 *            sleep enable bit of conf0 byte0
	 * */
	protected static void chkConf1Byte2(byte data,byte sleep) {
		
		// Also writes statusTamperDetect, statusOnly and statusIO, which setWidget binds together
		// with these two.
		if (statusAuto != null && statusOutput != null ) {
			String tamperCurrent = null;
			// Each flag is masked in place, so a set bit 7 gives (byte) 0x80, which is -128; the
			// comparisons below use byte casts for this reason.
			byte b7autoDetect = (byte) (data & (byte) 0x80);// autodetect
			byte b65TamperConf = (byte) (data & (byte) 0x60);
			byte b4Tamper = (byte) (data & (byte) 0x10);
			byte b3OnlyCheck = (byte) (data & (byte) 0x08);
			byte b2OutputType = (byte) (data & (byte) 0x04);
			
			// check bit7
			if (b7autoDetect == (byte) 0x80) {
				statusAuto.setText("ENABLE");
				statusAuto.setTextColor(Color.parseColor("#FF68CF00"));

			} else if (b7autoDetect == (byte) 0x00) {
				statusAuto.setText("DISABLE");
				statusAuto.setTextColor(Color.RED);
			} else {
				statusAuto.setText("UNKNOWN");
				statusAuto.setTextColor(Color.LTGRAY);
			}

			// check tamper conf
			switch (b65TamperConf) {
			case 0x00:
				tamperCurrent = "6.4 uA";
				break;
			case 0x20:
				tamperCurrent = "3.2 uA";
				break;
			case 0x40:
				tamperCurrent = "1.6 uA";
				break;
			case 0x60:
				tamperCurrent = "0.8 uA";
				break;
			}

			// check bit4
			if (b4Tamper == (byte) 0x10) {
				statusTamperDetect.setText("Tamper " + tamperCurrent);
				statusTamperDetect.setTextColor(Color.parseColor("#00caff"));

			} else if (b4Tamper == (byte) 0x00) {
				statusTamperDetect.setText("RF detection");
				statusTamperDetect.setTextColor(Color.parseColor("#00caff"));

			}

			// Check 3th bit
			if (b3OnlyCheck == (byte) 0x08) {
				statusOnly.setText("Power up Only");
				statusOnly.setTextColor(Color.parseColor("#00caff"));

			} else if (b3OnlyCheck == (byte) 0x00) {
				statusOnly.setText("Continuously");
				statusOnly.setTextColor(Color.parseColor("#00caff"));
			} else {
				statusOnly.setText("UNKNOWN");
				statusOnly.setTextColor(Color.LTGRAY);
			}
			//check Output type bit4 and bit2

			if(sleep == (byte)0x08 || b4Tamper == (byte)0x10 || b7autoDetect == (byte)0x80){
				
				// sleep is compared with 0x08 exactly, so callers must pass it already masked with
				// 0x08, as chkConf0byte0 masks its own copy.
				if(sleep == (byte)0x08){
					statusOutput.setTextColor(Color.parseColor("#00caff"));
					statusOutput.setText("Float");
					statusIO.setText("-");
					statusIO.setTextColor(Color.parseColor("#00caff"));
					
				}else if(b4Tamper == (byte)0x10){
					statusOutput.setTextColor(Color.parseColor("#00caff"));
					statusOutput.setText("Input");
					statusIO.setText("Input");
					statusIO.setTextColor(Color.parseColor("#00caff"));
					
				}else if(b7autoDetect == (byte)0x80){
					statusOutput.setTextColor(Color.parseColor("#00caff"));
					statusOutput.setText("Open Drain/Push Pull");//no sleep
					statusIO.setText("Output");
					statusIO.setTextColor(Color.parseColor("#00caff"));
					
				}
				
				
			}else if (b2OutputType == (byte)0x04) {
				statusOutput.setTextColor(Color.parseColor("#00caff"));
				statusOutput.setText("Push Pull");
				statusIO.setText("Output");
				statusIO.setTextColor(Color.parseColor("#00caff"));
				
			}else if(b2OutputType == (byte)0x00){
				statusOutput.setTextColor(Color.parseColor("#00caff"));
				statusOutput.setText("Open Drain");
				statusIO.setText("Output");
				statusIO.setTextColor(Color.parseColor("#00caff"));
				
			} else {
				statusOutput.setText("UNKNOWN");
				statusOutput.setTextColor(Color.LTGRAY);
				statusIO.setText("UNKNOWN");
				statusIO.setTextColor(Color.LTGRAY);
			}

		}
	}
	
	
	/**
	 * check conf1 byte3
	 * @param :bits 2-0	
	 */
	protected static void chkConf1Byte3(byte data) {
		
		// Only bits 2 to 0 count. Values 5 to 7 leave the text unchanged, though the colour is
		// still set, and codes 1 and 2 give the same size.
		byte sizeOfMemory = (byte) (data & (byte) 0x07);
		if (statusMemSize != null) {
			
			statusMemSize.setTextColor(Color.parseColor("#00caff"));
			
			switch (sizeOfMemory) {
			case 0x04:
				statusMemSize.setText("144 bytes Style2");
				break;
				
			case 0x03:
				statusMemSize.setText("888 bytes");
				break;
			case 0x02:
				statusMemSize.setText("944 bytes");
				break;
			case 0x01:
				statusMemSize.setText("944 bytes");
				break;
			case 0x00:
				statusMemSize.setText("144 bytes Style1");
				break;
				default:
					break;
				
			}

		}	
		
	}
	protected  static void chkLockMem(byte data){
		if(statusLockMem != null){
			
			// Only bit 7 matters: when set it shows LOCK in red, and when clear it shows UNLOCK;
			// the lower bits are ignored.
			byte b7lockMem =  (byte)(data & (byte)0x80);
			
			if(b7lockMem == (byte)0x80){
				statusLockMem.setText("LOCK");
				statusLockMem.setTextColor(Color.RED);
			}else if(b7lockMem == (byte)0x00){
				statusLockMem.setText("UNLOCK");
				statusLockMem.setTextColor(Color.parseColor("#FF68CF00"));
			}
		}
	}
	/**
	 * Show Information Tag type: UID and Techno
	 * */
	protected static void informationTag() {

		String uidtemp = "";
		String techno = "";
		// Reads SIC43N1xService.uid and tech directly, so both must already describe the current
		// tag, and uid needs at least two bytes.
		byte tagType = SIC43N1xService.uid[1];

		for (byte uu : SIC43N1xService.uid) {
			// Each byte becomes two uppercase hex digits, so the bytes 0x39, 0x24, 0x0A become
			// 39240A.
			uidtemp += String.format("%02X", uu);
		}
		for (String ss : SIC43N1xService.tech) {
			// Strips the package prefix so android.nfc.tech.NfcA is listed as NfcA, with one entry
			// per line.
			String techTemp = ss.replaceAll("android.nfc.tech.", "");
			techno += techTemp + "\n";
		}
		// Drops the newline left after the last entry. This needs tech to have at least one entry,
		// since an empty string gives substring an end index of -1.
		techno = techno.substring(0, techno.length() - 1);

		if (statusUid != null && statusTech != null && map != null) {

			statusUid.setText(uidtemp + " ");
			statusUid.setTextColor(Color.parseColor("#00caff"));

			statusTech.setText(techno);
			statusTech.setTextColor(Color.parseColor("#00caff"));

			statusTagType.setTextColor(Color.parseColor("#00caff"));
			
			// A lookup of byte 1 happens only when the first UID byte is 0x39. The label starts as
			// SIC Unknow and is replaced if byte 1 is in checkMapUID. Example: 0x39, 0x24 shows
			// SIC43N1_50p, while 0x39, 0x30 stays SIC Unknow.
			if(SIC43N1xService.uid[0] == (byte)0x39){
				
				statusTagType.setText("SIC Unknow");
				for (int i = 0; i < checkMapUID.length; i++) {

					if (checkMapUID[i] == tagType) {
						statusTagType.setText(map.get(tagType));
						statusTagType.setTextColor(Color.parseColor("#00caff"));
						// Stops at the first match, once the label has been set.
						return;

					}

				}
				
			}else{
				
				statusTagType.setText("Other Manufacturer");
			}
			
		}
	}
	protected static void clearStatus(){
		
		// Only two views are checked because setWidget binds all of them together. The UID,
		// technology and tag-type views keep their last values.
		if(statusLock != null && statusTamperDetect != null){
			
			
			statusLock.setText("UNKNOWN");
			statusLock.setTextColor(Color.LTGRAY);
			
			statusTamperDetect.setText("UNKNOWN");
			statusTamperDetect.setTextColor(Color.LTGRAY);
			
			statusOnly.setText("UNKNOWN");
			statusOnly.setTextColor(Color.LTGRAY);
			
			statusSleep.setText("UNKNOWN");
			statusSleep.setTextColor(Color.LTGRAY);
			
			statusAuto.setText("UNKNOWN");
			statusAuto.setTextColor(Color.LTGRAY);
			
			statusOutput.setText("UNKNOWN");
			statusOutput.setTextColor(Color.LTGRAY);
			
			statusField.setText("UNKNOWN");
			statusField.setTextColor(Color.LTGRAY);
			
			statusLockMem.setText("UNKNOWN");
			statusLockMem.setTextColor(Color.LTGRAY);
			
			statusCC.setText("UNKNOWN");
			statusCC.setTextColor(Color.LTGRAY);
			
			statusMemSize.setText("UNKNOWN");
			statusMemSize.setTextColor(Color.LTGRAY);
			
			statusProtect.setText("UNKNOWN");
			statusProtect.setTextColor(Color.LTGRAY);
			
			statusProtectFrom.setText("UNKNOWN");
			statusProtectFrom.setTextColor(Color.LTGRAY);
			
			statusLimit.setText("UNKNOWN");
			statusLimit.setTextColor(Color.LTGRAY);
			
			statusIO.setText("UNKNOWN");
			statusIO.setTextColor(Color.LTGRAY);
			
			
			
		}
	}

}
