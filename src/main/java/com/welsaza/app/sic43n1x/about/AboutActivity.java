/*
 * Shows the About page with its title set, plus one button that asks the system to open a fixed
 * web address.
 */
package com.welsaza.app.sic43n1x.about;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.welsaza.app.sic43n1x.R;

public class AboutActivity extends Activity{
	
	Button btnUriSIC;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_page);
		getActionBar().setTitle("About");
		
		btnUriSIC = (Button)findViewById(R.id.btnUriSIC);
		btnUriSIC.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// ACTION_VIEW with an http address is routed by the system to an app that can show
				// web pages.
				Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company.example/"));
				startActivity(browse);
			}
		});
		
	}   
	
}
