/*
 * Exercises the search screens against a test DVR server loaded with a generated recordings file:
 * the calendar of recorded days, the per-minute timeline, the event list with its channel and time
 * filters, and playback with its control buttons. startDvr writes recordings on days 3 and 17 of
 * the current month and one in the month before. Every flow then goes from the list, through the
 * editor or live view, to the calendar and a child screen, and back through the calendar to the
 * list, which starts playback. The tests check both the screens and the request lines the server
 * logs, waiting with awaitLog before reading what the app did.
 */
package com.garnotro.DVRoid.Q_RemotePro;

import static com.garnotro.DVRoid.DvrStandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garnotro.DVRoid.DvrStandIn;
import com.garnotro.DVRoid.view.DVRImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends ScreenTestBase {
	/** Search opens on the current month, so the recordings are written for it. */
	private static final LocalDate DAY = LocalDate.now().withDayOfMonth(3);

	private void startDvr(String... options) throws Exception {
		// Days 3 and 17 exist in every month, so the same dates work whatever month the tests run
		// in.
		String d = DAY.toString(), d17 = DAY.withDayOfMonth(17).toString();
		StringBuilder data = new StringBuilder();
		// On day 3 channel 1 records 08:00 to 12:00 and channel 2 records 11:00 to 13:00,
		// overlapping from 11:00; the timeline test checks these edges slot by slot.
		data.append("rec 1 " + d + " 08:00 " + d + " 12:00\n");
		data.append("rec 2 " + d + " 11:00 " + d + " 13:00\n");
		data.append("rec 3 " + d17 + " 09:00 " + d17 + " 10:00\n");
		String before = DAY.minusMonths(1).toString();
		// The month before gets one recording and one 08:30 event, so paging back and the
		// other-month event list both have data.
		data.append("rec 1 " + before + " 08:00 " + before + " 09:00\nevent " + before + " 08:30:00 MOTION 1\n");
		// 12 events: two packets of at most 10
		for (String t : new String[] { "08:05", "08:15", "08:25", "08:35", "08:45", "09:00", "09:30", "10:00", "11:45" })
			data.append("event " + d + " " + t + ":00 MOTION 1\n");
		// These three are the only channel-2 rows, and only 11:30 and 12:30 come after 11:20,
		// which the event-list test relies on.
		for (String t : new String[] { "11:10", "11:30", "12:30" })
			data.append("event " + d + " " + t + ":00 ALARM 2\n");
		// Files.writeString truncates the file, so a second startDvr in one test serves exactly
		// the data written here.
		File file = new File("target/test-recordings.txt");
		Files.writeString(file.toPath(), data);
		String[] all = new String[options.length + 2];
		all[0] = "--data";
		all[1] = file.getPath();
		System.arraycopy(options, 0, all, 2, options.length);
		dvr = new DvrStandIn(all);
	}

	/** The calendar as the list opens it from the editor's Search, with its month loaded. */
	private DateSelectorView openCalendar(String... standInOptions) throws Exception {
		startDvr(standInOptions);
		return loaded(searchFromEditor("admin", "1234", dvr.port));
	}

	/** The calendar as the list opens it from the add screen's Search, below an older connection. */
	private DateSelectorView openCalendarFromAdd() throws Exception {
		startDvr();
		// An older connection to an unused port is saved first, so later checks can tell the new
		// connection apart by its port.
		saveConnection("admin", "1234", DvrStandIn.freePort());
		list.findViewById(R.id.dvrlist_bottom_button_add).performClick();
		Intent add = started(ListEditor.class);
		ListEditor editor = Robolectric.buildActivity(ListEditor.class, add).setup().get();
		DVRlistViewTest.fill(editor, "New", "127.0.0.1", String.valueOf(dvr.port), "admin", "1234");
		editor.findViewById(R.id.listedit_bottom_button_search).performClick();
		return loaded(handBack(add, editor, DateSelectorView.class));
	}

	private DateSelectorView loaded(Intent search) {
		DateSelectorView calendar = Robolectric.buildActivity(DateSelectorView.class, search).setup().get();
		// The calendar asks for its month on opening; waiting for that request and then for the
		// progress bar to hide means the day colours are final.
		dvr.awaitLog("RECV CMD_PB_REC_DATE_REQ");
		waitUntil(() -> calendar.findViewById(R.id.dvrcalendar_progressbar).getVisibility() == View.GONE, "the month");
		return calendar;
	}

	private static TextView day(DateSelectorView calendar, String text) {
		// The calendar is a table of rows of TextViews in the first child of frame_calendar; the
		// first cell with matching text is returned.
		ViewGroup table = (ViewGroup) ((ViewGroup) calendar.findViewById(R.id.frame_calendar)).getChildAt(0);
		for (int r = 0; r < table.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) table.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++)
				if (((TextView) row.getChildAt(c)).getText().toString().equals(text))
					return (TextView) row.getChildAt(c);
		}
		throw new AssertionError("no day " + text);
	}

	/** Picks day 3 and presses a calendar button that opens a child screen. */
	private Intent pickDay3(DateSelectorView calendar, int button) {
		day(calendar, "3").performClick();
		calendar.findViewById(button).performClick();
		// Only the time button leads to DVRTimeline; any other button is taken to open
		// EventListView.
		return started(button == R.id.dvrcalendar_button_time ? DVRTimeline.class : EventListView.class);
	}

	/** Hands a search child's result 15 back through the calendar to the list, which opens playback. */
	private DVRPBView playFrom(DateSelectorView calendar, Intent childIntent, android.app.Activity child) {
		waitUntil(child::isFinishing, "the choice");
		// The child's result goes to the calendar first; once the calendar finishes, handBack
		// passes its result on to the list and waits for DVRPBView.
		shadowOf(calendar).receiveResult(childIntent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		Intent pb = handBack(calendar.getIntent(), calendar, DVRPBView.class);
		return Robolectric.buildActivity(DVRPBView.class, pb).setup().get();
	}

	private static Bitmap picture(DVRPBView pb, int id) {
		// Tests compare these by reference, so they see a change only when the view is given a new
		// Bitmap object.
		return ((BitmapDrawable) ((DVRImage) pb.findViewById(id)).getDrawable()).getBitmap();
	}

	@Test
	public void calendarMarksTheRecordedDaysAndItsButtonsChangeTheMonth() throws Exception {
		DateSelectorView calendar = openCalendar();
		// The first month asked for must be DAY's, that is, the current one.
		assertEquals("RECV CMD_PB_REC_DATE_REQ year=" + DAY.getYear() + " month=" + DAY.getMonthValue(),
				dvr.log("RECV CMD_PB_REC_DATE_REQ").get(0));
		// White marks a recorded day and dark grey an empty one; day 4 has no recording.
		assertEquals(Color.WHITE, day(calendar, "3").getCurrentTextColor());
		assertEquals(Color.WHITE, day(calendar, "17").getCurrentTextColor());
		assertEquals(Color.DKGRAY, day(calendar, "4").getCurrentTextColor());

		calendar.findViewById(R.id.button_nextMonth).performClick();
		LocalDate next = DAY.plusMonths(1);
		dvr.awaitLog("RECV CMD_PB_REC_DATE_REQ year=" + next.getYear() + " month=" + next.getMonthValue());
		// The next month has no recordings, so day 3 turning grey shows that the new month's
		// answer was applied.
		waitUntil(() -> day(calendar, "3").getCurrentTextColor() == Color.DKGRAY, "the next month");
		assertEquals(next.getYear() + " / " + next.getMonthValue(),
				((TextView) calendar.findViewById(R.id.text_calendar_theMonth)).getText().toString());
		calendar.findViewById(R.id.button_prevMonth).performClick();
		waitUntil(() -> day(calendar, "3").getCurrentTextColor() == Color.WHITE, "the month back");
	}

	@Test
	public void timelineShowsTheRecordedSlotsAndPlaysTheChosenMinuteAndChannelWithItsSound() throws Exception {
		java.util.List<byte[]> written = pcmWritten();
		// --hn1000 asks for an HN1000 unit, which the tone check at the end needs.
		DateSelectorView calendar = openCalendar("--hn1000");
		Intent opened = pickDay3(calendar, R.id.dvrcalendar_button_time);
		dvr.awaitLog("RECV CMD_PB_REC_TIME_REQ year=" + DAY.getYear() + " month=" + DAY.getMonthValue() + " day=3");
		// 10-minute slots: channel 1 from 08:00 to 12:00, channel 2 from 11:00 to 13:00
		boolean[] ch1 = opened.getBooleanArrayExtra("hasdata 0"), ch2 = opened.getBooleanArrayExtra("hasdata 1");
		// A slot is minutes since midnight divided by ten: 08:00 gives 480 / 10 = 48, 12:00 gives
		// 72, so channel 1 fills 48 to 71; channel 2 fills 66 to 77 by the same sum.
		assertFalse(ch1[47]);
		assertTrue(ch1[48] && ch1[71]);
		assertFalse(ch1[72]);
		assertTrue(ch2[66] && ch2[77]);
		assertFalse(ch2[65] || ch2[78]);

		DVRTimeline timeline = Robolectric.buildActivity(DVRTimeline.class, opened).setup().get();
		// After channel 2 is chosen and next minute pressed once, the play request checked below
		// must say 12:01 with mask 2, the bit of channel 2.
		timeline.findViewById(R.id.timeline_bottom_selectedChannel).performClick();
		timeline.findViewById(R.id.time_ch_button2).performClick();
		timeline.findViewById(R.id.button_nextMinute).performClick();
		timeline.findViewById(R.id.timeline_bottom_button_save).performClick();
		DVRPBView pb = playFrom(calendar, opened, timeline);
		dvr.awaitLog("RECV CMD_PB_START_REQ");
		// The logged line is the failure message, so a mismatch shows what was sent.
		assertTrue(dvr.log("RECV CMD_PB_START_REQ").get(0),
				dvr.log("RECV CMD_PB_START_REQ").get(0).matches("RECV CMD_PB_START_REQ time=" + DAY + " 12:01:\\d\\d mask=2"));
		Bitmap blank = picture(pb, R.id.dvrplayer_dvrimage2);
		// The second image is watched because only channel 2 plays; its first Bitmap is kept so
		// the wait ends on a new picture.
		waitUntil(() -> picture(pb, R.id.dvrplayer_dvrimage2) != blank, "a played picture");
		// Sound is switched on only after a picture has played, and the first PCM written must
		// then be the tone.
		pb.findViewById(R.id.dvrpbview_btn_audio).performClick();
		assertTone(written);
	}

	@Test
	public void eventListNarrowsByChannelAndTimeAndPlaysTheChosenEvent() throws Exception {
		DateSelectorView calendar = openCalendar();
		Intent opened = pickDay3(calendar, R.id.dvrcalendar_button_event);
		// With no time filter set yet, the request spans the whole day.
		dvr.awaitLog("RECV CMD_PB_REC_EVENT_REQ from=" + DAY + " 00:00:00 to=" + DAY + " 23:59:59");
		EventListView events = Robolectric.buildActivity(EventListView.class, opened).setup().get();
		ListView rows = events.getListView();
		// Nine channel-1 motions and three channel-2 alarms make twelve rows, which arrive in two
		// answer packets.
		assertEquals(12, rows.getAdapter().getCount());

		events.findViewById(R.id.eventlist_bottom_selectedChannel).performClick();
		events.findViewById(R.id.event_ch_button2).performClick();
		assertEquals(3, rows.getAdapter().getCount());

		events.findViewById(R.id.eventlist_bottom_button_timeset).performClick();
		View window = shadowOf(events.getApplication()).getLatestPopupWindow().getContentView();
		// From the 00:00 start logged above, eleven hour steps and twenty minute steps give 11:20,
		// the start awaited next.
		for (int i = 0; i < 11; i++)
			window.findViewById(R.id.btn_start_hour_up).performClick();
		for (int i = 0; i < 20; i++)
			window.findViewById(R.id.btn_start_min_up).performClick();
		window.findViewById(R.id.time_select_ok).performClick();
		dvr.awaitLog("RECV CMD_PB_REC_EVENT_REQ from=" + DAY + " 11:20:00");
		waitUntil(() -> events.getListView().getAdapter().getCount() == 2, "the narrowed list");
		ListView narrowed = events.getListView();
		// A row reads as time, type and channel joined by tabs.
		assertEquals("11:30:00\tALARM\tCH2", narrowed.getAdapter().getItem(0));

		// A row view is built from the adapter and passed with position 0, since the list may not
		// have laid its children out.
		narrowed.performItemClick(narrowed.getAdapter().getView(0, null, narrowed), 0, 0);
		events.findViewById(R.id.eventlist_bottom_button_ok).performClick();
		playFrom(calendar, opened, events);
		dvr.awaitLog("RECV CMD_PB_START_REQ");
		// Playback must start at the chosen event's minute with channel 2's mask.
		assertTrue(dvr.log("RECV CMD_PB_START_REQ").get(0).matches("RECV CMD_PB_START_REQ time=" + DAY + " 11:30:\\d\\d mask=2"));
	}

	/** A CMD_PB_REC_TIME_RES packet with a MOTION event on channel 1 at each hour given. */
	private static byte[] eventPacket(int seq, int total, int... hours) {
		// A 10-byte header holds the event count at 4, the packet total at 6 and the sequence at
		// 8; each 22-byte event holds the hour at 6, the type's first letter at 12 and the channel
		// at 20, and every other field stays zero.
		ByteBuffer b = ByteBuffer.allocate(10 + 22 * hours.length);
		b.putShort(4, (short) hours.length).putShort(6, (short) total).putShort(8, (short) seq);
		for (int i = 0; i < hours.length; i++)
			b.putShort(10 + 22 * i + 6, (short) hours[i]).put(10 + 22 * i + 12, (byte) 'M').putShort(10 + 22 * i + 20, (short) 1);
		return b.array();
	}

	@Test
	public void anEventListOfAnotherMonthKeepsThatMonthAndItsRowsWhileAnAnswerComesIn() throws Exception {
		DateSelectorView calendar = openCalendar();
		calendar.findViewById(R.id.button_prevMonth).performClick();
		waitUntil(() -> calendar.findViewById(R.id.dvrcalendar_progressbar).getVisibility() == View.GONE, "the month before");
		Intent opened = pickDay3(calendar, R.id.dvrcalendar_button_event);
		// The event list must receive the month being shown, not the current one.
		assertEquals(DAY.minusMonths(1).getYear(), opened.getIntExtra("year", 0));
		assertEquals(DAY.minusMonths(1).getMonthValue(), opened.getIntExtra("month", 0));

		// ALL is picked between the packets of an answer: the list keeps the rows it decoded.
		EventListView events = Robolectric.buildActivity(EventListView.class, opened).setup().get();
		// 54 and 32 are the lengths of the two-event and one-event packets (10 + 22 per event);
		// their hours are 9, 10 and 11, so the single 08:30 row asserted below can only be the
		// server's own event from the month before.
		events.onResponseData(16693, eventPacket(0, 2, 9, 10), 54);
		events.onItemSelected(null, null, 0, 0);
		events.onResponseData(16693, eventPacket(1, 2, 11), 32);
		assertEquals(1, events.getListView().getAdapter().getCount());
		assertEquals("08:30:00\tMOTION\tCH1", events.getListView().getAdapter().getItem(0));
	}

	@Test
	public void playbackButtonsChangeWhatTheDvrSendsAndLeadToLiveAndSearch() throws Exception {
		DateSelectorView calendar = openCalendarFromAdd();
		Intent opened = pickDay3(calendar, R.id.dvrcalendar_button_time);
		DVRTimeline timeline = Robolectric.buildActivity(DVRTimeline.class, opened).setup().get();
		timeline.findViewById(R.id.button_prevMinute).performClick();
		timeline.findViewById(R.id.timeline_bottom_button_save).performClick();
		DVRPBView pb = playFrom(calendar, opened, timeline);
		Bitmap blank = picture(pb, R.id.dvrplayer_dvrimage1);
		waitUntil(() -> picture(pb, R.id.dvrplayer_dvrimage1) != blank, "a played picture");

		pb.findViewById(R.id.dvrpbview_btn_pause).performClick();
		dvr.awaitLog("RECV CMD_PB_CONTROL_REQ mode=0");
		// The sleep and the idle let frames sent before the pause arrive, so paused is the last
		// picture shown before stepping.
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Bitmap paused = picture(pb, R.id.dvrplayer_dvrimage1);
		// While paused, FF and REW step one frame.
		pb.findViewById(R.id.dvrpbview_btn_ff).performClick();
		waitUntil(() -> picture(pb, R.id.dvrplayer_dvrimage1) != paused, "the stepped frame");
		pb.findViewById(R.id.dvrpbview_btn_rew).performClick();
		pb.findViewById(R.id.dvrpbview_btn_play).performClick();
		pb.findViewById(R.id.dvrpbview_btn_ff).performClick();
		pb.findViewById(R.id.dvrpbview_btn_rew).performClick();
		dvr.awaitLog("RECV CMD_PB_CONTROL_REQ mode=2");
		// In order: pause (mode 0), step forward (3), step back (4), play (1), fast forward
		// raising the speed to 2, and rewind (2) keeping speed 2.
		assertEquals(java.util.List.of("RECV CMD_PB_CONTROL_REQ mode=0 speed=1", "RECV CMD_PB_CONTROL_REQ mode=3 speed=1",
				"RECV CMD_PB_CONTROL_REQ mode=4 speed=1", "RECV CMD_PB_CONTROL_REQ mode=1 speed=1",
				"RECV CMD_PB_CONTROL_REQ mode=1 speed=2", "RECV CMD_PB_CONTROL_REQ mode=2 speed=2"),
				dvr.log("RECV CMD_PB_CONTROL_REQ"));

		pb.findViewById(R.id.dvrpbview_btn_live).performClick();
		// Live opens on the connection just added, not on the older one.
		assertEquals(dvr.port, handBack(pb.getIntent(), pb, DVRView.class).getIntExtra("port", 0));
		// The playback screen is rebuilt from its own intent to try Search, its other way out.
		DVRPBView again = Robolectric.buildActivity(DVRPBView.class, pb.getIntent()).setup().get();
		dvr.awaitLog("RECV CMD_PB_START_REQ");
		again.findViewById(R.id.dvrpbview_btn_search).performClick();
		// Search from playback must end in the calendar that the list opens.
		handBack(again.getIntent(), again, DateSelectorView.class);
	}

	@Test
	public void anOldDvrOrAUserWithoutThePlaybackRightIsRefused() throws Exception {
		// Admin with rights 7 is refused only for the old version; after the restart, viewer with
		// rights 3 is refused for lacking the right.
		startDvr("--version", "1", "--user", "admin:1234:7", "--user", "viewer:pw:3");
		DVRView live = openLive("admin", "1234", dvr.port);
		waitUntil(app.dvr::isConnected, "live view");
		live.findViewById(R.id.dvrview_btn_search).performClick();
		// From live view the app shows the dialog text directly; from the editor the calendar
		// finishes, and the list opens MyDialog with the event name as msg.
		assertEquals("INVALID VERSION\nUpgrade DVR firmware", dialogText());
		DateSelectorView calendar = Robolectric.buildActivity(DateSelectorView.class,
				searchFromEditor("admin", "1234", dvr.port)).setup().get();
		assertEquals("DVR_EVENT_INVALID_VERSION", handBack(calendar.getIntent(), calendar, MyDialog.class).getStringExtra("msg"));

		// A second server replaces the first, and stop() closes only the one left in dvr.
		dvr.close();
		startDvr("--user", "viewer:pw:3");
		live = openLive("viewer", "pw", dvr.port);
		waitUntil(app.dvr::isConnected, "live view");
		live.findViewById(R.id.dvrview_btn_search).performClick();
		assertEquals("No Authority", dialogText());
		calendar = Robolectric.buildActivity(DateSelectorView.class, searchFromEditor("viewer", "pw", dvr.port)).setup().get();
		assertEquals("DVR_EVENT_NO_AUTHORITY", handBack(calendar.getIntent(), calendar, MyDialog.class).getStringExtra("msg"));
	}
}
