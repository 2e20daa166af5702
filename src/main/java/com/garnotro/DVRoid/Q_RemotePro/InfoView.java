/*
 * Shows the app's version name from PackageManager and closes when the exit button is pressed.
 */
package com.garnotro.DVRoid.Q_RemotePro;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class InfoView extends Activity {

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
		
		String package_name = "com.garnotro.DVRoid.Q_RemotePro";
		TextView tv = (TextView)findViewById(R.id.info_text_ver);
		
		try {
			// If the package name is not found, the packageNotFound string is shown instead.
			// Otherwise versionName fills the info_version_name format string.
			PackageInfo info = getPackageManager().getPackageInfo(package_name, 0); 
			tv.setText(String.format(getString(R.string.info_version_name), info.versionName));
		} catch (PackageManager.NameNotFoundException e) {
			tv.setText(getString(R.string.packageNotFound));
		}
		
		ImageButton exitButton = (ImageButton)findViewById(R.id.info_bottom_button_exit);
		exitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View V){
				finish();
			}
		});
	}
}
