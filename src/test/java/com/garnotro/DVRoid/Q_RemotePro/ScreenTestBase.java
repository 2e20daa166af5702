package com.garnotro.DVRoid.Q_RemotePro;

import static com.garnotro.DVRoid.DvrStandIn.waitUntil;
import static org.junit.Assert.assertEquals;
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
import org.robolectric.shadows.ShadowActivity;

/**
 * Opens the screens that reach a DVR the way the connection list opens them, against the
 * stand-in.
 */
public abstract class ScreenTestBase {
	protected DvrStandIn dvr;
	protected QtumApp app;
	protected DVRlistView list;

	@Before
	public void newProcess() throws Exception {
		app = DvrStandIn.newProcess();
	}

	@After
	public void stop() {
		if (app.dvr != null)
			app.dvr.disconnect();
		if (dvr != null)
			dvr.close();
	}

	/** Saves a connection and opens the list on it. */
	protected void saveConnection(String id, String passwd, int port) {
		new DVRList(RuntimeEnvironment.getApplication()).addConnection("DVR", "127.0.0.1", port, id, passwd);
		list = Robolectric.buildActivity(DVRlistView.class).setup().get();
	}

	/** Taps the last saved connection, as a user opens live view. */
	protected DVRView openLive(String id, String passwd, int port) {
		saveConnection(id, passwd, port);
		int last = list.getListAdapter().getCount() - 1;
		list.getListView().performItemClick(list.getListView().getChildAt(last), last, 0);
		return Robolectric.buildActivity(DVRView.class, shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
	}

	/** Opens the connection's editor with a long press and presses its Search button. */
	protected Intent searchFromEditor(String id, String passwd, int port) {
		saveConnection(id, passwd, port);
		list.getListView().getChildAt(0).performLongClick();
		ShadowActivity.IntentForResult edit = shadowOf(list).getNextStartedActivityForResult();
		ListEditor editor = Robolectric.buildActivity(ListEditor.class, edit.intent).setup().get();
		editor.findViewById(R.id.listedit_bottom_button_search).performClick();
		return handBack(edit.intent, editor, DateSelectorView.class);
	}

	/**
	 * Hands the finished child's result to the activity that started it with request, and returns
	 * what that activity starts next, checking its class.
	 */
	protected Intent handBack(Intent request, Activity child, Class<?> next) {
		waitUntil(child::isFinishing, child.getClass().getSimpleName() + " to finish");
		Activity parent = list;
		shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		Intent started = shadowOf(parent).getNextStartedActivity();
		assertEquals(next.getName(), started.getComponent().getClassName());
		return started;
	}

	/** The text of the MyDialog that a started. */
	protected static String dialogText(Activity a) {
		Intent dialog = shadowOf(a).getNextStartedActivity();
		assertEquals(MyDialog.class.getName(), dialog.getComponent().getClassName());
		MyDialog shown = Robolectric.buildActivity(MyDialog.class, dialog).setup().get();
		return ((TextView) shown.findViewById(R.id.alert_msg_text)).getText().toString();
	}
}
