/*
 * Shows one help or info text, picked by the button id stored in Main.INFO_CHOICE, with the app
 * font applied.
 */
package com.garsatix.recorder;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class Help extends AppCompatActivity {
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		
		String textInfo = "";
		// An id that matches no case leaves the text empty.
		switch (Main.INFO_CHOICE) {
		
		case R.id.button_help:
			textInfo = getString(R.string.help_main);
			break;
			
		case R.id.button_info_record_nb:
			textInfo = getString(R.string.info_record_nb);
			break;
			
		case R.id.button_info_threshold:
			textInfo = getString(R.string.info_threshold);
			break;
		
		case R.id.button_info_time:
			textInfo = getString(R.string.info_time);
			break;
		}
		
		TextView Info = findViewById(R.id.info);
		Info.setText(textInfo);
		Main.FONT.SetFont(Info);
	}
}
