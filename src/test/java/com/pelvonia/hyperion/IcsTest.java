/*
 * Writes events to iCalendar text with IcsSerializer and opens .ics content through ACTION_VIEW
 * intents on TwitcalMain, checking what gets imported, deleted, held in the inbox or refused.
 * setUp moves the default zone to Asia/Tokyo before launching, and tearDown puts back the zone
 * captured when the instance was built. Times come from time(), which is local to that zone.
 * open() writes the bytes to a cache file, starts TwitcalMain on it and runs the main looper, so
 * the import has finished before the test reads the calendar or the files/inbox directory.
 */
package com.pelvonia.hyperion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.IcsSerializer;
import com.pelvonia.hyperion.calendar.IcsType;
import com.pelvonia.hyperion.calendar.RecurrenceRule;
import com.pelvonia.hyperion.calendar.TwitcalEvent;
import com.pelvonia.hyperion.client.TwitcalServer;
import com.pelvonia.hyperion.util.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/** iCalendar text written and read by the app, and .ics files opened with it. */
public class IcsTest extends AppTestCase {
	/**
	 * Captured when the test instance is built, before setUp changes the default, so tearDown can
	 * restore it.
	 */
	private final TimeZone _zone = TimeZone.getDefault();
	private CalendarManager _cm;

	@Before
	public void setUp() {
		// Away from UTC, so that local and UTC times differ.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		launch();
		_cm = CalendarManager.defaultCalendarManager();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(_zone);
	}

	private static long time(int aDay, int aHour, int aMinute) {
		// Month index 2 is March, since GregorianCalendar months start at 0. time(4, 10, 0) is 4
		// March 2030, 10:00 in the current zone.
		return new GregorianCalendar(2030, 2, aDay, aHour, aMinute).getTimeInMillis();
	}

	private TwitcalEvent create(String aSummary, long aStart, long aEnd, boolean aAllday, Object... aMore) {
		Map<String, Object> values = new HashMap<String, Object>();
		// Every event goes into the current calendar, which the import test also expects.
		values.put("calendar", _cm.currentCalendar().uid());
		values.put("summary", aSummary);
		values.put("dtstart", aStart);
		values.put("dtend", aEnd);
		values.put("allday", aAllday);
		// aMore holds key-value pairs, so it must have an even length.
		for (int i = 0; i < aMore.length; i += 2) {
			values.put((String)aMore[i], aMore[i + 1]);
		}
		// A null event makes updateEvent create the event.
		return _cm.updateEvent(null, values, 0);
	}

	/** Opens the text as a file from another app: ACTION_VIEW on TwitcalMain. */
	private void open(byte[] aText, String aName, String aType) throws Exception {
		// The file name matters: the same text is refused under notes.txt. A null aType leaves the
		// type unset.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), aName);
		FileUtil.writeContents(aText, file);
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), aType);
		Robolectric.buildActivity(TwitcalMain.class, intent).setup();
		// Runs the main thread's pending work so the import ends before the assertions.
		ShadowLooper.idleMainLooper();
	}

	private static String[] inbox() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "inbox").list();
	}

	private static String describe(TwitcalEvent aEvent) throws Exception {
		// One string covering every field the round trip must keep; Arrays.toString compares the
		// image bytes by content.
		return Arrays.asList(aEvent.calendar().uid(), aEvent.summary(), aEvent.location(), aEvent.desc(),
			aEvent.dtstart(), aEvent.dtend(), aEvent.allday(), aEvent.startDateArray(), aEvent.alarms(),
			aEvent.imageType(), Arrays.toString(aEvent.imageData())).toString();
	}

	@Test
	public void eventsWrittenAndOpenedAgainAreTheSame() throws Exception {
		Bitmap image = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.RED);
		RecurrenceRule weekly = new RecurrenceRule(RecurrenceRule.FREQ_WEEKLY);
		weekly.setUntil(time(25, 0, 0));
		// Weekly from 4 March 10:00 to 11:30, until 25 March: the 4th, 11th, 18th and 25th.
		TwitcalEvent repeated = create("Weekly", time(4, 10, 0), time(4, 11, 30), false,
			"recurrence_rule", weekly);
		_cm.removeEvent(repeated, time(11, 0, 0), CalendarManager.EventSaveOptionOnlyThis);
		// With the 11th removed, three start dates remain, each held as midnight of its day.
		assertEquals(Arrays.asList(time(4, 0, 0), time(18, 0, 0), time(25, 0, 0)), repeated.startDateArray());
		TwitcalEvent[] events = {
			create("Lunch, with; Ann\\Bob", time(4, 12, 0), time(4, 13, 30), false,
				"desc", "line 1\nline 2", "location", "東京駅 ".repeat(20), "alarms", Arrays.asList(600, 86400)),
			create("Holiday", time(6, 0, 0), time(8, 0, 0), true, "image", image),
			repeated
		};
		for (TwitcalEvent event : events) {
			String expected = describe(event);
			// Serialize, delete, confirm it is gone, reopen, then compare. The uid survives, so
			// the lookup finds the reimported event.
			byte[] text = IcsSerializer.icsStringFromEvent(event, IcsType.IcsTypeNormal);
			_cm.removeEvents(Arrays.asList(event), null);
			assertNull(_cm.eventByUid(event.uid()));
			open(text, "event.ics", null);
			assertEquals(expected, describe(_cm.eventByUid(event.uid())));
		}
		// Plain events are imported directly and leave nothing in the inbox.
		assertEquals(0, inbox().length);
	}

	@Test
	public void removeFormDeletesTheCopyAndFollowRequestWaits() throws Exception {
		TwitcalEvent event = create("Shared", time(4, 9, 0), time(4, 10, 0), false);
		// The "follower" form is not imported; it waits as <uid>.ics in the inbox.
		open(IcsSerializer.icsStringFromEvent(event, "follower"), "follow.ics", null);
		// A follow request is not imported; it waits in the inbox for the user.
		assertEquals(event.uid() + ".ics", inbox()[0]);
		// The remove form deletes the local copy, and the waiting inbox file goes with it.
		open(IcsSerializer.icsStringFromEvent(event, IcsType.IcsTypeRemove), "removed.ics", null);
		assertNull(_cm.eventByUid(event.uid()));
		assertEquals(0, inbox().length);
	}

	@Test
	public void openingAnIcsFileImportsItsEvent() throws Exception {
		// The "\\," becomes "\," in the text, an escaped comma. The line starting with two spaces
		// is a folded line: unfolding drops the line break and one space, giving "Team meeting,
		// every Tuesday". DTEND's TZID is quoted.
		String text = """
			BEGIN:VCALENDAR
			VERSION:2.0
			PRODID:-//Example//Hand written//EN
			BEGIN:VTIMEZONE
			TZID:Europe/Berlin
			BEGIN:STANDARD
			DTSTART:19701025T030000
			TZOFFSETFROM:+0200
			TZOFFSETTO:+0100
			END:STANDARD
			END:VTIMEZONE
			BEGIN:VEVENT
			UID:hand-1@example.com
			DTSTAMP:20300101T120000Z
			DTSTART;TZID=Europe/Berlin:20300305T090000
			DTEND;TZID="Europe/Berlin":20300305T103000
			SUMMARY:Team meeting\\, every
			  Tuesday
			DESCRIPTION;LANGUAGE=en:Agenda:\\n1. Budget
			RRULE:FREQ=WEEKLY;COUNT=3;BYDAY=TU
			BEGIN:VALARM
			ACTION:DISPLAY
			DESCRIPTION:Reminder
			TRIGGER:-PT15M
			END:VALARM
			END:VEVENT
			END:VCALENDAR
			""";
		// Line ends become CRLF, as iCalendar uses.
		open(text.replace("\n", "\r\n").getBytes(StandardCharsets.UTF_8), "meeting.ics", null);
		TwitcalEvent event = _cm.eventByUid("hand-1@example.com");
		assertNotNull(event);
		assertEquals(_cm.currentCalendar(), event.calendar());
		assertEquals("Team meeting, every Tuesday", event.summary());
		assertEquals("Agenda:\n1. Budget", event.desc());
		// Berlin 09:00 at +0100 is 08:00 UTC, which is 17:00 in Tokyo (+0900); 10:30 becomes
		// 18:30.
		assertEquals(Arrays.asList(time(5, 17, 0), time(5, 18, 30)), Arrays.asList(event.dtstart(), event.dtend()));
		// COUNT=3 on Tuesdays from Tuesday 5 March gives 5, 12 and 19 March.
		assertEquals(Arrays.asList(time(5, 0, 0), time(12, 0, 0), time(19, 0, 0)), event.startDateArray());
		// TRIGGER -PT15M becomes 900 seconds.
		assertEquals(Arrays.asList(900), event.alarms());
		assertEquals(0, inbox().length);
	}

	@Test
	public void importedRulesRepeatOnTheirDays() throws Exception {
		// first day, rule, the days it gives
		String[][] cases = {
			{"20300131", "FREQ=MONTHLY;COUNT=3", "[20300131, 20300331, 20300531]"},
			{"20280229", "FREQ=YEARLY;COUNT=2", "[20280229, 20320229]"},
			{"20280229", "FREQ=YEARLY;COUNT=2;BYMONTH=2", "[20280229, 20320229]"},
			{"20300312", "FREQ=MONTHLY;COUNT=3;BYDAY=2TU", "[20300312, 20300409, 20300514]"},
			{"20300329", "FREQ=MONTHLY;COUNT=3;BYDAY=-1FR", "[20300329, 20300426, 20300531]"},
			// every seven days from a Tuesday never meets a Monday
			{"20300305", "FREQ=DAILY;INTERVAL=7;COUNT=3;BYDAY=MO", "[20300305]"},
		};
		// Day strings are compared in the default zone, as the start dates are local midnights.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		for (int i = 0; i < cases.length; i++) {
			// Bare LF endings, no VERSION, and a date-only DTSTART. Each case gets its own UID so
			// earlier imports do not clash.
			open(("BEGIN:VCALENDAR\nBEGIN:VEVENT\nUID:rule" + i + "\nDTSTART;VALUE=DATE:" + cases[i][0]
				+ "\nRRULE:" + cases[i][1] + "\nEND:VEVENT\nEND:VCALENDAR\n").getBytes(StandardCharsets.UTF_8), "rule.ics", null);
			List<String> days = new ArrayList<String>();
			for (long day : _cm.eventByUid("rule" + i).startDateArray()) {
				days.add(format.format(new Date(day)));
			}
			// The rule is the failure message. For example, a monthly rule from 31 January skips
			// February and April, which have no 31st.
			assertEquals(cases[i][1], cases[i][2], days.toString());
		}
	}

	@Test
	public void textThatIsNotAnEventIsRefused() throws Exception {
		// Plain notes under an .ics name are not an event.
		open("Just some notes.\n".getBytes(StandardCharsets.UTF_8), "notes.ics", null);
		// A DTSTART that is not a date, sent as text/calendar under a file named content.
		open("BEGIN:VCALENDAR\nBEGIN:VEVENT\nUID:bad\nDTSTART:tomorrow\nEND:VEVENT\nEND:VCALENDAR\n"
			.getBytes(StandardCharsets.UTF_8), "content", "text/calendar");
		// Valid text, but a .txt name with no type is still refused.
		open("BEGIN:VCALENDAR\nBEGIN:VEVENT\nUID:other\nDTSTART:20300304\nEND:VEVENT\nEND:VCALENDAR\n"
			.getBytes(StandardCharsets.UTF_8), "notes.txt", null);
		assertNull(_cm.eventByUid("bad"));
		assertNull(_cm.eventByUid("other"));
		assertEquals(0, inbox().length);
	}

	@Test
	public void aFileThatCannotBeReadEndsTheImport() {
		// Never written, so opening it cannot read anything.
		File gone = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.ics");
		Robolectric.buildActivity(TwitcalMain.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(gone))).setup();
		// The failed read ends the import, and no download is left running.
		assertFalse(TwitcalServer.defaultServer().isDownloading());
	}
}
