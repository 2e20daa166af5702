/*
 * Holds one event's time, type and channel, and formats them as a tab-separated list line.
 */
package com.garnotro.DVRoid.datahandler;

import java.util.Locale;

/**
 * One recorded event of a day. channel is 1-based, as the DVR sends it.
 */
public class DVREvent {
	public int hour;
	public int minute;
	public int second;
	public String eventType;
	public int channel;

	/**
	 * The list text, such as "08:15:30\tMOTION\tCH3". EventListView splits it again on tab and
	 * colon and drops the first two characters of the channel token.
	 */
	public String getString() {
		// Each time field is padded to two digits, so hour 8, minute 5, second 0 gives "08:05:00".
		return String.format(Locale.US, "%02d:%02d:%02d\t%s\tCH%d", hour, minute, second, eventType, channel);
	}
}
