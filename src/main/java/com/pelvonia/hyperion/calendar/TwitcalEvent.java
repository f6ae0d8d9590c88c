/*
 * Models one calendar event: its start and end times, text fields, an optional image kept as a
 * file named after the uid, a recurrence rule with excluded dates, alarms and reminders, and a
 * lazily created EventSyncData that holds the sharing and sync fields. The static part must be set
 * up first: initialize stores the Context used for resource strings and fills the image-type map
 * that isSupportedImageType and setImageData read. The day count and the list of occurrence start
 * dates are computed on first use and cached. Setters that change start, end, rule or exclusions
 * reset these caches. The occurrence dates then drive notification scheduling, range overlap tests
 * and the per-day time labels.
 */
package com.pelvonia.hyperion.calendar;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.format.DateFormat;
import android.util.Log;

import com.pelvonia.hyperion.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TwitcalEvent implements Cloneable {
	 /**
	  * Used when writing RRULE UNTIL and EXDATE values: the date-only form for all-day events, the
	  * local date-time form for EXDATE, and the form with a literal Z, which is only correct
	  * because the caller formats a UTC Calendar with it.
	  */
	 private static final String DATE_FORMAT = "yyyyMMdd";
	    private static final String DATE_TIME_FORMAT = "yyyyMMdd'T'kkmmss";
	    private static final String UTC_DATE_TIME_FORMAT = "yyyyMMdd'T'kkmmss'Z'";

	    /**
	     * Shared by every instance and set only by initialize; every method that reads resource
	     * strings throws NullPointerException until initialize has run.
	     */
	    private static Context _context;
	    // Icon image size
	    private static int ICON_SIZE = 86;
	    private static final int MAX_IMAGE_WIDTH = 1024;
	    private static final int MAX_IMAGE_HEIGHT = 1024;

	    // image types
	    public static final String IMAGE_JPEG = "jpg";
	    public static final String IMAGE_PNG = "png";
	    public static final String IMAGE_GIF = "gif";
	    public static final String IMAGE_UNKNOWN = "unkown";
	    public static final String IMAGE_TYPE = "image_type";
	    public static final float IMAGE_ASPECTS = 1.0f;

	    // event object keys.
	    public static final String DTSTART = "dtstart";
	    public static final String DTEND = "dtend";
	    public static final String DTSTAMP = "dtstamp";
	    public static final String ALLDAY = "allday";
	    public static final String DESC = "desc";
	    public static final String VENUE = "venue";
	    public static final String IMAGE = "image";
	    public static final String IMAGE_FILE = "imageFile";
	    public static final String LOCATION = "location";
	    public static final String RECIPIENTS = "recipients";
	    public static final String SUMMARY = "summary";
	    public static final String CALENDAR = "calendar";
	    public static final String FROM = "_from";
	    public static final String UID = "uid";
	    public static final String TWITTER_NAME = "twitter_name";
	    public static final String UNSEEN = "unseen";
	    public static final String SYNC_ID = "sync_id";
	    public static final String LAST_SHARED = "last_shared";
	    public static final String RSVP = "rsvp";
	    public static final String LAST_TWITTERED = "last_twittered";
	    public static final String TWEET = "tweet";
	    public static final String SYNC_DATA = "sync_data";
	    public static final String RECURRING_EVENT_ID = "recur_event_id";
	    public static final String ORIGINAL_START_TIME = "org_start_time";
	    public static final String ALARMS = "alarms";
	    public static final String RECURRENCE_RULE = "recurrence_rule";
	    public static final String RECUR_EXDATE = "recur_exdate";
	    public static final String START_DATE = "start_date";
	    public static final String RECUR_UNTIL = "recur_until";
	    public static final String RECUR_FREQ = "recur_freq";
	    public static final String ENNOTE_ID = "ennote_id";

	    /**
	     * Maps lowercase file extensions to the extension used on disk, so "jpeg" and "jpg" both
	     * store as "jpg"; it stays empty until initialize fills it, and until then every type
	     * counts as unsupported.
	     */
	    private static final Map<String, String> _imageTypeDict = new HashMap<String, String>();

	    private static final String TAG = "SnapCal.Event";

	    //
	    // static method
	    //

	    public static void initialize(Context context) {
	        // Calling this again is harmless because put overwrites the same four keys, but the
	        // stored Context is replaced.
	        _context = context;
	        _imageTypeDict.put("jpg", "jpg");
	        _imageTypeDict.put("jpeg", "jpg");
	        _imageTypeDict.put("png", "png");
	        _imageTypeDict.put("gif", "gif");
	    }

	    @SuppressLint("DefaultLocale")
	    public static boolean isSupportedImageType(String type) {
	        // Lowercases the type before the lookup, so "JPEG" and "Png" count as supported; a
	        // null type throws NullPointerException.
	        return _imageTypeDict.containsKey(type.toLowerCase());
	    }

	    /**
	     * The alarm is a lead time in seconds, and each range rounds up to the next whole unit; 0
	     * means at the event start, and any value up to 60 gets the single-minute string.
	     */
	    public static String localizedAlarmDescription(int alarm) {
	        Resources resources = _context.getResources();
	        if (alarm == 0) {
	            return resources.getString(R.string.Ondateofevent);
	        } else if (alarm <= 60) {
	            return resources.getString(R.string._minutebefore);
	        } else if (alarm <= 3540) { // sec to minute
	            // Rounds up to whole minutes: 90 seconds gives (89 / 60) + 1 = 2 minutes, and 3540
	            // gives 59.
	            return resources
	                    .getString(R.string._minutesbefore, (alarm - 1) / 60 + 1);
	        } else if (alarm <= 3600) {
	            return resources.getString(R.string._hourbefore);
	        } else if (alarm <= 82800) { // sec to hour
	            // Rounds up to whole hours: 3601 seconds gives (3600 / 3600) + 1 = 2 hours, and
	            // 7200 also gives 2.
	            return resources
	                    .getString(R.string._hoursbefore, (alarm - 1) / 3600 + 1);
	        } else if (alarm <= 86400) {
	            return resources.getString(R.string._daybefore);
	        } else { // in day
	            // Rounds up to whole days: 86401 seconds gives 2 days, and 172800 gives (172799 /
	            // 86400) + 1 = 2.
	            return resources.getString(R.string._daysbefore, (alarm - 1) / 86400 + 1);
	        }
	    }

	    /**
	     * Joins the descriptions with a bare comma and no space; an empty list returns an empty
	     * string.
	     */
	    public static String localizedAlarmsDescription(List<Integer> alarms) {
	        StringBuilder sb = new StringBuilder();
	        for (int item : alarms) {
	            if (sb.length() > 0) {
	                sb.append(',');
	            }
	            sb.append(localizedAlarmDescription(item));
	        }
	        return sb.toString();
	    }

	    /**
	     * Return ISO 8601-formatted duration string
	     */
	    public static String durationWithSec(int interval) {
	        // Zero needs its own case, because otherwise only "P" would be produced, with no unit
	        // at all.
	        if (interval == 0) {
	            return "PT0S";
	        }
	        StringBuilder sb = new StringBuilder(16);
	        if (interval < 0) {
	            sb.append("-P");
	            interval = -interval;
	        } else {
	            sb.append('P');
	        }

	        // Each unit strips its share from interval with %, so the parts add back to the input;
	        // 90061 seconds becomes 1 day, 3661, 1 hour, 61, 1 minute, 1, and the result is
	        // "P1DT1H1M1S".
	        if (interval > 86400) {
	            sb.append(interval / 86400);
	            sb.append('D');
	            interval %= 86400;
	        }

	        if (interval > 0) {
	            sb.append('T');
	            if (interval > 3600) {
	                sb.append(interval / 3600);
	                sb.append('H');
	                interval %= 3600;
	            }
	            if (interval > 60) {
	                sb.append(interval / 60);
	                sb.append('M');
	                interval %= 60;
	            }
	            if (interval > 0) {
	                sb.append(interval);
	                sb.append('S');
	            }
	        }

	        return sb.toString();
	    }

	    /**
	     * Parses the inverse form, an optional sign, 'P', then number-unit pairs with W, D, H, M
	     * or S and an optional 'T' separator, and returns seconds; any malformed input returns 0
	     * instead of throwing.
	     */
	    public static int secWithDuration(String duration) {
	        int imax = duration.length();
	        if (imax < 1) {
	            return 0;
	        }
	        boolean isMinus = false;
	        // m is the index of the first character after 'P': 2 when a sign comes first and 1
	        // otherwise, so start points at the first digit in both cases.
	        int m = 2;
	        char ch = duration.charAt(0);
	        if (ch == '+') {
	            if (1 >= imax) return 0;
	            ch = duration.charAt(1);
	        }
	        else if (ch == '-') {
	            if (1 >= imax) return 0;
	            ch = duration.charAt(1);
	            isMinus = true;
	        }
	        else {
	            m = 1;
	        }

	        // Both a missing 'P' and a lone sign end here with 0, so "5M" or "-" are treated like
	        // an empty string.
	        if (ch != 'P') {
	            return 0;
	        }

	        // start index of the current number
	        int start = m;
	        int interval = 0;
	        int n = 1;
	        // Digits are skipped until a unit letter is reached, and then the text between start
	        // and that letter is parsed as the number for that unit; "-P1DT2H" adds 1 * 86400 and
	        // 2 * 3600 and returns -93600.
	        for (; m < imax; m++) {
	            ch = duration.charAt(m);
	            if ('0' <= ch && ch <= '9') {
	                continue;
	            }
	            switch (ch) {
	            case 'W':
	                n = 604800;
	                break;
	            case 'D':
	                n = 86400;
	                break;
	            case 'H':
	                n = 3600;
	                break;
	            case 'M':
	                n = 60;
	                break;
	            case 'S':
	                n = 1;
	                break;
	            case 'T':
	                break;
	            default:
	                // invalid spec
	                return 0;
	            }
	            // 'T' only separates the date and time parts and carries no number; a unit letter
	            // with no digits before it, such as "PD", makes parseInt fail and returns 0.
	            if (ch != 'T') {
	                String s = duration.substring(start, m);
	                try {
	                    interval += Integer.parseInt(s) * n;
	                }
	                catch (NumberFormatException e) {
	                    // invalid duration string
	                    return 0;
	                }
	            }
	            // Moves start past the letter just handled, so the next number begins right after
	            // it.
	            start = m + 1;
	        }
	        // Digits after the last unit letter are never parsed, so "P5" yields 0.
	        return isMinus ? -interval : interval;
	    }

	    //
	    // members
	    //

	    private String _uid;
	    private long _dtstamp;
	    private long _dtstart;
	    private long _dtend;
	    private boolean _allday;
	    private String _desc;
	    private String _location;
	    private String _summary;
	    private TwitcalCalendar _calendar;
	    private String _from;
	    private String _twitter_name;
	    private boolean _unseen;
	    private String _ennoteId;
	    /**
	     * Holds the sharing and sync fields; the getters below return 0 or null while it is
	     * absent, and each setter creates it on demand.
	     */
	    private EventSyncData _syncData;
	    // extra data
	    private String _image_type;
	    private String _rsvp;
	    private String _venue;

	    /**
	     * A soft reference, so the scaled icon can be reclaimed under memory pressure; icon()
	     * rebuilds it from the image file when that happens.
	     */
	    private SoftReference<Bitmap> _icon;
	    // computed data for cached
	    private int _eventDayCount;
	    /**
	     * Cached occurrence dates; null means stale, and startDateArray rebuilds the list on the
	     * next call.
	     */
	    private List<Long> _startDateArray;
	    // recurrence
	    private RecurrenceRule _recurrenceRule;
	    /**
	     * Dates removed from the recurrence; startDateArray drops an occurrence only when its date
	     * equals one of these values exactly.
	     */
	    private List<Long> _recur_exdate;

	    /**
	     * super.clone copies every field, and then the mutable lists, the sync data and the rule
	     * are copied again so edits to the clone leave the original alone; the calendar and the
	     * icon reference stay shared with the original.
	     */
	    @Override
	    public Object clone() {
	        try {
	            TwitcalEvent obj = (TwitcalEvent) super.clone();
	            if (_recur_exdate != null) {
	                obj._recur_exdate = new ArrayList<Long>(_recur_exdate);
	            }
	            if (_syncData != null) {
	                obj._syncData = (EventSyncData) _syncData.clone();
	            }
	            if (_recurrenceRule != null) {
	                obj._recurrenceRule = (RecurrenceRule) _recurrenceRule.clone();
	            }
	            if (_startDateArray != null) {
	                obj._startDateArray = new ArrayList<Long>(_startDateArray);
	            }
	            return obj;
	        } catch (CloneNotSupportedException e) {
	        }
	        // Reached only if super.clone throws, which the Cloneable declaration on this class
	        // rules out.
	        return null;
	    }

	    public final String desc() {
	        return _desc;
	    }

	    public void setDesc(String desc) {
	        // Empty strings are stored as null, so callers only need a null check to know the
	        // field is unset; the other text setters with this test do the same.
	        _desc = desc == null || desc.length() == 0 ? null : desc;
	    }

	    public final long dtend() {
	        return _dtend;
	    }

	    public void setDtend(long dtend) {
	        // The end time feeds the day count and the occurrence list, so both caches are cleared
	        // and rebuilt when next needed.
	        _dtend = dtend;
	        _eventDayCount = 0;
	        _startDateArray = null;
	    }

	    public final String location() {
	        return _location;
	    }

	    public void setLocation(String location) {
	        _location = location == null || location.length() == 0 ? null : location;
	    }

	    public final long dtstart() {
	        return _dtstart;
	    }

	    public void setDtstart(long dtstart) {
	        _dtstart = dtstart;
	        _eventDayCount = 0;
	        _startDateArray = null;
	    }

	    public final String summary() {
	        return _summary;
	    }

	    public void setSummary(String summary) {
	        _summary = summary == null || summary.length() == 0 ? null : summary;
	    }

	    public final String uid() {
	        return _uid;
	    }

	    public void setUid(String uid) {
	        _uid = uid;
	    }

	    public long dtstamp() {
	        return _dtstamp;
	    }

	    public void setDtstamp(long dtstamp) {
	        _dtstamp = dtstamp;
	    }

	    public boolean allday() {
	        return _allday;
	    }

	    public void setAllday(boolean allday) {
	        // Only the day count is reset here; the cached start dates are kept because this flag
	        // does not change them.
	        _allday = allday;
	        _eventDayCount = 0;
	    }

	    public TwitcalCalendar calendar() {
	        return _calendar;
	    }

	    public void setCalendar(TwitcalCalendar calendar) {
	        _calendar = calendar;
	    }

	    public final String from() {
	        return _from;
	    }

	    public void setFrom(String from) {
	        _from = from == null || from.length() == 0 ? null : from;
	    }

	    public final String twitterName() {
	        return _twitter_name;
	    }

	    public void setTwitterName(String twitterName) {
	        _twitter_name = twitterName == null || twitterName.length() == 0 ? null
	                : twitterName;
	    }

	    public final boolean unseen() {
	        return _unseen;
	    }

	    public void setUnseen(boolean unseen) {
	        _unseen = unseen;
	    }

	    public final EventSyncData syncData() {
	        return _syncData;
	    }

	    public void setSyncData(EventSyncData data) {
	        _syncData = data;
	    }

	    public final int recipientCount() {
	        return _syncData == null ? 0 : _syncData.recipientCount();
	    }

	    public final List<String> recipients() {
	        return _syncData == null ? null : _syncData.recipients();
	    }

	    public void setRecipients(Collection<String> recipients) {
	        if (_syncData == null) {
	            _syncData = new EventSyncData();
	        }
	        _syncData.setRecipients(recipients);
	    }

	    public final long lastShared() {
	        return _syncData == null ? 0 : _syncData._lastShared;
	    }

	    public void setLastShared(long lastShared) {
	        if (_syncData == null) {
	            _syncData = new EventSyncData();
	        }
	        _syncData._lastShared = lastShared;
	    }

	    public final String syncId() {
	        return _syncData == null ? null : _syncData._syncId;
	    }

	    public void setSyncId(String syncId) {
	        if (_syncData == null) {
	            _syncData = new EventSyncData();
	        }
	        _syncData._syncId = syncId;
	    }

	    public final long lastSync() {
	        return _syncData == null ? 0 : _syncData._lastSync;
	    }

	    public void setLastSync(long lastSync) {
	        if (_syncData == null) {
	            _syncData = new EventSyncData();
	        }
	        _syncData._lastSync = lastSync;
	    }

	    public final String tweet() {
	        return _syncData == null ? null : _syncData._tweet;
	    }

	    public void setTweet(String tweet) {
	        if (_syncData == null) {
	            _syncData = new EventSyncData();
	        }
	        _syncData._tweet = tweet == null || tweet.length() == 0 ? null : tweet;
	    }

	    public final long lastTwittered() {
	        return _syncData == null ? 0 : _syncData._lastTwittered;
	    }

	    public void setLastTwittered(long lastTwittered) {
	        if (_syncData == null) {
	            _syncData = new EventSyncData();
	        }
	        _syncData._lastTwittered = lastTwittered;
	    }

	    public final String ennoteId() {
	        return _ennoteId;
	    }

	    public void setEnnoteId(String id) {
	        _ennoteId = id;
	    }

	    public final long lastSaved() {
	        return _syncData == null ? 0 : _syncData._lastSaved;
	    }

	    public void setLastSaved(long lastSaved) {
	        if (_syncData == null) {
	            _syncData = new EventSyncData();
	        }
	        _syncData._lastSaved = lastSaved;
	    }

	    public final String fbId() {
	        return _syncData == null ? null : _syncData._fbId;
	    }

	    public void setFbId(String fbId) {
	        if (_syncData == null) {
	            _syncData = new EventSyncData();
	        }
	        _syncData._fbId = fbId;
	    }
	    
	    public final long lastUpdated() {
	        return _syncData == null ? 0 : _syncData._lastUpdated;
	    }

	    public void setLastUpdated(long lastUpdated) {
	        if (_syncData == null) {
	            _syncData = new EventSyncData();
	        }
	        _syncData._lastUpdated = lastUpdated;
	    }

	    public final long androidId() {
	        return _syncData == null ? 0 : _syncData._androidId;
	    }

	    public void setAndroidId(long id) {
	        if (_syncData == null) {
	            _syncData = new EventSyncData();
	        }
	        _syncData._androidId = id;
	    }

	    /**
	     * Return reminders, each formatted as "<minutes> <method>".
	     */
	    public List<String> reminders() {
	        // Returns the list object stored in the sync data, so changes made by the caller
	        // change this event's reminders.
	        return _syncData == null ? null : _syncData._reminders;
	    }

	    public void setReminders(List<String> reminders) {
	        if (_syncData == null) {
	            _syncData = new EventSyncData();
	        }
	        if (reminders == null || reminders.size() <= 0) {
	            _syncData._reminders = null;
	        } else {
	            // Stores the caller's list itself rather than a copy, while an empty list is
	            // stored as null.
	            _syncData._reminders = reminders;
	        }
	    }

	    public final String recurringEventId() {
	        return _syncData == null ? null : _syncData._recurringEvent;
	    }

	    public void setRecurringEventId(String id) {
	        if (_syncData == null) {
	            _syncData = new EventSyncData();
	        }
	        _syncData._recurringEvent = id;
	    }

	    public final long originalStartTime() {
	        return _syncData == null ? 0 : _syncData._originalStart;
	    }

	    public final String formatOriginalStartTime() {
	        return formatOriginalStartTime(originalStartTime());
	    }

	    public final String formatOriginalStartTime(long time) {
	        // All-day values are formatted as a date in the default time zone, and timed values
	        // are formatted in UTC with a Z suffix.
	        if (_allday) {
	            return DateFormat.format("yyyy-MM-dd", time).toString();
	        } else {
	            Calendar cal = CalendarProfile.utcCalendar();
	            cal.setTimeInMillis(time);
	            return DateFormat.format("yyyy-MM-dd'T'kk:mm:ss'Z'", cal).toString();
	        }
	    }

	    public void setOriginalStartTime(long time) {
	        if (_syncData == null) {
	            _syncData = new EventSyncData();
	        }
	        _syncData._originalStart = time;
	    }

	    /**
	     * Groups the "<minutes> <method>" strings by lead time in seconds, e.g. ["10 email", "10
	     * alert"] becomes {600: ["alert", "email"]}; entries that do not split into exactly two
	     * tokens are skipped, and a minute token that is not a number throws
	     * NumberFormatException.
	     */
	    @SuppressLint("UseSparseArrays")
	    public Map<Integer, List<String>> remindersDict() {
	        List<String> reminders = reminders();
	        if (reminders == null || reminders.size() == 0) {
	            return null;
	        }

	        Map<Integer, List<String>> dict = new HashMap<Integer, List<String>>(5);
	        for (String item : reminders) {
	            String[] tokens = item.split(" ");
	            if (tokens.length == 2) {
	                String mins = tokens[0];
	                String method = tokens[1];
	                // Minutes are turned into seconds so the keys use the same unit as alarms().
	                int key = Integer.parseInt(mins) * 60;
	                List<String> val = dict.get(key);
	                if (val == null) {
	                    val = new ArrayList<String>(2);
	                    dict.put(key, val);
	                }
	                val.add(method);
	                // Sorting after each add keeps every method list in alphabetical order,
	                // whatever the order of the input.
	                Collections.sort(val);
	            }
	        }
	        return dict;
	    }

	    /**
	     * Rebuilds the reminder strings from a map keyed by seconds: {600: ["alert", "email"], 60:
	     * ["popup"]} gives ["1 popup", "10 alert", "10 email"].
	     */
	    public void setRemindersWithDict(Map<Integer, List<String>> remindersDict) {
	        int n = remindersDict.size();
	        if (n == 0) {
	            setReminders(null);
	        } else {
	            List<String> reminders = new ArrayList<String>(n);
	            Integer[] array = new Integer[0];
	            array = remindersDict.keySet().toArray(array);
	            // Sorting the keys ascending puts the shortest lead times first, so they are the
	            // ones kept when the limit below is reached.
	            Arrays.sort(array);
	            int i = 0;
	            for (int key : array) {
	                // n is reused here for whole minutes; integer division drops any leftover
	                // seconds, so a key of 90 writes "1".
	                n = key / 60;
	                for (String item : remindersDict.get(key)) {
	                    reminders.add(String.valueOf(n) + " " + item);
	                    i++;
	                    // No more than five reminders are kept; the outer check ends the loop over
	                    // keys once the inner loop has hit the limit.
	                    if (i >= 5) {
	                        break;
	                    }
	                }
	                if (i >= 5) {
	                    break;
	                }
	            }
	            setReminders(reminders);
	        }
	    }

	    public final List<Integer> alarms() {
	        return _syncData == null ? null : _syncData._alarms;
	    }

	    public void setAlarms(List<Integer> alarms) {
	        if (_syncData == null) {
	            _syncData = new EventSyncData();
	        }
	        if (alarms == null || alarms.size() == 0) {
	            _syncData._alarms = null;
	        } else {
	            // Unlike setReminders, this copies the list, so later changes by the caller have
	            // no effect.
	            _syncData._alarms = new ArrayList<Integer>(alarms);
	        }
	    }

	    public final int alarmDefaults() {
	        return _syncData == null ? 0 : _syncData._alarmDefaults;
	    }

	    public void setAlarmDefaults(int alarmDefaults) {
	        if (_syncData == null) {
	            _syncData = new EventSyncData();
	        }
	        _syncData._alarmDefaults = alarmDefaults;
	    }

	    /**
	     * interval is the offset in milliseconds from the occurrence date to the firing time. A
	     * value of 0 or more means the alarm fires on the event's own day, so the text reads
	     * "Today"; a value down to one day earlier reads "Tomorrow"; anything earlier shows the
	     * full date and time.
	     */
	    private String alarmBodyWithDtstart(long dtstart, int alarm, long interval) {
	        Resources resources = _context.getResources();
	        StringBuilder sb = new StringBuilder();

	        if (interval >= -24 * 3600 * 1000) { // upto a day in the future
	            sb.append(resources.getString(interval >= 0 ? R.string.Today
	                    : R.string.Tomorrow));
	            sb.append(' ');
	            sb.append(CalendarProfile.startTimeStringFromDate(dtstart));
	        } else {
	            sb.append(CalendarProfile.shortDateTimeStringFromDate(dtstart));
	        }
	        sb.append(" - ").append(localizedAlarmDescription(alarm));

	        return sb.toString();
	    }

	    public RecurrenceRule recurrenceRule() {
	        return _recurrenceRule;
	    }

	    public void setRecurrenceRule(RecurrenceRule recurrenceRule) {
	        _recurrenceRule = recurrenceRule;
	        _startDateArray = null;
	    }

	    public void setUntil(long until) {
	        // A recurrence rule must be set first; with a null rule this throws
	        // NullPointerException.
	        _recurrenceRule.setUntil(until);
	        _startDateArray = null;
	    }

	    /**
	     * Builds the RRULE value without the "RRULE:" prefix, e.g.
	     * "FREQ=<frequency()>;COUNT=10;INTERVAL=2" for a rule with count 10 and interval 2.
	     */
	    public String rrule() {
	        if (_recurrenceRule == null) {
	            return null;
	        } else {
	            StringBuilder builder = new StringBuilder("FREQ=");
	            builder.append(_recurrenceRule.frequency());
	            long until = _recurrenceRule.until();
	            // UNTIL and COUNT are mutually exclusive here, and UNTIL wins; a count of 1 or
	            // less writes no COUNT part.
	            if (until != 0) {
	                builder.append(";UNTIL=");
	                if (allday()) {
	                    builder.append(DateFormat.format(DATE_FORMAT, until));
	                } else {
	                    Calendar cal = CalendarProfile.utcCalendar();
	                    cal.setTimeInMillis(until);
	                    builder.append(DateFormat.format(UTC_DATE_TIME_FORMAT, cal));
	                }
	            } else if (_recurrenceRule.count() > 1) {
	                builder.append(";COUNT=").append(_recurrenceRule.count());
	            }
	            int interval = _recurrenceRule.interval();
	            if (interval > 1) {
	                builder.append(";INTERVAL=").append(interval);
	            }
	            RecurrenceRule.ByDay byDay = _recurrenceRule.byDay();
	            if (byDay != null) {
	                builder.append(";BYDAY=").append(byDay.BYDAYString());
	            }
	            List<Integer> byMonths = _recurrenceRule.byMonths();
	            if (byMonths != null) {
	                if (byMonths.size() > 0) {
	                    builder.append(";BYMONTH=");
	                    StringBuilder sb = new StringBuilder();
	                    for (int item : byMonths) {
	                        if (sb.length() > 0) {
	                            sb.append(',');
	                        }
	                        sb.append(item);
	                    }
	                    builder.append(sb.toString());
	                }
	            }
	            // A WKST part is written only when the week start differs from the value 1.
	            if (_recurrenceRule.wkst() != 1) {
	                builder.append(";WKST=").append(_recurrenceRule.WKSTString());
	            }
	            return builder.toString();
	        }
	    }

	    public List<Long> recurExdate() {
	        return _recur_exdate;
	    }

	    public void setRecurExdate(Collection<Long> dates) {
	        // The existing list is cleared and reused, and a null argument leaves it empty rather
	        // than null; the occurrence cache is cleared in both cases.
	        if (_recur_exdate == null) {
	            _recur_exdate = new ArrayList<Long>();
	        } else {
	            _recur_exdate.clear();
	        }
	        if (dates != null) {
	            _recur_exdate.addAll(dates);
	        }
	        _startDateArray = null;
	    }

	    /**
	     * Appends the excluded dates, comma-separated, to the caller's builder and returns that
	     * same builder for chaining; with no exclusions nothing is appended.
	     */
	    public StringBuilder appendExdates(StringBuilder builder) {
	        if (_recur_exdate != null && _recur_exdate.size() > 0) {
	            for (int i = 0; i < _recur_exdate.size(); i++) {
	                long exdate = _recur_exdate.get(i);
	                if (i > 0) {
	                    builder.append(',');
	                }
	                if (allday()) {
	                    builder.append(DateFormat.format(DATE_FORMAT, exdate));
	                } else {
	                    // For timed events each excluded date gets the event's start time of day,
	                    // formatted in local time with no Z suffix.
	                    exdate = startTimeForStartDate(exdate);
	                    builder.append(DateFormat.format(DATE_TIME_FORMAT, exdate));
	                }
	            }
	        }
	        return builder;
	    }

	    public String imageType() {
	        return _image_type;
	    }

	    public void setImageType(String type) {
	        _image_type = type == null || type.length() == 0 ? null : type;
	    }

	    public String rsvp() {
	        return _rsvp;
	    }

	    public void setRsvp(String rsvp) {
	        _rsvp = rsvp;
	    }

	    public String venue() {
	        return _venue;
	    }

	    public void setVenue(String venue) {
	        _venue = venue;
	    }

	    public void prepareForDeletion() {
	        // imageFile() is null when no image type is set, so an event without an image does
	        // nothing here.
	        File file = imageFile();
	        if (file != null) {
	            file.delete(); // simply remove it.
	        }
	    }

	    /**
	     * Load a bitmap from the specified file name.
	     */
	    public static Bitmap loadBitmap(String fileName) {
	        // Decodes in two passes: the first reads only the dimensions, and the second decodes
	        // with a power-of-two sample size so that the result fits within 1024 by 1024.
	        Bitmap bitmap = null;

	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        BitmapFactory.decodeFile(fileName, options);
	        int width = options.outWidth;
	        int height = options.outHeight;
	        // The bounds pass reports negative dimensions when the file cannot be decoded, and
	        // then null is returned with no second pass.
	        if (width < 0 || height < 0) {
	            return null;
	        }
	        // Find the correct scale value. It should be the power of 2.
	        int scale = 2;
	        // scale starts at 2, so even a small image is decoded at half size; a 3000 by 2000
	        // image fails at 2 (1500 > 1024), passes at 4 (750 by 500), and is decoded at about
	        // 750 by 500.
	        while ((width / scale > MAX_IMAGE_WIDTH)
	                || (height / scale > MAX_IMAGE_HEIGHT)) {
	            scale *= 2;
	        }
	        options.inJustDecodeBounds = false;
	        options.inSampleSize = scale;
	        bitmap = BitmapFactory.decodeFile(fileName, options);

	        return bitmap;
	    }

	    public static Bitmap loadBitmap(Uri uri, ContentResolver resolver)
	            throws IOException {
	        Bitmap bitmap = null;

	        // Same two-pass decode as the file version, for content URIs.
	        InputStream stream = resolver.openInputStream(uri);
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        BitmapFactory.decodeStream(stream, null, options);
	        stream.close();

	        int width = options.outWidth;
	        int height = options.outHeight;
	        if (width < 0 || height < 0) {
	            return null;
	        }
	        // Find the correct scale value. It should be the power of 2.
	        int scale = 2;
	        while ((width / scale > MAX_IMAGE_WIDTH)
	                || (height / scale > MAX_IMAGE_HEIGHT)) {
	            scale *= 2;
	        }
	        options.inJustDecodeBounds = false;
	        options.inSampleSize = scale;
	        // The first stream was used up by the bounds pass, so the URI is opened again for the
	        // real decode.
	        stream = resolver.openInputStream(uri);

	        try {
	            bitmap = BitmapFactory.decodeStream(stream, null, options);
	        } finally {
	            stream.close();
	        }

	        return bitmap;
	    }

	    /**
	     * Same two-pass decode on an in-memory array; both passes read the whole array.
	     */
	    public static Bitmap loadBitmap(byte[] data) {
	        Bitmap bitmap = null;

	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        BitmapFactory.decodeByteArray(data, 0, data.length, options);
	        int width = options.outWidth;
	        int height = options.outHeight;
	        if (width < 0 || height < 0) {
	            return null;
	        }
	        // Find the correct scale value. It should be the power of 2.
	        int scale = 2;
	        while ((width / scale > MAX_IMAGE_WIDTH)
	                || (height / scale > MAX_IMAGE_HEIGHT)) {
	            scale *= 2;
	        }
	        options.inJustDecodeBounds = false;
	        options.inSampleSize = scale;
	        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

	        return bitmap;
	    }

	    public Bitmap loadImage() {
	        if (_image_type == null) {
	            return null;
	        }
	        // Decodes the stored file at reduced size; _image_type decides the extension, and
	        // imageFile() is only reached when it is set.
	        return loadBitmap(imageFile().getAbsolutePath());
	    }

	    private Bitmap updateIcon(Bitmap originalIcon) {
	        // Scales so the longer side becomes ICON_SIZE and keeps the aspect ratio: 200 by 100
	        // gives 86 by 43, 100 by 200 gives 43 by 86, and a square gives 86 by 86.
	        float aspects = (float) originalIcon.getWidth()
	                / (float) originalIcon.getHeight();
	        int w, h;
	        if (IMAGE_ASPECTS > aspects) {
	            w = (int) (ICON_SIZE * aspects);
	            h = ICON_SIZE;
	        } else if (IMAGE_ASPECTS < aspects) {
	            h = (int) (ICON_SIZE / aspects);
	            w = ICON_SIZE;
	        } else {
	            w = h = ICON_SIZE;
	        }
	        Bitmap newIcon = Bitmap.createScaledBitmap(originalIcon, w, h, true); // isFiltered
	        _icon = new SoftReference<Bitmap>(newIcon);
	        return newIcon;
	    }

	    /**
	     * return event icon.
	     */
	    public Bitmap icon() {
	        if (_image_type == null) {
	            return null;
	        }
	        Bitmap icon = null;
	        // The icon is rebuilt from the file when the reference was never set, has been cleared
	        // by the garbage collector, or holds a recycled bitmap; it returns null when there is
	        // no image or the decode fails.
	        if (_icon == null || ((icon = _icon.get()) == null) || icon.isRecycled()) {
	            Bitmap bitmap = loadImage();
	            if (bitmap != null) {
	                icon = updateIcon(bitmap);
	                // Only the scaled copy is kept, and the full-size decode is freed at once,
	                // unless it already had the icon size and so is the icon itself.
	                if (icon != bitmap) bitmap.recycle();
	            }
	        }
	        return icon;
	    }

	    public void setImage(Bitmap bitmap) {
	        // The old icon is recycled and the old file deleted before the new image is written,
	        // so a failed save leaves no image rather than the previous one.
	        if (_icon != null) {
	            Bitmap icon = _icon.get();
	            if (icon != null) {
	                icon.recycle();
	            }
	        }
	        _icon = null;
	        if (_image_type != null) {
	            imageFile().delete();
	        }
	        if (bitmap == null) {
	            _image_type = null;
	        } else {
	            // The type must be set before imageFile() is called, because imageFile() returns
	            // null while the type is null; the file is named "<uid>.png".
	            _image_type = IMAGE_PNG;

	            try {
	                FileOutputStream stream = new FileOutputStream(imageFile());
	                // PNG is lossless, so Android ignores the quality value of 50. The caller's
	                // bitmap is then scaled into the new icon and is not recycled here.
	                bitmap.compress(Bitmap.CompressFormat.PNG, 50, stream);
	                stream.close();
	                // save as icon as well.
	                updateIcon(bitmap);
	            } catch (IOException e) {
	                // On a write failure the type is cleared, so imageFile(), icon() and
	                // imageData() treat the event as having no image.
	                _image_type = null;
	                Log.e(TAG, "failed to save image file", e);
	            }
	        }
	    }

	    /**
	     * Returns the notifications still to come for one occurrence. It returns null when there
	     * are no alarms or when startDate is not one of the occurrence dates, and an empty list
	     * when every alarm time has already passed.
	     */
	    public List<AlarmInfo> localNotificationsOnStartDate(long startDate) {
	        /*
	         * For recurrent event, it is assumed that days between dtstart and
	         * actual date are unchanged.
	         */
	        List<Integer> alarms = alarms();
	        if (alarms == null || alarms.size() == 0) {
	            return null;
	        }
	        if (!startDateArray().contains(startDate)) {
	            // not scheduled on the date.
	            return null;
	        }

	        long now = System.currentTimeMillis();
	        // Offset of the start time from startDate(); it is reused for every occurrence, so
	        // each occurrence is assumed to keep that time of day.
	        long timeFromToday = _dtstart - startDate();
	        List<AlarmInfo> notifications = new ArrayList<AlarmInfo>(alarms.size());

	        for (int alarm : alarms) {
	            // alarm is in seconds and is converted to milliseconds. Example: with an offset of
	            // 10 hours and an alarm of 900 seconds, interval is 9 h 45 min, and the
	            // notification fires 9 h 45 min after startDate.
	            long interval = timeFromToday - alarm * 1000;
	            long when = interval + startDate;
	            // Alarms whose time has passed are dropped, so calling this again later returns
	            // fewer entries.
	            if (now < when) {
	                AlarmInfo.NotificationContent content;
	                content = new AlarmInfo.NotificationContent(alarmDefaults(),
	                        _summary, _summary, alarmBodyWithDtstart(_dtstart, alarm,
	                                interval));
	                notifications.add(new AlarmInfo(when, this, startDate, content));
	            }
	        }
	        return notifications;
	    }

	    public long startDate() {
	        return CalendarProfile.date(_dtstart);
	    }

	    public long endDate() {
	        return CalendarProfile.date(_dtend);
	    }

	    public int eventDayCount() {
	        // Computed once and cached, with 0 as the not-yet-computed marker.
	        if (_eventDayCount == 0) {
	            _eventDayCount = CalendarProfile.daysBetween(_dtstart, _dtend);
	            // A zero or negative day difference, such as an end before the start, is raised to
	            // 1 so that every event spans at least one day.
	            if (_eventDayCount <= 0) {
	                _eventDayCount = 1;
	            }
	        }
	        return _eventDayCount;
	    }

	    public long startTimeForStartDate(long startDate) {
	        return CalendarProfile.dateTime(startDate, _dtstart);
	    }

	    public long endDateForStartDate(long startDate) {
	        int n = eventDayCount();
	        // A single-day event ends on its start date.
	        if (n <= 1) {
	            return startDate;
	        }
	        Calendar cal = CalendarProfile.calendar();
	        cal.setTimeInMillis(startDate);
	        // Calendar arithmetic crosses month ends and DST changes: a 3-day event starting on
	        // January 30 ends on February 1.
	        cal.add(Calendar.DAY_OF_MONTH, n - 1);
	        return cal.getTimeInMillis();
	    }

	    public long endTimeForStartDate(long startDate) {
	        int n = eventDayCount();
	        long endTime;
	        Calendar cal = CalendarProfile.calendar();
	        // For all-day events the end is midnight after the last day, start plus n days at
	        // 00:00, so a 1-day event ends at the start of the next day.
	        if (_allday) {
	            cal.setTimeInMillis(startDate);
	            cal.add(Calendar.DATE, n);
	            cal.set(Calendar.HOUR_OF_DAY, 0);
	            cal.set(Calendar.MINUTE, 0);
	            cal.set(Calendar.SECOND, 0);
	            endTime = cal.getTimeInMillis();
	        } else {
	            // For timed events only the hour and minute of dtend are taken and applied to the
	            // last day; with dtend at 14:30 and n = 2, the end is 14:30 on the day after
	            // startDate.
	            cal.setTimeInMillis(_dtend);
	            int hour = cal.get(Calendar.HOUR_OF_DAY);
	            int minute = cal.get(Calendar.MINUTE);
	            cal.setTimeInMillis(startDate);
	            if (n > 1) {
	                cal.add(Calendar.DATE, n - 1);
	            }
	            cal.set(Calendar.HOUR_OF_DAY, hour);
	            cal.set(Calendar.MINUTE, minute);
	            endTime = cal.getTimeInMillis();
	        }
	        return endTime;
	    }

	    public String dayStringForDtstart() {
	        return CalendarProfile.dayStringFromDate(_dtstart);
	    }

	    /*
	     * Return start and end time for the specified start date. For non-recurrent
	     * event, the start date is ignored.
	     */
	    public long[] getTimeForStart(long startDate) {
	        // For a recurrent event the rule first maps the requested date onto its occurrence
	        // schedule, and the times are then built from the date it returns.
	        if (_recurrenceRule != null) {
	            // need to adjust startDate according to the recurrence rule.
	            startDate = _recurrenceRule.adjustedDate(startDate, startDate());
	        }
	        long startTime = startTimeForStartDate(startDate);
	        long endTime = endTimeForStartDate(startDate);
	        return new long[] { startTime, endTime };
	    }

	    /**
	     * iconDate is the day being drawn, and the markers show where it lies in a multi-day
	     * occurrence: "<" at the opening, ">" at the close, "--" for a continuation; e.g. a 3-day
	     * all-day event shows "< text --", "-- text --" and "-- text >".
	     */
	    public String timeStringForStartDate(long startDate, long iconDate) {
	        int eventDayCount = eventDayCount();
	        if (allday()) {
	            String alldayText = _context.getResources().getString(R.string.Event_allday);
	            if (eventDayCount == 1) {
	                return "< " + alldayText + " >";
	            } else if (CalendarProfile.isSameDay(startDate, iconDate)) {
	                return "< " + alldayText + " --";
	            } else if (CalendarProfile.isSameDay(iconDate,
	                    endDateForStartDate(startDate))) {
	                return "-- " + alldayText + " >";
	            } else {
	                return "-- " + alldayText + " --";
	            }
	        } else {
	            // A single-day timed event shows "start - end"; the first day of a longer one
	            // shows only the start, the last day only the end time taken from dtend, and the
	            // days between show dashes.
	            if (eventDayCount == 1) {
	                return String.format("%s - %s",
	                        CalendarProfile.startTimeStringFromDate(dtstart()),
	                        CalendarProfile.endTimeStringFromDate(dtend()));
	            } else if (CalendarProfile.isSameDay(startDate, iconDate)) {
	                return CalendarProfile.startTimeStringFromDate(dtstart()) + " ---     ";
	            } else if (CalendarProfile.isSameDay(iconDate,
	                    endDateForStartDate(startDate))) {
	                return "     --- " + CalendarProfile.startTimeStringFromDate(dtend());
	            } else {
	                return "  --------  ";
	            }
	        }
	    }

	    /**
	     * Same day-position logic as timeStringForStartDate, with shorter markers and no end time
	     * on single-day events.
	     */
	    public String shortTimeStringForStartDate(long startDate, long iconDate) {
	        int eventDayCount = eventDayCount();
	        if (allday()) {
	            String alldayText = _context.getResources().getString(R.string.Event_allday);
	            if (eventDayCount == 1) {
	                return alldayText;
	            } else if (CalendarProfile.isSameDay(startDate, iconDate)) {
	                return alldayText + "--";
	            } else if (CalendarProfile.isSameDay(iconDate,
	                    endDateForStartDate(startDate))) {
	                return "--" + alldayText;
	            } else {
	                return "--" + alldayText + "--";
	            }
	        } else {
	            if (eventDayCount == 1) {
	                return CalendarProfile.startTimeStringFromDate(dtstart());
	            } else if (CalendarProfile.isSameDay(startDate, iconDate)) {
	                return CalendarProfile.startTimeStringFromDate(dtstart()) + "--";
	            } else if (CalendarProfile.isSameDay(iconDate,
	                    endDateForStartDate(startDate))) {
	                return "--" + CalendarProfile.startTimeStringFromDate(dtend());
	            } else {
	                return "----";
	            }
	        }
	    }

	    /**
	     * Building the occurrence list is part of this check; a rule whose dates are all excluded
	     * but one counts as non-recurrent.
	     */
	    public boolean isRecurrent() {
	        return (_recurrenceRule != null && _recurrenceRule.isRecurrent()
	                && (startDateArray().size() > 1));
	    }

	    public List<Long> startDateArray() {
	        // The cached list itself is returned, so addExDate can edit it in place; a caller that
	        // modifies it changes the cache too.
	        if (_startDateArray != null) {
	            return _startDateArray;
	        }

	        long date1 = startDate();
	        // A missing or non-recurring rule gives exactly one date, startDate().
	        if (_recurrenceRule == null || _recurrenceRule.isRecurrent() == false) {
	            // non-recurrent
	            _startDateArray = new ArrayList<Long>(1);
	            _startDateArray.add(date1);
	            return _startDateArray;
	        }
	        // The rule's maximum count bounds the loop, and the list is presized to it.
	        int count = _recurrenceRule.maxRecurrenceCount();
	        long date2 = _recurrenceRule.adjustedStartDate(date1);

	        _startDateArray = new ArrayList<Long>(count);
	        List<Long> ex_dates = recurExdate();

	        // Each pass uses up one count even when its date is excluded, and a nextDate result of
	        // 0 ends the series early.
	        while (count-- > 0 && date2 != 0) {
	            if (ex_dates == null || !ex_dates.contains(date2)) {
	                _startDateArray.add(date2);
	            }
	            date2 = _recurrenceRule.nextDate(date2);
	        }
	        return _startDateArray;
	    }

	    /**
	     * Forces startDateArray to rebuild on its next call.
	     */
	    public void clearStartDateArray() {
	        _startDateArray = null;
	    }

	    public void addExDate(long date) {
	        if (_recur_exdate == null) {
	            _recur_exdate = new ArrayList<Long>();
	        }
	        // Duplicates are not checked, so the same date can be added more than once.
	        _recur_exdate.add(date);
	        if (_startDateArray != null) {
	            // Long.valueOf makes this call remove(Object); with a primitive long the compiler
	            // would reject it, and an int would pick remove(int index) and delete by position.
	            _startDateArray.remove(Long.valueOf(date));
	        }
	    }

	    public File imageFile() {
	        if (_image_type == null) {
	            return null;
	        }
	        // The file sits in CalendarManager.imageFolder() and is named "<uid>.<type>", e.g.
	        // "abc.png", so two events with the same uid share one file.
	        String path = String.format("%s.%s", _uid, _image_type);
	        return new File(CalendarManager.imageFolder(), path);
	    }

	    public byte[] imageData() throws IOException {
	        if (_image_type == null) {
	            return null;
	        }
	        File file = imageFile();
	        // The buffer is sized from the file length; a missing file makes FileInputStream throw
	        // FileNotFoundException.
	        byte[] image = new byte[(int) file.length()];
	        FileInputStream stream = new FileInputStream(file);
	        try {
	            stream.read(image);
	        } finally {
	            stream.close();
	        }
	        return image;
	    }

	    /**
	     * The icon reference is cleared without recycling, so icon() decodes again from the new
	     * file; a null array deletes the stored file and clears the type.
	     */
	    @SuppressLint("DefaultLocale")
	    public void setImageData(byte[] data, String type) {
	        _icon = null;
	        if (data != null) {
	            // type must not be null when data is given. A type that is not in the map leaves
	            // _image_type null and writes nothing.
	            _image_type = _imageTypeDict.get(type.toLowerCase());
	            if (_image_type != null) {
	                try {
	                    FileOutputStream stream = new FileOutputStream(imageFile());
	                    try {
	                        stream.write(data);
	                    } finally {
	                        stream.close();
	                    }
	                } catch (IOException e) {
	                    _image_type = null;
	                    Log.e(TAG, "failed to save image file", e);
	                }
	            }
	        } else {
	            // The old file is only deleted while the type is still set, because imageFile()
	            // needs the type to build the path.
	            if (_image_type != null) {
	                imageFile().delete();
	            }
	            _image_type = null;
	        }
	    }

	    /**
	     * An occurrence covers d through d2 and matches when that span overlaps the range, with
	     * both ends inclusive: a 3-day occurrence from March 1 matches a range starting March 3,
	     * since d2 equals March 3.
	     */
	    public boolean occursBetween(long startDate, long endDate) {
	        for (long d : startDateArray()) {
	            long d2 = endDateForStartDate(d);
	            if (startDate <= d2 && d <= endDate) {
	                return true;
	            }
	        }
	        return false;
	    }

}
