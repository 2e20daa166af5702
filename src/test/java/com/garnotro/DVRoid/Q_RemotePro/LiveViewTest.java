/*
 * Robolectric tests of live view against the DvrStub child process. Each test opens DVRView on the
 * stub's port and acts through clicks and touches. It then checks both the screen and the requests
 * the stub logs as "RECV" lines. Helpers inherited from ScreenTestBase open the view, hand results
 * back and read dialogs. waitUntil keeps the main looper running while the network threads
 * deliver.
 */
package com.garnotro.DVRoid.Q_RemotePro;

import static com.garnotro.DVRoid.DvrStandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.garnotro.DVRoid.DvrStandIn;
import com.garnotro.DVRoid.view.DVRImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest extends ScreenTestBase {
	/**
	 * Returns only after the first CMD_CH_MASK_REQ, so the frames and presses that follow act on a
	 * view that has already sent its mask.
	 */
	private DVRView openLive(String... standInOptions) throws Exception {
		dvr = new DvrStandIn(standInOptions);
		DVRView live = openLive("admin", "1234", dvr.port);
		waitUntil(() -> dvr.log("RECV CMD_CH_MASK_REQ").size() > 0, "the first channel mask");
		return live;
	}

	/**
	 * Index i selects DVRImage_(i+1), for i from 0 to 7.
	 */
	private static DVRImage tile(Activity a, int i) {
		return a.findViewById(new int[] { R.id.DVRImage_1, R.id.DVRImage_2, R.id.DVRImage_3, R.id.DVRImage_4,
				R.id.DVRImage_5, R.id.DVRImage_6, R.id.DVRImage_7, R.id.DVRImage_8 }[i]);
	}

	private static Bitmap picture(DVRImage tile) {
		return ((BitmapDrawable) tile.getDrawable()).getBitmap();
	}

	private void press(Activity a, int id, int action) {
		// A bare touch at 0,0. The PTZ buttons act on ACTION_DOWN and ACTION_UP rather than on
		// clicks.
		a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	/** The message of the dialog that the list shows for what live view ended with. */
	private String endMessage(DVRView live) {
		// The dialog intent carries the event name as "msg".
		return handBack(live.getIntent(), live, MyDialog.class).getStringExtra("msg");
	}

	@Test
	public void liveFramesReachTheMaskedTilesAndTheGridButtonsChangeTheMask() throws Exception {
		DVRView live = openLive("--channels", "8");
		assertEquals("Camera 1", app.dvr.UniCameraName(0));
		// 8 channels open in 3x3: bits 0..8
		assertEquals("RECV CMD_CH_MASK_REQ mask=511", dvr.log("RECV CMD_CH_MASK_REQ").get(0));
		// The blank bitmap is kept and compared by identity, because a drawn frame puts a
		// different bitmap object in the tile.
		Bitmap blank = picture(tile(live, 7));
		waitUntil(() -> picture(tile(live, 0)) != blank && picture(tile(live, 7)) != blank, "frames in the tiles");
		assertEquals(320, picture(tile(live, 0)).getWidth());

		// Pressing 2x2 twice pages from channels 1-4 (mask 15) to 5-8 (240). 1x1 then shows 16,
		// which is bit 4, and the next press shows 32, bit 5.
		live.findViewById(R.id.dvrview_btn_4).performClick();
		live.findViewById(R.id.dvrview_btn_4).performClick();
		live.findViewById(R.id.dvrview_btn_1).performClick();
		live.findViewById(R.id.dvrview_btn_1).performClick();
		dvr.awaitLog("RECV CMD_CH_MASK_REQ mask=32");
		List<String> masks = dvr.log("RECV CMD_CH_MASK_REQ");
		assertEquals(List.of("mask=511", "mask=15", "mask=240", "mask=16", "mask=32"), values(masks));
		// Only channel 5's tile is shown and fed now.
		assertEquals(View.VISIBLE, tile(live, 5).getVisibility());
		assertEquals(View.GONE, tile(live, 4).getVisibility());
	}

	@Test
	public void the4x4ButtonPagesTo15Of20AndARotationKeepsTheShownChannel() throws Exception {
		DVRView live = openLive("--channels", "20");
		// The first 4x4 page covers bits 0..15.
		assertEquals("RECV CMD_CH_MASK_REQ mask=65535", dvr.log("RECV CMD_CH_MASK_REQ").get(0));
		live.findViewById(R.id.dvrview_btn_16).performClick();
		// the second page shows channels 15..20: bits 14..29
		dvr.awaitLog("RECV CMD_CH_MASK_REQ mask=1073725440");
		// The first 1x1 press shows the page's first channel and the second press the next one, in
		// DVRImage_16.
		live.findViewById(R.id.dvrview_btn_1).performClick();
		live.findViewById(R.id.dvrview_btn_1).performClick();
		assertEquals(View.VISIBLE, live.findViewById(R.id.DVRImage_16).getVisibility());

		// Adding the land qualifier and calling onConfigurationChanged directly rotates without
		// recreating the activity, so the same DVRView must keep its shown tile.
		RuntimeEnvironment.setQualifiers("+land");
		live.onConfigurationChanged(live.getResources().getConfiguration());
		assertEquals(View.VISIBLE, live.findViewById(R.id.DVRImage_16).getVisibility());
		assertEquals(View.GONE, tile(live, 0).getVisibility());
	}

	private static List<String> values(List<String> lines) {
		List<String> v = new ArrayList<>();
		for (String l : lines)
			v.add(l.substring(l.lastIndexOf(' ') + 1));
		return v;
	}

	@Test
	public void aWrongPasswordOrAnUnreachableDvrEndsLiveViewWithTheEventName() throws Exception {
		dvr = new DvrStandIn();
		assertEquals("DVR_EVENT_LOGIN_FAIL", endMessage(openLive("admin", "wrong", dvr.port)));
		// The stub logs result=1 for the refused login.
		dvr.awaitLog("RECV CMD_LOGIN_REQ id=admin result=1");

		// Nothing listens on a port that was just freed, so the connect is refused.
		int closedPort = DvrStandIn.freePort();
		assertEquals("DVR_EVENT_CONNECT_FAIL", endMessage(openLive("admin", "1234", closedPort)));
	}

	@Test
	public void theDvrGoingAwayEndsLiveView() throws Exception {
		DVRView live = openLive();
		// Killing the stub closes the socket, and live view reports that as
		// DVR_EVENT_DISCONNECTED.
		dvr.close();
		assertEquals("DVR_EVENT_DISCONNECTED", endMessage(live));
	}

	@Test
	public void ptzMovesStopsCallsPresetsAndNeedsTheRight() throws Exception {
		// The third field of --user gives rights 7. The second user below has 6, which lacks the
		// bit of value 1, and is refused PTZ.
		DVRView live = openLive("--user", "admin:1234:7");
		live.findViewById(R.id.dvrview_btn_1).performClick();
		live.findViewById(R.id.dvrview_btn_ptz).performClick();
		assertEquals(View.VISIBLE, live.findViewById(R.id.dvrview_btn_ptz_up).getVisibility());

		// Down on left sends cmd 3, and up sends 0, the stop.
		press(live, R.id.dvrview_btn_ptz_left, MotionEvent.ACTION_DOWN);
		press(live, R.id.dvrview_btn_ptz_left, MotionEvent.ACTION_UP);
		dvr.awaitLog("RECV CMD_PTZ_REQ ch=0 cmd=0");
		assertEquals(List.of("RECV CMD_PTZ_REQ ch=0 cmd=3", "RECV CMD_PTZ_REQ ch=0 cmd=0"), dvr.log("RECV CMD_PTZ_REQ"));

		// The preset button acts on ACTION_UP and asks for the number in an EdittextDialog.
		press(live, R.id.dvrview_btn_call_preset, MotionEvent.ACTION_UP);
		Intent ask = started(EdittextDialog.class);
		EdittextDialog dialog = Robolectric.buildActivity(EdittextDialog.class, ask).setup().get();
		EditText number = dialog.findViewById(R.id.alert_edittext);
		// The field's filter refuses "300" as a whole, so the field stays empty; "7" is taken.
		number.setText("300");
		assertEquals("", number.getText().toString());
		number.setText("7");
		dialog.findViewById(R.id.alert_edittext_ok_btn).performClick();
		// The dialog's result is handed back by hand, and the preset request then reaches the stub
		// as ch=0 preset=7.
		shadowOf(live).receiveResult(ask, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		dvr.awaitLog("RECV CMD_PTZ_PRESET_REQ ch=0 preset=7");

		// The same steps that opened PTZ for rights 7 show "No Authority" for the rights-6 user
		// and leave the pad hidden.
		DVRView viewer = openLive("viewer", "pw", startSecondUser());
		waitUntil(() -> viewer.findViewById(R.id.dvrview_btn_ptz).getVisibility() == View.VISIBLE, "live view");
		viewer.findViewById(R.id.dvrview_btn_1).performClick();
		viewer.findViewById(R.id.dvrview_btn_ptz).performClick();
		assertEquals("No Authority", dialogText());
		assertEquals(View.INVISIBLE, viewer.findViewById(R.id.dvrview_btn_ptz_up).getVisibility());
	}

	private int startSecondUser() throws Exception {
		dvr.close();
		dvr = new DvrStandIn("--user", "viewer:pw:6");
		return dvr.port;
	}

	@Test
	public void losingThePtzRightWhilePtzIsOnClosesPtz() throws Exception {
		DVRView live = openLive();
		live.findViewById(R.id.dvrview_btn_1).performClick();
		live.findViewById(R.id.dvrview_btn_ptz).performClick();
		// "rights 6" removes the bit of value 1 while the pad is open; live view must close it,
		// show the dialog and bring back the close button.
		dvr.input("rights 6");
		waitUntil(() -> live.findViewById(R.id.dvrview_btn_ptz_up).getVisibility() == View.INVISIBLE, "PTZ to close");
		assertEquals("No Authority", dialogText());
		assertEquals(View.VISIBLE, live.findViewById(R.id.dvrview_btn_close).getVisibility());
	}

	@Test
	public void audioIn1x1ReachesTheAudioTrackAsPcm() throws Exception {
		// Taken before the view opens, so the writes are collected from the first audio on.
		List<byte[]> written = pcmWritten();
		DVRView live = openLive("--hn1000");
		live.findViewById(R.id.dvrview_btn_1).performClick();
		live.findViewById(R.id.dvrview_btn_audio).performClick();
		dvr.awaitLog("RECV CMD_AUDIO_REQ on=1");
		// The PCM writes are checked only after the audio request has reached the stub.
		assertTone(written);
	}

	@Test
	public void h264LiveFramesAreDecodedIntoTheTile() throws Exception {
		DVRView live = openLive("--hn1000");
		// 1x1 is chosen first, so the decoded frame goes to tile 0.
		live.findViewById(R.id.dvrview_btn_1).performClick();
		Bitmap blank = picture(tile(live, 0));
		waitUntil(() -> picture(tile(live, 0)) != blank, "a decoded picture");
		Bitmap shown = picture(tile(live, 0));
		assertNotSame(blank, shown);
		assertEquals(320, shown.getWidth());
		// The clip is a colour test pattern: its pixels are many colours, not one blank fill.
		java.util.Set<Integer> colours = new java.util.HashSet<>();
		// Every 8th pixel along the row a third of the way down; a 320-wide picture gives 40
		// samples.
		for (int x = 0; x < shown.getWidth(); x += 8)
			colours.add(shown.getPixel(x, shown.getHeight() / 3));
		assertTrue(colours.size() > 4);
	}
}
