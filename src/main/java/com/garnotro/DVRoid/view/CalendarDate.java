/*
 * Shows one month as a 6 by 7 grid of TextViews inside a TableLayout. The constructor builds every
 * cell once and fills it through initCalendar. resetCalendar switches the grid to another month
 * with a new hasData array. Each fill computes where day 1 falls from its weekday and numbers the
 * days from there. It colours each day by hasData, where index 0 is day 1. Clicks on days that
 * have data move the highlight and set selectedDate, theDateHasData marks a day afterwards, and
 * onLayout resizes the cells to fill the view.
 */
package com.garnotro.DVRoid.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Calendar;

public class CalendarDate extends TableLayout implements View.OnClickListener {
    /**
     * 42 cells cover any month: at most 6 leading blanks plus 31 days is 37.
     */
    public final int ROWS = 6;
    public final int COLS = 7;

    public final int color_background_normal = Color.BLACK;
    public final int color_background_inactive = 0xFF101010;
    public final int color_background_highlighted = 0xFF00419D;
    public final int color_text_nodata = Color.DKGRAY;
    public final int color_text_hasData = Color.WHITE;
    public final int color_text_highlighted = Color.BLACK;
    public final int color_borderline = Color.GRAY;

    /**
     * Indexed by day minus 1; must hold at least as many entries as the displayed month has days.
     */
    public boolean[] hasData;

    public int selectedRow;
    public int selectedCol;
    /**
     * -1 means nothing is picked; resetCalendar sets it back to -1.
     */
    public int selectedDate = -1;

    /**
     * startIndex is the grid position of day 1 and lastIndex is one past the last day, so the days
     * fill positions startIndex to lastIndex - 1.
     */
    private int startIndex;
    private int lastIndex;

    private Calendar monthCalendar;
    private TextView[][] dates;  // textview array
    private TableRow[] theRows;

    private int calendarWidth;
    private int calendarHeight;

    private TextView highlighted;

    /*Calendar Constructor, returns the calendar view for a given year and month
    int year, is the year
	int month, is the month*/
    public CalendarDate(Context context, int year, int month, boolean[] cds) {
        super(context);
        hasData = cds;
        dates = new TextView[ROWS][COLS];
        this.setBackgroundColor(Color.GRAY);

        theRows = new TableRow[ROWS];
        for (int i = 0; i < ROWS; i++) {
            theRows[i] = new TableRow(context);
        }

        for (int i = 0; i < ROWS; i++) {
            for (int j = 0; j < COLS; j++) {
                dates[i][j] = new TextView(context);
                dates[i][j].setOnClickListener(this);
                // Placeholder text; initCalendar overwrites every cell at the end of the
                // constructor.
                dates[i][j].setText("" + i);
                dates[i][j].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);

                // The int argument puts the cell in column j of its row.
                TableRow.LayoutParams rowParam = new TableRow.LayoutParams(j);
                rowParam.setMargins(1, 1, 1, 1);
                theRows[i].addView(dates[i][j], rowParam);

            }
        }
        for (int i = 0; i < ROWS; i++) {
            TableLayout.LayoutParams layPar = new TableLayout.LayoutParams();
            this.addView(theRows[i], layPar);
        }
        initCalendar(year, month);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // This is called everytime Layout is resized
        if (changed) {

            // Example: a 707 by 606 layout gives a calendarWidth of 700 and a calendarHeight of
            // 600, so each cell is 100 by 100.
            calendarHeight = b - t - 6;

            calendarWidth = r - l - 7;

            adjustItemSize();
        }

        super.onLayout(changed, l, t, r, b);
    }

    private void adjustItemSize() {
        int viewWidth = calendarWidth / COLS;
        int viewHeight = calendarHeight / ROWS;


        for (int i = 0; i < ROWS; i++) {
            for (int j = 0; j < COLS; j++) {
                dates[i][j].getLayoutParams().width = viewWidth;
                dates[i][j].getLayoutParams().height = viewHeight;
                // Text size follows cell width, capped at 20; a 100-pixel cell gives 33.3, which
                // is cut to 20, and a 45-pixel cell gives 15.
                float size = viewWidth / 3.0f;
                if (size > 20) size = 20;
                dates[i][j].setTextSize(size);
            }
        }
    }

    private void initCalendar(int year, int month) { //makes calendar for each month
        monthCalendar = Calendar.getInstance();
        // month is 1-based here, while Calendar months start at 0.
        monthCalendar.set(year, month - 1, 1);
        // DAY_OF_WEEK is 1 for Sunday, so the first column is Sunday and a month starting on
        // Wednesday gets startIndex 3.
        startIndex = monthCalendar.get(Calendar.DAY_OF_WEEK) - 1;
        // Stepping to the 1st of the next month and back one day lands on this month's last day,
        // whose DAY_OF_MONTH is the month length.
        monthCalendar.add(Calendar.MONTH, 1);
        monthCalendar.add(Calendar.DAY_OF_MONTH, -1);
        // Example: 30 days starting Wednesday gives lastIndex 33, so positions 3 to 32 show days 1
        // to 30.
        lastIndex = startIndex + monthCalendar.get(Calendar.DAY_OF_MONTH);

        for (int i = 0; i < ROWS; i++) {
            for (int j = 0; j < COLS; j++) {
                int position = i * COLS + j;

                if (dates[i][j] == null) {
                    dates[i][j] = new TextView(this.getContext());
                    dates[i][j].setOnClickListener(this);
                }
                if (position < lastIndex && position >= startIndex) {
                    dates[i][j].setText("" + (position - startIndex + 1));
                    dates[i][j].setGravity(Gravity.CENTER);

                    dates[i][j].setBackgroundColor(color_background_normal);
                    // Position minus startIndex is day minus 1, the index hasData uses.
                    if (hasData[position - startIndex] == true) {
                        dates[i][j].setTextColor(color_text_hasData);
                    } else {
                        dates[i][j].setTextColor(color_text_nodata);
                    }
                } else {
                    // A single space marks a blank cell; onClick relies on this exact text to
                    // ignore blanks.
                    dates[i][j].setText(" ");
                    dates[i][j].setGravity(Gravity.CENTER);

                    dates[i][j].setBackgroundColor(color_background_inactive);
                }
            }
        }
    }

    /**
     * Same fill as initCalendar, but it also clears selectedDate and replaces hasData; because
     * each day's background is reset to normal, any visible highlight disappears.
     */
    public void resetCalendar(int year, int month, boolean[] hasData) {
        monthCalendar = Calendar.getInstance();
        selectedDate = -1;
        monthCalendar.set(year, month - 1, 1);
        startIndex = monthCalendar.get(Calendar.DAY_OF_WEEK) - 1;
        monthCalendar.add(Calendar.MONTH, 1);
        monthCalendar.add(Calendar.DAY_OF_MONTH, -1);
        lastIndex = startIndex + monthCalendar.get(Calendar.DAY_OF_MONTH);
        this.hasData = hasData;

        for (int i = 0; i < ROWS; i++) {
            for (int j = 0; j < COLS; j++) {
                int position = i * COLS + j;

                if (dates[i][j] == null) {
                    dates[i][j] = new TextView(this.getContext());
                    dates[i][j].setOnClickListener(this);
                }
                if (position < lastIndex && position >= startIndex) {
                    dates[i][j].setText("" + (position - startIndex + 1));
                    dates[i][j].setGravity(Gravity.CENTER);

                    dates[i][j].setBackgroundColor(color_background_normal);
                    if (this.hasData[position - startIndex] == true) {
                        dates[i][j].setTextColor(color_text_hasData);
                    } else {
                        dates[i][j].setTextColor(color_text_nodata);
                    }
                } else {
                    dates[i][j].setText(" ");
                    dates[i][j].setGravity(Gravity.CENTER);

                    dates[i][j].setBackgroundColor(color_background_inactive);
                }
            }
        }
    }


    public int getSelectedDate() {
        return selectedDate;
    }

    @Override
    public void onClick(View view) { // highlights the clicked date if it has data
        // Blank cells carry " " and are ignored; any other cell text is a day number.
        if (!((TextView) view).getText().equals(" ")) {
            int txt_date = Integer.parseInt((String) ((TextView) view).getText());

            // Only days marked as having data can be picked; other taps change nothing.
            if (hasData[txt_date - 1]) { // 날짜 픽
                // On the first pick there is no earlier cell, so the tapped view is used and
                // briefly set to normal before being highlighted.
                if(highlighted == null){
                    highlighted  = (TextView) view;
                }
                highlighted.setBackgroundColor(color_background_normal);
                highlighted = (TextView) view;
                highlighted.setBackgroundColor(color_background_highlighted);
                // The day number is read back from the cell's text, so selectedDate is 1-based.
                selectedDate = Integer.parseInt((String)highlighted.getText());
            }
        }
    }

    /**
     * onWhichDate is 1-based. Example: with startIndex 3, day 10 is at index 12, which is row 1
     * and column 5.
     */
    public void theDateHasData(int onWhichDate) {
        hasData[onWhichDate - 1] = true;
        int index = startIndex + onWhichDate - 1;
        dates[index / COLS][index % COLS].setTextColor(color_text_hasData);
    }
}
