/*
 * Lets the user pick a day on a month calendar, then asks the DVR for that day's recording times,
 * which open a timeline screen, or for its recorded events, which open an event list. onCreate
 * connects through the app's shared DVRControl. Once the connection and the playback right are
 * checked, the month's recording dates are requested. Each answer arrives in onResponseData, which
 * parses the packet, fills hasdata, hasdataByChannel or events, and hides the progress bar. Clicks
 * are ignored while that bar shows a pending request. subact tracks the open child screen, and
 * m_finish marks pauses this screen causes itself, so onPause disconnects only on other pauses.
 */
package com.garnotro.DVRoid.Q_RemotePro;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garnotro.DVRoid.datahandler.DVRControl;
import com.garnotro.DVRoid.datahandler.DVRControlListener;
import com.garnotro.DVRoid.datahandler.DVREvent;
import com.garnotro.DVRoid.datahandler.DvrStreamInfo;
import com.garnotro.DVRoid.view.CalendarDate;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;

public class DateSelectorView extends Activity implements View.OnClickListener, DVRControlListener
{
	private DVRControl dvr;
	/**
	 * One flag per day of the shown month, index 0 being day 1, filled from CMD_PB_REC_DATE_RES
	 * and handed to the calendar view.
	 */
	private boolean[] hasdata;
	/**
	 * 32 channel rows of 144 ten-minute slots (24 hours times 6), filled from CMD_PB_REC_TIME_RES
	 * and passed to the timeline as extras "hasdata 0" to "hasdata 31".
	 */
	private boolean[][] hasdataByChannel;
	/**
	 * Selected day of the month, read from the calendar when a request is sent; filterEvent and
	 * the result returned to the caller use it.
	 */
	private int date;
	private int hour;
	private int min;

	private int month;
	private int year;

	/**
	 * Set before every disconnect this screen starts, so the last branch of onConnectionEvent does
	 * not treat the ensuing connection events as failures.
	 */
	private boolean closeRequested;
	/**
	 * Set when a time or event request goes out; openTimeline and the last event packet only open
	 * a screen while it is true, and opening clears it.
	 */
	private boolean openRequested;

	private FrameLayout thecalendarframe;

	private CalendarDate thecalendar;
	private TextView theMonth;

	QtumApp app;

	// Query Start time
	private int queryStartHour;
	private int queryStartMin;
	// Query End time
	private int queryEndHour;
	private int queryEndMin;
	/**
	 * Stays false until the time popup is confirmed once; after that, every event button press
	 * shows the popup again before sending.
	 */
	private boolean queryTimeChanged;

	/**
	 * 0 when no child screen is open, 1 while the timeline is open, MODE_EVENT while the event
	 * list is open.
	 */
	int subact = 0;
	private ArrayList<String> events;
	public static final int MODE_GETTIME = 0;
	public static final int MODE_CONNECT = 1;
	public static final int MODE_EVENT = 2;

	/**
	 * Cap on collected events; reaching it makes the last packet show "Too many events" instead of
	 * the list.
	 */
	public static final short MAX_LIST_SIZE = 1000;

	// Time select subwindow
	private PopupWindow pw;
	private TextView textStartHour, textStartMin;
	private TextView textEndHour, textEndMin;
	/**
	 * Popup edits go to these copies, so Cancel leaves the query times unchanged and only OK
	 * copies them back.
	 */
	private int tmpQueryStartHour;
	private int tmpQueryStartMin;
	private int tmpQueryEndHour;
	private int tmpQueryEndMin;


	private ProgressBar progress;
	DVRTimeline act_timeline;
	EventListView act_eventlist;
	/**
	 * Set to 1 on the search-close path so onDestroy skips stopPlayBack and disconnect.
	 */
	int dummy_disconnect = 0;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		events = new ArrayList<String>();
		openRequested = false;

		Intent intent = getIntent();
		year = intent.getIntExtra( "year", 2012 );
		month = intent.getIntExtra( "month", 1 );

		// The month's day flags can arrive as a boolean array extra whose key is the year, a space
		// and the month; without it every day starts as having no data.
		hasdata = getIntent().getBooleanArrayExtra( year + " " + month );
		if ( hasdata == null )
		{
			hasdata = new boolean[31];
			for ( int i = 0; i < 31; i++ )
				hasdata[i] = false;
		}
		hasdataByChannel = new boolean[32][];

		for ( int i = 0; i < 32; i++ )
			hasdataByChannel[i] = new boolean[144];

		queryStartHour = 0;
		queryStartMin = 0;
		queryEndHour = 23;
		queryEndMin = 59;
		queryTimeChanged = false;

		// The calendar keeps the hasdata array reference; the date response later rewrites it in
		// place and resetCalendar passes it again.
		thecalendar = new CalendarDate( this, year, month, hasdata );
		setContentView( R.layout.dvrcalendar );
		thecalendarframe = (FrameLayout) findViewById( R.id.frame_calendar );
		thecalendarframe.addView( thecalendar, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT ) );

		theMonth = (TextView) findViewById( R.id.text_calendar_theMonth );
		theMonth.setText( year + "/ " + month );

		Button nextButton = (Button) findViewById( R.id.button_nextMonth );
		Button prevButton = (Button) findViewById( R.id.button_prevMonth );
		nextButton.setOnClickListener( this );
		prevButton.setOnClickListener( this );
		ImageButton timeButton = (ImageButton) findViewById( R.id.dvrcalendar_button_time );
		ImageButton eventButton = (ImageButton) findViewById( R.id.dvrcalendar_button_event );
		ImageButton exitButton = (ImageButton) findViewById( R.id.dvrcalendar_button_exit );
		
		timeButton.setOnClickListener( this );
		eventButton.setOnClickListener( this );
		exitButton.setOnClickListener( this );


		progress = (ProgressBar) findViewById( R.id.dvrcalendar_progressbar );
		app = (QtumApp) getApplicationContext();
		// dvr is the application-wide DVRControl, so this screen shares one connection object with
		// the rest of the app.
		app.create();
		dvr = app.dvr;
		// Connecting is asynchronous; the month's date request is only sent from onConnectionEvent
		// after DVR_EVENT_CONNECTED.
		connectDVR();
	}



	private void sendEventREQ()
	{
		// Called both from the event button and from the popup's OK, so the date is read again
		// here.
		date = thecalendar.getSelectedDate();
		progress.setVisibility( View.VISIBLE );
		// The answer comes as one or more CMD_PB_REC_EVENT_RES packets; openRequested lets the
		// last one open the event list.
		openRequested = true;

		// With HN1000 equal to 1 the camera mask is passed as an int with all 32 bits set plus a
		// short; otherwise both masks are the short with all 16 bits set.
		if ( dvr.HN1000 == 1 )
		{
			int all1 = 0xffffffff; // all camera lists is in one constant
			dvr.requestRecEvent( year, month, date, all1, (short) all1 );
		}
		else
		{
			short all1 = (short)0xffff;
			dvr.requestRecEvent( year, month, date, all1, all1 );
		}

	}

	public void onClick( View v )
	{
		// A visible progress bar means a request is pending, so any click, exit included, is
		// dropped until the answer hides it.
		if ( progress.getVisibility() == View.VISIBLE )
			return; // ignore input
		switch ( v.getId() )
		{
		case R.id.dvrcalendar_button_exit:
			onBackPressed();
			break;

		case R.id.button_prevMonth:
			// Months step within 1..12 and roll the year; going back stops at month 1 of year
			// 2000, and then no request is sent and the bar stays hidden.
			if ( month > 1 )
				month--;
			else if ( year > 2000 )
			{
				year--;
				month = 12;
			}
			else
				break; // no change

			// Only the request is sent here; the label and calendar change when
			// CMD_PB_REC_DATE_RES calls resetCalendar.
			dvr.requestRecDate( year, month );
			progress.setVisibility( View.VISIBLE );
			break;

		case R.id.button_nextMonth:
			// Going forward stops at month 12 of year 2037; a press there changes nothing and
			// sends nothing.
			if ( month < 12 )
				month++;
			else if ( year < 2037 )
			{
				year++;
				month = 1;
			}
			else
				break; // no change

			dvr.requestRecDate( year, month );
			progress.setVisibility( View.VISIBLE );
			break;

		case R.id.dvrcalendar_button_event:
			date = thecalendar.getSelectedDate();
			// getSelectedDate returns -1 when no day is chosen; then the button does nothing.
			if ( thecalendar.getSelectedDate() != -1 )
			{
				if ( queryTimeChanged )
				{
					// show the time selection window
					showTimeSelect();
				}
				else
					sendEventREQ();
			}
			break;
			
		case R.id.dvrcalendar_button_time:
			if ( thecalendar.getSelectedDate() != -1 )
			{
				date = thecalendar.getSelectedDate();
				progress.setVisibility( View.VISIBLE );
				openRequested = true;
				// The answer, CMD_PB_REC_TIME_RES, builds hasdataByChannel and then opens the
				// timeline.
				dvr.requestRecTime( year, month, date );
			}
			break;
			
		}
	}

	private void showTimeSelect()
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService( LAYOUT_INFLATER_SERVICE );
		View layout = inflater.inflate( R.layout.select_query_time, null );
		int w = 400;
		int h = 600;
		// The popup is 400 by 600 pixels and focusable, so it takes input until dismissed.
		pw = new PopupWindow( layout, w, h, true );

		tmpQueryStartHour = queryStartHour;
		tmpQueryStartMin = queryStartMin;
		tmpQueryEndHour = queryEndHour;
		tmpQueryEndMin = queryEndMin;

		textStartHour = (TextView) layout.findViewById( R.id.text_start_hour );
		textStartHour.setText( "" + tmpQueryStartHour );
		textStartMin = (TextView) layout.findViewById( R.id.text_start_min );
		textStartMin.setText( "" + tmpQueryStartMin );

		textEndHour = (TextView) layout.findViewById( R.id.text_end_hour );
		textEndHour.setText( "" + tmpQueryEndHour );
		textEndMin = (TextView) layout.findViewById( R.id.text_end_min );
		textEndMin.setText( "" + tmpQueryEndMin );

		View.OnClickListener popup_listener = new View.OnClickListener()
		{
			public void onClick( View v )
			{
				if ( v.getId() == R.id.time_select_cancel )
				{
					pw.dismiss();
				}
				else if ( v.getId() == R.id.time_select_ok )
				{
					// OK marks the query time as changed, commits the four edited values and sends
					// the event request with them as the filter.
					queryTimeChanged = true;
					queryStartHour = tmpQueryStartHour;
					queryStartMin = tmpQueryStartMin;
					queryEndHour = tmpQueryEndHour;
					queryEndMin = tmpQueryEndMin;
					sendEventREQ();
					pw.dismiss();
				}
				else if ( v.getId() == R.id.btn_start_hour_up )
				{
					// Each up or down button wraps within its range, e.g. hour 23 up becomes 0 and
					// minute 0 down becomes 59.
					tmpQueryStartHour++;
					if ( tmpQueryStartHour > 23 )
						tmpQueryStartHour = 0;
					textStartHour.setText( "" + tmpQueryStartHour );
				}
				else if ( v.getId() == R.id.btn_start_hour_down )
				{
					tmpQueryStartHour--;
					if ( tmpQueryStartHour < 0 )
						tmpQueryStartHour = 23;
					textStartHour.setText( "" + tmpQueryStartHour );
				}
				else if ( v.getId() == R.id.btn_start_min_up )
				{
					tmpQueryStartMin++;
					if ( tmpQueryStartMin > 59 )
						tmpQueryStartMin = 0;
					textStartMin.setText( "" + tmpQueryStartMin );
				}
				else if ( v.getId() == R.id.btn_start_min_down )
				{
					tmpQueryStartMin--;
					if ( tmpQueryStartMin < 0 )
						tmpQueryStartMin = 59;
					textStartMin.setText( "" + tmpQueryStartMin );
				}
				else if ( v.getId() == R.id.btn_end_hour_up )
				{
					tmpQueryEndHour++;
					if ( tmpQueryEndHour > 23 )
						tmpQueryEndHour = 0;
					textEndHour.setText( "" + tmpQueryEndHour );
				}
				else if ( v.getId() == R.id.btn_end_hour_down )
				{
					tmpQueryEndHour--;
					if ( tmpQueryEndHour < 0 )
						tmpQueryEndHour = 23;
					textEndHour.setText( "" + tmpQueryEndHour );
				}
				else if ( v.getId() == R.id.btn_end_min_up )
				{
					tmpQueryEndMin++;
					if ( tmpQueryEndMin > 59 )
						tmpQueryEndMin = 0;
					textEndMin.setText( "" + tmpQueryEndMin );
				}
				else if ( v.getId() == R.id.btn_end_min_down )
				{
					tmpQueryEndMin--;
					if ( tmpQueryEndMin < 0 )
						tmpQueryEndMin = 59;
					textEndMin.setText( "" + tmpQueryEndMin );
				}
			}
		};
		layout.findViewById( R.id.btn_start_hour_up ).setOnClickListener( popup_listener );
		layout.findViewById( R.id.btn_start_hour_down ).setOnClickListener( popup_listener );
		layout.findViewById( R.id.btn_start_min_up ).setOnClickListener( popup_listener );
		layout.findViewById( R.id.btn_start_min_down ).setOnClickListener( popup_listener );

		layout.findViewById( R.id.btn_end_hour_up ).setOnClickListener( popup_listener );
		layout.findViewById( R.id.btn_end_hour_down ).setOnClickListener( popup_listener );
		layout.findViewById( R.id.btn_end_min_up ).setOnClickListener( popup_listener );
		layout.findViewById( R.id.btn_end_min_down ).setOnClickListener( popup_listener );

		layout.findViewById( R.id.time_select_ok ).setOnClickListener( popup_listener );
		layout.findViewById( R.id.time_select_cancel ).setOnClickListener( popup_listener );

		pw.showAtLocation( layout, Gravity.CENTER, 0, 0 );
	}

	private void resetCalendar()
	{
		// Guards the case where hasdata is null, giving an all-false month rather than passing
		// null to the calendar.
		if ( hasdata == null )
		{
			hasdata = new boolean[31];
			for ( int i = 0; i < 31; i++ )
				hasdata[i] = false;
		}
		theMonth.setText( year + " / " + month );
		thecalendar.resetCalendar( year, month, hasdata );
	}

	// The implementation for DVRControlListener

	public void onConnectionEvent( int code )
	{
		Log.d( "DVRView", "onConnectionEvent, code=" + DVRControl.getEventName( code ) );
		// A connection triggers the version check, then the playback right check, then the month
		// date request; either failure ends the screen with a matching result code.
		if ( code == DVRControl.DVR_EVENT_CONNECTED )
		{

			Log.d( "DateSelector", "DVR version = " + dvr.getVersion() + ", Close !!!" );

			if ( dvr.getVersion() < 2 )
			{
				Log.d( "DateSelector", "DVR version < 2, close !!" );
				closeRequested = true;

				dvr.disconnect();
				setResult( DVRControl.DVR_EVENT_INVALID_VERSION );


				// Marked as self-caused so onPause does not disconnect a second time.
				m_finish = true;
				finish();
			}

			else
			{
				if ( !dvr.checkRight( 4 ) ) // 4 = PB
				{
					closeRequested = true;
					dvr.disconnect();
					setResult( DVRControl.DVR_EVENT_NO_AUTHORITY );
					
					m_finish = true;
					finish();
					return;
				}

				dvr.requestRecDate( year, month );
				runOnUiThread( new Runnable()
				{
					public void run()
					{
						// The progress bar is changed through runOnUiThread so the view is only
						// touched on the UI thread.
						progress.setVisibility( View.VISIBLE );
					}
				} );
			}
		}
		else if ( code == DVRControl.DVR_EVENT_RIGHT_CHANGED )
		{
			// Losing the playback right closes whichever child screen subact names with result 6,
			// then stops playback, disconnects and ends this screen.
			if ( !dvr.checkRight( 4 ) )
			{ // 4 = PB
				if ( subact == 1 )
				{
					act_timeline = DVRTimeline.my_act;
					act_timeline.setResult( 6 );

					act_timeline.finish();

				}
				else if ( subact == MODE_EVENT )
				{
					act_eventlist = EventListView.my_act;
					act_eventlist.setResult( 6 );

					act_eventlist.finish();
				}

				closeRequested = true;
				dvr.stopPlayBack();
				dvr.disconnect();

				setResult( DVRControl.DVR_EVENT_NO_AUTHORITY );
				
				m_finish = true; 
				finish();
			}
		}
		else if ( !closeRequested )
		{
			// Any other connection event not caused by this screen closes the open child screen
			// with result 6 and returns the event code as this screen's result.
			if ( subact == 1 )
			{
				act_timeline = DVRTimeline.my_act;
				act_timeline.setResult( 6 );
				act_timeline.finish();

			}
			else if ( subact == MODE_EVENT )
			{
				act_eventlist = EventListView.my_act;
				act_eventlist.setResult( 6 );
				act_eventlist.finish();
			}

			setResult( code );

			m_finish = true;
			finish();
		}
	}

	/**
	 * Stream data is not used by this screen; it returns 0 for every packet.
	 */
	public int onStreamData( DvrStreamInfo info, byte[] bytes )
	{
		return 0;
	}

	/**
	 * True when the event time lies within the query window on the selected day, both ends
	 * inclusive: the start uses second 0 and the end second 59. For a window of 8:30 to 9:15, an
	 * event at 9:15:30 passes and one at 9:16:00 does not.
	 */
	private boolean filterEvent( int evt_hour, int evt_min, int evt_sec )
	{
		// build time
		Calendar t0 = Calendar.getInstance();
		t0.set( year, month - 1, date, queryStartHour, queryStartMin, 0 );

		Calendar t1 = Calendar.getInstance();
		t1.set( year, month - 1, date, queryEndHour, queryEndMin, 59 );

		Calendar e = Calendar.getInstance();
		e.set( year, month - 1, date, evt_hour, evt_min, evt_sec );
		// getInstance keeps the current milliseconds, which differ between the three.
		t0.set( Calendar.MILLISECOND, 0 );
		t1.set( Calendar.MILLISECOND, 0 );
		e.set( Calendar.MILLISECOND, 0 );

		if ( e.before( t0 ) )
			return false;
		if ( e.after( t1 ) )
			return false;

		return true;
	}

	/**
	 * Tests bit index of a 16-bit channel mask; indexes outside 0..15 give false. For mask 0x0005,
	 * index 2 is true and index 1 is false.
	 */
	private static boolean unmask( short mask, short index )
	{
		if ( index >= 16 )
			return false;
		if ( index < 0 )
			return false;
		if ( ( ( 1 << index ) & mask ) != 0 )
			return true;
		return false;
	}

	public void onResponseData( int id, final byte[] bytes, int len )
	{
		Log.d( "onResponseData()", "Got " + DVRControl.getPacketName( id ) + ", len=" + len );

		// While the event list is open, every response goes to it and none is handled here.
		if ( subact == MODE_EVENT )
		{
			act_eventlist = EventListView.my_act;
			act_eventlist.onResponseData( id, bytes, len );
		}
		else
		{

			switch ( id )
			{
			case DVRControl.CMD_PB_END_RES:
				Log.d( "onResponseData", "got CMD_PB_END_RES" );
				break;

			case DVRControl.CMD_PB_REC_DATE_RES:
				ByteBuffer buf = ByteBuffer.wrap( bytes );
				// Date packet: result short at byte 0, then one flag byte per day from byte 6 to
				// 36, so 37 bytes are needed.
				if ( bytes.length < 6 + 31 )
				{
					Log.d( "onResponseData", "CMD_PB_REC_DATE_RES: packet too short, len=" + bytes.length );
					break;
				}
				short result = buf.getShort( 0 );
				if ( result != 0 )
					Log.d( "onResponseData", "CMD_PB_REC_DATE_RES = Not OK" );
				else
				{
					// one flag byte per day of the month
					for ( int i = 0; i < 31; i++ )
						hasdata[i] = bytes[6 + i] != 0;

					// reset calendar
					runOnUiThread( new Runnable()
					{
						public void run()
						{
							resetCalendar();
							progress.setVisibility( View.GONE );
						}
					} );
				}
				break;

			case DVRControl.CMD_PB_REC_TIME_RES:
				buf = ByteBuffer.wrap( bytes );
				// Time packet: result short at byte 0, date short at byte 6, then from byte 8 one
				// 2-byte channel mask per minute of the day (1440 masks, 2880 bytes); HN1000 adds
				// a second block for channels 16 to 31.
				int timeLen = ( dvr.HN1000 == 1 ) ? 8 + 2 * 2880 : 8 + 2880;
				if ( bytes.length < timeLen )
				{
					Log.d( "onResponseData", "CMD_PB_REC_TIME_RES: packet too short, len=" + bytes.length );
					break;
				}
				result = buf.getShort( 0 );
				if ( result != 0 )
					Log.d( "onResponseData", "CMD_PB_REC_TIME_RES = Not OK" );
				else
				{
					// one channel bit mask per minute, merged into
					// 10-minute slots

					int curDate = buf.getShort( 6 );
					short[] resp = new short[144];
					for ( int i = 0; i < 144; i++ )
						resp[i] = 0;
					for ( int i = 0; i < 1440; i++ )
					{
						// Minutes are ORed into ten-minute slots: minute 605, i.e. 10:05, lands in
						// slot 60, which is set if any of minutes 600 to 609 has data.
						int j = ( i / 10 );
						resp[j] |= buf.getShort( 8 + 2 * i );
					}
					// Bit k of each slot mask becomes row k of hasdataByChannel, so the first block
					// fills channels 0..15.
					for ( int k = 0; k < 16; k++ )
					{
						hasdataByChannel[k] = new boolean[144];
						for ( int i = 0; i < 144; i++ )
							hasdataByChannel[k][i] = unmask( resp[i], (short) k );
					}

					// Without HN1000, rows 16 to 31 keep what they held before, which is all false
					// from onCreate unless an earlier response set them.
					if ( dvr.HN1000 == 1 )
					{
						for ( int i = 0; i < 144; i++ )
							resp[i] = 0;
						for ( int i = 0; i < 1440; i++ )
						{
							int j = ( i / 10 );
							// The second block starts 2880 bytes after the first, and its bit k
							// becomes channel row k + 16.
							resp[j] |= buf.getShort( 8 + 2 * i + 2880 );
						}
						for ( int k = 0; k < 16; k++ )
						{
							hasdataByChannel[k + 16] = new boolean[144];
							for ( int i = 0; i < 144; i++ )
								hasdataByChannel[k + 16][i] = unmask( resp[i], (short) k );
						}
					}

					// hide progress
					runOnUiThread( new Runnable()
					{
						public void run()
						{
							progress.setVisibility( View.GONE );
						}
					} );

					// Opens the timeline only if this answer belongs to a time request still
					// marked by openRequested.
					openTimeline( curDate );
				}
				break;

			case DVRControl.CMD_PB_REC_EVENT_RES:
				buf = ByteBuffer.wrap( bytes );
				if ( bytes.length < 10 )
				{
					Log.d( "onResponseData", "CMD_PB_REC_EVENT_RES: packet too short, len=" + bytes.length );
					break;
				}
				result = buf.getShort( 0 );
				// Event packet header: result at byte 0, event count at 4, packet count at 6, this
				// packet's sequence at 8; events follow as 22-byte records from byte 10.
				int nevents = buf.getShort( 4 );
				int nseq = buf.getShort( 6 );
				int seq = buf.getShort( 8 );
				// Events collect across the packets of one answer; sequence 0 starts a new list.
				if ( seq == 0 )
				{
					// first packet, clear old events
					events = new ArrayList<String>();
				}

				if ( result != 0 )
				{
					Log.d( "onResponseData", "CMD_PB_REC_TIME_RES = Not OK" );

					// hide progress
					runOnUiThread( new Runnable()
					{
						public void run()
						{
							progress.setVisibility( View.GONE );
						}
					} );

					// show no_data dial
					Intent it = new Intent( this, MyDialog.class );
					it.putExtra( "msg", "No event !!" );

					m_finish = true;
					startActivity( it );

				}
				else
				{
					Log.d( "onResponseData", "CMD_PB_REC_TIME_RES:Seq=" + seq + "/" + nseq + ", cnt=" + nevents );
					if ( bytes.length < 16 )
					{
						Log.d( "onResponseData", "CMD_PB_REC_EVENT_RES: packet too short, len=" + bytes.length );
						break;
					}
					// Byte 14 is byte 4 inside the first record, which holds the date passed to
					// the event list.
					int curDate = buf.getShort( 14 );
					DVREvent theEvent;

					int index = 10;
					// The count is clamped to the records that fit, e.g. a 120-byte packet holds
					// (120 - 10) / 22 = 5 records whatever the header says.
					int maxEvents = ( bytes.length - index ) / 22;
					if ( nevents > maxEvents )
						nevents = maxEvents;
					for ( int i = 0; i < nevents; i++ )
					{
						theEvent = new DVREvent();

						// Within a record: hour at +6, minute at +8, second at +10, up to 7 type
						// characters at +12, channel at +20.
						theEvent.hour = buf.getShort( index + 6 );
						theEvent.minute = buf.getShort( index + 8 );
						theEvent.second = buf.getShort( index + 10 );
						theEvent.eventType = "";

						for ( int j = 0; j < 7; j++ )
						{
							// The event strings is ascii, char is ok.
							char c = (char) buf.get( index + 12 + j );
							// The type text ends at the first byte outside printable ASCII, space
							// to tilde, or after 7 characters.
							if ( ( c < ' ' ) || ( c > '~' ) )
								break;
							theEvent.eventType += c;
						}
						theEvent.channel = buf.getShort( index + 20 );
						if ( filterEvent( theEvent.hour, theEvent.minute, theEvent.second ) )
							if ( events.size() < MAX_LIST_SIZE )
								events.add( theEvent.getString() );
						index += 22;
					}

					// if last packet, goto eventlist view
					if ( ( seq + 1 ) >= nseq )
					{
						if ( openRequested )
						{
							Log.d( "onResponseData", "CMD_PB_REC_TIME_RES: call openEventlist" );

							// hide progress
							runOnUiThread( new Runnable()
							{
								public void run()
								{
									progress.setVisibility( View.GONE );
								}
							} );

							if ( events.size() == 0 )
							{
								// show no_data dial
								Log.d( "onResponseData", "events.size() == 0" );

								runOnUiThread( new Runnable()
								{
									public void run()
									{

										Intent it = new Intent( DateSelectorView.this, MyDialog.class );
										it.putExtra( "msg", "No matching events" );

										m_finish = true;

										// Shown with request code MODE_EVENT; when it closes,
										// onActivityResult calls openEventlist with the current
										// events.
										startActivityForResult( it, MODE_EVENT );

									}
								} );
							}
							else if ( events.size() < MAX_LIST_SIZE )
							{
								Log.d( "onResponseData", "events.size() < MAX_LIST_SIZEK" );
								openEventlist( curDate );
							}
							else
							{
								Log.d( "onResponseData", "events.size() > MAX_LIST_SIZE" );

								// show too many event dial
								runOnUiThread( new Runnable()
								{
									public void run()
									{
										Intent it = new Intent( DateSelectorView.this, MyDialog.class );
										it.putExtra( "msg", "Too many events" );

										m_finish = true;

										startActivityForResult( it, MODE_EVENT );
									}
								} );

							}
						}
					}
				}
				break;

			default:
				break;
			}
		}
	}

	private void openEventlist( int date )
	{
		// Cleared first so later event packets do not open the list again.
		openRequested = false;
		Intent peek = getIntent();
		Intent it = new Intent( this, EventListView.class );

		// set up dst address
		it.putExtra( "numChannels", dvr.getNumChannels() );

		it.putExtra( "address", peek.getStringExtra( "address" ) );
		it.putExtra( "port", peek.getIntExtra( "port", 0 ) );
		it.putExtra( "id", peek.getStringExtra( "id" ) );
		it.putExtra( "passwd", peek.getStringExtra( "passwd" ) );

		// set up the time shown in the calendar
		it.putExtra( "year", year );
		it.putExtra( "month", month );
		it.putExtra( "date", date );
		it.putExtra( "hour", 0 );
		it.putExtra( "minute", 0 );
		it.putExtra( "channel", 0 );
		it.putExtra( "events", events ); // set up events

		m_finish = true;

		startActivityForResult( it, MODE_GETTIME );
		act_eventlist = EventListView.my_act;
		// From here on onResponseData forwards every packet to the event list.
		subact = MODE_EVENT;
	}

	protected void onDestroy()
	{
		closeRequested = true;
		// Skipped after the search-close path, which has already stopped playback and set
		// dummy_disconnect.
		if ( dummy_disconnect == 0 )
		{
			dvr.stopPlayBack();
			dvr.disconnect();
		}
		// set a return code indicating the activity is finished
		setResult( RESULT_CANCELED );
		super.onDestroy();
	}

	// connect DVR by passed information by intent
	public void connectDVR()
	{
		Log.d( "DVRVIEW::connectDVR()", "Try to connect DVR ..." );

		// get connection information
		Intent it = getIntent();
		String address = it.getStringExtra( "address" );
		int port = it.getIntExtra( "port", 0 );
		String id = it.getStringExtra( "id" );
		String passwd = it.getStringExtra( "passwd" );
		// Cleared so connection events from this new connection are handled as failures unless
		// this screen closes it.
		closeRequested = false;
		dvr.connect( address, port, id, passwd, this );
	}

	private void openTimeline( int date )
	{

		if ( openRequested )
		{
			// create new intent to show a timeline window
			Intent it2 = new Intent( this, DVRTimeline.class );
			Intent it = getIntent();

			it2.putExtra( "numChannels", dvr.getNumChannels() );

			it2.putExtra( "year", year ); // set up current time
			it2.putExtra( "month", month );
			it2.putExtra( "date", date );
			it2.putExtra( "hour", 0 );
			it2.putExtra( "minute", 0 );
			it2.putExtra( "channel", 0 );

			// set up destination host information
			it2.putExtra( "address", it.getStringExtra( "address" ) );
			it2.putExtra( "port", it.getIntExtra( "port", 0 ) );
			it2.putExtra( "id", it.getStringExtra( "id" ) );
			it2.putExtra( "passwd", it.getStringExtra( "passwd" ) );

			// set up time table
			for ( int i = 0; i < 32; i++ )
				it2.putExtra( "hasdata " + i, hasdataByChannel[i] );

			openRequested = false;
			// start window
			
			m_finish = true;
			startActivityForResult( it2, MODE_GETTIME );
			act_timeline = DVRTimeline.my_act;
			subact = 1;
		}
	}

	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Any child result means no child screen is open, so responses are handled here again.
		subact = 0;

		// Only the message dialogs use request code MODE_EVENT; any result from them reopens the
		// event list for the selected date.
		if ( requestCode == MODE_EVENT )
			openEventlist( date );

		else if ( resultCode == DVRControl.DVR_EVENT_SEARCH_CLOSE )
		{
			Log.d( "DateSelectorView", "got DVR_EVENT_SEARCH_CLOSE" );

			// The time and channel chosen in the child are returned to this screen's caller in its
			// own start intent, together with the year, month, date and connection data.
			getIntent().putExtra( "hour", data.getIntExtra( "hour", 0 ) );
			getIntent().putExtra( "minute", data.getIntExtra( "minute", 0 ) );
			getIntent().putExtra( "channel", data.getIntExtra( "channel", 0 ) );

			getIntent().putExtra( "year", year );
			getIntent().putExtra( "month", month );
			getIntent().putExtra( "date", date );

			getIntent().putExtra( "address", getIntent().getStringExtra( "address" ) );
			getIntent().putExtra( "port", getIntent().getIntExtra( "port", 0 ) );
			getIntent().putExtra( "id", getIntent().getStringExtra( "id" ) );
			getIntent().putExtra( "passwd", getIntent().getStringExtra( "passwd" ) );

			closeRequested = true;
			dvr.stopPlayBack();
			// Playback is stopped but the link is not closed here, and onDestroy is told to skip
			// its own stop and disconnect.
			dummy_disconnect = 1;

			setResult( DVRControl.DVR_EVENT_SEARCH_CLOSE, getIntent() );

			
			m_finish = true;
			finish();
		}
	}

	
	public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        Log.d( "DVRSelectorView", "Orientation change" );
    }
	
	/**
	 * True only between a self-caused finish or child start and the next onPause, which resets it.
	 */
	boolean m_finish = false;

	protected void onPause()
	{
		super.onPause();
		// Any pause not marked by m_finish, e.g. the user leaving the app, drops the DVR
		// connection.
		if ( m_finish != true ){
			Log.i( "DateSelectorView", "unexpected onPause" );
			dvr.disconnect();
		}
		else
			m_finish = false;
	}

	
    public void onBackPressed() {
    	// Returns RESULT_CANCELED and closes the connection, marking it self-caused so no
    	// connection event or onPause acts on it again.
    	setResult(RESULT_CANCELED);
    	
        closeRequested = true;
		dvr.stopPlayBack();
		dvr.disconnect();

		m_finish = true;
		finish();
   }
}
