package com.garnotro.DVRoid.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * 
 * Name: SearchBar.java
 * Description: Bar under date. Shows when a channel has data in that 10 minute increment
 * 
 */

public class SearchBar extends View {
	/**
	 * 24 * 60 / 10 = 144 ten-minute slots in one day.
	 */
	public static final int num_of_data = 24 * 60 / 10;
	
	private boolean hasData[];
	private int dataLength;
	
	private Paint fill_hasdata;
	private Paint fill_nodata;
	private Paint strokePaint;
	
	/**
	 * Static, and every constructor overwrites it, so every bar's onMeasure uses the value passed
	 * to the most recently built bar.
	 */
	public static int defaultHeight = 30;
	public static final int defaultWidth = 480;
	private int width;
	private int height;
	
	private final int color_hasdata = Color.BLUE;
	private final int color_nodata = Color.LTGRAY;
	private final int color_border = Color.DKGRAY;
	
	public SearchBar(Context context, boolean[] newData, int rowHeight) {
		
		// View constructor
		super(context);
		
		// Initialzies the data array
		// has data array, boolean, true if the channel has data in that 10 minute increment
		if (newData.length < num_of_data)
			dataLength = newData.length;
		else
			dataLength = num_of_data;
		// The array is kept by reference, not copied. Only the first dataLength entries are ever
		// read.
		hasData = newData;
		
		// Height of a single Search Bar channel layout
		defaultHeight = rowHeight;
		
		// Sets a default height and width when creating view
		// should not be used
		height = defaultHeight;
		width = defaultWidth;
		
		// Setups paint for data view
		fill_hasdata = new Paint();
		fill_hasdata.setColor(color_hasdata);
		fill_nodata = new Paint();
		fill_nodata.setColor(color_nodata);
		
		// Paint for the hour borders
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(color_border);
		strokePaint.setStrokeWidth(1);
		
		/***** All occurances of num_of_data are 10 minute increments *****/

	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Width of drawing rectangles
		float rect_width = (float)width / (float)dataLength;
		// Always 24 hour cells (20 px at width 480), whatever dataLength is. The hour borders line
		// up with the slots only when there are 144 of them.
		float rect_width_hour = (float)width / 24f;
		
		// Draw a rectangle that is either blue or gray depending on if there is data
		for (int i = 0; i < dataLength; i++) {
			if (hasData[i] == true) {
				canvas.drawRect(new RectF(i * rect_width, 0, (i+1) * rect_width, height), fill_hasdata);
			}
			else {
				canvas.drawRect(new RectF(i * rect_width, 0, (i+1) * rect_width, height), fill_nodata);
			}
		}
		
		// Draws a light border the exact length of the height for each hour.
		// Goes over the data to make it look more like a TV program schedule
		for (int i=0; i<24; i++) {
			// Drawn after the slots so the borders sit on top. The -1 keeps the stroke inside the
			// right and bottom edges.
			canvas.drawRect(new RectF(i * rect_width_hour, 0, (i + 1) * rect_width_hour - 1, height-1), strokePaint);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Grabs the new height and width of the view
		height = bottom - top;
		width = right - left;
		
		// Redraws, resets canvas
		invalidate();
		super.onLayout(changed, left, top, right, bottom);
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
		
		// set height, always ends up as the default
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
		setMeasuredDimension(dim_width, dim_height);
	}
}
