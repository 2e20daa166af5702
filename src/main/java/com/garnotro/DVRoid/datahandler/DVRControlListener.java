package com.garnotro.DVRoid.datahandler;

/**
 * What a screen gets from DVRControl. Every call comes on a background thread, so UI work must be
 * posted to the UI thread.
 */
public interface DVRControlListener {
	/**
	 * 0 after login, a failure code when connect fails, DVR_EVENT_DISCONNECTED (4) once when a
	 * connection ends and DVR_EVENT_RIGHT_CHANGED (16) when the user's rights change.
	 */
	public void onConnectionEvent(int eventId);

	/**
	 * One frame of CMD_STREAM_DATA. cur_size of info is the frame's length in bytes.
	 */
	public int onStreamData(DvrStreamInfo info, byte[] frame);

	/**
	 * Any other response, with its payload and the payload's length.
	 */
	public void onResponseData(int pktId, byte[] payload, int length);
}
