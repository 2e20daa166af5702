/*
 * Shows the saved DVR connections in a list and acts as the hub that launches and chains the other
 * screens. Tapping a row opens the live view, a long press opens the editor for that row, and the
 * bottom buttons open the add editor, the info screen and the settings screen. Each screen started
 * for a result comes back through onActivityResult. That method applies the returned edit to the
 * DVRList, refreshes the adapter, and picks the next screen from the request code and result code,
 * such as search leading to playback and back. The m_long_click flag and selectedDVRIndex are
 * shared across these callbacks.
 */
package com.garnotro.DVRoid.Q_RemotePro;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.garnotro.DVRoid.datahandler.DVRControl;
import com.garnotro.DVRoid.datahandler.DVRList;

import java.util.ArrayList;
import java.util.Calendar;

public class DVRlistView extends ListActivity implements View.OnClickListener {
	
/*     Connection list management
 *     
 *     ---------INDEX-----------------  
 *     |                             |
 *     |      [ Connection List ]    |
 *     |  0. Connection A            |
 *     |  1. Connection B            |
 *     |  2. Connection C            |
 *     |       ......                |
 *     |  N. Connection N            |
 *     |                             |
 *     -------------------------------
 */
	private DVRList list;
	/**
	 * Backing list of the adapter, taken from DVRList. notifyDataSetChanged only shows add, edit
	 * or delete results if DVRList changes this same list object. Its size is also used to find
	 * the index of a newly added connection.
	 */
	private ArrayList<String> namelist;
	private ArrayAdapter<String> adapter;
	/**
	 * Set when a long press builds the context menu, so the next onListItemClick only clears it
	 * instead of also opening the live view. onCreate, onClick and onActivityResult reset it.
	 */
	private boolean m_long_click = false;
	
	/**
	 * Index of the connection last sent to the live view or search. Result 17 from the live or
	 * playback screen reconnects to it.
	 */
	private int selectedDVRIndex;
	
	Dialog alert;
		
	// context request codes
	public static final int MODE_ADD = 0;
	public static final int MODE_EDIT = 1;
	public static final int MODE_LIVE = 2;
	public static final int MODE_SEARCH = 3;
	/**
	 * onActivityResult handles MODE_LIVE and MODE_PB in one shared branch, so playback and live
	 * results follow the same rules.
	 */
	public static final int MODE_PB = 4;
	
	// result codes
	public static final int RESULT_DELETE = 2;
	/**
	 * These values stay distinct from Activity.RESULT_OK (-1) and RESULT_CANCELED (0), which the
	 * same result switches also handle.
	 */
	public static final int RESULT_START_LIVE = 3;
	public static final int RESULT_START_SEARCH = 4;
	
	public static final int RESULT_START_PB = 5;
	public static final int RESULT_CANCEL = 6;
	
	/**
	 * Fallback whenever a "port" extra is missing, so such a connection is passed on with port 0.
	 */
	public static final int DEFAULT_PORT = 0;
	
	/** extra key holding the index of the selected list item */
	public static final String KEY_INDEX 	= "index";
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
				
        m_long_click = false;
        
        Log.d("DVRListView", "Started Creation of DVRListView activity");	        
        
        list = new DVRList(this);
        
        Log.d("DVRListView", "DVRList Creation Success");	
        	
        namelist = list.getNameArrayList();
        // ListActivity expects R.layout.dvrlist to contain a ListView with the id
        // android.R.id.list, and this adapter is bound to it.
        adapter = new ArrayAdapter<String>(this, R.layout.dvrlist_item, namelist);
        setListAdapter(adapter);
        
        setContentView(R.layout.dvrlist);
        
        ImageButton info = (ImageButton)findViewById(R.id.dvrlist_bottom_button_info);
		ImageButton set = (ImageButton)findViewById(R.id.dvrlist_bottom_button_set);
		ImageButton add = (ImageButton)findViewById(R.id.dvrlist_bottom_button_add);
				
		info.setOnClickListener(this);
		set.setOnClickListener(this);
		add.setOnClickListener(this);
		
		// A long press on a row now calls onCreateContextMenu. No menu items are added there; the
		// press is used only to open the editor for that row.
		registerForContextMenu(getListView());
		
		// With no saved connections the add editor opens at once, and its result arrives as
		// MODE_ADD.
		if (list.getNameArrayList().size() == 0) {
			Intent intent = new Intent(this, ListEditor.class);
			intent.putExtra("mode", true);
			startActivityForResult(intent, MODE_ADD);
		}
    }
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		m_long_click = true;
		
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    goto_edit(info.position);
	}
	
    /**
     * The add button starts ListEditor with "mode" true (add mode). Info and settings are started
     * without a result, so nothing comes back from them.
     */
    public void onClick(View v) {
		m_long_click = false;
		
		switch(v.getId()){
		case R.id.dvrlist_bottom_button_add:
			// Add button
			Intent intent = new Intent(this, ListEditor.class);
			intent.putExtra("mode", true);
			startActivityForResult(intent, MODE_ADD);
			this.onPause();
			break;
		case R.id.dvrlist_bottom_button_info:
			// Information button
			Intent infointent = new Intent(this, InfoView.class);
			startActivity(infointent);
			this.onPause();
			break;
		case R.id.dvrlist_bottom_button_set:
			// Setting button
			Intent intentConfig = new Intent(this, ConfigView.class);
			startActivity(intentConfig);
			this.onPause();
			break;
		}
    }
    
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		m_long_click = false;
		
		switch(requestCode) {
		// Only the listed result codes read data. RESULT_CANCELED from the editor's close button
		// matches no case, so its null data is never touched.
		case MODE_ADD:
			switch(resultCode) {
			case RESULT_OK:
				list.addConnection(data.getStringExtra("name"), data.getStringExtra("address"),
						data.getIntExtra("port", DEFAULT_PORT), data.getStringExtra("id"), data.getStringExtra("passwd"));
				adapter.notifyDataSetChanged();
				break;
			case RESULT_START_LIVE:
				list.addConnection(data.getStringExtra("name"), data.getStringExtra("address"),
						data.getIntExtra("port", DEFAULT_PORT), data.getStringExtra("id"), data.getStringExtra("passwd"));
				adapter.notifyDataSetChanged();
				// The new connection's index is taken as namelist.size() - 1. For example, with 3
				// connections before the add, the new one is at index 3.
				connectLIVE(namelist.size() - 1);
				break;
			case RESULT_START_SEARCH:
				list.addConnection(data.getStringExtra("name"), data.getStringExtra("address"),
						data.getIntExtra("port", DEFAULT_PORT), data.getStringExtra("id"), data.getStringExtra("passwd"));
				adapter.notifyDataSetChanged();
				selectedDVRIndex = namelist.size() - 1;
				// A new connection's search opens at the current month. Calendar.MONTH is
				// zero-based, so January gives 0 + 1 = 1.
				Calendar todayCalendar = Calendar.getInstance();
				connectSEARCH(data.getStringExtra("address"), data.getIntExtra("port", DEFAULT_PORT),
						data.getStringExtra("id"), data.getStringExtra("passwd"), 
						todayCalendar.get(Calendar.YEAR), 
						todayCalendar.get(Calendar.MONTH) + 1);
				break;
			}
			break;
		case MODE_EDIT:
			switch(resultCode) {
			case RESULT_OK:
				// Both index and rowid go back to DVRList and default to 0 when the extras are
				// absent.
				list.editConnection(data.getIntExtra("index", 0), data.getStringExtra("name"), data.getStringExtra("address"),
						data.getIntExtra("port", DEFAULT_PORT), data.getStringExtra("id"), data.getStringExtra("passwd"),
						data.getLongExtra("rowid", 0));
				adapter.notifyDataSetChanged();
				break;
			case RESULT_DELETE:
				list.delConnection(data.getIntExtra("index", 0), data.getLongExtra("rowid", 0));
				adapter.notifyDataSetChanged();
				break;
			case RESULT_START_LIVE:
				list.editConnection(data.getIntExtra("index", 0), data.getStringExtra("name"), data.getStringExtra("address"),
						data.getIntExtra("port", DEFAULT_PORT), data.getStringExtra("id"), data.getStringExtra("passwd"),
						data.getLongExtra("rowid", 0));
				adapter.notifyDataSetChanged();
				// Remembered so that a DVR_EVENT_LIVE result from a later live or playback screen
				// reconnects to this entry.
				selectedDVRIndex = data.getIntExtra("index", 0);
				connectLIVE(selectedDVRIndex);
				break;
			case RESULT_START_SEARCH:
				list.editConnection(data.getIntExtra("index", 0), data.getStringExtra("name"), data.getStringExtra("address"),
						data.getIntExtra("port", DEFAULT_PORT), data.getStringExtra("id"), data.getStringExtra("passwd"),
						data.getLongExtra("rowid", 0));
				adapter.notifyDataSetChanged();
				selectedDVRIndex = data.getIntExtra("index", 0);
				Calendar todayCalendar = Calendar.getInstance();
				connectSEARCH(data.getStringExtra("address"), data.getIntExtra("port", DEFAULT_PORT),
						data.getStringExtra("id"), data.getStringExtra("passwd"), 
						data.getIntExtra("year", todayCalendar.get(Calendar.YEAR)), 
						data.getIntExtra("month", todayCalendar.get(Calendar.MONTH) + 1));
				break;
			}
			break;
		case MODE_LIVE:
		case MODE_PB:
			// Apart from RESULT_CANCELED, the result codes here are DVRControl event codes.
			if(resultCode == RESULT_CANCELED){
				// cancelled, nothing to do
			}
			else if(resultCode == DVRControl.DVR_EVENT_SEARCH_CLOSE){
				// switch to the search view
				try {
					// The calling thread pauses for one second before the date selector opens. An
					// interruption is ignored and the search still opens.
					Thread.sleep(1000);
				} catch(Exception e) {
				}

				Calendar todayCalendar = Calendar.getInstance();
				connectSEARCH(data.getStringExtra("address"), data.getIntExtra("port", DEFAULT_PORT),
						data.getStringExtra("id"), data.getStringExtra("passwd"), 
						data.getIntExtra("year", todayCalendar.get(Calendar.YEAR)), 
						data.getIntExtra("month", todayCalendar.get(Calendar.MONTH) + 1));
			}
			else if(resultCode == DVRControl.DVR_EVENT_LIVE){
				// switch back to the live view
				try {
					Thread.sleep(1000);
				} catch(Exception e) {
				}

				// Reconnects to the entry last set by connectLIVE or by an editor result.
				connectLIVE(selectedDVRIndex);
			}
			else{
				// Any other event code is turned into text by DVRControl.getEventName and shown in
				// MyDialog. MyDialog is started without a result.
				Intent popup = new Intent(this, MyDialog.class);
				String error_msg = DVRControl.getEventName(resultCode);
				popup.putExtra("msg", error_msg);
				startActivity(popup);
			}
			break;
		case MODE_SEARCH:
			if(resultCode == RESULT_CANCELED){
				// cancelled, nothing to do
			}
			else if(resultCode == DVRControl.DVR_EVENT_SEARCH_CLOSE){
				Log.d("DVRlistView", "got DVR_EVENT_SEARCH_CLOSE");
				
				Intent pbintent = new Intent(this, DVRPBView.class);
				pbintent.putExtra("address", data.getStringExtra("address"));
				pbintent.putExtra("port", data.getIntExtra("port", DEFAULT_PORT));
				pbintent.putExtra("id", data.getStringExtra("id"));
				pbintent.putExtra("passwd", data.getStringExtra("passwd"));
				pbintent.putExtra("year", data.getIntExtra("year", 0));
				pbintent.putExtra("month", data.getIntExtra("month", 0));
				pbintent.putExtra("date", data.getIntExtra("date", 0));
				pbintent.putExtra("hour", data.getIntExtra("hour", 0));
				pbintent.putExtra("minute", data.getIntExtra("minute", 0));
				pbintent.putExtra("channel", data.getIntExtra("channel", 0));
				startActivityForResult(pbintent, MODE_PB);
				this.onPause();
			}
			else{
				Intent popup = new Intent(this, MyDialog.class);
				String error_msg = DVRControl.getEventName(resultCode);
				popup.putExtra("msg", error_msg);
				startActivity(popup);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
	    
    	// The row click that follows a long press only consumes the flag. Any other click opens
    	// the live view for that position.
    	if(m_long_click) {
    		m_long_click = false;
    	}
    	else{
    		goto_live(position);
    	}
    	super.onListItemClick(l,v,position,id);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    return true;
    }
        
    /**
     * Reads the connection at list position index. Note that the "rowid" extra here carries that
     * position, not the connection's getRowId value.
     */
    private void connectLIVE(int index) {
		selectedDVRIndex = index;
		Intent intent = new Intent(this, DVRView.class);
		intent.putExtra("rowid", index);
		intent.putExtra("address", list.getConnection(index).getAddress());
		intent.putExtra("port", list.getConnection(index).getPort());
		intent.putExtra("id", list.getConnection(index).getId());
		intent.putExtra("passwd", list.getConnection(index).getPassword());
		startActivityForResult(intent, MODE_LIVE);
		this.onPause();
    }
    
/**
 * Unlike connectLIVE, takes the credentials straight from the caller's result data and leaves
 * selectedDVRIndex unchanged.
 */
private void connectSEARCH(String address, int port, String id, String passwd, int year, int month) {
		
		Intent intent = new Intent(this, DateSelectorView.class);
		intent.putExtra("address", address);
		intent.putExtra("port", port);
		intent.putExtra("id", id);
		intent.putExtra("passwd", passwd);
		intent.putExtra("year", year);
		intent.putExtra("month", month);
		startActivityForResult(intent, MODE_SEARCH);
		this.onPause();
    }
	
	/**
	 * "mode" false puts ListEditor in edit mode with the fields filled in. The index and rowid
	 * extras must come back so editConnection and delConnection can target this entry.
	 */
	private void goto_edit(int pos) {
		Intent intent = new Intent(this, ListEditor.class);
		intent.putExtra("mode", false);
		intent.putExtra("index", pos);
		intent.putExtra("rowid", list.getConnection(pos).getRowId());
		intent.putExtra("name", list.getConnection(pos).getName());
		intent.putExtra("address", list.getConnection(pos).getAddress());
		intent.putExtra("port", list.getConnection(pos).getPort());
		intent.putExtra("id", list.getConnection(pos).getId());
		intent.putExtra("passwd", list.getConnection(pos).getPassword());
		startActivityForResult(intent, MODE_EDIT);
		this.onPause();
	}
	
	private void goto_live(int pos) {
		connectLIVE(pos);
	}

}
