/*
 * Shows a settings screen where three image buttons act as a radio group for a DVRView screen mode
 * and a fourth toggles an FPS flag. These values live in fields loaded from the private
 * "Preferences" store in onCreate. Clicks change only those fields and the button images, and
 * changeRadio redraws the radio group from screenMode. Only the save button writes the fields back
 * and closes the screen; exit and back close it without writing, so unsaved changes are dropped.
 */
package com.garnotro.DVRoid.Q_RemotePro;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

public class ConfigView extends Activity implements View.OnClickListener {
	public final static String PREFERENCE_NAME = "Preferences";
	public final static String CONFIG_PASSWD = "password";
	/**
	 * Working copies of the stored settings; they differ from the store until save runs.
	 */
	private boolean fpson;
	private boolean fullScreenMode;
	private int screenMode;
	public final static String CONFIG_SCREEN_SIZE = "Screen Size";
	public final static String CONFIG_FULL_SCREEN = "Full Screen";
	public final static String CONFIG_FPSON = "Show FPS";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Settings are read before the layout exists. When a key is absent the defaults are the
		// maximum screen mode, FPS shown and full screen off.
		SharedPreferences preference = getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
		screenMode = preference.getInt(CONFIG_SCREEN_SIZE, DVRView.SCREEN_MODE_MAX);
		fpson  = preference.getBoolean(CONFIG_FPSON, true);
		fullScreenMode = preference.getBoolean(CONFIG_FULL_SCREEN, false);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config);
		ImageButton radio_1x1 = (ImageButton)findViewById(R.id.config_radio_1x1);
		ImageButton radio_2x2 = (ImageButton)findViewById(R.id.config_radio_2x2);
		ImageButton radio_max = (ImageButton)findViewById(R.id.config_radio_max);

		ImageButton fpscheckbox  = (ImageButton)findViewById(R.id.config_fps_checkbox);
		
		ImageButton saveButton = (ImageButton)findViewById(R.id.config_bottom_button_save);
		ImageButton exitButton = (ImageButton)findViewById(R.id.config_bottom_button_exit);
		ImageButton backButton = (ImageButton)findViewById(R.id.config_button_back);
		
		// checkboxes
		if (fpson) fpscheckbox.setImageResource(R.drawable.fps_on);
		else fpscheckbox.setImageResource(R.drawable.fps_off);

		// Click handler
		radio_1x1.setOnClickListener(this);
		radio_2x2.setOnClickListener(this);
		radio_max.setOnClickListener(this);
		fpscheckbox.setOnClickListener(this);
		
		saveButton.setOnClickListener(this);
		exitButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		// Runs last because it looks up the radio buttons, which exist only after setContentView.
		changeRadio();
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.config_radio_1x1:
				// A radio choice changes only the field and the images; nothing is stored until
				// save.
				screenMode = DVRView.SCREEN_MODE_1X1;
				changeRadio();
				break;
			case R.id.config_radio_2x2:
				screenMode = DVRView.SCREEN_MODE_2X2;
				changeRadio();
				break;
			case R.id.config_radio_max:
				screenMode = DVRView.SCREEN_MODE_MAX;
				changeRadio();
				break;
			case R.id.config_fps_checkbox:
		    	ImageButton fps = (ImageButton)findViewById(R.id.config_fps_checkbox);
		    	if (fpson) {// turning off!
		    		fpson = false;
		    		fps.setImageResource(R.drawable.fps_off);
		    	} else { // turning on..
		    		fpson = true;
		    		fps.setImageResource(R.drawable.fps_on);
		    	}
		    	break;
			case R.id.config_bottom_button_save:
				save();
				break;
			// Exit and back share one branch and leave without saving.
			case R.id.config_bottom_button_exit:
			case R.id.config_button_back:
				finish();
		}
	}
	
	public void save()
	{
		SharedPreferences preference = getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		// fullScreenMode is never changed on this screen, so save writes back the value loaded in
		// onCreate, or false if none was stored.
		editor.putBoolean(CONFIG_FULL_SCREEN, fullScreenMode);
		editor.putBoolean(CONFIG_FPSON, fpson);
		editor.putInt(CONFIG_SCREEN_SIZE, screenMode);

		// commit writes to the store synchronously and returns before finish is called.
		editor.commit();
		finish();
	}

	public void changeRadio()
	{
		ImageButton radio_1x1 = (ImageButton)findViewById(R.id.config_radio_1x1);
		ImageButton radio_2x2 = (ImageButton)findViewById(R.id.config_radio_2x2);
		ImageButton radio_max = (ImageButton)findViewById(R.id.config_radio_max);
		// Each of the three known modes gives exactly one button its active image; a screenMode
		// matching none of the constants changes no image.
		switch(screenMode)
		{
			case DVRView.SCREEN_MODE_MAX:
				radio_1x1.setImageResource(R.drawable.scr_1x1_normal);
				radio_2x2.setImageResource(R.drawable.scr_2x2_normal);
				radio_max.setImageResource(R.drawable.scr_max_active);
				break;
			case DVRView.SCREEN_MODE_1X1:
				radio_1x1.setImageResource(R.drawable.scr_1x1_active);
				radio_2x2.setImageResource(R.drawable.scr_2x2_normal);
				radio_max.setImageResource(R.drawable.scr_max_normal);
				break;
			case DVRView.SCREEN_MODE_2X2:
				radio_1x1.setImageResource(R.drawable.scr_1x1_normal);
				radio_2x2.setImageResource(R.drawable.scr_2x2_active);
				radio_max.setImageResource(R.drawable.scr_max_normal);
				break;
		}
	}
}
