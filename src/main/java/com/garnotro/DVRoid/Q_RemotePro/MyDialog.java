/*
 * Shows a one-button message screen and closes when dismissed. The "caller" extra values 2 and 3
 * select fixed texts; any other value shows the "msg" extra. Closing with OK or back returns
 * result code 1 with the starting intent. Any other pause disconnects the shared DVRControl and
 * closes the screen, and m_finish tells the two apart.
 */
package com.garnotro.DVRoid.Q_RemotePro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garnotro.DVRoid.datahandler.DVRControl;

public class MyDialog extends Activity implements View.OnClickListener
{
	QtumApp app;
	private DVRControl dvr;
	boolean m_finish;
	
	public MyDialog() {
		m_finish = false;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_dialog);
        
        Intent intent = getIntent();
        
        TextView txt = (TextView)findViewById(R.id.alert_msg_text);
        // Defaults to -1, so a missing "caller" falls through to the "msg" text.
        int caller = intent.getIntExtra("caller", -1);
        if(caller == 2) {
        	txt.setText("No Authority");
        }
        else if(caller == 3) {
        	txt.setText("INVALID VERSION\nUpgrade DVR firmware");        		
        }
        else {
	        String msg = intent.getStringExtra("msg");
	        txt.setText(msg);
        }
        
        ImageButton btn = (ImageButton)findViewById(R.id.alert_ok_btn);
        btn.setOnClickListener(this);
        
        app = (QtumApp)getApplicationContext();
        // create() runs before app.dvr is read, so dvr is available to onPause.
        app.create();
        dvr = app.dvr;	// keep dvr for unexpected termination
    }

    public void onClick(View v) {
      	switch(v.getId()){
			case R.id.alert_ok_btn:
				onBackPressed();
				break;
      	}
    }
	
	/**
	 * onBackPressed sets m_finish before finishing, and the pause that follows clears it. Only a
	 * pause from elsewhere disconnects.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(m_finish == false) {	// finished by unexpected calling
			Log.i("MyDialog", "unexpected onPause");
			dvr.disconnect();
			onBackPressed();
		}
		else
			m_finish = false;	// set for only next onPause call
	}
	
    @Override
    public void onBackPressed() {
    	// Result code 1 equals Activity.RESULT_FIRST_USER. DVRlistView and LoginView start this
    	// screen with startActivity, so the result is not delivered to them.
    	setResult(1, this.getIntent());

		m_finish = true;
    	finish();
    }
}
