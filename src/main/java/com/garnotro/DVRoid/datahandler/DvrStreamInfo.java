package com.garnotro.DVRoid.datahandler;

/**
 * the information of a video streaming
 *
 */
public class DvrStreamInfo {
	public int data_type;
	/**
	 * DVRImage.updateInfo sums cur_size bytes into its KBPS figure.
	 */
	public int cur_size;
	public int ch;
	public int picture_type;
	public int width;
	public int height;
	public int speed;
	public long time; // timestamp (millisecond)
}
