package com.pelvonia.hyperion.util;

import android.content.res.Resources;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds dates, times, addresses and locations in free text. Result types: 1 date, 2 time, 4
 * address, 8 location; a date followed or preceded by its time gives one DateResult of type 3.
 * parse returns the results whose type shares a bit with the mask, in text order.
 */
public class DataDetector {

	public static class Result {
		public int type;
		int _start;
		int _end;
	}

	/**
	 * date is local midnight of a date-only result, today at the time for a time-only one; a
	 * range such as "3-5pm" gives its length in duration (ms).
	 */
	public static class DateResult extends Result {
		public long date;
		public int duration;
		int _minutes;
	}

	public static class AddressResult extends Result {
		public String address;
	}

	public static class LocationResult extends Result {
		public String location;
	}

	private static final String kClock = "(\\d{1,2})(?::(\\d{2}))?(?!\\d)\\s*(?:([ap])\\.?m\\b\\.?)?";
	private static final Pattern kTime = Pattern.compile("(?i)(?:\\b(at)\\s+)?\\b(?:(noon|midnight)|"
		+ kClock + "(?:\\s*(?:-|\u2013|to|until|till)\\s*" + kClock + ")?)");
	private static final String kWord = "[A-Z][\\w'&-]*";
	private static final Pattern kAddress = Pattern.compile("\\b\\d{1,5}\\s+(?:" + kWord + "\\s+){1,4}"
		+ "(?:Street|St|Avenue|Ave|Road|Rd|Boulevard|Blvd|Lane|Ln|Drive|Dr|Way|Court|Ct|Place|Pl|Square|Sq)\\b\\.?"
		+ "(?:,\\s*[A-Z][a-z]+(?:\\s[A-Z][a-z]+){0,2})?(?:,?\\s+[A-Z]{2}(?:\\s+\\d{5})?\\b)?");
	private static final Pattern kLabel = Pattern.compile("(?im)^\\s*(?:location|place|where|venue)\\s*:\\s*(.*\\S)");
	private static final Pattern kPlace = Pattern.compile("\\b(?:[Aa]t|[Ii]n)\\s+((?:the\\s+)?" + kWord
		+ "(?:\\s+(?:of\\s+|de\\s+|&\\s+)?" + kWord + "){0,4})");
	private static final Pattern kJoin = Pattern.compile("[\\s,]*(?:from|on)?[\\s,]*");

	private static Map<String, Integer> _months;
	private static Map<String, Integer> _weekdays;
	private static Pattern _date;

	/**
	 * Takes month and weekday names in the resources' language, besides English.
	 */
	public static void initialize(Resources aResources) {
		initialize(aResources.getConfiguration().locale);
	}

	private static synchronized void initialize(Locale aLocale) {
		_months = new HashMap<String, Integer>();
		_weekdays = new HashMap<String, Integer>();
		for (Locale locale : new Locale[] { Locale.ENGLISH, aLocale }) {
			DateFormatSymbols symbols = DateFormatSymbols.getInstance(locale);
			for (int i = 0; i < 12; i++) {
				_months.put(symbols.getMonths()[i].toLowerCase(locale), i);
				_months.put(symbols.getShortMonths()[i].toLowerCase(locale), i);
			}
			for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
				_weekdays.put(symbols.getWeekdays()[i].toLowerCase(locale), i);
			}
		}
		String months = alternation(_months);
		_date = Pattern.compile("(?iu)\\b(?:(\\d{4})-(\\d{1,2})-(\\d{1,2})"
			+ "|(\\d{1,2})/(\\d{1,2})(?:/(\\d{4}|\\d{2}))?"
			+ "|(" + months + ")\\.?\\s+(\\d{1,2})(?:st|nd|rd|th)?(?:,?\\s+(\\d{4}))?"
			+ "|(\\d{1,2})(?:st|nd|rd|th)?\\s+(?:of\\s+)?(" + months + ")\\.?(?:,?\\s+(\\d{4}))?"
			+ "|(today|tomorrow)|(?:(next)\\s+)?(" + alternation(_weekdays) + "))(?![\\w/])");
	}

	private static String alternation(Map<String, Integer> aNames) {
		List<String> names = new ArrayList<String>(aNames.keySet());
		// longest first, so "june" is tried before "jun"
		Collections.sort(names, new Comparator<String>() {
			public int compare(String a, String b) {
				return b.length() - a.length();
			}
		});
		StringBuilder sb = new StringBuilder();
		for (String name : names) {
			if (name.length() > 0) {
				sb.append(sb.length() > 0 ? "|" : "").append(Pattern.quote(name));
			}
		}
		return sb.toString();
	}

	/**
	 * Matches are taken in this order and one that overlaps an earlier one is dropped:
	 * addresses, "Location:" style lines, dates, times, then "at"/"in" followed by capitalised
	 * words that name no month or weekday.
	 */
	public static synchronized List<Result> parse(String aText, int aTypes) {
		if (_date == null) {
			initialize(Locale.getDefault());
		}
		List<Result> found = new ArrayList<Result>();
		for (Matcher m = kAddress.matcher(aText); m.find(); ) {
			AddressResult r = new AddressResult();
			r.type = 4;
			r.address = m.group();
			add(found, r, m.start(), m.end());
		}
		for (Matcher m = kLabel.matcher(aText); m.find(); ) {
			LocationResult r = new LocationResult();
			r.type = 8;
			r.location = m.group(1);
			add(found, r, m.start(1), m.end(1));
		}
		Calendar today = Calendar.getInstance();
		today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		today.set(Calendar.MILLISECOND, 0);
		for (Matcher m = _date.matcher(aText); m.find(); ) {
			DateResult r = date(m, today);
			if (r != null) {
				add(found, r, m.start(), m.end());
			}
		}
		for (Matcher m = kTime.matcher(aText); m.find(); ) {
			DateResult r = time(m);
			if (r != null) {
				r.date = today.getTimeInMillis() + r._minutes * 60000L;
				add(found, r, m.start(), m.end());
			}
		}
		for (Matcher m = kPlace.matcher(aText); m.find(); ) {
			String first = m.group(1).split("\\s+")[0].toLowerCase();
			if (!_months.containsKey(first) && !_weekdays.containsKey(first) && !first.equals("noon")) {
				LocationResult r = new LocationResult();
				r.type = 8;
				r.location = m.group(1);
				add(found, r, m.start(1), m.end(1));
			}
		}
		Collections.sort(found, new Comparator<Result>() {
			public int compare(Result a, Result b) {
				return a._start - b._start;
			}
		});
		// a date and a time next to each other, as in "May 3 at 7pm" or "7pm on May 3", are one
		for (int i = found.size() - 2; i >= 0; i--) {
			Result a = found.get(i);
			Result b = found.get(i + 1);
			if (a.type + b.type == 3 && kJoin.matcher(aText.substring(a._end, b._start)).matches()) {
				DateResult day = (DateResult)(a.type == 1 ? a : b);
				DateResult time = (DateResult)(a.type == 2 ? a : b);
				day.type = 3;
				day.date += time._minutes * 60000L;
				day.duration = time.duration;
				day._start = a._start;
				day._end = b._end;
				found.remove(time);
			}
		}
		List<Result> results = new ArrayList<Result>();
		for (Result r : found) {
			if ((r.type & aTypes) != 0) {
				results.add(r);
			}
		}
		return results;
	}

	private static void add(List<Result> aFound, Result aResult, int aStart, int aEnd) {
		for (Result r : aFound) {
			if (aStart < r._end && r._start < aEnd) {
				return;
			}
		}
		aResult._start = aStart;
		aResult._end = aEnd;
		aFound.add(aResult);
	}

	/**
	 * A date without a year is the next one from today; an impossible date gives null.
	 */
	private static DateResult date(Matcher aMatch, Calendar aToday) {
		Calendar c = (Calendar)aToday.clone();
		if (aMatch.group(13) != null) {
			c.add(Calendar.DAY_OF_MONTH, aMatch.group(13).equalsIgnoreCase("today") ? 0 : 1);
		} else if (aMatch.group(15) != null) {
			int ahead = (_weekdays.get(aMatch.group(15).toLowerCase()) - c.get(Calendar.DAY_OF_WEEK) + 7) % 7;
			c.add(Calendar.DAY_OF_MONTH, ahead == 0 && aMatch.group(14) != null ? 7 : ahead);
		} else {
			String year;
			int month;
			int day;
			if (aMatch.group(1) != null) {
				year = aMatch.group(1);
				month = Integer.parseInt(aMatch.group(2)) - 1;
				day = Integer.parseInt(aMatch.group(3));
			} else if (aMatch.group(4) != null) {
				year = aMatch.group(6);
				month = Integer.parseInt(aMatch.group(4)) - 1;
				day = Integer.parseInt(aMatch.group(5));
			} else if (aMatch.group(7) != null) {
				year = aMatch.group(9);
				month = _months.get(aMatch.group(7).toLowerCase());
				day = Integer.parseInt(aMatch.group(8));
			} else {
				year = aMatch.group(12);
				month = _months.get(aMatch.group(11).toLowerCase());
				day = Integer.parseInt(aMatch.group(10));
			}
			int y = year == null ? c.get(Calendar.YEAR) : Integer.parseInt(year);
			c.set(y < 100 ? y + 2000 : y, Math.max(0, Math.min(month, 11)), 1);
			if (month < 0 || month > 11 || day < 1 || day > c.getActualMaximum(Calendar.DAY_OF_MONTH)) {
				return null;
			}
			c.set(Calendar.DAY_OF_MONTH, day);
			if (year == null && c.before(aToday)) {
				c.add(Calendar.YEAR, 1);
			}
		}
		DateResult r = new DateResult();
		r.type = 1;
		r.date = c.getTimeInMillis();
		return r;
	}

	/**
	 * A time needs am/pm or minutes, or a leading "at"; the first of a range takes the second's
	 * am/pm when it has none, so "11-1pm" runs from 11:00 to 13:00.
	 */
	private static DateResult time(Matcher aMatch) {
		DateResult r = new DateResult();
		r.type = 2;
		if (aMatch.group(2) != null) {
			r._minutes = aMatch.group(2).equalsIgnoreCase("noon") ? 720 : 0;
			return r;
		}
		boolean ranged = aMatch.group(6) != null;
		if (aMatch.group(4) == null && aMatch.group(5) == null && aMatch.group(7) == null && aMatch.group(8) == null
				&& (ranged || aMatch.group(1) == null)) {
			return null;
		}
		r._minutes = minutes(aMatch.group(3), aMatch.group(4), aMatch.group(5) != null ? aMatch.group(5) : aMatch.group(8));
		int end = ranged ? minutes(aMatch.group(6), aMatch.group(7), aMatch.group(8) != null ? aMatch.group(8) : aMatch.group(5)) : -1;
		if (aMatch.group(5) == null && aMatch.group(8) != null && r._minutes > end && r._minutes >= 720) {
			r._minutes -= 720;
		}
		if (r._minutes < 0) {
			return null;
		}
		r.duration = end > r._minutes ? (end - r._minutes) * 60000 : 0;
		return r;
	}

	private static int minutes(String aHour, String aMinute, String aHalf) {
		int hour = Integer.parseInt(aHour);
		int minute = aMinute == null ? 0 : Integer.parseInt(aMinute);
		if (aHalf != null) {
			if (hour < 1 || hour > 12) {
				return -1;
			}
			hour = hour % 12 + (aHalf.equalsIgnoreCase("p") ? 12 : 0);
		}
		return hour > 23 || minute > 59 ? -1 : hour * 60 + minute;
	}
}
