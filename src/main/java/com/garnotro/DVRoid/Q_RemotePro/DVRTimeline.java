/*
 * Shows a timeline grid built from per-channel boolean arrays passed as intent extras, with a
 * SearchLine cursor laid over it that the prev and next buttons move a minute at a time. The
 * channel selector is a scroll view shown in place of the channel and play buttons, and
 * ch_selecting records which of the two is showing and gates most clicks. Play puts the cursor's
 * hour and minute and the channel index into the launching intent and returns it as the result;
 * back, exit and an unplanned pause return result 6. m_finish marks the finishes started here so
 * that onPause can tell them apart from other pauses, which also disconnect the shared DVRControl.
 */
package com.garnotro.DVRoid.Q_RemotePro;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garnotro.DVRoid.datahandler.DVRControl;
import com.garnotro.DVRoid.view.SearchLine;
import com.garnotro.DVRoid.view.SearchLineLayout;

public class DVRTimeline extends Activity implements View.OnClickListener {

    /**
     * Channel count from the intent, 16 if absent; it decides how many selector buttons
     * createPopup enables.
     */
    private int numChannels;
    /**
     * Zero-based index of the chosen channel; the channel button shows it plus one.
     */
    private int selectedChannel;
    private SearchLine theLiner;
    private PopupWindow pw;
    /**
     * True while the channel list is shown; the minute buttons, play and the channel button are
     * ignored then.
     */
    private boolean ch_selecting = false;
    QtumApp app;
    private DVRControl dvr;
	/**
	 * Static reference to the most recently created instance, set at the end of onCreate.
	 */
	public static DVRTimeline my_act;
	/**
	 * Set just before each finish() started by this class, so that the onPause that follows skips
	 * its unexpected-pause handling.
	 */
	boolean m_finish = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        this.numChannels = intent.getIntExtra("numChannels", 16);
        // Always 30 rows regardless of numChannels; row i comes from the extra "hasdata i".
        final boolean hasdata[][] = new boolean[30][];
        for (int i = 0; i < hasdata.length; i++) {
            hasdata[i] = intent.getBooleanArrayExtra("hasdata "+i);
            // A missing row gets a 144-entry fallback that alternates runs of six true and six
            // false entries. For example, j=7 gives (7/6)%2 = 1, so false, and j=12 gives 2%2 = 0,
            // so true.
            if (hasdata[i] == null) {
	        	hasdata[i] = new boolean[144];
	        	for (int j = 0; j < 144; j++) {
	        		hasdata[i][j] = ((j/6)%2 == 0);
	        	}
            }
        }
        // Starts on the first channel, shown as CH 1.
        this.selectedChannel = 0;

        // Adjust for different screen densities
        final Resources res = getResources();
        final DisplayMetrics dm = res.getDisplayMetrics();

        // Set up the Layout
        final int h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm);
        final SearchLineLayout theLayout = new SearchLineLayout(this, hasdata, h);
        this.theLiner = new SearchLine(this, h);
        setContentView(R.layout.dvrtimeline);
        final LinearLayout labels = (LinearLayout) findViewById(R.id.layout_labels);
        final FrameLayout theFrame = (FrameLayout) findViewById(R.id.layout_frame);
        // The cursor writes its time into the clock view from the layout, so this must come after
        // setContentView.
        theLiner.setTimerView((TextView)findViewById(R.id.digitalClock));

        final CharSequence[] channels = new CharSequence[hasdata.length];
        for (int i = 0; i < hasdata.length; i++) {
            channels[i] = "CH "+(i+1);
            final TextView labelText = new TextView(this);
            labelText.setText("CH"+(i+1));
            labelText.setTextColor(0xFF000000);
            labelText.setGravity(Gravity.CENTER);
            labelText.setTextSize(8);
            labelText.setBackgroundColor(0xFF7CA1D5);
            final LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h, 1);
            labels.addView(labelText, textLayout);
            // addView keeps these params, so the cast to MarginLayoutParams holds. The margins of
            // 5 are raw pixels, not dp.
            final ViewGroup.MarginLayoutParams tmp = (ViewGroup.MarginLayoutParams) labelText.getLayoutParams();
            tmp.setMargins(5, 5, 5, 5);
        }

        @SuppressWarnings("unused")
		final ArrayAdapter<CharSequence> channelAdapter = new ArrayAdapter<CharSequence>(this,
                R.layout.spinner_item_channelselect, channels);

        findViewById(R.id.button_nextMinute).setOnClickListener(this);
        findViewById(R.id.button_prevMinute).setOnClickListener(this);
        findViewById(R.id.timeline_bottom_button_exit).setOnClickListener(this);
        findViewById(R.id.timeline_bottom_button_save).setOnClickListener(this);
        findViewById(R.id.timeline_bottom_selectedChannel).setOnClickListener(this);
        findViewById(R.id.time_ch_exit).setOnClickListener(this);
        findViewById(R.id.time_ch_button1).setOnClickListener(this);
        findViewById(R.id.time_ch_button2).setOnClickListener(this);
        findViewById(R.id.time_ch_button3).setOnClickListener(this);
        findViewById(R.id.time_ch_button4).setOnClickListener(this);
        findViewById(R.id.time_ch_button5).setOnClickListener(this);
        findViewById(R.id.time_ch_button6).setOnClickListener(this);
        findViewById(R.id.time_ch_button7).setOnClickListener(this);
        findViewById(R.id.time_ch_button8).setOnClickListener(this);
        findViewById(R.id.time_ch_button9).setOnClickListener(this);
        findViewById(R.id.time_ch_button10).setOnClickListener(this);
        findViewById(R.id.time_ch_button11).setOnClickListener(this);
        findViewById(R.id.time_ch_button12).setOnClickListener(this);
        findViewById(R.id.time_ch_button13).setOnClickListener(this);
        findViewById(R.id.time_ch_button14).setOnClickListener(this);
        findViewById(R.id.time_ch_button15).setOnClickListener(this);
        findViewById(R.id.time_ch_button16).setOnClickListener(this);
        findViewById(R.id.time_ch_button17).setOnClickListener(this);
        findViewById(R.id.time_ch_button18).setOnClickListener(this);
        findViewById(R.id.time_ch_button19).setOnClickListener(this);
        findViewById(R.id.time_ch_button20).setOnClickListener(this);
        findViewById(R.id.time_ch_button21).setOnClickListener(this);
        findViewById(R.id.time_ch_button22).setOnClickListener(this);
        findViewById(R.id.time_ch_button23).setOnClickListener(this);
        findViewById(R.id.time_ch_button24).setOnClickListener(this);
        findViewById(R.id.time_ch_button25).setOnClickListener(this);
        findViewById(R.id.time_ch_button26).setOnClickListener(this);
        findViewById(R.id.time_ch_button27).setOnClickListener(this);
        findViewById(R.id.time_ch_button28).setOnClickListener(this);
        findViewById(R.id.time_ch_button29).setOnClickListener(this);
        findViewById(R.id.time_ch_button30).setOnClickListener(this);

        // The grid is added before the cursor, so the cursor is drawn on top of it in the frame.
        theFrame.addView(theLayout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        theFrame.addView(theLiner, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        my_act = this;
        this.ch_selecting = false;
        // The application object must be a QtumApp. create() runs before its dvr field is read,
        // and onPause later needs dvr.
        this.app = (QtumApp)this.getApplicationContext();
        this.app.create();
    	dvr = app.dvr;
    }

    /**
     * Undoes createPopup: hides the channel list and its exit button, shows the channel and play
     * buttons again and leaves selection mode.
     */
    private void do_time_ch_exit() {
  	    ch_selecting = false;
  	    final ScrollView ch_view = (ScrollView)findViewById(R.id.time_ch_view);
  	    ch_view.setVisibility(View.GONE);
  	    final ImageButton ch_exit = (ImageButton)findViewById(R.id.time_ch_exit);
  	    ch_exit.setVisibility(View.GONE);
  	    final Button ch_select = (Button)findViewById(R.id.timeline_bottom_selectedChannel);
  	    ch_select.setVisibility(View.VISIBLE);
  	    final ImageButton play = (ImageButton)findViewById(R.id.timeline_bottom_button_save);
  	    play.setVisibility(View.VISIBLE);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
	        case R.id.timeline_bottom_button_exit:
	            // The exit button goes through onBackPressed, so while the list is open it closes
	            // the list instead of leaving.
	            onBackPressed();
	            break;
	        case R.id.button_prevMinute:
	            // Cursor moves are ignored while the channel list is open.
	            if (!ch_selecting)
	            	theLiner.subtractMinute();
	            break;
	        case R.id.button_nextMinute:
	            if (!ch_selecting)
	            	theLiner.addMinute();
	            break;
	        case R.id.time_ch_button1:
	      	case R.id.time_ch_button2:
	      	case R.id.time_ch_button3:
	      	case R.id.time_ch_button4:
	      	case R.id.time_ch_button5:
	      	case R.id.time_ch_button6:
	      	case R.id.time_ch_button7:
	      	case R.id.time_ch_button8:
	      	case R.id.time_ch_button9:
	      	case R.id.time_ch_button10:
	      	case R.id.time_ch_button11:
	      	case R.id.time_ch_button12:
	      	case R.id.time_ch_button13:
	      	case R.id.time_ch_button14:
	      	case R.id.time_ch_button15:
	      	case R.id.time_ch_button16:
	      	case R.id.time_ch_button17:
	      	case R.id.time_ch_button18:
	      	case R.id.time_ch_button19:
	      	case R.id.time_ch_button20:
	      	case R.id.time_ch_button21:
	      	case R.id.time_ch_button22:
	      	case R.id.time_ch_button23:
	      	case R.id.time_ch_button24:
	      	case R.id.time_ch_button25:
	      	case R.id.time_ch_button26:
	      	case R.id.time_ch_button27:
	      	case R.id.time_ch_button28:
	      	case R.id.time_ch_button29:
	      	case R.id.time_ch_button30:
	      		// A channel button acts only while the list is open; otherwise the click falls
	      		// through and does nothing.
	      		if (ch_selecting) {
	      			// Reads the button text from index 3 on as a one-based channel number. If the
	      			// text is "CH 5" this gives "5", so selectedChannel becomes 4. parseInt throws
	      			// if that part is not a number.
	      			this.selectedChannel = Integer.parseInt(((TextView)v).getText().toString().substring(3)) - 1;
	      			final Button ch_select = (Button)findViewById(R.id.timeline_bottom_selectedChannel);
	      			ch_select.setText("CH : " + (1 + this.selectedChannel));
	      		}
	      		// falls through to close the channel selector
	        case R.id.time_ch_exit:
	      	    if (ch_selecting) {
	      	    	do_time_ch_exit();
	      	    }
				break;
	        case R.id.timeline_bottom_selectedChannel:
	      	    // Opens the list only when it is closed.
	      	    if (!ch_selecting) {
	      	    	createPopup();
				}
	      	    
	      		break;
	        case R.id.timeline_bottom_button_save:
	      	    // Play is ignored while the list is open.
	      	    if (!ch_selecting) {
	      		   startPlayback();
	      	    }
	            break;
        }
    }
    /**
     * Switches to selection mode: hides the channel and play buttons, shows the list and its exit
     * button, and enables channel buttons by channel count.
     */
    private void createPopup() {
    	ch_selecting = true;
    	final Button ch_select = (Button)findViewById(R.id.timeline_bottom_selectedChannel);
  	    ch_select.setVisibility(View.GONE);
  	    final ImageButton play = (ImageButton)findViewById(R.id.timeline_bottom_button_save);
		play.setVisibility(View.GONE);
  	    final ScrollView ch_view = (ScrollView)findViewById(R.id.time_ch_view);
  	    ch_view.setVisibility(View.VISIBLE);
  	    final ImageButton ch_exit = (ImageButton)findViewById(R.id.time_ch_exit);
  	    ch_exit.setVisibility(View.VISIBLE);
  	    ch_exit.setEnabled(true);
  	    Button ch;
  	    // Buttons 1 to 4 are always enabled. Button k from 5 up is enabled only when numChannels
  	    // is at least k, so with 8 channels buttons 9 to 30 are disabled.
  	    ch = (Button)findViewById(R.id.time_ch_button1); ch.setEnabled(true);
  	    ch = (Button)findViewById(R.id.time_ch_button2); ch.setEnabled(true);
  	    ch = (Button)findViewById(R.id.time_ch_button3); ch.setEnabled(true);
  	    ch = (Button)findViewById(R.id.time_ch_button4); ch.setEnabled(true);
  	    ch = (Button)findViewById(R.id.time_ch_button5); if (this.numChannels > 4) ch.setEnabled(true); else ch.setEnabled(false);
  	    ch = (Button)findViewById(R.id.time_ch_button6); if (this.numChannels > 5) ch.setEnabled(true); else ch.setEnabled(false);
  	    ch = (Button)findViewById(R.id.time_ch_button7); if (this.numChannels > 6) ch.setEnabled(true); else ch.setEnabled(false);
  	    ch = (Button)findViewById(R.id.time_ch_button8); if (this.numChannels > 7) ch.setEnabled(true); else ch.setEnabled(false);
  	    ch = (Button)findViewById(R.id.time_ch_button9); if (this.numChannels > 8) ch.setEnabled(true); else ch.setEnabled(false);
  	    ch = (Button)findViewById(R.id.time_ch_button10); if (this.numChannels > 9) ch.setEnabled(true); else ch.setEnabled(false);
  	    ch = (Button)findViewById(R.id.time_ch_button11); if (this.numChannels > 10) ch.setEnabled(true); else ch.setEnabled(false);
  	    ch = (Button)findViewById(R.id.time_ch_button12); if (this.numChannels > 11) ch.setEnabled(true); else ch.setEnabled(false);
  	    ch = (Button)findViewById(R.id.time_ch_button13); if (this.numChannels > 12) ch.setEnabled(true); else ch.setEnabled(false);
  	    ch = (Button)findViewById(R.id.time_ch_button14); if (this.numChannels > 13) ch.setEnabled(true); else ch.setEnabled(false);
  	    ch = (Button)findViewById(R.id.time_ch_button15); if (this.numChannels > 14) ch.setEnabled(true); else ch.setEnabled(false);
  	    ch = (Button)findViewById(R.id.time_ch_button16); if (this.numChannels > 15) ch.setEnabled(true); else ch.setEnabled(false);
  	    ch = (Button)findViewById(R.id.time_ch_button17); if (this.numChannels > 16) ch.setEnabled(true); else ch.setEnabled(false);
  	    ch = (Button)findViewById(R.id.time_ch_button18); if (this.numChannels > 17) ch.setEnabled(true); else ch.setEnabled(false);
  	    ch = (Button)findViewById(R.id.time_ch_button19); if (this.numChannels > 18) ch.setEnabled(true); else ch.setEnabled(false);
  	    ch = (Button)findViewById(R.id.time_ch_button20); if (this.numChannels > 19) ch.setEnabled(true); else ch.setEnabled(false);
  	    ch = (Button)findViewById(R.id.time_ch_button21); if (this.numChannels > 20) ch.setEnabled(true); else ch.setEnabled(false);
  	    ch = (Button)findViewById(R.id.time_ch_button22); if (this.numChannels > 21) ch.setEnabled(true); else ch.setEnabled(false);
  	    ch = (Button)findViewById(R.id.time_ch_button23); if (this.numChannels > 22) ch.setEnabled(true); else ch.setEnabled(false);
  	    ch = (Button)findViewById(R.id.time_ch_button24); if (this.numChannels > 23) ch.setEnabled(true); else ch.setEnabled(false);
  	    ch = (Button)findViewById(R.id.time_ch_button25); if (this.numChannels > 24) ch.setEnabled(true); else ch.setEnabled(false);
  	    ch = (Button)findViewById(R.id.time_ch_button26); if (this.numChannels > 25) ch.setEnabled(true); else ch.setEnabled(false);
  	    ch = (Button)findViewById(R.id.time_ch_button27); if (this.numChannels > 26) ch.setEnabled(true); else ch.setEnabled(false);
  	    ch = (Button)findViewById(R.id.time_ch_button28); if (this.numChannels > 27) ch.setEnabled(true); else ch.setEnabled(false);
  	    ch = (Button)findViewById(R.id.time_ch_button29); if (this.numChannels > 28) ch.setEnabled(true); else ch.setEnabled(false);
  	    ch = (Button)findViewById(R.id.time_ch_button30); if (this.numChannels > 29) ch.setEnabled(true); else ch.setEnabled(false);
    }

    public void onNothingSelected(AdapterView<?> p) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    private void startPlayback() {
        // The cursor position in minutes is split into hour and minute; for example, 605 gives
        // hour 10 and minute 5.
        final int line_value = theLiner.getTimeMinute();
        final int hour = line_value/60;
        final int min = line_value%60;
        
        // The extras go into the launching intent itself, which is then handed back as the result
        // data.
        getIntent().putExtra("hour", hour);
        getIntent().putExtra("minute", min);
        getIntent().putExtra("channel", this.selectedChannel);
        Log.d("DVRTimeLine", "time="+getIntent().getIntExtra("hour", 0)+":"+getIntent().getIntExtra("minute", 0)+". channel="+getIntent().getIntExtra("channel", 0));

        // m_finish is set before finish so that the following onPause neither disconnects the DVR
        // nor replaces this result with 6.
        setResult(DVRControl.DVR_EVENT_SEARCH_CLOSE, getIntent());
    	m_finish = true;
        finish();
    }
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data) {
        // Result codes 10 and 20 are passed on to this activity's caller, and then this activity
        // closes; any other code leaves it open.
        if (resultCode == 10) {
            setResult(10);
	    	m_finish = true;
            finish();
        } else if (resultCode == 20) {
            setResult(20);
	    	m_finish = true;
            finish();
        }
        super.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public void onBackPressed() {
    	// Back closes the channel list if it is open; otherwise it returns result 6 and closes.
    	if (!ch_selecting) {
            setResult(6);
            m_finish = true;
    	    finish();
    	}
    	else {
    		do_time_ch_exit();
    	}
    }
    
    @Override
    protected void onPause() {
      	super.onPause();
    	// A pause without a finish started here is treated as leaving the screen: the DVR
    	// connection is closed, result 6 is set and the activity finishes. Otherwise the flag is
    	// cleared for the next pause.
    	if (!m_finish) {
    		Log.i("DVRTimeline", "unexpected onPause");
   		    dvr.disconnect();
   		 	setResult(6);
   		 	m_finish = true;
            finish();
    	}
    	else m_finish = false;
    }
}
