package com.garnotro.DVRoid.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.garnotro.DVRoid.Q_RemotePro.R;

/**
 * 
 * Name: SearchLine.java
 * Description: Moves around the SearchBar View
 * 
 */

public class SearchLine extends View {
	// Height of the view, computed in the constructor
	private int defaultHeight;
	// Default width
	private final int defaultWidth = 480;
	// Default to 720 minutes, noon
	private int minute = 720;
	// Position on the screen of the search line, between 0 and 24 hours times minute width
	private int searchLinePosition;
	
	private Paint linePaint;
	private Bitmap thelineBitmap;
	private BitmapDrawable theline;
	private Rect rect;
	
	private Paint strokePaint;
	
	private int width;
	private int height;
	
	// Used to show the time
	private TextView timer;
	
	private final int color_hasdata = Color.CYAN;
	
	public SearchLine(Context context, int rowHeight) {
		// View constructor
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
		
		// Starts the search line at 0 while view is being initialized
		searchLinePosition = 0;
	
		linePaint = new Paint();
		linePaint.setColor(color_hasdata);
		
		// Paint for borders
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(2);
		strokePaint.setColor(Color.DKGRAY);
		
		// Sets a default height and width when creating view
		// should not be used
		width = defaultWidth;
		// Starts from defaultWidth until onMeasure or onLayout supplies the real size.
		height = defaultWidth;
		
		// Initialize textview
		timer = new TextView(context);
		// Sets default time to 12:00 PM
		minute = 12 * 60;
		
		// One Rect is reused, and onDraw rewrites all four edges on every draw.
		rect = new Rect(searchLinePosition - 5, 0, searchLinePosition + 5, height);
		
		theline = (BitmapDrawable) getResources().getDrawable(R.drawable.search_time_sel);
		thelineBitmap = theline.getBitmap(); 
		
		// Channel height
		defaultHeight = (rowHeight+10) * 30;
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Controls the size of the search line
		if (searchLinePosition < 5) {
			rect.left = 0; 
			rect.right = rect.left + 10;
		}
		else {
			// Gets the width per minute of the view
			float mwidth = (float)width / (float)(24 * 60);
			// At width 1440, mwidth is 1, so the marker's right edge stops at x 1439, the start of
			// the last minute.
			if(searchLinePosition > (int)(mwidth * (24*60-1)) - 5) {
				// Keep the line inside the last minute
				rect.right = (int)(mwidth * (24*60-1));
				rect.left = rect.right - 10;
			}
			else {
				// change the draw rectangle
				rect.left = searchLinePosition - 5;
				rect.right = searchLinePosition + 5;
			}
		}
		
		rect.top = 0;
		rect.bottom = height;
		// A null source rectangle draws the whole bitmap scaled into rect.
		canvas.drawBitmap(thelineBitmap, null, rect, null);
		super.onDraw(canvas);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Grabs the new height and width of the view
		if (changed == true) {
			height = bottom - top;
			width = right - left;
			setTimeMinute(minute);
		}
		
		super.onLayout(changed, left, top, right, bottom);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// the x position of the touch
		searchLinePosition = (int)event.getX();
		if (searchLinePosition < 0)
			searchLinePosition = 0;
		
		// gets the width of one minute
		float mwidth = (float)width / (float)(24 * 60);
		
		// Rounds the position to the best minute
		minute = Math.round(searchLinePosition / mwidth);
		// Only the upper bound needs a check here, because negative x was already raised to 0.
		if(minute > (24 * 60 - 1))
		{
			minute = (24 * 60 - 1);
			searchLinePosition = (int)(mwidth * minute);
		}
		
		// change the time value
		changeTimeMinute(minute);
		invalidate(); 
		
		// Event consumed
		return true;
	}

	public int getTimeMinute() {
		return minute;
	}
	
	/**
	 * No range check here. minute and the position keep whatever value is passed in, and only the
	 * text is clamped.
	 */
	public void setTimeMinute(int tminute) {
		// gets the width of one minute
		float mwidth = (float)width / (float)(24 * 60);
		
		// sets the position
		searchLinePosition = Math.round(tminute * mwidth);
		
		minute = tminute;
		// change the time value
		changeTimeMinute(tminute);

		invalidate();
	}
	
	private void changeTimeMinute(int tminute) {
		// The clamp affects only the displayed text, never the stored minute.
		if (tminute < 0) {
			tminute = 0;
		}
		else if (tminute > 23 * 60 + 59) {
			tminute = 23 * 60 + 59;
		}
		// calculate and set the searchTextView time
		int hours = tminute / 60;
		int minutes = tminute % 60;
		String hour;
		String min;
		if (hours < 10) {
			hour = "0" + hours;
		} 
		else {
			hour = "" + hours;
		}

		if (minutes < 10) {
			min = "0" + minutes;
		} 
		else {
			min = "" + minutes;
		}
		
		// tells the object that the time has changed, and need to be redrawn
		timer.setText(hour + ":" + min);
	}
	
	public void addMinute() {
		// Stops at 23:59; subtractMinute likewise stops at 00:00.
		if (minute < (60 * 24 - 1)) {
			setTimeMinute(minute + 1);
		}
	}
	
	public void subtractMinute() {
		if (minute > 0) {
			setTimeMinute(minute - 1);
		}
	}
	
	/**
	 * Replaces the TextView made in the constructor. Text set before this call stays on the old
	 * view.
	 */
	public void setTimerView(TextView t) {
		timer = t;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Gets the width and height mode and size
		int widthmode = MeasureSpec.getMode(widthMeasureSpec);
		int heightmode = MeasureSpec.getMode(heightMeasureSpec);
		int widthsize = MeasureSpec.getSize(widthMeasureSpec);
		int heightsize = MeasureSpec.getSize(heightMeasureSpec);
	
		// set width
		int dim_width, dim_height;
		if (widthmode == MeasureSpec.EXACTLY) {
			dim_width = widthsize;
		} 
		else if (widthmode == MeasureSpec.AT_MOST) {
			dim_width = Math.min(defaultWidth, widthsize);
		} 
		else {
			dim_width = defaultWidth;
		}
					
		// set height
		if (heightmode == MeasureSpec.EXACTLY) {
			dim_height = defaultHeight;
		} 
		else if (heightmode == MeasureSpec.AT_MOST) {
			dim_height = Math.min(defaultHeight, heightsize);
		} 
		else {
			dim_height = defaultHeight;
		}
		// Replaces the result of all three branches, so the measured height is always
		// defaultHeight.
		dim_height = defaultHeight;	
		
		// set measurement
		width = dim_width;
		height = dim_height;
		
		// Stores the measured width and height, see View.measure()
		setMeasuredDimension(dim_width, dim_height);
	}																								
	
}
