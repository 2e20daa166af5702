/*
 * Robolectric tests of the connection list and its side screens. They drive DVRlistView,
 * ListEditor, ConfigView and InfoView with clicks and pass results back by hand through shadowOf.
 * Each test checks both the list's adapter and what a new DVRList reads from storage; fill and
 * edit are the shared steps for running one editor.
 */
package com.garnotro.DVRoid.Q_RemotePro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.garnotro.DVRoid.datahandler.DVRList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DVRlistViewTest {

	/**
	 * Fields in the order name, address, port, id, password, all as text, so the port goes in as
	 * "9000".
	 */
	static void fill(ListEditor editor, String name, String address, String port, String id, String passwd) {
		((EditText) editor.findViewById(R.id.listedit_edit_name)).setText(name);
		((EditText) editor.findViewById(R.id.listedit_edit_address)).setText(address);
		((EditText) editor.findViewById(R.id.listedit_edit_port)).setText(port);
		((EditText) editor.findViewById(R.id.listedit_edit_id)).setText(id);
		((EditText) editor.findViewById(R.id.listedit_edit_passwd)).setText(passwd);
	}

	/** Runs the editor that list started, presses button, and hands its result back. */
	private static ListEditor edit(DVRlistView list, int button, String... fields) {
		// The list must have started ListEditor for a result; getNextStartedActivityForResult
		// takes that intent off the shadow's queue.
		ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(ListEditor.class.getName(), started.intent.getComponent().getClassName());
		ListEditor editor = Robolectric.buildActivity(ListEditor.class, started.intent).setup().get();
		// With no fields the editor keeps its own contents, as for delete.
		if (fields.length > 0)
			fill(editor, fields[0], fields[1], fields[2], fields[3], fields[4]);
		editor.findViewById(button).performClick();
		// Only an editor that finished hands its result back, so a refused save leaves the list
		// untouched.
		if (editor.isFinishing())
			shadowOf(list).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		return editor;
	}

	@Test
	public void addConnectionSavesItOnlyWhenEveryFieldIsFilled() {
		// With no connections the editor opens by itself.
		DVRlistView list = Robolectric.buildActivity(DVRlistView.class).setup().get();
		// The password is empty, so the save is refused: the editor stays open and nothing is
		// stored.
		ListEditor editor = edit(list, R.id.listedit_bottom_button_save, "Office", "10.0.0.9", "9000", "admin", "");
		assertFalse(editor.isFinishing());
		assertEquals(0, list.getListAdapter().getCount());

		// The first editor never finished, so the add button starts a second one, whose save
		// succeeds.
		list.findViewById(R.id.dvrlist_bottom_button_add).performClick();
		edit(list, R.id.listedit_bottom_button_save, "Office", "10.0.0.9", "9000", "admin", "1234");
		assertEquals(1, list.getListAdapter().getCount());
		assertEquals("Office", list.getListAdapter().getItem(0));

		// A fresh DVRList reads storage again, which shows that the entry was written and not only
		// displayed.
		DVRList stored = new DVRList(RuntimeEnvironment.getApplication());
		assertEquals("10.0.0.9", stored.getConnection(0).getAddress());
		assertEquals(9000, stored.getConnection(0).getPort());
		assertEquals("1234", stored.getConnection(0).getPassword());
	}

	@Test
	public void longPressEditsAndDeletesAConnection() {
		DVRList stored = new DVRList(RuntimeEnvironment.getApplication());
		stored.addConnection("Shop", "10.0.0.1", 9000, "admin", "1234");
		stored.addConnection("Home", "10.0.0.2", 9001, "admin", "1234");
		DVRlistView list = Robolectric.buildActivity(DVRlistView.class).setup().get();
		// With saved entries, the list opens no editor by itself.
		assertNull(shadowOf(list).getNextStartedActivity());

		ListView rows = list.getListView();
		// Row 1 is "Home"; a long press opens its editor, and saving replaces that entry in place.
		rows.getChildAt(1).performLongClick();
		edit(list, R.id.listedit_bottom_button_save, "Home 2", "10.0.0.3", "9002", "guest", "pw");
		assertEquals("Home 2", list.getListAdapter().getItem(1));
		stored = new DVRList(RuntimeEnvironment.getApplication());
		assertEquals("10.0.0.3", stored.getConnection(1).getAddress());
		assertEquals("guest", stored.getConnection(1).getId());

		// Row 0 is "Shop"; deleting it leaves "Home 2" as the only entry, now at index 0.
		rows.getChildAt(0).performLongClick();
		edit(list, R.id.dvredit_button_delete);
		assertEquals(1, list.getListAdapter().getCount());
		stored = new DVRList(RuntimeEnvironment.getApplication());
		assertEquals(1, stored.getNameArrayList().size());
		assertEquals("Home 2", stored.getNameArrayList().get(0));
	}

	@Test
	public void settingsSaveStoresTheChoicesAndExitStoresNothing() {
		new DVRList(RuntimeEnvironment.getApplication()).addConnection("Shop", "10.0.0.1", 9000, "admin", "1234");
		DVRlistView list = Robolectric.buildActivity(DVRlistView.class).setup().get();
		list.findViewById(R.id.dvrlist_bottom_button_set).performClick();
		Intent started = shadowOf(list).getNextStartedActivity();
		ConfigView config = Robolectric.buildActivity(ConfigView.class, started).setup().get();
		// The 1x1 choice is stored as screen size 1, and one click on the FPS box leaves
		// CONFIG_FPSON stored as false.
		config.findViewById(R.id.config_radio_1x1).performClick();
		config.findViewById(R.id.config_fps_checkbox).performClick();
		config.findViewById(R.id.config_bottom_button_save).performClick();
		assertTrue(config.isFinishing());
		assertEquals(1, config.getSharedPreferences(ConfigView.PREFERENCE_NAME, 0).getInt(ConfigView.CONFIG_SCREEN_SIZE, -1));
		assertFalse(config.getSharedPreferences(ConfigView.PREFERENCE_NAME, 0).getBoolean(ConfigView.CONFIG_FPSON, true));

		// A second ConfigView gets other choices and is left by exit, so the stored values are
		// still those of the save.
		config = Robolectric.buildActivity(ConfigView.class, started).setup().get();
		config.findViewById(R.id.config_radio_2x2).performClick();
		config.findViewById(R.id.config_fps_checkbox).performClick();
		config.findViewById(R.id.config_bottom_button_exit).performClick();
		assertTrue(config.isFinishing());
		assertEquals(1, config.getSharedPreferences(ConfigView.PREFERENCE_NAME, 0).getInt(ConfigView.CONFIG_SCREEN_SIZE, -1));
		assertFalse(config.getSharedPreferences(ConfigView.PREFERENCE_NAME, 0).getBoolean(ConfigView.CONFIG_FPSON, true));
	}

	@Test
	public void infoShowsTheInstalledVersionName() {
		new DVRList(RuntimeEnvironment.getApplication()).addConnection("Shop", "10.0.0.1", 9000, "admin", "1234");
		DVRlistView list = Robolectric.buildActivity(DVRlistView.class).setup().get();
		list.findViewById(R.id.dvrlist_bottom_button_info).performClick();
		InfoView info = Robolectric.buildActivity(InfoView.class, shadowOf(list).getNextStartedActivity()).setup().get();
		String shown = ((android.widget.TextView) info.findViewById(R.id.info_text_ver)).getText().toString();
		// The test build's version name is "1.0", formatted into info_version_name.
		assertEquals(String.format(info.getString(R.string.info_version_name), "1.0"), shown);
	}
}
