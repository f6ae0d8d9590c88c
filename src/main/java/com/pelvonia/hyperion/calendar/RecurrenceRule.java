/*
 * Holds a repeat rule (frequency, interval, end time, count, weekday set, month list and week
 * start) and computes occurrence dates from it. Repeated calls of nextDate, each given the
 * previous result, walk the occurrences until it returns 0. nextDate sends daily and weekly rules
 * to a day-stepping routine and monthly and yearly rules to a month-stepping one. The adjustedDate
 * methods and adjustedStartDate move a start date onto a weekday the rule allows. The rule
 * round-trips through a string-keyed map that SerializeUtil turns into bytes. initialize must run
 * before any method that reads the static resource tables or the shared Context, which stay null
 * until then.
 */
package com.pelvonia.hyperion.calendar;

import android.content.Context;
import android.content.res.Resources;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.util.SerializeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class RecurrenceRule implements Cloneable {
	
	/**
	 * The position of each name in _freqs is the index stored in _freqIndex and serialized, so the
	 * list order must stay fixed.
	 */
	public static final String FREQ_NONE 	= "None";
	public static final String FREQ_DAILY 	= "DAILY";
	public static final String FREQ_WEEKLY	= "WEEKLY";
	public static final String FREQ_MONTHLY 	= "MONTHLY";
	public static final String FREQ_YEARLY	= "YEARLY";
	
	/**
	 * Shared by every rule; set only by initialize and used to load localized weekday strings.
	 */
	private static Context context;
	
	/**
	 * Positions in _freqs; yearly is index 4 and is handled as the else branch of the month-level
	 * code.
	 */
	private static final int FREQ_NONE_INDEX = 0;
	private static final int FREQ_DAILY_INDEX = 1;
	private static final int FREQ_WEEKLY_INDEX = 2;
	private static final int FREQ_MONTHLY_INDEX = 3;
	
	/**
	 * Weekday codes indexed 0 = Sunday to 6 = Saturday, the same numbering as Calendar.DAY_OF_WEEK
	 * minus 1 and as the bit positions in ByDay.
	 */
	private static final List<String> _wkdays = Arrays.asList(new String[] {"SU", "MO", "TU", "WE", "TH", "FR", "SA"});
	private static final List<String> _freqs = Arrays.asList(new String[] {FREQ_NONE, FREQ_DAILY, FREQ_WEEKLY, FREQ_MONTHLY, FREQ_YEARLY});
	public static List<String> freqArray() { return _freqs; }
	public static String freqAt(int index) { return _freqs.get(index); }
	public static int freqIndex(String s) { return _freqs.indexOf(s); }
	
	/**
	 * Resource id tables, Sunday first, null until initialize runs; in ordWeekDays, entry 0 serves
	 * ordinal -1 and entries 1 to 4 serve ordinals 1 to 4.
	 */
	private static int[] _weekDays;
	private static int[] longWeekDays;
	private static int[] ordWeekDays;

	public static int dayOfTheWeekResId(long date) {
		Calendar cal = CalendarProfile.calendar();
		cal.setTimeInMillis(date);
		int index = cal.get(Calendar.DAY_OF_WEEK) -1;
		return _weekDays[index];
	}

	public static int[] dayOfTheWeekResIdArray() {
		return _weekDays;
	}
	
	public static void initialize(Context context) {
		RecurrenceRule.context = context;
		RecurrenceRule._weekDays = new int[] {
			R.string.SUN, R.string.MON, R.string.TUE, R.string.WED, R.string.THU, R.string.FRI, R.string.SAT
		};
		RecurrenceRule.longWeekDays = new int[] {
			R.string.Sunday, R.string.Monday, R.string.Tuesday, R.string.Wednesday, R.string.Thursday,
			R.string.Friday, R.string.Saturday
		};
		RecurrenceRule.ordWeekDays = new int[] { 
				R.string.Thelast, R.string.The1st, R.string.The2nd, R.string.The3rd, R.string.The4th
			};
	}
	
	public static final int MAX_INTERVAL = 30;
	/**
	 * Occurrence cap per frequency index: none 0, daily 730, weekly 208, monthly 120, yearly 10.
	 */
	private static final int[] MaxRecurrenceCount = {
		0,	365 * 2,	52 * 4,		12 * 10,	10
	};
	
	public RecurrenceRule(String frequency) {
		setFrequency(frequency);
	}
	
	public RecurrenceRule() {
		this(FREQ_NONE);
	}
	
	/**
	 * Index into _freqs; 0 makes the rule non-recurrent.
	 */
	private int _freqIndex;
	/**
	 * End time in milliseconds; 0 means no end.
	 */
	private long _until;
	private int _count = 0;
	private int _interval = 1;
	private ByDay _byDay;
	private List<Integer> _byMonths;
	/**
	 * Week start as a weekday index, default 1 (Monday).
	 */
	private int _wkst = 1;
	
	public long until() { return _until; }
	public void setUntil(long until) { _until = until; }
	public int count() { return _count; }
	public void setCount(int count) { _count = count; }
	public int interval() { return _interval; }
	public void setInterval(int interval) { _interval = interval; }
	public ByDay byDay() { return _byDay; }
	
	/**
	 * Stores a copy, so later changes to bd do not reach this rule.
	 */
	public void setByDay(ByDay bd) { 
		_byDay = bd == null ? null : (ByDay)bd.clone(); 
	}
	
	public List<Integer> byMonths() { return _byMonths; }

	/**
	 * Null or empty input sets the list to null; otherwise the values are copied and the caller's
	 * list is not kept.
	 */
	public void setByMonths(List<Integer> byMonths) {
		if (byMonths == null || byMonths.size() == 0) _byMonths = null;
		else {
			if (_byMonths == null) {
				_byMonths = new ArrayList<Integer>(byMonths);
			} else {
				_byMonths.clear();
				_byMonths.addAll(byMonths);
			}
		}
	}
	
	public int wkst() { return _wkst; }

	@Override
	protected Object clone() {
		RecurrenceRule cloned = null;
		try {
			cloned = (RecurrenceRule)super.clone();
		} catch (CloneNotSupportedException e) {
		}
		if (_byDay != null) cloned._byDay = (ByDay)_byDay.clone();
		if (_byMonths != null) cloned._byMonths = new ArrayList<Integer>(_byMonths);
		return cloned;
	}
	
	@Override
	public String toString() {
		if (!isRecurrent()) return null;
		HashMap<String, Object> d = new HashMap<String, Object>();
		writeToDict(d);
		return d.toString();
	}
	
	public byte[] serialize() {
		// Gives null instead of bytes for a non-recurrent rule.
		if (!isRecurrent()) return null;
		return SerializeUtil.serializeStringObjectMap(writeToDict(new HashMap<String, Object>()));
	}
	
	/**
	 * FREQUENCY is only read, as a fallback when FREQINDEX is missing.
	 */
	private static final String FREQINDEX = "freqIndex";
	private static final String FREQUENCY = "frequency";
	private static final String UNTIL = "until";
	private static final String COUNT = "count";
	private static final String INTERVAL = "interval";
	private static final String BYDAY = "byday";
	private static final String BYMONTHS = "bymonths";
	private static final String WKST = "wkst";
	
	/**
	 * Writes only values that differ from the defaults readFromDict restores for missing keys;
	 * count is written only above 1, so a count of 1 reads back as 0.
	 */
	private Map<String, Object> writeToDict(Map<String, Object> d) {
		if (_freqIndex != FREQ_NONE_INDEX) d.put(FREQINDEX, _freqIndex);
		if (_until != 0) d.put(UNTIL, _until);
		if (_count > 1) d.put(COUNT, _count);
		if (_interval > 1) d.put(INTERVAL, _interval);
		if (_byDay != null) {
			String s = _byDay.BYDAYString();
			if (s != null && s.length() != 0) d.put(BYDAY, s);
		}
		if (_byMonths != null && _byMonths.size() > 0) {
			d.put(BYMONTHS, SerializeUtil.serializeIntegerArray(_byMonths)); 
		}
		if (_wkst != 1) d.put(WKST, _wkst);
		return d;
	}

	@SuppressWarnings("unchecked")
	public void deserialize(byte[] data) {
		Map<String, Object> d = SerializeUtil.deserializeStirngObjectMap(data);
		readFromDict(d);
	}
	
	@SuppressWarnings("unchecked")
	protected void readFromDict(Map<String, Object> d) {
		if (d.containsKey(FREQINDEX)) {
			_freqIndex = (Integer) d.get(FREQINDEX);
		} else {
			setFrequency((String) d.get(FREQUENCY));
		}
		if (d.containsKey(UNTIL)) _until = (Long) d.get(UNTIL);
		else _until = 0;
		if (d.containsKey(COUNT)) _count = (Integer) d.get(COUNT);
		else _count = 0;
		if (d.containsKey(INTERVAL)) _interval = (Integer)d.get(INTERVAL);
		else _interval = 1;
		if (d.containsKey(BYDAY)) _byDay = new ByDay((String)d.get(BYDAY)); 
		else _byDay = null;
		if (d.containsKey(BYMONTHS)) _byMonths = SerializeUtil.deserializeIntegerArray((String)d.get(BYMONTHS));
		else _byMonths = null;
		if (d.containsKey(WKST)) _wkst = (Integer)d.get(WKST);
		else _wkst = 1;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o instanceof RecurrenceRule == false) return false;
		
		RecurrenceRule b = (RecurrenceRule) o;
		if (_freqIndex != b._freqIndex) return false;
		if (_until != b._until) return false;
		if (_count != b._count) return false;
		if (_interval != b._interval) return false;
		if (_wkst != b._wkst) return false;
		
		if (_byDay == null) {
			if (b._byDay != null) return false;
		} else if (!_byDay.equals(b._byDay)) return false;

		if (_byMonths == null) {
			if (b._byMonths != null) return false;
		} else if (!_byMonths.equals(b._byMonths)) return false;
		
		return true;
	}
	
	public boolean isRecurrent() {
		return _freqIndex != FREQ_NONE_INDEX;	
	}
	
	public String frequency() {
		return _freqs.get(_freqIndex);
	}
	
	public void setFrequency(String frequency) {
		// frequency() indexes _freqs with this value, so -1 from an unknown or null name is
		// replaced by none.
		_freqIndex = _freqs.indexOf(frequency);
		if (_freqIndex == -1) _freqIndex = FREQ_NONE_INDEX;
	}
	
	public void setWKSTString(String wkst) {
		// Unknown codes fall back to Monday (1).
		_wkst = _wkdays.indexOf(wkst);
		if (_wkst == -1) _wkst = 1;
	}
	
	public String WKSTString() {
		return _wkdays.get(_wkst);
	}
	
	/**
	 * Returns count when it is set, within the frequency's cap and there is no end time; otherwise
	 * returns the cap. A weekly rule with count 10 gives 10; count 300 gives 208; any until gives
	 * 208.
	 */
	public int maxRecurrenceCount() {
		int maxCount = MaxRecurrenceCount[_freqIndex];
		if (_count != 0 && _count <= maxCount && _until == 0) return _count; 
		return maxCount;
	}
	
	// week level (DAILY, WEEKLY)
	private long nextWeekLevelDate(long date) {
		// Returns date plus some days, or 0 when a daily rule finds no allowed weekday. Weekday
		// positions past 6 are passed on as they are, because isApplicableWeekday reduces them
		// modulo 7.
		Calendar cal = CalendarProfile.calendar();
		cal.setTimeInMillis(date);
		
		// Calendar.DAY_OF_WEEK - 1: Sunday => 0 ...
		int wd = cal.get(Calendar.DAY_OF_WEEK) - 1;
		
		int daysLater = 0;
		switch (_freqIndex) {
		case FREQ_DAILY_INDEX:
			// Steps _interval days at a time until a step lands in the set. Interval 2 from Monday
			// (1) with only Friday set tries Wednesday (3), then Friday (5), so daysLater is 4.
			int daysWithInterval = _interval;
			if (_byDay != null) {
				// Seven steps come back to the start's weekday; none of the set past them means
				// there is no next date.
				while (!_byDay.isApplicableWeekday(wd + daysWithInterval)) {
					if (daysWithInterval >= _interval * 7) return 0;
					daysWithInterval += _interval;
				}
			}
			daysLater = daysWithInterval;
			break;
		case FREQ_WEEKLY_INDEX:
			// Without a weekday set the rule jumps whole interval weeks.
			if (_byDay == null) daysLater = _interval * 7 ;
			else {
				int wd2 = wd;
				// Walks a day at a time, and when it reaches the week start with an interval above
				// 1 it skips the extra weeks. Interval 2, wkst Monday, from Friday (5) with Monday
				// and Friday set: Saturday and Sunday miss, then Monday (8) jumps to 15, which is
				// allowed, so daysLater is 10.
				for (int i = 0; i < 7; i++) {
					wd2++;
					if (_interval > 1 && wd2 % 7 == _wkst) wd2 += (_interval - 1) * 7;
					if (_byDay.isApplicableWeekday(wd2)) {
						daysLater = wd2 - wd;
						break;
					}
				}
			}
			break;
		}
		cal.add(Calendar.DATE, daysLater);
		
		return cal.getTimeInMillis();
	}
	
	// month level (MONTHLY, YEARLY)
	private long nextMonthLevelDate(long date) {
		// Only date fields are changed, so the result keeps the time of day of date.
		Calendar cal = CalendarProfile.calendar();
		cal.setTimeInMillis(date);
		
		if (_freqIndex == FREQ_MONTHLY_INDEX) {
			if (_byDay == null) {	// same day of the month
				int day = cal.get(Calendar.DAY_OF_MONTH);
				// At most 12 steps, each counted from date, since Calendar.add clamps a missing day
				// to the month's last day. After 12 steps the last result is kept even if the day
				// differs.
				for (int i = 0; i < 12; i++) {
					cal.setTimeInMillis(date);
					cal.add(Calendar.MONTH, _interval * (i + 1));
					if (day == cal.get(Calendar.DAY_OF_MONTH)) break;
				}
			} else {				// nth wkday
				int wd = cal.get(Calendar.DAY_OF_WEEK);
				// Calendar weekdays run 1 to 7 while ByDay uses 0 to 6, hence wd - 1. With ordinal
				// 0 only the month moves and add clamps the day of month. An ordinal of -1 given
				// to DAY_OF_WEEK_IN_MONTH selects the month's last such weekday.
				int ordOfWkday = _byDay.ordinalityOnWeekday(wd - 1);
				cal.add(Calendar.MONTH, _interval);
				
				if (ordOfWkday != 0) {
					// DAY_OF_WEEK must be set before DAY_OF_WEEK_IN_MONTH so both apply to the
					// moved month.
					cal.set(Calendar.DAY_OF_WEEK, wd);
					cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, ordOfWkday);
				}
			}
		} else {	// YEARLY
			if (_byMonths != null && _byMonths.size() > 0) {
				// Each pass takes the first listed month, in list order, after the current one. If
				// no such month exists, it moves _interval years ahead to the first listed month,
				// then clamps the day. From January 31 with months 1, 2, 3, February ends short
				// and misses, so the next pass reaches March 31. With a weekday set the first
				// month reached is kept.
				int day = cal.get(Calendar.DAY_OF_MONTH);
				int wd = cal.get(Calendar.DAY_OF_WEEK);
				int month = cal.get(Calendar.MONTH);
				
				// skip months that do not have the same day (e.g. Feb 29th)
				for (int i = 0; i < 24; i++) {
					// From the 1st, so that a move to a shorter month does not run into the next.
					cal.set(Calendar.DAY_OF_MONTH, 1);

					for (int m : _byMonths) {
						if (m - 1 > month) {
							cal.set(Calendar.MONTH, m - 1);
							break;
						}
					}

					// The month is unchanged only when no listed month comes later in the year.
					if (month == cal.get(Calendar.MONTH)) {
						cal.add(Calendar.YEAR, _interval);
						cal.set(Calendar.MONTH, _byMonths.get(0) - 1);
					}
					cal.set(Calendar.DAY_OF_MONTH, Math.min(day, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
					
					if (_byDay != null) {
						int ordOfWkday = _byDay.ordinalityOnWeekday(wd - 1);
						if (ordOfWkday != 0) {
							cal.set(Calendar.DAY_OF_WEEK, wd);
							cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, ordOfWkday);
						}
						break;
					} else if (day == cal.get(Calendar.DAY_OF_MONTH)) break;
					month = cal.get(Calendar.MONTH);
				}
			} else {	// January 23, the 4th friday of May
				if (_byDay == null) {	
					int day = cal.get(Calendar.DAY_OF_MONTH);
					// There are at most 5 steps, each counted from date and clamped by add. With
					// interval 1, a February 29 start gives February 28 for three steps and
					// matches on the fourth; if none match, the fifth step's result is kept.
					for (int i = 0; i < 5; i++) {
						cal.setTimeInMillis(date);
						cal.add(Calendar.YEAR, _interval * (i + 1));
						if (day == cal.get(Calendar.DAY_OF_MONTH)) break;
					}
				} else {
					int wd = cal.get(Calendar.DAY_OF_WEEK);
					int ordOfWkday = _byDay.ordinalityOnWeekday(wd - 1);
					cal.add(Calendar.YEAR, _interval);
					if (ordOfWkday != 0) {
						cal.set(Calendar.DAY_OF_WEEK, wd);
						cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, ordOfWkday);
					}
				}
			}	
		}
		
		return cal.getTimeInMillis();
	}
	
	public long nextDate(long date) {
		// Returns 0 for a non-recurrent rule, for a date past _until, and when the daily search
		// gives 0. Indexes 1 and 2 use day stepping; 3 and 4 use month stepping.
		if (_freqIndex == FREQ_NONE_INDEX) return 0;	// no more
		
		long nextDate;
		if (_freqIndex < FREQ_MONTHLY_INDEX) {
			nextDate = nextWeekLevelDate(date);
		} else {
			nextDate = nextMonthLevelDate(date);
		}
		
		if (_until != 0 && nextDate > _until) return 0;
		
		return nextDate;
	}
	
	public long adjustedDate(long date) {
		// A weekly rule with a weekday set moves forward 0 to 6 days to the first allowed weekday:
		// Wednesday with Monday and Friday set moves 2 days to Friday. Other rules keep date.
		if (_freqIndex == FREQ_WEEKLY_INDEX && _byDay != null) {
			Calendar cal = CalendarProfile.calendar();
			cal.setTimeInMillis(date);
			int wd = cal.get(Calendar.DAY_OF_WEEK) - 1;
			int docWd = wd;
			for (int wd2 = wd; wd2 < wd + 7; wd2++) {
				if (_byDay.isApplicableWeekday(wd2)) {
					if (wd2 == docWd) return date;
					cal.add(Calendar.DATE, wd2 - docWd);
					return cal.getTimeInMillis();
				}
			}
		}
		return date;
	}
	
	/***
	 * This function adjusts date considering the given until date.
	 */
	public long adjustedDate(long date, long until) {
		if (_freqIndex != FREQ_WEEKLY_INDEX) return date;
		
		// With a weekday set, until is ignored and the one-argument form applies.
		if (_byDay != null) return adjustedDate(date);
		
		Calendar cal = CalendarProfile.calendar();
		cal.setTimeInMillis(date);
		int wd1 = cal.get(Calendar.DAY_OF_WEEK) - 1;
		
		cal.setTimeInMillis(until);
		int wd2 = cal.get(Calendar.DAY_OF_WEEK) - 1;
		
		if (wd1 == wd2) return date;
		
		cal.setTimeInMillis(date);
		// Moves date to the weekday of until. Java's % keeps the sign, so the delta lies between
		// -6 and 6 and can move backward: Friday (5) to Tuesday (2) is -3. A result before until
		// is replaced by until.
		int wdDelta = wd2 - wd1;
		wdDelta %= 7;
		cal.add(Calendar.DATE, wdDelta);
		
		long date2 = cal.getTimeInMillis();
		if (date2 < until) return until;
		return date2;
	}

	public long adjustedStartDate(long date) {
		// Only weekly and monthly rules with a weekday set move the date.
		if (_byDay == null) return date;
		
		Calendar cal = CalendarProfile.calendar();
		cal.setTimeInMillis(date);
	
		if (_freqIndex == FREQ_WEEKLY_INDEX) {
			int wd = cal.get(Calendar.DAY_OF_WEEK) - 1;
			if (_byDay.isApplicableWeekday(wd)) return date;
			
			// Tries the next day first, then the previous day (wd + 6 is wd - 1 modulo 7), then 2
			// to 5 days ahead. Wednesday with Tuesday and Saturday set moves back 1 day to
			// Tuesday.
			int wdCount = 0;
			if (_byDay.isApplicableWeekday(wd + 1)) {
				wdCount = 1;
			} else if (_byDay.isApplicableWeekday(wd + 6)) {
				wdCount = -1;
			} else {
				for (int i = 2; i < 6; i++) {
					if (_byDay.isApplicableWeekday(wd + i)) {
						wdCount = i;
						break;
					}
				}
			}
			cal.add(Calendar.DATE, wdCount);
			
			return cal.getTimeInMillis();
			
		} else if (_freqIndex == FREQ_MONTHLY_INDEX) {
			int wd = cal.get(Calendar.DAY_OF_WEEK) - 1;
			// DAY_OF_WEEK_IN_MONTH counts from the month's start (1 to 5), so a stored -1 never
			// matches it. date is kept when its weekday is allowed and has no ordinal or the
			// matching one.
			int currentOrdinalityOfWeek = cal.get(Calendar.DAY_OF_WEEK_IN_MONTH);
			
			int ordWkday = _byDay.ordinalityOnWeekday(wd);
			if (_byDay.isApplicableWeekday(wd) && 
				(ordWkday == 0 || ordWkday == currentOrdinalityOfWeek)) return date;
			
			// Otherwise it takes the first weekday from date's own onward, wrapping after
			// Saturday, that has an ordinal, and moves to that occurrence in the same month; d + 1
			// converts back to Calendar's numbering. With no ordinals, date is returned unchanged.
			for (int i = 0; i < 7; i++) {
				int d = (wd + i) % 7;
				ordWkday = _byDay.ordinalityOnWeekday(d);
				if (ordWkday != 0) {
					cal.set(Calendar.DAY_OF_WEEK, d + 1);
					cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, ordWkday);
					break;
				}
			}
			
			return cal.getTimeInMillis();
		}
		
		return date;
	}
	
	public String localizedBYDAYString() {
		// Null without a weekday set; needs the Context stored by initialize.
		if (_byDay == null) return null;
		return _byDay.localizedBYDAYStringWithWkst(_wkst);
	}
	
	public int indexOfDayOfTheWeek(int resId) {
		for (int i = 0; i < 7; i++) {
			if (_weekDays[i] == resId) return i;
		}
		// An unknown id gives 0, the Sunday index.
		return 0;
	}

	public List<Integer> daysOfTheWeekResId() { 
		if (_byDay == null) return null;
		return _byDay.daysOfTheWeekResIdWithWkst(_wkst); 
	}
	
	public void setDaysOfTheWeeks(List<Integer> weekDays) {
		// Zero or one selected day leaves no weekday set; two or more build one from the resource
		// ids.
		_byDay = null;
		if (weekDays.size() > 1) {
			_byDay = new ByDay(weekDays);
		}
	}

	public int[] daysOfTheWeekResIdArray() {
		int[] wkdArray = new int[7];
		// All seven short-name ids starting at the week start; wkst 1 gives Monday through Sunday.
		for (int i = _wkst, j = i + 7; i < j; i++) {
			wkdArray[i - _wkst] = _weekDays[i % 7];
		} 
		return wkdArray;
	}
	
	/**
	 * A 7-bit weekday mask (bit i = weekday i, 0 = Sunday) plus a per-weekday ordinal in _ordwk,
	 * where 0 means none. An empty mask matches every weekday.
	 */
	public static class ByDay implements Cloneable {

		public ByDay(int weekday, int occurrence) {
			_wdays = 0;
			for (int i = 0; i < 7; i++) {
				_ordwk[i] = 0;
			}
			// An out-of-range weekday leaves the set empty, which matches all days.
			if (weekday < 0 || weekday >= 7) return;
			
			_wdays = 1 << weekday;
			_ordwk[weekday] = occurrence;
		}
		
		ByDay(String byday) {
			setBYDAY(byday);
		}
		
		ByDay(List<Integer> weekdaysResId) {
			_wdays = 0;
			for (int i = 0; i < 7; i++) {
				_ordwk[i] = 0;
				// Matches ids against _weekDays, so initialize must have run.
				if (weekdaysResId.contains(_weekDays[i])) {
					_wdays |= (1 << i);
				}
			}
		}
		
		@Override
		protected Object clone() {
			ByDay cloned = null;
			try {
				cloned = (ByDay)super.clone();
			} catch (CloneNotSupportedException e) {
			}
			cloned._wdays = _wdays;
			// super.clone would share the array, so it is copied to keep the clones independent.
			cloned._ordwk = new int[_ordwk.length];
			System.arraycopy(_ordwk, 0, cloned._ordwk, 0, _ordwk.length);
			
			return cloned;
		}
		
		private int _wdays;
		private int[] _ordwk = new int[7];

		/**
		 * Parses comma-separated codes such as MO, 2TU or -1FR: the last two characters name the
		 * day and any prefix is the ordinal. A bare code passes null to parseInt, which throws
		 * NumberFormatException and gives 0. Ordinals above 53 also become 0, and unknown codes
		 * are skipped.
		 */
		void setBYDAY(String byday) {
			_wdays = 0;
			for (int i = 0; i < 7; i++) {
				_ordwk[i] = 0;
			}
			if (byday == null) return;
			
			StringTokenizer tokens = new StringTokenizer(byday, ",");
			int index;
			String token, occurrenceString;
			while (tokens.hasMoreTokens()) {
				occurrenceString = null;
				token = tokens.nextToken().trim();
				index = token.length() - 2;
				if (index > 0) {
					occurrenceString = token.substring(0, index);
					token = token.substring(index);
				}
				index = _wkdays.indexOf(token);
				if (index != -1) {
					_wdays |= (1 << index);
					try {
						_ordwk[index] = Integer.parseInt(occurrenceString);
					} catch (NumberFormatException e) {
						_ordwk[index] = 0;
					}
					if (_ordwk[index] > 53) _ordwk[index] = 0;
				}
			}
		}

	
		/**
		 * The inverse of setBYDAY, always Sunday first (for example 2TU,FR); null for an empty
		 * set, which writeToDict then omits.
		 */
		String BYDAYString() {
			if (_wdays == 0) return null;
			
			StringBuilder buf = new StringBuilder(21);
			for (int i = 0; i < 7; i++) {
				if ((_wdays & (1 << i)) != 0) {
					if (buf.length() > 0) buf.append(',');
					if (_ordwk[i] != 0) buf.append(_ordwk[i]);
					buf.append(_wkdays.get(i));
				}
			}
			
			return buf.toString();
		}

		/**
		 * Orders days from wkst. Ordinals -1 and 1 to 4 use an ordWeekDays prefix and the long
		 * name, other ordinals the number and the long name, and no ordinal the short name.
		 */
		public String localizedBYDAYStringWithWkst(int wkst) {
			if (_wdays == 0) return null;
			
			Resources resource = RecurrenceRule.context.getResources();
			StringBuilder buf = new StringBuilder(30);
			for (int i = wkst, j = i + 7; i < j; i++) {
				int d = i % 7;
				if ((_wdays & (1 << d)) != 0) {
					if (buf.length() > 0) buf.append(',');
					int nth = _ordwk[d];
					if (nth == -1 || (nth > 0 && nth < 5)) {
						// -1 maps to entry 0 of ordWeekDays.
						if (nth < 0) nth = 0;
						buf.append(resource.getString(ordWeekDays[nth]));
						buf.append(resource.getString(RecurrenceRule.longWeekDays[d]));
					} else if (nth != 0) {
						buf.append(nth);
						buf.append(resource.getString(RecurrenceRule.longWeekDays[d]));
					} else {
						buf.append(resource.getString(_weekDays[d]));
					}
				}
			}
			
			return buf.toString();
		}
	
		public void setEnable(boolean enable, int weekdayIndex) {
			if (weekdayIndex < 0 || weekdayIndex >= 7) return;
			if (enable) {
				_wdays |= (1 << weekdayIndex);
			} else {
				_wdays &= ~(1 << weekdayIndex);
			}
			// Toggling a day always clears its ordinal.
			_ordwk[weekdayIndex] = 0;
		}
	
		/**
		 * Null for an empty set; otherwise the short-name ids in order from wkst.
		 */
		List<Integer> daysOfTheWeekResIdWithWkst(int wkst) {
			if (_wdays == 0) return null;
			
			List<Integer> dayResIds = new ArrayList<Integer>(7);
			for (int i = wkst, j = i + 7; i < j; i++) {
				int d = i % 7;
				if ((_wdays & (1 << d)) != 0) {
					dayResIds.add(_weekDays[d]);
				}
			}
			
			return dayResIds;
		}

		boolean isApplicableWeekday(int wd) {
			if (_wdays == 0) return true;
			
			// wd is reduced modulo 7, so callers may pass positions up to several days ahead.
			if ((_wdays & (1 << (wd % 7))) == 0) return false;
			
			return true;
		}

		int ordinalityOnWeekday(int wd) {
			// Out-of-range weekdays give 0, meaning no ordinal.
			if (wd < 0 || wd >= 7) return 0;
			return _ordwk[wd];
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o instanceof ByDay == false) return false;
			
			ByDay bd = (ByDay)o;
			if (_wdays != bd._wdays) return false;
			for (int i = 0; i < 7; i++) {
				if (_ordwk[i] != bd._ordwk[i]) return false;
			}
			
			return true;
		}
		
	};
}
