/*
 * Talks to one DVR at a time over TCP. connect replaces the current Connection, whose reader
 * thread connects and logs in. The login stores version, channel count, rights and camera names in
 * this object; the thread then reads packets until the socket ends and hands stream frames, rights
 * changes and other answers to the listener. Requests from the screens are framed big-endian by
 * shorts and packet, and send queues them on the connection's writer thread only after login has
 * succeeded. stream_mode and the evt_ fields are plain public state that the screens read back.
 */
package com.garnotro.DVRoid.datahandler;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one client of a DVR (see dvr-protocol.md): login, live, PTZ, search and playback over TCP.
 * Each connection has its own reader thread and its own writer thread, so nothing touches the
 * network on the UI thread, and reports to the listener it was opened with.
 */
public class DVRControl {
	/**
	 * Packet ids, sent as an unsigned 16-bit field. The _REQ ids go out; CMD_LOGIN_RES,
	 * CMD_RIGHTS_NOTIFY and CMD_STREAM_DATA are handled here, and any other id reaches
	 * onResponseData.
	 */
	public static final int CMD_LOGIN_REQ = 0x1001;
	public static final int CMD_LOGIN_RES = 0x1002;
	public static final int CMD_RIGHTS_NOTIFY = 0x1003;
	public static final int CMD_LIVE_START_REQ = 0x2001;
	public static final int CMD_LIVE_STOP_REQ = 0x2002;
	public static final int CMD_CH_MASK_REQ = 0x2003;
	public static final int CMD_AUDIO_REQ = 0x2004;
	public static final int CMD_STREAM_DATA = 0x3001;
	public static final int CMD_PB_START_REQ = 0x4110;
	public static final int CMD_PB_CONTROL_REQ = 0x4111;
	public static final int CMD_PB_STOP_REQ = 0x4112;
	public static final int CMD_PB_END_RES = 0x4114;
	public static final int CMD_PB_REC_DATE_REQ = 0x4130;
	public static final int CMD_PB_REC_DATE_RES = 0x4131;
	public static final int CMD_PB_REC_TIME_REQ = 0x4132;
	public static final int CMD_PB_REC_TIME_RES = 0x4133;
	public static final int CMD_PB_REC_EVENT_REQ = 0x4134;
	public static final int CMD_PB_REC_EVENT_RES = 0x4135;
	public static final int CMD_PTZ_REQ = 0x5001;
	public static final int CMD_PTZ_PRESET_REQ = 0x5002;
	public static final int CMD_PTZ_TOUR_REQ = 0x5003;

	/**
	 * Codes for onConnectionEvent. This class raises only CONNECTED, CONNECT_FAIL, LOGIN_FAIL,
	 * TIMEOUT, DISCONNECTED and RIGHT_CHANGED, and getEventName turns any code into its name.
	 */
	public static final int DVR_EVENT_NO_AUTHORITY = -1;
	public static final int DVR_EVENT_CONNECTED = 0;
	public static final int DVR_EVENT_CONNECT_FAIL = 1;
	public static final int DVR_EVENT_LOGIN_FAIL = 2;
	public static final int DVR_EVENT_TIMEOUT = 3;
	public static final int DVR_EVENT_DISCONNECTED = 4;
	public static final int DVR_EVENT_PB_CLOSE = 12;
	public static final int DVR_EVENT_INVALID_VERSION = 14;
	public static final int DVR_EVENT_SEARCH_CLOSE = 15;
	public static final int DVR_EVENT_RIGHT_CHANGED = 16;
	public static final int DVR_EVENT_LIVE = 17;

	// playback control modes of CMD_PB_CONTROL_REQ
	private static final int PB_PAUSE = 0;
	private static final int PB_FORWARD = 1;
	private static final int PB_BACKWARD = 2;
	private static final int PB_STEP_FORWARD = 3;
	private static final int PB_STEP_BACKWARD = 4;

	/**
	 * In milliseconds. CONNECT_TIMEOUT bounds socket.connect. LOGIN_TIMEOUT bounds each read
	 * during login and is lifted after success, so a quiet stream never times out.
	 */
	private static final int CONNECT_TIMEOUT = 5000;
	private static final int LOGIN_TIMEOUT = 10000;
	/**
	 * Width of each fixed name field. The login id and password go out as ASCII, zero-padded and
	 * cut to fit, and each camera name in the answer is UTF-16BE, up to 16 characters.
	 */
	private static final int NAME_BYTES = 32;
	// data_type, ch, picture_type, width, height, speed (s16 each) and time (s64)
	private static final int STREAM_HEADER = 20;

	/**
	 * Copied as read from the fifth and sixth shorts of the login answer.
	 */
	public int HN1000;
	public int ED1000;
	/** 0 live, 1 playback: the screens drop frames of the other mode. */
	public int stream_mode;
	/** The day that requestRecEvent asked for last. */
	public int evt_year;
	public int evt_month;
	public int evt_date;

	/**
	 * Filled by the reader thread during login, and rights is also replaced on CMD_RIGHTS_NOTIFY.
	 * cameraNames is swapped as a whole array, so a caller sees either the old names or the new
	 * ones.
	 */
	private int version;
	private int numChannels;
	private int rights;
	private String[] cameraNames = new String[0];
	/**
	 * Swapped under the lock, and read without it where a single reference read is enough.
	 */
	private Connection current;

	public void connect(String address, int port, String id, String passwd, DVRControlListener listener) {
		// Disconnecting first keeps at most one Connection current; the old one still reports its
		// own end to its own listener.
		disconnect();
		Connection c = new Connection(listener);
		synchronized (this) {
			// Set before the thread starts, so requests made from the CONNECTED callback find it.
			current = c;
		}
		c.start(address, port, id, passwd);
	}

	/**
	 * Clears current under the lock but closes outside it; a second call finds null and does
	 * nothing.
	 */
	public void disconnect() {
		Connection c;
		synchronized (this) {
			c = current;
			current = null;
		}
		if (c != null)
			c.close();
	}

	/**
	 * True from just before the CONNECTED event until the reader loop ends.
	 */
	public boolean isConnected() {
		Connection c = current;
		return c != null && c.loggedIn;
	}

	public int getVersion() {
		return version;
	}

	public int getNumChannels() {
		return numChannels;
	}

	/**
	 * An index out of range gives an empty string; e.g. index 8 with 8 channels.
	 */
	public String UniCameraName(int i) {
		return (i >= 0 && i < cameraNames.length) ? cameraNames[i] : "";
	}

	/**
	 * n is a bit mask and any shared bit counts: with rights 6 (binary 110), checkRight(1) is
	 * false and checkRight(2) is true.
	 */
	public boolean checkRight(int n) {
		return (rights & n) != 0;
	}

	public void startLive() {
		// Set before the request, so the first live frames are already taken as live.
		stream_mode = 0;
		send(CMD_LIVE_START_REQ, new byte[0]);
	}

	public void stopLive() {
		send(CMD_LIVE_STOP_REQ, new byte[0]);
	}

	public void setChMask(int mask) {
		send(CMD_CH_MASK_REQ, ByteBuffer.allocate(4).putInt(mask).array());
	}

	public void audio_onoff(int on) {
		send(CMD_AUDIO_REQ, shorts(on));
	}

	/** command: 0 stop, 1 up, 2 down, 3 left, 4 right, 5 zoom in, 6 zoom out */
	public void ptzControl(int ch, int command) {
		send(CMD_PTZ_REQ, shorts(ch, command));
	}

	public void ptzControlCallPreset(int ch, int preset) {
		send(CMD_PTZ_PRESET_REQ, shorts(ch, preset));
	}

	public void ptzControlTour(int ch) {
		send(CMD_PTZ_TOUR_REQ, shorts(ch));
	}

	/**
	 * 16 bytes: six shorts (12 bytes), then the 4-byte mask. Calendar months run 0..11, so March,
	 * which is 2, goes out as 3.
	 */
	public void startPlayBack(Calendar time, int mask) {
		stream_mode = 1;
		ByteBuffer buf = ByteBuffer.allocate(16);
		buf.put(shorts(time.get(Calendar.YEAR), time.get(Calendar.MONTH) + 1, time.get(Calendar.DAY_OF_MONTH),
				time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.SECOND)));
		buf.putInt(mask);
		send(CMD_PB_START_REQ, buf.array());
	}

	public void stopPlayBack() {
		send(CMD_PB_STOP_REQ, new byte[0]);
	}

	public void pausePlayBack() {
		// Each control request is a mode followed by one short; pause and the two steps send 1
		// there.
		send(CMD_PB_CONTROL_REQ, shorts(PB_PAUSE, 1));
	}

	public void forwardPlayBack(int speed) {
		send(CMD_PB_CONTROL_REQ, shorts(PB_FORWARD, speed));
	}

	/** The screen passes backward speeds as negative numbers; the DVR takes 1..6. */
	public void backwardPlayBack(int speed) {
		// For example, -4 goes out as 4.
		send(CMD_PB_CONTROL_REQ, shorts(PB_BACKWARD, Math.abs(speed)));
	}

	public void stepForwardPlayBack() {
		send(CMD_PB_CONTROL_REQ, shorts(PB_STEP_FORWARD, 1));
	}

	public void stepBackwardPlayBack() {
		send(CMD_PB_CONTROL_REQ, shorts(PB_STEP_BACKWARD, 1));
	}

	/** month is 1..12 */
	public void requestRecDate(int year, int month) {
		send(CMD_PB_REC_DATE_REQ, shorts(year, month));
	}

	public void requestRecTime(int year, int month, int day) {
		send(CMD_PB_REC_TIME_REQ, shorts(year, month, day));
	}

	/** Events of the whole day; the day is kept in evt_year, evt_month and evt_date. */
	public void requestRecEvent(int year, int month, int day, int mask, short mask2) {
		// Stored before the request goes out, so these fields already hold this day when the
		// answer arrives.
		evt_year = year;
		evt_month = month;
		evt_date = day;
		sendEventRequest(shorts(year, month, day, 0, 0, 0, year, month, day, 23, 59, 59), mask, mask2);
	}

	/** Events of every channel from one time to another. */
	public void requestRecEventEx(Calendar from, Calendar to) {
		// -1 sets every bit of both masks, and the months again get +1.
		sendEventRequest(shorts(from.get(Calendar.YEAR), from.get(Calendar.MONTH) + 1, from.get(Calendar.DAY_OF_MONTH),
				from.get(Calendar.HOUR_OF_DAY), from.get(Calendar.MINUTE), from.get(Calendar.SECOND),
				to.get(Calendar.YEAR), to.get(Calendar.MONTH) + 1, to.get(Calendar.DAY_OF_MONTH),
				to.get(Calendar.HOUR_OF_DAY), to.get(Calendar.MINUTE), to.get(Calendar.SECOND)), -1, (short) -1);
	}

	private void sendEventRequest(byte[] times, int mask, short mask2) {
		// Exactly 30 bytes: twelve shorts (24), the int mask (4) and mask2 (2). Both callers pass
		// twelve shorts.
		send(CMD_PB_REC_EVENT_REQ, ByteBuffer.allocate(30).put(times).putInt(mask).putShort(mask2).array());
	}

	public static String getEventName(int code) {
		switch (code) {
		case DVR_EVENT_NO_AUTHORITY: return "DVR_EVENT_NO_AUTHORITY";
		case DVR_EVENT_CONNECTED: return "DVR_EVENT_CONNECTED";
		case DVR_EVENT_CONNECT_FAIL: return "DVR_EVENT_CONNECT_FAIL";
		case DVR_EVENT_LOGIN_FAIL: return "DVR_EVENT_LOGIN_FAIL";
		case DVR_EVENT_TIMEOUT: return "DVR_EVENT_TIMEOUT";
		case DVR_EVENT_DISCONNECTED: return "DVR_EVENT_DISCONNECTED";
		case DVR_EVENT_PB_CLOSE: return "DVR_EVENT_PB_CLOSE";
		case DVR_EVENT_INVALID_VERSION: return "DVR_EVENT_INVALID_VERSION";
		case DVR_EVENT_SEARCH_CLOSE: return "DVR_EVENT_SEARCH_CLOSE";
		case DVR_EVENT_RIGHT_CHANGED: return "DVR_EVENT_RIGHT_CHANGED";
		case DVR_EVENT_LIVE: return "DVR_EVENT_LIVE";
		// For example, code 5 gives "DVR_EVENT_UNKNOWN(5)".
		default: return "DVR_EVENT_UNKNOWN(" + code + ")";
		}
	}

	public static String getPacketName(int id) {
		switch (id) {
		case CMD_LOGIN_REQ: return "CMD_LOGIN_REQ";
		case CMD_LOGIN_RES: return "CMD_LOGIN_RES";
		case CMD_RIGHTS_NOTIFY: return "CMD_RIGHTS_NOTIFY";
		case CMD_LIVE_START_REQ: return "CMD_LIVE_START_REQ";
		case CMD_LIVE_STOP_REQ: return "CMD_LIVE_STOP_REQ";
		case CMD_CH_MASK_REQ: return "CMD_CH_MASK_REQ";
		case CMD_AUDIO_REQ: return "CMD_AUDIO_REQ";
		case CMD_STREAM_DATA: return "CMD_STREAM_DATA";
		case CMD_PB_START_REQ: return "CMD_PB_START_REQ";
		case CMD_PB_CONTROL_REQ: return "CMD_PB_CONTROL_REQ";
		case CMD_PB_STOP_REQ: return "CMD_PB_STOP_REQ";
		case CMD_PB_END_RES: return "CMD_PB_END_RES";
		case CMD_PB_REC_DATE_REQ: return "CMD_PB_REC_DATE_REQ";
		case CMD_PB_REC_DATE_RES: return "CMD_PB_REC_DATE_RES";
		case CMD_PB_REC_TIME_REQ: return "CMD_PB_REC_TIME_REQ";
		case CMD_PB_REC_TIME_RES: return "CMD_PB_REC_TIME_RES";
		case CMD_PB_REC_EVENT_REQ: return "CMD_PB_REC_EVENT_REQ";
		case CMD_PB_REC_EVENT_RES: return "CMD_PB_REC_EVENT_RES";
		case CMD_PTZ_REQ: return "CMD_PTZ_REQ";
		case CMD_PTZ_PRESET_REQ: return "CMD_PTZ_PRESET_REQ";
		case CMD_PTZ_TOUR_REQ: return "CMD_PTZ_TOUR_REQ";
		// Lower-case hex without leading zeros; e.g. 0x9a gives "UNKNOWN(0x9a)".
		default: return "UNKNOWN(0x" + Integer.toHexString(id) + ")";
		}
	}

	/**
	 * Each value is cut to its low 16 bits, big-endian: 300 gives 01 2C, -1 gives FF FF, and 70000
	 * wraps to 4464.
	 */
	private static byte[] shorts(int... values) {
		ByteBuffer buf = ByteBuffer.allocate(values.length * 2);
		for (int v : values)
			buf.putShort((short) v);
		return buf.array();
	}

	/** id u16, payload length u32, payload */
	private static byte[] packet(int id, byte[] payload) {
		// For example, the 64-byte login payload with id 0x1001 becomes 70 bytes, starting 10 01
		// 00 00 00 40.
		return ByteBuffer.allocate(6 + payload.length).putShort((short) id).putInt(payload.length).put(payload).array();
	}

	/** Requests before login or after disconnect are dropped. */
	private void send(int id, byte[] payload) {
		// current is read once into c, so a disconnect in between can't null it after the check.
		// The caller is never told that a request was dropped.
		Connection c = current;
		if (c != null && c.loggedIn)
			c.send(id, payload);
	}

	/**
	 * One TCP session. Its reader thread connects, logs in and then reads until the socket
	 * closes; its writer thread sends requests in order, and last closes the socket.
	 */
	private class Connection implements Runnable {
		/**
		 * The single-thread writer keeps requests in call order, and its last task closes the
		 * socket. The socket is created unconnected here so that close can reach it even while
		 * connect is still pending.
		 */
		private final DVRControlListener listener;
		private final ExecutorService writer = Executors.newSingleThreadExecutor();
		private final Socket socket = new Socket();
		/**
		 * Volatile because send and isConnected read it on other threads.
		 */
		private volatile boolean loggedIn;
		private String address, id, passwd;
		private int port;

		Connection(DVRControlListener listener) {
			this.listener = listener;
		}

		/**
		 * The fields are set before start, and Thread.start makes them visible to the reader
		 * thread.
		 */
		void start(String address, int port, String id, String passwd) {
			this.address = address;
			this.port = port;
			this.id = id;
			this.passwd = passwd;
			new Thread(this, "DVRControl-reader").start();
		}

		/**
		 * One task per packet, and a failed write is only logged. Once the writer has shut down,
		 * the rejection below drops the request.
		 */
		void send(final int pktId, final byte[] payload) {
			try {
				writer.execute(new Runnable() {
					public void run() {
						try {
							DataOutputStream out = new DataOutputStream(socket.getOutputStream());
							out.write(packet(pktId, payload));
							out.flush();
						} catch (IOException e) {
							Log.d("DVRControl", "send " + getPacketName(pktId) + " failed: " + e);
						}
					}
				});
			} catch (java.util.concurrent.RejectedExecutionException e) {
				// closed already
			}
		}

		/** Sends what is queued, then closes; the reader then reports the disconnection. */
		void close() {
			// Queued behind any pending sends, so those go out before the socket closes. If the
			// writer is already shut down, after a failed login or the reader's end, the socket is
			// closed at once.
			try {
				writer.execute(new Runnable() {
					public void run() {
						closeSocket();
					}
				});
			} catch (java.util.concurrent.RejectedExecutionException e) {
				closeSocket();
			}
			writer.shutdown();
		}

		/**
		 * Closing twice does no harm. Closing also breaks a blocked read or connect on the reader
		 * thread with an exception.
		 */
		private void closeSocket() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		/**
		 * The listener gets either one failure code, or CONNECTED and later a single DISCONNECTED.
		 */
		public void run() {
			int result = login();
			if (result != DVR_EVENT_CONNECTED) {
				// Socket and writer are shut before the event, so nothing can be queued on a
				// failed connection.
				closeSocket();
				writer.shutdown();
				listener.onConnectionEvent(result);
				return;
			}
			// Set before CONNECTED is reported, so requests the listener makes in that callback go
			// out.
			loggedIn = true;
			listener.onConnectionEvent(DVR_EVENT_CONNECTED);
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					// Same framing as packet: a u16 id, an int length, then readFully blocks until
					// the whole payload is in.
					int pktId = in.readUnsignedShort();
					byte[] payload = new byte[in.readInt()];
					in.readFully(payload);
					dispatch(pktId, payload);
				}
			} catch (IOException e) {
				Log.d("DVRControl", "connection ended: " + e);
			}
			// Cleared first, so requests made from here on are dropped instead of queued.
			loggedIn = false;
			closeSocket();
			writer.shutdown();
			listener.onConnectionEvent(DVR_EVENT_DISCONNECTED);
		}

		private int login() {
			try {
				socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
			} catch (SocketTimeoutException e) {
				return DVR_EVENT_TIMEOUT;
			} catch (Exception e) {
				// unreachable, refused, unknown host, or closed by disconnect meanwhile
				return DVR_EVENT_CONNECT_FAIL;
			}
			try {
				// Only the login exchange has a read timeout; it is reset to 0, meaning none, at
				// the end.
				socket.setSoTimeout(LOGIN_TIMEOUT);
				// The array starts zeroed, so short values are padded: "admin" fills 5 of its 32
				// bytes and leaves 27 zeros. Longer values are cut at 32 bytes.
				byte[] req = new byte[2 * NAME_BYTES];
				byte[] b = id.getBytes(StandardCharsets.US_ASCII);
				System.arraycopy(b, 0, req, 0, Math.min(b.length, NAME_BYTES));
				b = passwd.getBytes(StandardCharsets.US_ASCII);
				System.arraycopy(b, 0, req, NAME_BYTES, Math.min(b.length, NAME_BYTES));
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				out.write(packet(CMD_LOGIN_REQ, req));
				out.flush();

				// The answer is read here, before run's loop starts, so it is never taken as an
				// ordinary packet.
				DataInputStream in = new DataInputStream(socket.getInputStream());
				int pktId = in.readUnsignedShort();
				byte[] res = new byte[in.readInt()];
				in.readFully(res);
				ByteBuffer buf = ByteBuffer.wrap(res);
				// The first short is the result; anything but 0, or a different packet id, counts
				// as a failed login.
				if (pktId != CMD_LOGIN_RES || buf.getShort() != 0)
					return DVR_EVENT_LOGIN_FAIL;
				// getShort is signed, so a field above 32767 reads as negative.
				version = buf.getShort();
				numChannels = buf.getShort();
				rights = buf.getShort();
				HN1000 = buf.getShort();
				ED1000 = buf.getShort();
				// Needs 12 + 32 × numChannels bytes; 8 channels need 268. A shorter answer
				// underflows the buffer and ends as DVR_EVENT_LOGIN_FAIL through the catch below.
				String[] names = new String[numChannels];
				for (int i = 0; i < numChannels; i++) {
					byte[] name = new byte[NAME_BYTES];
					buf.get(name);
					names[i] = new String(name, StandardCharsets.UTF_16BE).replace("\0", "");
				}
				cameraNames = names;
				socket.setSoTimeout(0);
				return DVR_EVENT_CONNECTED;
			} catch (SocketTimeoutException e) {
				return DVR_EVENT_TIMEOUT;
			} catch (Exception e) {
				// the DVR closed the connection or sent a short answer
				return DVR_EVENT_LOGIN_FAIL;
			}
		}

		/**
		 * Runs on the reader thread, so the next packet is read only after the listener returns.
		 */
		private void dispatch(int pktId, byte[] payload) {
			// Stream packets shorter than the 20-byte header fall through to onResponseData. For
			// example, a 1020-byte payload gives a 1000-byte frame.
			if (pktId == CMD_STREAM_DATA && payload.length >= STREAM_HEADER) {
				ByteBuffer buf = ByteBuffer.wrap(payload);
				DvrStreamInfo info = new DvrStreamInfo();
				info.data_type = buf.getShort();
				info.ch = buf.getShort();
				info.picture_type = buf.getShort();
				info.width = buf.getShort();
				info.height = buf.getShort();
				info.speed = buf.getShort();
				info.time = buf.getLong();
				info.cur_size = payload.length - STREAM_HEADER;
				byte[] frame = new byte[info.cur_size];
				buf.get(frame);
				listener.onStreamData(info, frame);
			} else if (pktId == CMD_RIGHTS_NOTIFY && payload.length >= 2) {
				// The first short replaces rights, and the event lets the listener ask checkRight
				// again.
				rights = ByteBuffer.wrap(payload).getShort();
				listener.onConnectionEvent(DVR_EVENT_RIGHT_CHANGED);
			} else {
				listener.onResponseData(pktId, payload, payload.length);
			}
		}
	}
}
