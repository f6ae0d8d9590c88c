/*
 * Serves upcoming calendar events as a read-only cursor for a single URI path. A query asks
 * CalendarManager for up to seven dates with events before a point one month from today. For each
 * date it emits one row per timed event that has not yet ended, then one row per all-day event,
 * and builds a readable time-range text with dateString. Columns are those named in the
 * projection, or a default set of seven, and unknown requested names stay null. onCreate
 * initializes CalendarProfile and TwitcalEvent before any query runs, and insert, delete and
 * update change nothing.
 */
package com.pelvonia.hyperion.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.calendar.DateInfo;
import com.pelvonia.hyperion.calendar.TwitcalEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class EventProvider extends ContentProvider {
    public static final String AUTHORITY = "com.pelvonia.hyperion.provider";
    public static final String COLUMN_UID = "uid";
    public static final String COLUMN_START_DATE = "start_date";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_TIME = "time";
    public static final String COLUMN_LOCATION = "location";
    public static final String COLUMN_COLOR = "color";
    
    /**
     * Its path "events" is the one registered with the matcher in onCreate, so only this URI
     * yields rows.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/events");
    
    
    private static final int CODE_EVENTS = 1;
    
    /**
     * Caps the dates in a query, both as the count passed to CalendarManager and as a bound in the
     * row loop.
     */
    private static final int MAX_DATES = 7;
    
    
    /**
     * Built in onCreate; query and getType both rely on it to tell the events URI from anything
     * else.
     */
    private UriMatcher _uriMatcher;
    
    
    
    @Override
    public boolean onCreate() {
        _uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        _uriMatcher.addURI(AUTHORITY, "events", CODE_EVENTS);
        
        // The application context feeds the one-time initializers, which must run before query
        // calls CalendarProfile or TwitcalEvent.
        Context context = getContext().getApplicationContext();
        CalendarProfile.initialize(context, null);
        TwitcalEvent.initialize(context);
        
        return true;
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[]  selectionArgs, String sortOrder) {
        switch (_uriMatcher.match(uri)) {
        case CODE_EVENTS: {
            // Captured once so every event in this query is compared against the same instant.
            long currentTimeMillis = System.currentTimeMillis();
            long today = CalendarProfile.today();
            Calendar calendar = CalendarProfile.calendar();
            calendar.setTimeInMillis(today);
            // Adding one calendar month clamps the day, so from the 31st of March the bound
            // becomes the 30th of April; the result limits the search and also decides the date
            // format in dateString.
            calendar.add(Calendar.MONTH, 1);
            long nextMonth = calendar.getTimeInMillis();
            
            List<DateInfo> dateInfoList = CalendarManager.dateInfoArrayForUpcomingEvents(getContext(), MAX_DATES, nextMonth, projection);
            
            int columnCount;
            // A null projection means every column, in this order, with date first.
            if (projection == null) {
                projection = new String[] { COLUMN_DATE, COLUMN_UID, COLUMN_START_DATE, COLUMN_TITLE, COLUMN_TIME, COLUMN_LOCATION, COLUMN_COLOR };
                columnCount = projection.length;
            } else {
                columnCount = projection.length;
            }
            
           
            Resources resources = getContext().getResources();
            
            String string_today = resources.getString(R.string.Today);
            long tomorrow = CalendarProfile.tomorrow();
            String string_tomorrow = resources.getString(R.string.Tomorrow);
            
            // One array serves every row; it is cleared before each row so values from the
            // previous event do not carry over.
            Object[] rowData = new Object[columnCount];
            
            StringBuilder builder = new StringBuilder();
            
            MatrixCursor matrixCursor = new MatrixCursor(projection);
            
            // getColumnIndex gives -1 for any column not in the projection, and each write below
            // is guarded by that check.
            int idx_col_date = matrixCursor.getColumnIndex(COLUMN_DATE);
            int idx_col_uid = matrixCursor.getColumnIndex(COLUMN_UID);
            int idx_col_start_date = matrixCursor.getColumnIndex(COLUMN_START_DATE);
            int idx_col_title = matrixCursor.getColumnIndex(COLUMN_TITLE);
            int idx_col_time = matrixCursor.getColumnIndex(COLUMN_TIME);
            int idx_col_location = matrixCursor.getColumnIndex(COLUMN_LOCATION);
            int idx_col_color = matrixCursor.getColumnIndex(COLUMN_COLOR);
            
            // Parallel lists: the same index pairs an event with its start date. Both are cleared
            // for each date.
            List<TwitcalEvent> eventList = new ArrayList<TwitcalEvent>();
            List<Long> startDateList = new ArrayList<Long>();
            
            for (int i = 0; i < dateInfoList.size() && i < MAX_DATES; ++i) {
                DateInfo dateInfo = dateInfoList.get(i);
                long date = dateInfo.date();
                
                eventList.clear();
                startDateList.clear();
                
                for (int j = 0; j < dateInfo.eventCount(); ++j) {
                    TwitcalEvent event = dateInfo.eventAtIndex(j);
                    long startDate = dateInfo.startDateAtIndex(j);
                    
                    // First pass keeps only timed occurrences whose end is still in the future, so
                    // finished events vanish and timed events come before all-day ones.
                    if (event.allday() || currentTimeMillis > event.endTimeForStartDate(startDate))
                        continue;
                    
                    eventList.add(event);
                    startDateList.add(startDate);
                }
                // Second pass appends all-day events whatever the current time, placing them after
                // the timed ones for the same date.
                for (int j = 0; j < dateInfo.eventCount(); ++j) {
                    TwitcalEvent event = dateInfo.eventAtIndex(j);
                    long startDate = dateInfo.startDateAtIndex(j);
                    
                    if (!event.allday())
                        continue;
                    
                    eventList.add(event);
                    startDateList.add(startDate);
                }
                
                for (int j = 0; j < eventList.size(); ++j) {
                    TwitcalEvent event = eventList.get(j);
                    long startDate = startDateList.get(j);

                    Arrays.fill(rowData,  null);
                    
                    if (idx_col_date != -1)
                        rowData[idx_col_date] = date;
                    if (idx_col_uid != -1)
                        rowData[idx_col_uid] = event.uid();
                    if (idx_col_start_date != -1)
                        rowData[idx_col_start_date] = startDate;
                    if (idx_col_title != -1)
                        rowData[idx_col_title] = event.summary();
                    
                    if (idx_col_time != -1) {
                        builder.setLength(0);
                        
                        long originalStartTime, originalEndTime;
                        // Recurrent events take this occurrence's start and end from
                        // getTimeForStart as a two-element array; others use their own dtstart and
                        // dtend.
                        if (event.isRecurrent()) {
                            long[] timeForStart = event.getTimeForStart(startDate);
                            originalStartTime = timeForStart[0];
                            originalEndTime = timeForStart[1];
                            
                        } else {
                            originalStartTime = event.dtstart();
                            originalEndTime = event.dtend();
                        }
                        
                        long endDate = event.endDateForStartDate(startDate);
                        
                        boolean allDay = event.allday();
                        boolean isOneDayEvent = event.eventDayCount() <= 1;
                        
                        // An occurrence that began before this row's date is continuing onto it,
                        // so the text shows only " - " followed by the end date and, for timed
                        // events, the end time.
                        if (startDate < date) {
                            
                            builder.append(" - ");
                            builder.append(dateString(endDate, today, string_today, tomorrow, string_tomorrow, nextMonth));
                            if (!allDay) {
                                builder.append(' ');
                                builder.append(CalendarProfile.endTimeStringFromDate(originalEndTime));
                            }
                            
                        } else {
                            // Otherwise the text starts with the start date. An all-day one-day
                            // event gives just that, for example "Today". A timed one-day event
                            // adds start time, " - " and end time. A multi-day event also adds its
                            // end date after the dash.
                            builder.append(dateString(startDate, today, string_today, tomorrow, string_tomorrow, nextMonth));
                            if (!allDay) {
                                builder.append(' ');
                                builder.append(CalendarProfile.startTimeStringFromDate(originalStartTime));
                            }
                            
                            if (!allDay || !isOneDayEvent)
                                builder.append(" - ");
                            
                            if (!isOneDayEvent) {
                                builder.append(dateString(endDate, today, string_today, tomorrow, string_tomorrow, nextMonth));
                                builder.append(' ');
                            }
                            if (!allDay)
                                builder.append(CalendarProfile.endTimeStringFromDate(originalEndTime));
                        }
     
                        
                        rowData[idx_col_time] = builder.toString();
                    }
                    
                    if (idx_col_location != -1)
                        rowData[idx_col_location] = event.location();
                    
                    if (idx_col_color != -1)
                        rowData[idx_col_color] = event.calendar().color();
                    
                    matrixCursor.addRow(rowData);
                    
                }

            }
            return matrixCursor;
        }
        default:
            // Unmatched URIs yield a null cursor here, whereas getType throws for them.
            return null;
        }
    }
    
   
    /**
     * today and tomorrow match only by exact equality, so date must be normalized the same way as
     * CalendarProfile.today() and tomorrow(). Dates before nextMonth get the short week form, and
     * later ones the medium day form.
     */
    private String dateString(long date, long today, String string_today, long tomorrow, String string_tomorrow, long nextMonth) {
        if (date == today)
            return string_today;
        else if (date == tomorrow)
            return string_tomorrow;
        else if (date < nextMonth)
            return CalendarProfile.shortWeekStringFromDate(date);
        else
            return CalendarProfile.mediumDayStringFromDate(date);
    }
    

    @Override
    public String getType(Uri uri) {
        switch (_uriMatcher.match(uri)) {
        case CODE_EVENTS:
            // A dir MIME type, since the events URI returns many rows.
            return "vnd.android.cursor.dir/com.pelvonia.hyperion.event";
        default:
            throw new IllegalArgumentException("unknown uri: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are not supported: insert returns null, and delete and update report zero rows.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
