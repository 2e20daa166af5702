package com.garnotro.DVRoid.view;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * 
 * Name: SearchLineLayout.java
 * Description: Draws a number of SearchBars under the time.
 * 
 */

public class SearchLineLayout extends LinearLayout {
	public int numOfChannels;
	
	public boolean hasdata[][];
	
	/**
	 * height reaches SearchBar as rowHeight, which sets the static SearchBar.defaultHeight shared by
	 * every bar.
	 */
	public SearchLineLayout(Context context, boolean input[][], int height) {
		super(context);
		
		// Make the background transparent
		setBackgroundColor(Color.TRANSPARENT);
		
		// Make this layout vertical to stack different searchbar layouts on top of eachother
		setOrientation(LinearLayout.VERTICAL);
		
		// Initializes hasdata structure
		numOfChannels = input.length;
		// Rows are not copied. Each bar keeps its own row of the caller's array.
		hasdata = input;
		
		// Creates Linear Layout of SearchBar elements on top of each other
		for (int i = 0; i < numOfChannels; i++) {
			// Creates the searchbar view with the height and has data boolean array
			SearchBar theview = new SearchBar(context, hasdata[i], height);
			
			// Adds the searchbar view to Linear Layout, max useable room for each, could run out of room
			addView(theview, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
			
			// This tiny bit of code adds a border around the SearchBar/Channel
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) theview.getLayoutParams();
			// Adds a 5 px margin on all four sides of each bar.
			params.setMargins(5, 5, 5, 5);	
		}
	}
}
