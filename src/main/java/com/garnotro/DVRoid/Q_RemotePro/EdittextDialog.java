/*
 * Asks the user for a number on a small dialog-styled screen and returns it to the caller under
 * "num" with RESULT_OK. OK on empty text, the cancel button and back all return RESULT_CANCELED.
 * The m_finish flag separates pauses caused by its own finish from any other pause; another pause
 * disconnects the shared DVRControl and closes the screen.
 */
package com.garnotro.DVRoid.Q_RemotePro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garnotro.DVRoid.datahandler.DVRControl;

public class EdittextDialog extends Activity implements View.OnClickListener
{
	EditText et;
	/**
	 * From the "caller" extra. Only 0, which is also the default, sets the preset title and
	 * installs an InputFilterMinMax with bounds 1 and 255.
	 */
	int caller;
	QtumApp app;
	private DVRControl dvr;
	boolean m_finish;

	public EdittextDialog() {
		m_finish = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_dialog_edittext);

		caller = this.getIntent().getIntExtra("caller", 0);

		TextView txt = (TextView) findViewById(R.id.alert_edittext_title);
		et = (EditText) findViewById(R.id.alert_edittext);
		if (caller == 0) {
			txt.setText("Call preset number");
			et.setFilters(new InputFilter[] { new InputFilterMinMax(1, 255) });
		}

		ImageButton btnok = (ImageButton) findViewById(R.id.alert_edittext_ok_btn);
		ImageButton btncancel = (ImageButton) findViewById(R.id.alert_edittext_cancel_btn);
		btnok.setOnClickListener(this);
		btncancel.setOnClickListener(this);

		app = (QtumApp) getApplicationContext();
		// create() runs before app.dvr is read, so dvr is set before onPause can use it.
		app.create();
		dvr = app.dvr; // keep dvr for unexpected termination
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.alert_edittext_ok_btn:
			String num = et.getText().toString();
			if (num.length() > 0) {
				Intent i = new Intent();
				i.putExtra("num", Integer.parseInt(num));

				setResult(Activity.RESULT_OK, i);
				m_finish = true;
				finish();
			} else
				onBackPressed();
			break;
		case R.id.alert_edittext_cancel_btn:
			onBackPressed();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
		m_finish = true;
		finish();
	}

	/**
	 * Every finish sets m_finish first, and the pause that follows clears it again. So only a
	 * pause from elsewhere, such as another activity coming in front, disconnects the DVR.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (m_finish == false) { // finished by unexpected calling
			Log.i("EdittextDialog", "unexpected onPause");
			dvr.disconnect();
			onBackPressed();
		} else
			m_finish = false; // set for only next onPause call
	}
}
