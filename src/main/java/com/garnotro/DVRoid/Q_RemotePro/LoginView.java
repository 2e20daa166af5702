/*
 * Guards the connection list with a password kept in the "Preferences" shared preferences. On
 * first start loadPreferences stores a default password if none exists. When the password field is
 * finished with the Done action or Enter, its text is compared with the stored value. A mismatch
 * shows MyDialog and clears the field; a match opens DVRlistView and finishes this screen, so back
 * does not return to it.
 */
package com.garnotro.DVRoid.Q_RemotePro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class LoginView extends Activity implements TextView.OnEditorActionListener{

	SharedPreferences pref;
	
	boolean isInitialized;
	
	Dialog alert;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.login);
		
        loadPreferences();
        
        EditText edit_passwd = (EditText)findViewById(R.id.edit_passwd);
        edit_passwd.setOnEditorActionListener(this);
	}
	
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// For IME actions the event can be null, so the key code is read only when an event is
		// present.
		if (actionId == EditorInfo.IME_ACTION_DONE ||
			    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

				EditText edit_passwd = (EditText)findViewById(R.id.edit_passwd);
				
				String passwd = edit_passwd.getText().toString();

				if(!(pref.getString("password", "").equals(passwd))) {
					Intent intent = new Intent(LoginView.this, MyDialog.class);
					intent.putExtra("msg", "Invalid Password");
					startActivity(intent);
					edit_passwd.setText("");
				}
				else{
					Intent intent = new Intent(LoginView.this, DVRlistView.class);
					startActivity(intent);
					
					edit_passwd.setText("");
					finish();
				}
	    }

		// Returning false leaves the action unconsumed, so TextView's default handling still runs.
		return false;
	}
	
	private void loadPreferences() {
        pref = getSharedPreferences("Preferences", 0);

        // The default is written only when the key is absent, so a stored password is never
        // overwritten here. commit() writes synchronously.
        if (!pref.contains("password")) {
        	SharedPreferences.Editor prefeditor = pref.edit();
			prefeditor.putString("password", "admin");
			
			prefeditor.commit();
        }
	}
}
