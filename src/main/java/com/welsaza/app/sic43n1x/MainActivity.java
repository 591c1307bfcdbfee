/*
 * Shows a menu of three buttons, each opening another screen. The pressed button's background is
 * dimmed to alpha 150 while the other two are set to 210, and onResume resets all three to 210
 * when the user comes back. The buttons sit in static fields shared by the click listeners and the
 * lifecycle methods, so onCreate must assign them before onResume reads them.
 */
package com.welsaza.app.sic43n1x;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.welsaza.app.sic43n1x.about.AboutActivity;
import com.welsaza.app.sic43n1x.config.ConfigActivity;
import com.welsaza.app.sic43n1x.status.StatusActivity;

public class MainActivity extends Activity {

	/**
	 * Assigned in onCreate, then read by every click listener and by onResume.
	 */
	private static Button btnConfig, btnStatus, btnAbout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		btnConfig = (Button) findViewById(R.id.btnConfig);
		btnStatus = (Button) findViewById(R.id.btnStatus);
		btnAbout = (Button) findViewById(R.id.btnAbouts);

		// Background alpha runs from 0 to 255; 210 is the resting look and 150 marks the pressed
		// button.
		btnConfig.getBackground().setAlpha(210);
		btnStatus.getBackground().setAlpha(210);
		btnAbout.getBackground().setAlpha(210);

		
		btnConfig.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each listener is registered on one button only, so this check passes for that
				// button's own clicks.
				if (v==btnConfig)
				{
					btnConfig.getBackground().setAlpha(150);
					btnStatus.getBackground().setAlpha(210);
					btnAbout.getBackground().setAlpha(210);
					Intent in = new Intent(MainActivity.this.getApplicationContext(), ConfigActivity.class);
					startActivity(in);
				}
			}
		});

		btnStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v==btnStatus)
				{
					btnConfig.getBackground().setAlpha(210);
					btnStatus.getBackground().setAlpha(150);
					btnAbout.getBackground().setAlpha(210);
					Intent in = new Intent(MainActivity.this.getApplicationContext(), StatusActivity.class);
					startActivity(in);
				}
			}
		});

		btnAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v==btnAbout)
				{
					btnConfig.getBackground().setAlpha(210);
					btnStatus.getBackground().setAlpha(210);
					btnAbout.getBackground().setAlpha(150);
					Intent ini = new Intent(MainActivity.this.getApplicationContext(),AboutActivity.class);
					startActivity(ini);
				}
			}
		});

	}
	@Override
	public void onResume() {
		super.onResume();
		// Undoes the dimming applied before the other screen was launched, so returning shows
		// every button at rest.
		btnConfig.getBackground().setAlpha(210);
		btnStatus.getBackground().setAlpha(210);
		btnAbout.getBackground().setAlpha(210);
	}

	@Override
	public void onPause() {
		super.onPause();
	}
}
