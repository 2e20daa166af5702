/*
 * Edits one DVR connection record and returns it to DVRlistView in the result intent. The "mode"
 * extra selects add mode (true, also the default) or edit mode. Edit mode fills the fields from
 * the extras and enables the delete button. Save, live and search first pass checkData; saveData
 * then writes the field values into the intent that started this activity. That intent is returned
 * with a result code telling the list what to do next.
 */
package com.garnotro.DVRoid.Q_RemotePro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

public class ListEditor extends Activity implements View.OnClickListener {

	private boolean mode;
	/**
	 * Set only in edit mode and returned with save and delete; it stays 0 in add mode.
	 */
	private long rowid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent mintent = getIntent();
		mode = mintent.getBooleanExtra("mode", true);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.listeditor);
		
		ImageButton save = (ImageButton)findViewById(R.id.listedit_bottom_button_save);
		ImageButton delete = (ImageButton)findViewById(R.id.dvredit_button_delete);
		ImageButton exit = (ImageButton)findViewById(R.id.dvredit_button_close);
		ImageButton live = (ImageButton)findViewById(R.id.listedit_bottom_button_live);
		ImageButton search = (ImageButton)findViewById(R.id.listedit_bottom_button_search);
		
		live.setOnClickListener(this);
		search.setOnClickListener(this);
		save.setOnClickListener(this);
		exit.setOnClickListener(this);
		
		// Live and search are offered in both modes, so a new connection can be saved and opened
		// in one step.
		live.setVisibility(View.VISIBLE);
		search.setVisibility(View.VISIBLE);
		
		// Only in edit mode is the delete button made visible and given this listener.
		if (!mode){ // if it is not add mode
			EditText name = (EditText)findViewById(R.id.listedit_edit_name);
			EditText address = (EditText)findViewById(R.id.listedit_edit_address);
			EditText port = (EditText)findViewById(R.id.listedit_edit_port);
			EditText id = (EditText)findViewById(R.id.listedit_edit_id);
			EditText passwd = (EditText)findViewById(R.id.listedit_edit_passwd);
			
			rowid = mintent.getLongExtra("rowid", 0);
			name.setText(mintent.getStringExtra("name"));
			address.setText(mintent.getStringExtra("address"));
			// The int port is shown as text; a missing port shows "0".
			port.setText(mintent.getIntExtra("port", 0) + "");
			id.setText(mintent.getStringExtra("id"));
			passwd.setText(mintent.getStringExtra("passwd"));
			
			delete.setVisibility(View.VISIBLE);
			delete.setOnClickListener(this);
		}
	}
	
	public void onClick(View v) {
		Intent intent;
		
		switch(v.getId()){
		case R.id.dvredit_button_close:
			// Returns no data; DVRlistView matches no case for RESULT_CANCELED and does nothing.
			setResult(Activity.RESULT_CANCELED);
			this.finish();
			break;
		case R.id.dvredit_button_delete:
			// Deleting still requires every field to be non-empty. It returns the index and rowid
			// that DVRlistView passes to delConnection.
			if(checkData() && !mode) {
				intent = getIntent();
				
				intent.putExtra("index", intent.getIntExtra("index", 0));
				intent.putExtra("rowid", rowid);
				setResult(DVRlistView.RESULT_DELETE, intent);
				this.finish();
			}
			break;
		case R.id.listedit_bottom_button_live:
			if(checkData()){
				saveData();
				intent = getIntent();
				setResult(DVRlistView.RESULT_START_LIVE, intent);
				this.finish();
			}
			break;
		case R.id.listedit_bottom_button_search:
			if(checkData()){
				saveData();
				intent = getIntent();
				setResult(DVRlistView.RESULT_START_SEARCH, intent);
				this.finish();
			}
			break;
		case R.id.listedit_bottom_button_save:
			if(checkData()){
				saveData();
				
				intent = getIntent();
				setResult(Activity.RESULT_OK, intent);
				this.finish();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Checks name, address, port, id and password in that order and stops at the first empty one.
	 * That field gets focus and false is returned; no message is shown. For example, a filled name
	 * with an empty address focuses the address and never checks the port.
	 */
	private boolean checkData() {
		boolean ok = true;
		
		EditText name = (EditText)findViewById(R.id.listedit_edit_name);
		if(name.getText().length() == 0) {
			ok = false;
			name.requestFocus();
		}
		else {
			EditText address = (EditText)findViewById(R.id.listedit_edit_address);
			if(address.getText().length() == 0) {
				ok = false;
				address.requestFocus();
			}
			else {
				EditText port = (EditText)findViewById(R.id.listedit_edit_port);
				if(port.getText().length() == 0){
					ok = false;
					port.requestFocus();
				}
			 	else {
					EditText id = (EditText)findViewById(R.id.listedit_edit_id);
					if(id.getText().length() == 0){
						ok = false;
						id.requestFocus();
					}
					else {
						EditText passwd = (EditText)findViewById(R.id.listedit_edit_passwd);
						if(passwd.getText().length() == 0){
							ok = false;
							passwd.requestFocus();
						}
					}
				}
			}
		}
		return ok;
	}
	
	/**
	 * Writes into getIntent(), so the returned data is the starting intent plus these values.
	 * Integer.parseInt throws NumberFormatException for text that is not a decimal int, and
	 * checkData only ensures the port is non-empty.
	 */
	private void saveData() {
		EditText name = (EditText)findViewById(R.id.listedit_edit_name);
		EditText address = (EditText)findViewById(R.id.listedit_edit_address);
		EditText port = (EditText)findViewById(R.id.listedit_edit_port);
		EditText id = (EditText)findViewById(R.id.listedit_edit_id);
		EditText passwd = (EditText)findViewById(R.id.listedit_edit_passwd);
		
		final Intent intent = getIntent();
		intent.putExtra("name", name.getText().toString());
		intent.putExtra("address", address.getText().toString());
		intent.putExtra("port", Integer.parseInt(port.getText().toString()));
		intent.putExtra("id", id.getText().toString());
		intent.putExtra("passwd", passwd.getText().toString());
		
		if(!mode){
			intent.putExtra("rowid", rowid);
			intent.putExtra("index", intent.getIntExtra("index", 0));
			}
	}
}
