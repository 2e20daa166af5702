/*
 * Drives the password screen under Robolectric: a wrong password must start MyDialog reading
 * "Invalid Password" and leave the screen open, while the password "admin" must start the
 * connection list and finish the login screen.
 */
package com.garnotro.DVRoid.Q_RemotePro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginViewTest {

	@Test
	public void wrongPasswordShowsInvalidAndAdminOpensTheList() {
		LoginView login = Robolectric.buildActivity(LoginView.class).setup().get();
		EditText passwd = login.findViewById(R.id.edit_passwd);

		passwd.setText("secret");
		// IME_ACTION_DONE imitates the keyboard's Done key, and that action is what makes the
		// screen check the password.
		passwd.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Intent dialog = shadowOf(login).getNextStartedActivity();
		assertEquals(MyDialog.class.getName(), dialog.getComponent().getClassName());
		// Robolectric only records started activities, so the dialog is built from the captured
		// intent before its text can be read.
		MyDialog shown = Robolectric.buildActivity(MyDialog.class, dialog).setup().get();
		assertEquals("Invalid Password", ((TextView) shown.findViewById(R.id.alert_msg_text)).getText().toString());
		assertFalse(login.isFinishing());

		passwd.setText("admin");
		passwd.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(DVRlistView.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
	}
}
