/*
 * Shows a three-tab view of an NFC tag and, each time a tag is detected, runs a state loop on the
 * calling thread that reads, checks or writes the tag. READ_DATA reads pages with the 0x30
 * command, builds a hex dump and records the size page, the two configuration pages and page 3 in
 * the static Info fields. It then posts the results to the fragments with runOnUiThread. When the
 * clone dialog is showing, CLONE_TAG instead probes the new tag's size page and writes the
 * previously read Info.conf0 and Info.conf1 to it, so a read must come first. TAMPER_MODE sends
 * 0xAF and shows the reply, and END closes the connection and stops the loop.
 */
package com.welsaza.app.sic43n1x.status;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.nfc.TagLostException;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.welsaza.app.sic43n1x.R;
import com.welsaza.app.sic43n1x.SIC43N1xService;
import com.welsaza.app.sic43n1x.handler.TabsPagerActivity;
import com.welsaza.app.sic43n1x.handler.TabsPagerAdapter_Status;
import com.welsaza.app.sic43n1x.util.Boast;
import com.welsaza.app.sic43n1x.util.Info;

import java.io.IOException;
import java.util.Arrays;

public class StatusActivity extends TabsPagerActivity {
	/**
	 * Hex dump text built by Read_data; runnables read this field when they run, not when they are
	 * posted, so they show whatever it holds at that moment.
	 */
	private String temp = "";
	/**
	 * UID of the last tag read, or null for none; END and CLONE_TAG set it back to null.
	 */
	private byte[] uid_temp;
	/**
	 * True while the loop in onTagDetected runs; a detection arriving while it is true does
	 * nothing. Only END and CLONE_TAG set it false.
	 */
	private boolean tag_start = false;
	/**
	 * If this dialog exists and is showing when a tag arrives, that tag is treated as the clone
	 * target instead of being read.
	 */
	public static AlertDialog alertCloneStatus;
	/**
	 * Tab order matters: index 1 is Status, which onCreate selects.
	 */
	private static final String[] tabs = {"Memory Content", "Status", "Tamper Check"};

	private static TabsPagerAdapter_Status mAdapter;
	/**
	 * Static, so the current state is shared by every instance and survives recreation of the
	 * activity.
	 */
	private static State state = State.READ_DATA;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nfc_read_activity);

		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);

		// Initialization
		viewPager = (ViewPager) findViewById(R.id.pagerRead);
		ActionBar actionBar = getActionBar();
		mAdapter = new TabsPagerAdapter_Status(getSupportFragmentManager());
		viewPager.setAdapter(mAdapter);

		// Adding Tabs
		setTabsPager(tabs);
		// pager define tab 2 = Status
		viewPager.setCurrentItem(1);
		// Both the pager and the action bar are set to index 1 so the Status tab is shown and
		// highlighted on launch.
		actionBar.setSelectedNavigationItem(1);
	}

	@Override
	protected void onTagDetected() {
		// The whole routine is skipped while an earlier detection's loop is still running.
		if (tag_start == false) {
			if (alertCloneStatus != null && alertCloneStatus.isShowing()) {
				state = State.CLONE_TAG;
				tag_start = true;
			}
			else
			{
				state = State.READ_DATA;
				tag_start = true;
				nfcReConnect();

				// Every branch here leaves state at READ_DATA, which was already set above; the
				// comparison only points uid_temp at the new uid when a byte differs. A UID of a
				// different length leaves uid_temp as it was.
				if (uid_temp == null) {
					uid_temp = uid;
					System.arraycopy(uid, 0, uid_temp, 0, uid.length);
					state = State.READ_DATA;
				}
				else if(uid.length == uid_temp.length){
					for (int i = 0; i < uid.length; i++) {
						if (uid[i] != uid_temp[i]) {
							state = State.READ_DATA;
							uid_temp = uid;
							System.arraycopy(uid, 0, uid_temp, 0, uid.length);
							break;
						}
					}
				}
			}

			// Each pass runs one state; Read_data and TamperCheck choose the next one themselves,
			// and the loop ends only when END or CLONE_TAG clears tag_start.
			while (tag_start) {
				Log.i("State: ", state.name());
				switch (state) {
					case READ_DATA:
						nfcReConnect();
						temp = "";
						runOnUiThread(new Runnable() {
							public void run() {
								// แสดงสถานะTag ทั้งหมด
								ReadStatusFragment.cloneTagEnable(false);
								ReadStatusFragment.informationTag();
								// แสดงผลทั้งหมดกลับเป็นค่าว่าง
								ReadDataFragment.ClearshowData();
							}

						});

						Read_data();
						// This break leaves the switch, not the loop: the next pass runs whatever
						// state Read_data left, which is READ_DATA again if it returned without
						// changing it.
						break;

					case TAMPER_MODE:
						// TamperCheck always sets END, so the next pass closes the connection.
						TamperCheck();
						continue;

					case PASSWORD_AUTH:
						temp = "";
						runOnUiThread(new Runnable() {
							public void run() {
								Boast.showText(getActivity(), "Success!!");
							}
						});
						state = State.END;
						continue;

					// Resets everything for the next detection and closes the tag; a failure to
					// close is only logged.
					case END:
						state = State.READ_DATA;
						uid_temp = null;
						tag_start = false;
						try {
							nfc.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						continue;

					// Runs the clone write, then resets like END but without closing the
					// connection; any state findMemSize set is overwritten here.
					case CLONE_TAG:
						findMemSize();
						state = State.READ_DATA;
						uid_temp = null;
						tag_start = false;
						continue;
					}

			}
		}
	}

	private enum State {
		READ_DATA, TAMPER_MODE, PASSWORD_AUTH, END, CLONE_TAG
	}

	/**
	 * Returns this activity; the anonymous Runnables below use it where this would mean the
	 * Runnable.
	 */
	public Activity getActivity() {
		return this;
	}

	/**
	 * Sends the tamper status command and passes the raw reply to the Tamper Check tab on the UI
	 * thread; if the exchange throws, the tab is cleared instead. The state becomes END either
	 * way.
	 */
	private void TamperCheck() {
		final byte[] rx;
		// tx[1] keeps its default of 0, so the command sent is 0xAF 0x00.
		byte[] tx = new byte[2];
		// tamper status command
		tx[0] = (byte) 0xAF;
		nfcReConnect();
		try {
			Log.e("Tx_tamper", Arrays.toString(tx));
			// rx is final so the Runnable can capture it.
			rx = nfc.transceive(tx);
			runOnUiThread(new Runnable() {
				public void run() {
					TamperCheckFragment.setCheckTamper(rx);
				}
			});
		}catch(Exception e) {
			runOnUiThread(new Runnable() {
				public void run() {
					TamperCheckFragment.clearChkTamper();
				}
			});
		}
		
		state = State.END;
	}

	/**
	 * Probes the new tag by reading pages 0x28, 0xE2 and 0xF0; a reply whose fourth byte is 0xBD
	 * marks a size of 144, 888 or 944. The page after the matching one is read into conf0_Newtag,
	 * and writing goes ahead only if a size was found and that page's byte 3 is 0xFF. For example,
	 * a match at 0xE2 gives sizeMem 888 and nADR 0xE3, and page 0xE3 is then read.
	 */
	private void findMemSize() {
		nfcReConnect();
		byte[] rx;
		byte[] conf0_Newtag = new byte[4];
		// Byte 3 starts at 0xFF and stays so unless the copy from the configuration page replaces
		// it.
		conf0_Newtag[3] = (byte) 0xFF;

		try {
			// LimitSizeMem marks "no size page found" for the check after the loop.
			Info.sizeMem = Info.LimitSizeMem;
			byte[] adrRead = { 0x28, (byte) 0xE2, (byte) 0xF0 };
			int[] sizesM = { 144, 888, 944 };
			byte[] txgetLockSizeByte;
			byte[] dataLockMem;
			// There is no break after a match, so later addresses are still probed and a later
			// match overrides sizeMem and nADR.
			for (int i = 0; i < 3; i++) {
				txgetLockSizeByte = new byte[] { 0x30, adrRead[i] };
				dataLockMem = nfc.transceive(txgetLockSizeByte);
				// A null or empty reply stops the probe without writing anything.
				if (dataLockMem != null && dataLockMem.length != 0) {
					if (dataLockMem.length > 3) {
						if (dataLockMem[3] == (byte) 0xBD) {
							Info.sizeMem = sizesM[i];
							Info.nADR = (byte) (adrRead[i] + 1);

							try {
								if (nfc.isConnected() != true) {
									nfc.connect();
								}
								txgetLockSizeByte = new byte[] { 0x30, (byte) Info.nADR };
								rx = nfc.transceive(txgetLockSizeByte);

								if (rx.length > 3) {
									System.arraycopy(rx, 0, conf0_Newtag, 0, 4);
									Log.e("RX", Arrays.toString(rx) + "\nConf0" + Arrays.toString(conf0_Newtag));
								} else {
									runOnUiThread(new Runnable() {
										public void run() {
											Boast.runToast(StatusActivity.this, "failed.");
										}
									});
									return;
								}
							} catch (Exception e) {
								runOnUiThread(new Runnable() {
									public void run() {
										Boast.runToast(StatusActivity.this, "failed.");
									}
								});
								return;
							}
						}
					}
				} else {
					state = State.END;
					return;
				}
			}

			if (Info.sizeMem != Info.LimitSizeMem) {
				// -1 is 0xFF as a signed byte.
				if (conf0_Newtag[3] == -1) {
					send_data();
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							Boast.runToast(StatusActivity.this, "failed.");
						}
					});
				}
			}

		} catch (Exception e) {
			Log.e("Catch", "" + e);
			// After an exception, the write is still attempted for these uid[1] values when a size
			// was found and byte 3 is 0xFF.
			if (SIC43N1xService.uid[1] == 0x1C || SIC43N1xService.uid[1] == 0x24 || SIC43N1xService.uid[1] == 0x2C || SIC43N1xService.uid[1] == 0x0) {
				if (Info.sizeMem != Info.LimitSizeMem) {
					if (conf0_Newtag[3] == -1) {
						send_data();
					}
				}
			}
		}
	}

	/**
	 * Writes two pages with the 0xA2 command (page number, then four data bytes): Info.conf0 to
	 * nADR and Info.conf1 to nADR+1. For example, nADR 0x29 writes pages 0x29 and 0x2A. If the
	 * second write throws, the first stays written and "failed." is shown.
	 */
	private void send_data() {
		try {
			nfcReConnect();
			byte[] tx = new byte[6];
			tx[0] = (byte) 0xA2;
			tx[1] = (byte) Info.nADR;
			System.arraycopy(Info.conf0, 0, tx, 2, 4);
			nfc.transceive(tx);
			tx[0] = (byte) 0xA2;
			tx[1] = (byte) (Info.nADR + 1);
			System.arraycopy(Info.conf1, 0, tx, 2, 4);
			nfc.transceive(tx);
			runOnUiThread(new Runnable() {
				public void run() {
					Boast.runToast(StatusActivity.this, "Completed.");
				}
			});
		} catch (Exception e) {
			runOnUiThread(new Runnable() {
				public void run() {
					Boast.runToast(StatusActivity.this, "failed.");
				}
			});
		}
	}

	/**
	 * Reads pages upward from 0, keeping the first four bytes of each reply as that page. It ends
	 * at the first reply of four bytes or fewer, or at an exception, and then chooses what to
	 * display from the size page, the UID and the configuration pages it found.
	 */
	private void Read_data() {
		byte[] rx;

		int k = 0;
		int round = 0;
		// Bit 0x01 is set once conf0 is read and bit 0x02 once conf1 is read; 0x03 means both.
		byte checkConf = (byte) 0x00;
		Info.sizeMem = Info.LimitSizeMem;
		int addr = 0; // Page

		// This stays LimitAddr until a size page is found, so the configuration checks below
		// cannot match before then.
		int addrMem = Info.LimitAddr;
		Info.chkCC = new byte[4];

		byte[] tx = new byte[2];
		tx[0] = (byte) 0x30; // Command HEAD

		tx[1] = (byte) addr;
		byte[] struct_rx = null;

		Info.conf0 = new byte[4];
		Info.conf1 = new byte[4];
		Info.lockMem = 0;

		// Computed once from LimitSizeMem, so a size found during the read does not change the
		// limit. If k reaches it without a short reply or an exception, the loop exits with
		// nothing displayed and state still READ_DATA.
		int full = Info.sizeMem + 36;
		Log.e("LimitAddr", "" + Info.LimitAddr + " ");
		while (k < full) {
			try {

				tx[1] = (byte) (addr);
				rx = nfc.transceive(tx);
				if (struct_rx == null) {
					struct_rx = rx;
					System.arraycopy(rx, 0, struct_rx, 0, rx.length);
				}
				if (rx.length > 4) {
					for (int u = 0; u < 4; u++) {
						byte pageByte = rx[u];

						// Every four bytes starts a new line header; for example, round 3 gives
						// "Page\t003\t(0x03)\t:".
						if (k % 4 == 0) {
							temp += "Page" + String.format("\t%03d", round) + String.format("\t(0x%02X)", round) + "\t:";
							round++;
						}
						temp += String.format("\t\t%02X", pageByte);
						k++;

					}
					// A fourth byte of 0xBD marks the size page; its address gives the memory
					// size, and byte 1 is kept as lockMem.
					if (rx[3] == (byte) 0xBD) {
						// addr is an int, so both sides are compared as bytes to match values
						// above 0x7F such as 0xE2.
						if ((byte) addr == (byte) 0x28) {
							addrMem = 0x28;
							Info.sizeMem = 144;
							Info.lockMem = rx[1];
							Log.e("SizeMem: ", "" + Info.sizeMem);
						} else if ((byte) addr == (byte) 0xE2) {
							addrMem = 0xE2;
							Info.sizeMem = 888;
							Info.lockMem = rx[1];
							Log.e("SizeMem: ", "" + Info.sizeMem);
						} else if ((byte) addr == (byte) 0xF0) {
							addrMem = 0xF0;
							Info.sizeMem = 944;
							Info.lockMem = rx[1];
							Log.e("SizeMem: ", "" + Info.sizeMem);
						}
					}
					temp += "\n";
					// The two pages after the size page hold the configuration; for example, a
					// size page at 0x28 gives conf0 from 0x29 and conf1 from 0x2A.
					if (Info.sizeMem != Info.LimitSizeMem) {
						if (addr == addrMem + 1) {
							checkConf = 0x01;
							System.arraycopy(rx, 0, Info.conf0, 0, 4);
							Log.e("conf0", Arrays.toString(Info.conf0));
						} else if (addr == addrMem + 2) {
							checkConf |= 0x02;
							System.arraycopy(rx, 0, Info.conf1, 0, 4);
						}

					}
					// Page 3 is kept for the chkCC display.
					if (addr == 3) {
						System.arraycopy(rx, 0, Info.chkCC, 0, 4);
					}
					addr++;
				} else {
					// A short reply ends the read. Full status display needs a size page, uid[0]
					// 0x39, one of the listed uid[1] values and at least conf0; every other case
					// shows the dump and page 3 only.
					if (Info.sizeMem != Info.LimitSizeMem) {
						if (SIC43N1xService.uid[0] == 0x39) {
							if (SIC43N1xService.uid[1] == 0x1C || SIC43N1xService.uid[1] == 0x24 || SIC43N1xService.uid[1] == 0x2C || SIC43N1xService.uid[1] == 0x0) {
								if (checkConf == 0x01) {
									runOnUiThread(new Runnable() {
										public void run() {
											// แสดง Tab1
											ReadDataFragment.showDataHexAll(temp);
											// แสดง Tab2 แบบ Status
											ReadStatusFragment.chkConf0byte0(Info.conf0[0]);
											ReadStatusFragment.chkConf0byte3(Info.conf0[3]);
											ReadStatusFragment.memorySize(Info.sizeMem);
											ReadStatusFragment.chkLockMem(Info.lockMem);
											ReadStatusFragment.chkCC(Info.chkCC);
											Boast.showText(getActivity(), "Success.");
										}
									});
								} else if (checkConf == 0x03) {
									runOnUiThread(new Runnable() {
										public void run() {
											ReadStatusFragment.cloneTagEnable(true);
											ReadStatusFragment.clickClone();
											// แสดง Tab1
											ReadDataFragment.showDataHexAll(temp);
											// แสดง Tab2 แบบ Status
											ReadStatusFragment.chkConf0byte0(Info.conf0[0]);
											ReadStatusFragment.chkConf0byte3(Info.conf0[3]);
											ReadStatusFragment.chkConf1Byte0(Info.conf1[0]);
											ReadStatusFragment.chkConf1Byte2(Info.conf1[2], (byte) (Info.conf0[0] & 0x08));
											ReadStatusFragment.chkConf1Byte3(Info.conf1[3]);
											ReadStatusFragment.chkLockMem(Info.lockMem);
											ReadStatusFragment.chkCC(Info.chkCC);
											Boast.showText(getActivity(), "Success.");
										}
									});

									// For example, conf1[2] = 0x14 gives 0x14 & 0x10 = 0x10, so
									// the tamper check runs next.
									byte tamperDetect = (byte) (Info.conf1[2] & (byte) 0x10);
									if (tamperDetect == (byte) 0x10) {
										state = State.TAMPER_MODE;
										// This break leaves the read loop with state TAMPER_MODE;
										// otherwise control falls to END below.
										break;
									}
									else
									{
										runOnUiThread(new Runnable() {
											public void run() {
												TamperCheckFragment.setTextTamper("not supported.");
											}
										});
									}
								} else {
									// แสดง Tab1
									ReadDataFragment.showDataHexAll(temp);
									// แสดง Tab3
									TamperCheckFragment.clearChkTamper();
									TamperCheckFragment.setTextTamper("not supported.");
									// แสดง Tab2
									ReadStatusFragment.clearStatus();
									ReadStatusFragment.chkCC(Info.chkCC);
									Boast.showText(getActivity(), "Success.");
								}
								state = State.END;
								break;

							} else {
								runOnUiThread(new Runnable() {
									public void run() {
										// แสดง Tab1
										ReadDataFragment.showDataHexAll(temp);
										// แสดง Tab3
										TamperCheckFragment.clearChkTamper();
										TamperCheckFragment.setTextTamper("not supported.");
										// แสดง Tab2
										ReadStatusFragment.clearStatus();
										ReadStatusFragment.chkCC(Info.chkCC);
										Boast.showText(getActivity(), "Success.");
									}
								});
								state = State.END;
								break;
							}
						} else {
							runOnUiThread(new Runnable() {
								public void run() {
									// แสดง Tab1
									ReadDataFragment.showDataHexAll(temp);
									// แสดง Tab3
									TamperCheckFragment.clearChkTamper();
									TamperCheckFragment.setTextTamper("not supported.");
									// แสดง Tab2
									ReadStatusFragment.clearStatus();
									ReadStatusFragment.chkCC(Info.chkCC);
									Boast.showText(getActivity(), "Success.");
								}
							});
							state = State.END;
							break;
						}
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								// แสดง Tab1
								ReadDataFragment.showDataHexAll(temp);
								// แสดง Tab3
								TamperCheckFragment.clearChkTamper();
								TamperCheckFragment.setTextTamper("not supported.");
								// แสดง Tab2
								ReadStatusFragment.clearStatus();
								ReadStatusFragment.chkCC(Info.chkCC);
								Boast.showText(getActivity(), "Success.");
							}
						});
						state = State.END;
						break;
					}
				}

			} catch (Exception e) {
				Log.e("Exception", "" + e + "\n" + e.getLocalizedMessage() + "\n" + e.getMessage() + "\n" + e.getCause());
				// A lost tag clears the status and ends the session without showing the partial
				// dump.
				if (e instanceof TagLostException) {
					runOnUiThread(new Runnable() {
						public void run() {
							ReadStatusFragment.clearStatus();
							Boast.showText(getActivity(), "Tag was lost.");
						}
					});
					state = State.END;
					Log.w("state :", state.name());
					break;
				}
				// Any other exception ends the read and applies the same display choice as a short
				// reply, using the pages read so far.
				if (Info.sizeMem != Info.LimitSizeMem) {
					if (SIC43N1xService.uid[0] == 0x39) {
						if (SIC43N1xService.uid[1] == 0x1C || SIC43N1xService.uid[1] == 0x24 || SIC43N1xService.uid[1] == 0x2C || SIC43N1xService.uid[1] == 0x0) {
							if (checkConf == 0x01) {
								runOnUiThread(new Runnable() {
									public void run() {
										// แสดง Tab1
										ReadDataFragment.showDataHexAll(temp);
										// แสดง Tab2
										ReadStatusFragment.chkConf0byte0(Info.conf0[0]);
										ReadStatusFragment.chkConf0byte3(Info.conf0[3]);
										ReadStatusFragment.memorySize(Info.sizeMem);
										ReadStatusFragment.chkLockMem(Info.lockMem);
										ReadStatusFragment.chkCC(Info.chkCC);
										Boast.showText(getActivity(), "Success.");
									}
								});
							} else if (checkConf == 0x03) {
								runOnUiThread(new Runnable() {
									public void run() {
										ReadStatusFragment.cloneTagEnable(true);
										ReadStatusFragment.clickClone();
										// แสดง Tab1
										ReadDataFragment.showDataHexAll(temp);
										// แสดง Tab2
										ReadStatusFragment.chkConf0byte0(Info.conf0[0]);
										ReadStatusFragment.chkConf0byte3(Info.conf0[3]);
										ReadStatusFragment.chkConf1Byte0(Info.conf1[0]);
										ReadStatusFragment.chkConf1Byte2(Info.conf1[2], (byte) (Info.conf0[0] & 0x08));
										ReadStatusFragment.chkConf1Byte3(Info.conf1[3]);
										ReadStatusFragment.chkLockMem(Info.lockMem);
										ReadStatusFragment.chkCC(Info.chkCC);
										Boast.showText(getActivity(), "Success.");
										Boast.showText(getActivity(), "Success.");
									}
								});

								byte tamperDetect = (byte) (Info.conf1[2] & (byte) 0x10);
								if (tamperDetect == (byte) 0x10) {
									state = State.TAMPER_MODE;
									break;
								}
								else
								{
									runOnUiThread(new Runnable() {
										public void run() {
											TamperCheckFragment.setTextTamper("not supported.");
										}
									});
								}
							} else {
								// แสดง Tab1
								ReadDataFragment.showDataHexAll(temp);
								// แสดง Tab3
								TamperCheckFragment.clearChkTamper();
								TamperCheckFragment.setTextTamper("not supported.");
								// แสดง Tab2
								ReadStatusFragment.clearStatus();
								ReadStatusFragment.chkCC(Info.chkCC);
								Boast.showText(getActivity(), "Success.");
							}

						} else {
							runOnUiThread(new Runnable() {
								public void run() {
									// แสดง Tab1
									ReadDataFragment.showDataHexAll(temp);
									// แสดง Tab3
									TamperCheckFragment.clearChkTamper();
									TamperCheckFragment.setTextTamper("not supported.");
									// แสดง Tab2
									ReadStatusFragment.clearStatus();
									ReadStatusFragment.chkCC(Info.chkCC);
									Boast.showText(getActivity(), "Success.");
								}
							});
						}
						// Every path here ends in END except the TAMPER_MODE break above.
						state = State.END;
						break;

					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								// แสดง Tab1
								ReadDataFragment.showDataHexAll(temp);
								// แสดง Tab3
								TamperCheckFragment.clearChkTamper();
								TamperCheckFragment.setTextTamper("not supported.");
								// แสดง Tab2
								ReadStatusFragment.clearStatus();
								ReadStatusFragment.chkCC(Info.chkCC);
								Boast.showText(getActivity(), "Success.");
							}
						});
						state = State.END;
						break;
					}
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							// แสดง Tab1
							ReadDataFragment.showDataHexAll(temp);
							// แสดง Tab3
							TamperCheckFragment.clearChkTamper();
							TamperCheckFragment.setTextTamper("not supported.");
							// แสดง Tab2
							ReadStatusFragment.clearStatus();
							ReadStatusFragment.chkCC(Info.chkCC);
							Boast.showText(getActivity(), "Success.");
						}
					});
					state = State.END;
					break;
				}
			}
		}
	}
}
