package com.garnotro.DVRoid.Q_RemotePro;

import static com.garnotro.DVRoid.DvrStandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.garnotro.DVRoid.DvrStandIn;
import com.garnotro.DVRoid.datahandler.DVRList;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the screens that reach a DVR the way the connection list opens them, against the
 * stand-in.
 */
public abstract class ScreenTestBase {
	/**
	 * Set by subclasses when they start a server; it may stay null, which stop() allows.
	 */
	protected DvrStandIn dvr;
	protected QtumApp app;
	protected DVRlistView list;

	@Before
	public void newProcess() throws Exception {
		app = DvrStandIn.newProcess();
	}

	@After
	public void stop() {
		// Either link may be null when a test never connected or never started a server, so each
		// is checked before it is closed.
		if (app.dvr != null)
			app.dvr.disconnect();
		if (dvr != null)
			dvr.close();
	}

	/** Saves a connection and opens the list on it. */
	protected void saveConnection(String id, String passwd, int port) {
		// The connection is written through DVRList before the list activity is built, so the list
		// shows it on setup; openLive and searchFromEditor rely on it being the last row.
		new DVRList(RuntimeEnvironment.getApplication()).addConnection("DVR", "127.0.0.1", port, id, passwd);
		list = Robolectric.buildActivity(DVRlistView.class).setup().get();
	}

	/** Taps the last saved connection, as a user opens live view. */
	protected DVRView openLive(String id, String passwd, int port) {
		saveConnection(id, passwd, port);
		int last = list.getListAdapter().getCount() - 1;
		// getChildAt takes a child index, not an adapter position, so this matches the last row
		// only while every row is laid out.
		list.getListView().performItemClick(list.getListView().getChildAt(last), last, 0);
		return Robolectric.buildActivity(DVRView.class, started(DVRView.class)).setup().get();
	}

	/** Opens the connection's editor with a long press and presses its Search button. */
	protected Intent searchFromEditor(String id, String passwd, int port) {
		saveConnection(id, passwd, port);
		list.getListView().getChildAt(list.getListAdapter().getCount() - 1).performLongClick();
		Intent edit = started(ListEditor.class);
		ListEditor editor = Robolectric.buildActivity(ListEditor.class, edit).setup().get();
		editor.findViewById(R.id.listedit_bottom_button_search).performClick();
		return handBack(edit, editor, DateSelectorView.class);
	}

	/**
	 * Hands the finished child's result to the activity that started it with request, and returns
	 * what that activity starts next, checking its class.
	 */
	protected Intent handBack(Intent request, Activity child, Class<?> next) {
		waitUntil(child::isFinishing, child.getClass().getSimpleName() + " to finish");
		// The result always goes to the list, so this fits only children the list itself started
		// with that request intent.
		shadowOf(list).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		return started(next);
	}

	/**
	 * Waits for the next started activity of that class; the ones started before it are passed
	 * over, since Robolectric keeps one queue for every activity of the app.
	 */
	protected static Intent started(Class<?> type) {
		Intent[] found = new Intent[1];
		waitUntil(() -> {
			// Drains the app-wide queue until a match turns up; intents of other classes taken off
			// on the way are lost to later calls.
			for (Intent i; found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
				if (i.getComponent().getClassName().equals(type.getName()))
					found[0] = i;
			return found[0] != null;
		}, "a started " + type.getSimpleName());
		return found[0];
	}

	/** The text of the MyDialog started next. */
	protected static String dialogText() {
		MyDialog shown = Robolectric.buildActivity(MyDialog.class, started(MyDialog.class)).setup().get();
		return ((TextView) shown.findViewById(R.id.alert_msg_text)).getText().toString();
	}

	/** Starts collecting what the app writes to its AudioTrack. */
	protected static List<byte[]> pcmWritten() {
		List<byte[]> written = new ArrayList<>();
		// written is locked because audio data may arrive on a thread other than the test's.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			synchronized (written) {
				written.add(data);
			}
		});
		return written;
	}

	/** Waits for the first PCM written and checks that it is the stand-in's tone. */
	protected static void assertTone(List<byte[]> written) {
		waitUntil(() -> {
			synchronized (written) {
				return !written.isEmpty();
			}
		}, "PCM in the AudioTrack");
		byte[] pcm;
		synchronized (written) {
			pcm = written.get(0);
		}
		// 160 mu-law bytes a packet become 160 16-bit samples, and a tone is not silence.
		assertEquals(320, pcm.length);
		// The check runs over raw bytes, high and low halves of each sample alike, and passes if
		// any one exceeds 16 in magnitude.
		boolean loud = false;
		for (byte b : pcm)
			loud |= Math.abs(b) > 16;
		assertTrue(loud);
	}
}
