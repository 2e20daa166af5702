/*
 * Shows one day's recorder event rows, lets the user filter them by channel or query a new time
 * window, and returns the chosen row to the caller for playback. Rows arrive as strings in the
 * launching intent; decodeEventList parses them into events, and changeMask rebuilds the shown
 * list from events for one channel or for all. A query from showTimeSelect goes out through
 * sendEventREQ; onResponseData collects the reply packets into originaleventlist and, on the last
 * packet, posts a code to mHandler, which redecodes and redraws or shows a dialog. m_finish must
 * be set before every expected pause or finish, because onPause otherwise disconnects the recorder
 * and closes the screen.
 */
package com.garnotro.DVRoid.Q_RemotePro;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garnotro.DVRoid.datahandler.DVRControl;
import com.garnotro.DVRoid.datahandler.DVREvent;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.StringTokenizer;

@SuppressLint("HandlerLeak")
public class EventListView extends ListActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    private static final String eventlog = "EventListView";
    /**
     * Set by sendEventREQ and cleared when the last reply packet arrives; only while it is set
     * does onResponseData post a list update, so packets with no pending query just accumulate.
     */
    private boolean openRequested;
    private ArrayAdapter<String> adapter;
    private DVRControl dvr;

    /**
     * Decoded form of originaleventlist, same order and length; rebuilt each time
     * originaleventlist is replaced.
     */
    private DVREvent[] events;
    private int selectedPosition; // default; -1, not selected
    /**
     * Row view currently highlighted; set and cleared together with selectedPosition, which
     * indexes eventlist (the shown, possibly filtered rows), not events.
     */
    private View selectedEvent;

    /**
     * Taken from the intent (16 when absent); decides which channel buttons createPopup enables.
     */
    private int numChannels;
    /**
     * A single channel number to show, not a bit mask; 0 means every channel. Kept so a refreshed
     * list keeps the same filter.
     */
    private int channelmask;
    /**
     * Unfiltered rows: first those from the intent, then those collected from reply packets.
     */
    private ArrayList<String> originaleventlist;
    /**
     * Rows currently bound to the adapter; changeMask builds a fresh list each time.
     */
    private ArrayList<String> eventlist;

    private Spinner channelSelector;
    private ProgressBar progress;

    /**
     * Query window, hours 0 to 23 and minutes 0 to 59, used both to build the request and to
     * filter reply records.
     */
    private int queryStartHour;
    private int queryStartMin;
    private int queryEndHour;
    private int queryEndMin;
    /**
     * Date of the query and of filterEvent; month is 1-based here and converted for Calendar.
     */
    private int date, month, year;
    private PopupWindow pw;

    /**
     * Working copies edited in the time popup, so Cancel leaves the query window unchanged.
     */
    private int tmpQueryStartHour;
    private int tmpQueryStartMin;
    private int tmpQueryEndHour;
    private int tmpQueryEndMin;

    private TextView textStartHour, textStartMin, textEndHour, textEndMin;

    /**
     * Static handle to the most recently created instance, assigned in onCreate.
     */
    public static EventListView my_act;
    public static final int MODE_EVENT_UPDATE   = 10;

    /**
     * Cap on rows collected from replies; reaching it leads to the "Too many events" notice.
     */
    private static final int MAX_LIST_SIZE = 1000;

    /**
     * True while the channel button panel is open; the bottom buttons only act when it is false.
     */
    private boolean ch_selecting = false;

    /**
     * True means the next pause is expected; onPause consumes it by resetting it to false.
     */
    boolean m_finish = false;

    QtumApp app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Starts as the whole day, 0:00 to 23:59.
        queryStartHour = 0;
        queryStartMin = 0;
        queryEndHour = 23;
        queryEndMin = 59;


        openRequested = false;
        selectedPosition = -1; // not selected
        selectedEvent = null;

        Intent theintent = getIntent();
        numChannels = theintent.getIntExtra("numChannels", 16);
        // The intent must carry "events"; without it originaleventlist is null and the size call
        // below throws.
        originaleventlist = theintent.getStringArrayListExtra("events");

        year = theintent.getIntExtra("year", 2012);
        month = theintent.getIntExtra("month", 1);
        date = theintent.getIntExtra("date", 1);


        // The array is sized first because decodeEventList fills it by index.
        events = new DVREvent[originaleventlist.size()];
        decodeEventList();

        eventlist = originaleventlist;

        // This adapter is replaced by changeMask(0) after setContentView, which binds the list
        // from the inflated layout.
        adapter = new ArrayAdapter<String>(this, R.layout.eventlist_item, eventlist);
        setListAdapter(adapter);

        setContentView(R.layout.eventlist);

        // Must follow setContentView, since changeMask looks up the channel button to set its
        // label.
        changeMask(0);

        findViewById(R.id.eventlist_bottom_button_ok).setOnClickListener(this);
        findViewById(R.id.eventlist_bottom_button_exit).setOnClickListener(this);
        findViewById(R.id.eventlist_bottom_selectedChannel).setOnClickListener(this);
        findViewById(R.id.eventlist_bottom_button_timeset).setOnClickListener(this);

        // The panel exit and all thirty channel buttons share onClick.
        findViewById(R.id.event_ch_exit).setOnClickListener(this);

        findViewById(R.id.event_ch_button1).setOnClickListener(this);
        findViewById(R.id.event_ch_button2).setOnClickListener(this);
        findViewById(R.id.event_ch_button3).setOnClickListener(this);
        findViewById(R.id.event_ch_button4).setOnClickListener(this);
        findViewById(R.id.event_ch_button5).setOnClickListener(this);
        findViewById(R.id.event_ch_button6).setOnClickListener(this);
        findViewById(R.id.event_ch_button7).setOnClickListener(this);
        findViewById(R.id.event_ch_button8).setOnClickListener(this);
        findViewById(R.id.event_ch_button9).setOnClickListener(this);
        findViewById(R.id.event_ch_button10).setOnClickListener(this);
        findViewById(R.id.event_ch_button11).setOnClickListener(this);
        findViewById(R.id.event_ch_button12).setOnClickListener(this);
        findViewById(R.id.event_ch_button13).setOnClickListener(this);
        findViewById(R.id.event_ch_button14).setOnClickListener(this);
        findViewById(R.id.event_ch_button15).setOnClickListener(this);
        findViewById(R.id.event_ch_button16).setOnClickListener(this);
        findViewById(R.id.event_ch_button17).setOnClickListener(this);
        findViewById(R.id.event_ch_button18).setOnClickListener(this);
        findViewById(R.id.event_ch_button19).setOnClickListener(this);
        findViewById(R.id.event_ch_button20).setOnClickListener(this);
        findViewById(R.id.event_ch_button21).setOnClickListener(this);
        findViewById(R.id.event_ch_button22).setOnClickListener(this);
        findViewById(R.id.event_ch_button23).setOnClickListener(this);
        findViewById(R.id.event_ch_button24).setOnClickListener(this);
        findViewById(R.id.event_ch_button25).setOnClickListener(this);
        findViewById(R.id.event_ch_button26).setOnClickListener(this);
        findViewById(R.id.event_ch_button27).setOnClickListener(this);
        findViewById(R.id.event_ch_button28).setOnClickListener(this);
        findViewById(R.id.event_ch_button29).setOnClickListener(this);
        findViewById(R.id.event_ch_button30).setOnClickListener(this);


        // Spinner position 0 is ALL and 1 to 16 are CH1 to CH16, so the position is passed
        // straight to changeMask as the channel number.
        CharSequence[] channels = new CharSequence[17];
        channels[0] = "ALL";
        for (int i = 1; i < 17; i++)
            channels[i] = "CH" + i;

        ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<CharSequence>(this,
                R.layout.spinner_item_channelselect, channels);

        channelSelector = (Spinner) findViewById(R.id.spinner_event_selectChannel);
        channelSelector.setAdapter(spinnerAdapter);
        channelSelector.setOnItemSelectedListener(this);

        progress = (ProgressBar) findViewById(R.id.eventlist_progressbar);

        my_act = this;
        // The recorder connection is held by the application object and shared with other screens.
        app = (QtumApp) getApplicationContext();
        dvr = app.dvr;

        ch_selecting = false;

        ListView myListView = getListView();
        myListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // drop the highlight once the selected row scrolls out of view
                if (selectedPosition >= 0 && selectedEvent != null) {
                    // ListView recycles row views, so once the selected row leaves the visible
                    // range the held view may be showing another row. E.g. first 10, count 8 gives
                    // rows 10 to 17; a selection at 9 or 18 is cleared.
                    if (selectedPosition < firstVisibleItem || selectedPosition > (firstVisibleItem + visibleItemCount - 1)) {
                        selectedEvent.setBackgroundColor(Color.TRANSPARENT);
                        selectedPosition = -1;
                        selectedEvent = null;
                    }
                }
            }
        });
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Log.d(eventlog, "New Selected position = " + position);
        // The new row is highlighted at once; the old one is cleared only if it is a different
        // row, so clicking the same row keeps its highlight.
        v.setBackgroundColor(0xff00419d);
        if (selectedEvent != null && selectedPosition != position) {
            Log.d(eventlog, "UnSelect  position = " + selectedPosition);
            selectedEvent.setBackgroundColor(Color.TRANSPARENT);
        }
        selectedPosition = position;
        selectedEvent = v;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position doubles as channel number: 0 shows all rows, n shows channel n.
        changeMask(position);
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Each row is split on tabs and colons into hour, minute, second, type and channel, with the
     * channel token's first two characters dropped before parsing. A row with fewer than five
     * tokens throws NoSuchElementException, a non-numeric field NumberFormatException; the type
     * itself cannot contain a tab or colon.
     */
    private void decodeEventList() {
        for (int i = 0; i < originaleventlist.size(); i++) {
            StringTokenizer theTokenizer = new StringTokenizer(originaleventlist.get(i), "\t:");
            events[i] = new DVREvent();
            events[i].hour = Integer.parseInt(theTokenizer.nextToken());
            events[i].minute = Integer.parseInt(theTokenizer.nextToken());
            events[i].second = Integer.parseInt(theTokenizer.nextToken());
            events[i].eventType = theTokenizer.nextToken();
            events[i].channel = Integer.parseInt(theTokenizer.nextToken().substring(2));
        }
    }

    /**
     * Rebuilds eventlist from events, not from originaleventlist strings, and binds it to a new
     * adapter; any earlier selectedPosition no longer matches the new rows.
     */
    private void changeMask(int mask) {
        channelmask = mask;

        if (mask != 0) {
            eventlist = new ArrayList<String>();
            for (int i = 0; i < events.length; i++) {
                // Exact match on the channel number, e.g. mask 3 keeps only channel 3 events.
                if (events[i].channel == channelmask) {
                    eventlist.add(events[i].getString());
                }
            }

            ((Button) findViewById(R.id.eventlist_bottom_selectedChannel)).setText("CH : " + mask);
        } else {
            // Built from events like a channel's rows, so the shown list is never the one that
            // onResponseData fills on the network thread.
            eventlist = new ArrayList<String>();
            for (int i = 0; i < events.length; i++)
                eventlist.add(events[i].getString());
            ((Button) findViewById(R.id.eventlist_bottom_selectedChannel)).setText("CH : ALL");
        }

        // Swapping in a new adapter is what makes the view show the rebuilt list.
        adapter = new ArrayAdapter<String>(this, R.layout.eventlist_item, eventlist);
        setListAdapter(adapter);

    }


    /**
     * Reverses createPopup: hides the channel panel and its exit button and restores the three
     * bottom buttons.
     */
    private void do_event_ch_exit() {
        ch_selecting = false;


        final ScrollView ch_view = (ScrollView) findViewById(R.id.event_ch_view);
        ch_view.setVisibility(View.GONE);

        final ImageButton ch_exit = (ImageButton) findViewById(R.id.event_ch_exit);
        ch_exit.setVisibility(View.GONE);

        final Button ch_select = (Button) findViewById(R.id.eventlist_bottom_selectedChannel);
        ch_select.setVisibility(View.VISIBLE);

        final ImageButton play = (ImageButton) findViewById(R.id.eventlist_bottom_button_ok);
        play.setVisibility(View.VISIBLE);

        final ImageButton time_set = (ImageButton) findViewById(R.id.eventlist_bottom_button_timeset);
        time_set.setVisibility(View.VISIBLE);

    }

    public void onClick(View v) {

        // While the progress bar shows, a query from sendEventREQ is pending and every click is
        // ignored; it is hidden on the last reply packet or on an error result.
        if (progress.getVisibility() == View.VISIBLE) return;
        switch (v.getId()) {
            case R.id.eventlist_bottom_button_exit:
                onBackPressed();
                break;
            case R.id.event_ch_exit:
                if (ch_selecting)
                    do_event_ch_exit();
                break;

            case R.id.event_ch_button1:
            case R.id.event_ch_button2:
            case R.id.event_ch_button3:
            case R.id.event_ch_button4:
            case R.id.event_ch_button5:
            case R.id.event_ch_button6:
            case R.id.event_ch_button7:
            case R.id.event_ch_button8:
            case R.id.event_ch_button9:
            case R.id.event_ch_button10:
            case R.id.event_ch_button11:
            case R.id.event_ch_button12:
            case R.id.event_ch_button13:
            case R.id.event_ch_button14:
            case R.id.event_ch_button15:
            case R.id.event_ch_button16:
            case R.id.event_ch_button17:
            case R.id.event_ch_button18:
            case R.id.event_ch_button19:
            case R.id.event_ch_button20:
            case R.id.event_ch_button21:
            case R.id.event_ch_button22:
            case R.id.event_ch_button23:
            case R.id.event_ch_button24:
            case R.id.event_ch_button25:
            case R.id.event_ch_button26:
            case R.id.event_ch_button27:
            case R.id.event_ch_button28:
            case R.id.event_ch_button29:
            case R.id.event_ch_button30:
                if (ch_selecting) {
                    // Selection is cleared first because positions refer to the list that
                    // changeMask is about to replace.
                    selectedPosition = -1;
                    selectedEvent = null;
                    // The button label's text after its first three characters is parsed as the
                    // channel number; a label not in that form throws NumberFormatException.
                    changeMask(Integer.parseInt(((String) ((TextView) v).getText()).substring(3)));
                    do_event_ch_exit();
                }
                break;

            case R.id.eventlist_bottom_selectedChannel:
                if (!ch_selecting)
                    createPopup();
                break;
            case R.id.eventlist_bottom_button_timeset:
                if (!ch_selecting)
                    showTimeSelect();
                break;
            case R.id.eventlist_bottom_button_ok:
                // Needs a selected row; the position is looked up in eventlist, the list currently
                // shown.
                if (!ch_selecting && selectedPosition >= 0) {
                    openPlayback(eventlist.get(selectedPosition));
                }
                break;
            default:
                break;
        }

    }

    /**
     * Opens the channel panel, hides the bottom buttons and enables only the channel buttons the
     * recorder has, based on numChannels.
     */
    private void createPopup() {
        ch_selecting = true;

        final Button ch_select = (Button) findViewById(R.id.eventlist_bottom_selectedChannel);
        ch_select.setVisibility(View.GONE);

        final ImageButton play = (ImageButton) findViewById(R.id.eventlist_bottom_button_ok);
        play.setVisibility(View.GONE);

        final ImageButton time_set = (ImageButton) findViewById(R.id.eventlist_bottom_button_timeset);
        time_set.setVisibility(View.GONE);


        final ScrollView ch_view = (ScrollView) findViewById(R.id.event_ch_view);
        ch_view.setVisibility(View.VISIBLE);

        final ImageButton ch_exit = (ImageButton) findViewById(R.id.event_ch_exit);
        ch_exit.setVisibility(View.VISIBLE);
        ch_exit.setEnabled(true);

        // Buttons 1 to 4 are enabled whatever numChannels is.
        Button ch = (Button) findViewById(R.id.event_ch_button1);
        ch.setEnabled(true);
        ch = (Button) findViewById(R.id.event_ch_button2);
        ch.setEnabled(true);

        ch = (Button) findViewById(R.id.event_ch_button3);
        ch.setEnabled(true);
        ch = (Button) findViewById(R.id.event_ch_button4);
        ch.setEnabled(true);
        // From button 5 on, button n is enabled only when numChannels is at least n; e.g.
        // numChannels 8 enables 1 to 8 and disables 9 to 30.
        ch = (Button) findViewById(R.id.event_ch_button5);
        if (numChannels > 4)
            ch.setEnabled(true);
        else
            ch.setEnabled(false);
        ch = (Button) findViewById(R.id.event_ch_button6);
        if (numChannels > 5)
            ch.setEnabled(true);
        else
            ch.setEnabled(false);
        ch = (Button) findViewById(R.id.event_ch_button7);
        if (numChannels > 6)
            ch.setEnabled(true);
        else
            ch.setEnabled(false);
        ch = (Button) findViewById(R.id.event_ch_button8);
        if (numChannels > 7)
            ch.setEnabled(true);
        else
            ch.setEnabled(false);
        ch = (Button) findViewById(R.id.event_ch_button9);
        if (numChannels > 8)
            ch.setEnabled(true);
        else
            ch.setEnabled(false);
        ch = (Button) findViewById(R.id.event_ch_button10);
        if (numChannels > 9)
            ch.setEnabled(true);
        else
            ch.setEnabled(false);
        ch = (Button) findViewById(R.id.event_ch_button11);
        if (numChannels > 10)
            ch.setEnabled(true);
        else
            ch.setEnabled(false);
        ch = (Button) findViewById(R.id.event_ch_button12);
        if (numChannels > 11)
            ch.setEnabled(true);
        else
            ch.setEnabled(false);
        ch = (Button) findViewById(R.id.event_ch_button13);
        if (numChannels > 12)
            ch.setEnabled(true);
        else
            ch.setEnabled(false);
        ch = (Button) findViewById(R.id.event_ch_button14);
        if (numChannels > 13)
            ch.setEnabled(true);
        else
            ch.setEnabled(false);
        ch = (Button) findViewById(R.id.event_ch_button15);
        if (numChannels > 14)
            ch.setEnabled(true);
        else
            ch.setEnabled(false);
        ch = (Button) findViewById(R.id.event_ch_button16);
        if (numChannels > 15)
            ch.setEnabled(true);
        else
            ch.setEnabled(false);
        ch = (Button) findViewById(R.id.event_ch_button17);
        if (numChannels > 16)
            ch.setEnabled(true);
        else
            ch.setEnabled(false);
        ch = (Button) findViewById(R.id.event_ch_button18);
        if (numChannels > 17)
            ch.setEnabled(true);
        else
            ch.setEnabled(false);
        ch = (Button) findViewById(R.id.event_ch_button19);
        if (numChannels > 18)
            ch.setEnabled(true);
        else
            ch.setEnabled(false);
        ch = (Button) findViewById(R.id.event_ch_button20);
        if (numChannels > 19)
            ch.setEnabled(true);
        else
            ch.setEnabled(false);
        ch = (Button) findViewById(R.id.event_ch_button21);
        if (numChannels > 20)
            ch.setEnabled(true);
        else
            ch.setEnabled(false);
        ch = (Button) findViewById(R.id.event_ch_button22);
        if (numChannels > 21)
            ch.setEnabled(true);
        else
            ch.setEnabled(false);
        ch = (Button) findViewById(R.id.event_ch_button23);
        if (numChannels > 22)
            ch.setEnabled(true);
        else
            ch.setEnabled(false);
        ch = (Button) findViewById(R.id.event_ch_button24);
        if (numChannels > 23)
            ch.setEnabled(true);
        else
            ch.setEnabled(false);
        ch = (Button) findViewById(R.id.event_ch_button25);
        if (numChannels > 24)
            ch.setEnabled(true);
        else
            ch.setEnabled(false);
        ch = (Button) findViewById(R.id.event_ch_button26);
        if (numChannels > 25)
            ch.setEnabled(true);
        else
            ch.setEnabled(false);
        ch = (Button) findViewById(R.id.event_ch_button27);
        if (numChannels > 26)
            ch.setEnabled(true);
        else
            ch.setEnabled(false);
        ch = (Button) findViewById(R.id.event_ch_button28);
        if (numChannels > 27)
            ch.setEnabled(true);
        else
            ch.setEnabled(false);
        ch = (Button) findViewById(R.id.event_ch_button29);
        if (numChannels > 28)
            ch.setEnabled(true);
        else
            ch.setEnabled(false);
        ch = (Button) findViewById(R.id.event_ch_button30);
        if (numChannels > 29)
            ch.setEnabled(true);
        else
            ch.setEnabled(false);
    }

    /**
     * Reparses the row string with the same tokenizer as decodeEventList, so DVREvent.getString
     * output must split into the same five tokens.
     */
    private void openPlayback(String event) {

        StringTokenizer theTokenizer = new StringTokenizer(event, "\t:");
        DVREvent theEvent = new DVREvent();
        theEvent.hour = Integer.parseInt(theTokenizer.nextToken());
        theEvent.minute = Integer.parseInt(theTokenizer.nextToken());
        theEvent.second = Integer.parseInt(theTokenizer.nextToken());
        theEvent.eventType = theTokenizer.nextToken();
        theEvent.channel = Integer.parseInt(theTokenizer.nextToken().substring(2));

        // The results go back in the activity's own launching intent; seconds and event type are
        // not returned.
        getIntent().putExtra("hour", theEvent.hour);
        getIntent().putExtra("minute", theEvent.minute);
        // The caller gets a zero-based channel, e.g. a row on channel 3 returns 2.
        getIntent().putExtra("channel", theEvent.channel - 1);

        setResult(DVRControl.DVR_EVENT_SEARCH_CLOSE, getIntent());
        // Set before finish so onPause treats this close as expected.
        m_finish = true;
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 2 comes from the "No event !!" dialog; the time popup is shown again so the user
        // can retry.
        if (requestCode == 2)  //EVENT Nodata
        {
            showTimeSelect();
        } else if (requestCode == MODE_EVENT_UPDATE)
        {
            // Reached after the "No matching events" or "Too many events" dialog;
            // originaleventlist then holds zero rows or the capped MAX_LIST_SIZE rows, and the
            // list is redrawn with the current channel filter.
            selectedPosition = -1; // not selected
            selectedEvent = null;

            events = new DVREvent[originaleventlist.size()];
            decodeEventList();

            changeMask(channelmask);
        } else {
            // Result codes 10 and 20 from any other request are passed on to this screen's caller;
            // other results are ignored.
            if (resultCode == 10) {
                setResult(10);
                m_finish = true;
                finish();

            } else if (resultCode == 20) {
                setResult(20);
                m_finish = true;
                finish();

            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void changeSelectedChannel(int channel) {

    }

    /**
     * Shows a modal popup for editing the query window; nothing changes until OK is pressed.
     */
    private void showTimeSelect() {

        final View layout = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.select_query_time, null);
        // Sized from the list view, e.g. a list 800 by 1000 gives 650 by 950 in portrait; in
        // landscape the height is 28/20 of the list, 1400.
        int width = getListView().getWidth() * 13 / 16;
        int height = 0;
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            height = getListView().getHeight() * 19 / 20;
        } else {
            height = getListView().getHeight() * 28 / 20;
        }
        pw = new PopupWindow(layout, width, height, true);

        // Editing starts from the current window each time the popup opens.
        tmpQueryStartHour = queryStartHour;
        tmpQueryStartMin = queryStartMin;
        tmpQueryEndHour = queryEndHour;
        tmpQueryEndMin = queryEndMin;

        textStartHour = (TextView) layout.findViewById(R.id.text_start_hour);
        textStartHour.setText("" + tmpQueryStartHour);
        textStartMin = (TextView) layout.findViewById(R.id.text_start_min);
        textStartMin.setText("" + tmpQueryStartMin);
        textEndHour = (TextView) layout.findViewById(R.id.text_end_hour);
        textEndHour.setText("" + tmpQueryEndHour);
        textEndMin = (TextView) layout.findViewById(R.id.text_end_min);
        textEndMin.setText("" + tmpQueryEndMin);


        View.OnClickListener listener = new View.OnClickListener() {

            public void onClick(View v) {

                if (v.getId() == R.id.time_select_cancel) {
                    pw.dismiss();
                } else if (v.getId() == R.id.time_select_ok) {
                    // OK commits the working copies; Cancel only dismisses, discarding them.
                    queryStartHour = tmpQueryStartHour;
                    queryStartMin = tmpQueryStartMin;
                    queryEndHour = tmpQueryEndHour;
                    queryEndMin = tmpQueryEndMin;

                    // The date for the query comes from the recorder's evt_* fields, replacing the
                    // date the intent supplied.
                    year = dvr.evt_year;
                    month = dvr.evt_month;
                    date = dvr.evt_date;

                    sendEventREQ();
                    pw.dismiss();
                } else if (v.getId() == R.id.btn_start_hour_up) {
                    // Each field wraps at its ends: hour 23 up becomes 0 and 0 down becomes 23;
                    // minutes wrap between 59 and 0.
                    tmpQueryStartHour++;
                    if (tmpQueryStartHour > 23) tmpQueryStartHour = 0;
                    textStartHour.setText("" + tmpQueryStartHour);
                } else if (v.getId() == R.id.btn_start_hour_down) {
                    tmpQueryStartHour--;
                    if (tmpQueryStartHour < 0) tmpQueryStartHour = 23;
                    textStartHour.setText("" + tmpQueryStartHour);
                } else if (v.getId() == R.id.btn_start_min_up) {
                    tmpQueryStartMin++;
                    if (tmpQueryStartMin > 59) tmpQueryStartMin = 0;
                    textStartMin.setText("" + tmpQueryStartMin);
                } else if (v.getId() == R.id.btn_start_min_down) {
                    tmpQueryStartMin--;
                    if (tmpQueryStartMin < 0) tmpQueryStartMin = 59;
                    textStartMin.setText("" + tmpQueryStartMin);
                } else if (v.getId() == R.id.btn_end_hour_up) {
                    tmpQueryEndHour++;
                    if (tmpQueryEndHour > 23) tmpQueryEndHour = 0;
                    textEndHour.setText("" + tmpQueryEndHour);
                } else if (v.getId() == R.id.btn_end_hour_down) {
                    tmpQueryEndHour--;
                    if (tmpQueryEndHour < 0) tmpQueryEndHour = 23;
                    textEndHour.setText("" + tmpQueryEndHour);
                } else if (v.getId() == R.id.btn_end_min_up) {
                    tmpQueryEndMin++;
                    if (tmpQueryEndMin > 59) tmpQueryEndMin = 0;
                    textEndMin.setText("" + tmpQueryEndMin);
                } else if (v.getId() == R.id.btn_end_min_down) {
                    tmpQueryEndMin--;
                    if (tmpQueryEndMin < 0) tmpQueryEndMin = 59;
                    textEndMin.setText("" + tmpQueryEndMin);
                }

            }

        };

        layout.findViewById(R.id.btn_start_hour_up).setOnClickListener(listener);
        layout.findViewById(R.id.btn_start_hour_down).setOnClickListener(listener);
        layout.findViewById(R.id.btn_start_min_up).setOnClickListener(listener);
        layout.findViewById(R.id.btn_start_min_down).setOnClickListener(listener);
        layout.findViewById(R.id.btn_end_hour_up).setOnClickListener(listener);
        layout.findViewById(R.id.btn_end_hour_down).setOnClickListener(listener);
        layout.findViewById(R.id.btn_end_min_up).setOnClickListener(listener);
        layout.findViewById(R.id.btn_end_min_down).setOnClickListener(listener);
        layout.findViewById(R.id.time_select_ok).setOnClickListener(listener);
        layout.findViewById(R.id.time_select_cancel).setOnClickListener(listener);
        pw.showAtLocation(layout, Gravity.CENTER, 0, 0);

    }

    /**
     * Requests the recorder's events for the query window; the reply arrives through
     * onResponseData.
     */
    private void sendEventREQ() {
        // The visible progress bar blocks onClick until the reply completes.
        progress.setVisibility(View.VISIBLE);
        openRequested = true;

        Calendar start = Calendar.getInstance();
        // Calendar months are zero-based, hence month - 1; the start is at second 0.
        start.set(year, month - 1, date, queryStartHour, queryStartMin, 0);
        Calendar end = Calendar.getInstance();
        // The end is at second 59 so the whole end minute counts, e.g. 23:59 covers up to
        // 23:59:59.
        end.set(year, month - 1, date, queryEndHour, queryEndMin, 59);
        dvr.requestRecEventEx(start, end);

    }

    /**
     * True when the event time lies in the query window, both ends inclusive. E.g. window 10:00 to
     * 10:30 gives 10:00:00 to 10:30:59, so 10:30:45 passes and 10:31:00 does not.
     */
    public boolean filterEvent(final int event_hour, final int event_min, final int event_sec) {
        Calendar start = Calendar.getInstance();
        start.set(year, month - 1, date, queryStartHour, queryStartMin, 0);

        Calendar end = Calendar.getInstance();
        end.set(year, month - 1, date, queryEndHour, queryEndMin, 59);

        Calendar evt = Calendar.getInstance();
        evt.set(year, month - 1, date, event_hour, event_min, event_sec);
        // getInstance keeps the current milliseconds, which differ between the three.
        start.set(Calendar.MILLISECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        evt.set(Calendar.MILLISECOND, 0);

        // before and after compare whole instants, so equal times at either end count as inside.
        if (!evt.before(start) && !evt.after(end))
            return true;
        else
            return false;
    }

    /**
     * Created with no Looper argument, so it runs on the thread that builds the activity, the main
     * thread; onResponseData posts codes here: 0 error result, 1 no rows, 2 rows to show, 3 list
     * reached its cap.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.setVisibility(View.GONE);
                        }
                    });

                    // Request 2 makes onActivityResult reopen the time popup after the dialog
                    // closes.
                    Intent theintent = new Intent(EventListView.this, MyDialog.class);
                    theintent.putExtra("msg", "No event !!");
                    // The dialog pauses this activity, so the flag stops onPause from
                    // disconnecting.
                    m_finish = true;
                    startActivityForResult(theintent, 2);

                    break;
                case 1:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(EventListView.this, MyDialog.class);
                            intent.putExtra("msg", "No matching events");
                            m_finish = true;
                            // Request MODE_EVENT_UPDATE makes onActivityResult redraw the list
                            // once the dialog closes.
                            startActivityForResult(intent, MODE_EVENT_UPDATE);
                        }
                    });

                    break;
                case 2:
                    // Old positions refer to the previous rows, so the selection is cleared before
                    // rebuilding.
                    selectedPosition = -1; // not selected
                    selectedEvent = null;

                    events = new DVREvent[originaleventlist.size()];
                    decodeEventList();

                    // Reapplies the current channel, or for 0 all rows, to the newly decoded events.
                    changeMask(channelmask);
                    break;

                case 3:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(EventListView.this, MyDialog.class);
                            intent.putExtra("msg", "Too many events");
                            m_finish = true;
                            // After this dialog the capped list is still shown, through the
                            // MODE_EVENT_UPDATE branch of onActivityResult.
                            startActivityForResult(intent, MODE_EVENT_UPDATE);
                        }
                    });

                    break;
            }
        }
    };

    /**
     * Parses one reply packet of a possibly multi-packet event list and appends the records that
     * fall in the query window to originaleventlist; only the last packet of a pending query
     * triggers the handler.
     */
    public void onResponseData(int pktId, byte[] pktBuf, int pktlen) {
        DVREvent theEvent;
        int currentsequence;
        int totalsequence;
        short result;
        int count;

        switch (pktId) {

            case DVRControl.CMD_PB_REC_EVENT_RES: {
                // ByteBuffer.wrap reads big-endian by default; the limit is the length of the
                // whole array.
                ByteBuffer buf = ByteBuffer.wrap(pktBuf);
                if (buf.limit() < 10) {
                    Log.d("eventlist response", "CMD_PB_REC_TIME_RES: short packet");
                    break;
                }
                // The 10-byte header holds result at 0, record count at 4, total packets at 6 and
                // this packet's sequence at 8, each a signed 16-bit value.
                result = buf.getShort(0);
                count = buf.getShort(4);
                totalsequence = buf.getShort(6);
                currentsequence = buf.getShort(8);
                // Sequence 0 starts a fresh collection, even when its result then turns out to be
                // an error.
                if (currentsequence == 0)
                    originaleventlist = new ArrayList<String>();

                if (result != 0) {
                    // not ok
                    Log.d("eventlist response", "CMD_PB_REC_TIME_RES = Not OK");
                    // A nonzero result hides the progress bar through handler code 0 and shows the
                    // "No event !!" dialog.
                    mHandler.sendEmptyMessage(0);
                    break;
                }

                Log.d("eventlist response", "CMD_PB_REC_TIME_RES" + ":Seq=" + currentsequence + "/" + totalsequence + ", cnt=" + count);

                // get event list
                byte temp;
                if (buf.limit() >= 16)
                    buf.getShort(14);

                // The count is clamped to the records that fit, e.g. a 120-byte packet holds (120
                // - 10) / 22 = 5 records even if the header claims more.
                int maxCount = (buf.limit() - 10) / 22;
                if (count > maxCount)
                    count = maxCount;

                // Records are 22 bytes from offset 10: hour at +6, minute at +8, second at +10, a
                // 7-byte type at +12 and channel at +20.
                for (int j = 10; j < (count * 22) + 10; j = j + 22) {

                    theEvent = new DVREvent();
                    theEvent.hour = buf.getShort(j + 6);
                    theEvent.minute = buf.getShort(j + 8);
                    theEvent.second = buf.getShort(j + 10);
                    theEvent.eventType = "";
                    // event type is up to 7 printable ASCII characters
                    for (int i = 0; i < 7; i++) {
                        // The type ends at the first byte outside 32 to 126; bytes of 128 and up
                        // are negative as Java bytes and also end it.
                        temp = buf.get(j + 12 + i);
                        if (temp < 32 || temp > 126) break; //<sp> ~ ~
                        theEvent.eventType += (char) temp;
                    }
                    theEvent.channel = buf.getShort(j + 20);
                    // Records outside the query window are skipped, and collection stops growing
                    // at MAX_LIST_SIZE.
                    if (filterEvent(theEvent.hour, theEvent.minute, theEvent.second) &&
                            originaleventlist.size() < MAX_LIST_SIZE)
                    {
                        originaleventlist.add(theEvent.getString());
                    }
                }

                // last packet of the requested list
                if ((currentsequence + 1) >= totalsequence && openRequested) {
                    // With total 3 the packet with sequence 2 is last; with total 0 or 1 the first
                    // packet already is.
                    Log.d("eventlist response", "CMD_PB_REC_TIME_RES: call openEventlist");
                    // Cleared so any further packets for this reply cannot post a second update.
                    openRequested = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.setVisibility(View.GONE);
                        }
                    });
                    // The handler code chosen depends on the collected size: none, under the cap,
                    // or at the cap.
                    if (originaleventlist.size() == 0) {
                        Log.d("eventlist response", "originaleventlist.size() == 0");
                        mHandler.sendEmptyMessage(1);

                    } else if (originaleventlist.size() < MAX_LIST_SIZE) {
                        Log.d("eventlist response", "originaleventlist.size() < MAX_LIST_SIZEK");
                        mHandler.sendEmptyMessage(2);

                    } else {
                        // The cap above keeps the size at most MAX_LIST_SIZE, so this branch means
                        // exactly that many rows.
                        Log.d("eventlist response", "originaleventlist.size() > MAX_LIST_SIZE");
                        mHandler.sendEmptyMessage(3);
                    }
                }

                break;
            }
        }

    }

    @Override
    public void onBackPressed() {
        // With the channel panel open, back closes the panel instead of leaving the screen.
        if (!ch_selecting) {
            setResult(6); // 6 means exit
            m_finish = true;
            finish();
        } else
            do_event_ch_exit();
    }

    @Override
    protected void onPause() {
        super.onPause();


        // Any pause without m_finish set, such as leaving the app, disconnects the recorder and
        // closes this screen with result 6.
        if (!m_finish) {
            // device disconnect
            Log.i(eventlog, "unexpected onPause");

            dvr.disconnect();

            setResult(6); // 6 means exit
            m_finish = true;
            finish();
        } else {
            // Resets the flag so the next unexpected pause is caught again.
            m_finish = false;

        }

    }

} // end EventListView
