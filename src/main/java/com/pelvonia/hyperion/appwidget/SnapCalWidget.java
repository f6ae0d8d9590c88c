/*
 * Home-screen widget that shows today's date and up to three events. onUpdate only starts
 * UpdateService. The service's worker thread queries EventProvider, draws the views and pushes
 * them to every instance of this widget through AppWidgetManager. Rows are used in cursor order:
 * the first three fill the event rows, and a "more" line counts any others. The date tile and each
 * row open TwitcalMain with a date, and event rows also pass the uid and start date.
 * updateRequired lets callers check whether a calendar change touches the coming month before
 * calling doUpdate.
 */
package com.pelvonia.hyperion.appwidget;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.CalendarProfile;
import com.pelvonia.hyperion.contentprovider.EventProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class SnapCalWidget extends AppWidgetProvider {
	/**
	 * Size in pixels of the solid colour swatch drawn beside each event row.
	 */
	private static final int ICON_WIDTH = 8;
	private static final int ICON_HEIGHT = 8;

	/**
	 * Pixel buffer for the swatch. It is allocated once and refilled for every row, and because it
	 * is static it is shared across rows and service runs.
	 */
	private static int[] _colors;

	@Override
	public void onUpdate(Context context,
			AppWidgetManager appWidgetManager,
			int[] appWidgetIds)
	{
			// The ids are ignored, because the service updates all instances by component name.
			doUpdate(context);
	}

	public static void doUpdate(Context context) {
		context.startService(new Intent(context, UpdateService.class));
	}

	public static boolean updateRequired(CalendarManager.EventChangeEvent ev) {
		// The window runs from today() to one month later. Calendar.add clamps the day, so the
		// 31st of January ends on the last day of February.
		long systemTime = CalendarProfile.today();
		Calendar cal = CalendarProfile.calendar();
		cal.setTimeInMillis(systemTime);
		cal.add(Calendar.MONTH, 1);
		return ev.hasEventBetween(systemTime, cal.getTimeInMillis());
	}

	public static class UpdateService extends IntentService {
		public UpdateService() {
			// IntentService uses this name for its worker thread.
			super("SnapCalWidget$UpdateService");
		}

		@Override
	    public void onHandleIntent(Intent intent)
		{
			RemoteViews updateViews = buildUpdate(this);
			// A failed query returns null, and the widget keeps showing its previous views.
			if (updateViews == null)
				return;
			ComponentName me = new ComponentName(this, SnapCalWidget.class);
			AppWidgetManager.getInstance(this).updateAppWidget(me, updateViews);
		}

		/**
		 * One cursor row copied into fields, so the cursor can be closed before any drawing
		 * happens.
		 */
		private static class EventInfo {
			String uid;
			long startDate;
			String title;
			String time;
			String location;
			int color;
		}

		public RemoteViews buildUpdate(Context context) {
			List<EventInfo> items = new ArrayList<EventInfo>();
			ContentResolver cr = context.getContentResolver();
			// No projection, selection or sort order is given, so EventProvider decides which rows
			// come back and in what order.
			Cursor cur = cr.query(EventProvider.CONTENT_URI, null, null, null, null);

			if (cur == null) {
				Log.e("SnapCalWidget.UpdateService", "request to content provider failed");
				return null;
			}

			if (cur.moveToFirst()) {
				// Column indices are looked up by name once per query, not once per row.
				int uidCol = cur.getColumnIndex("uid");
				int startDateCol = cur.getColumnIndex("start_date");
				int summaryCol = cur.getColumnIndex("title");
				int timeCol = cur.getColumnIndex("time");
				int locationCol = cur.getColumnIndex("location");
				int colorCol = cur.getColumnIndex("color");

				do {
					EventInfo item = new EventInfo();
					item.uid = cur.getString(uidCol);
					item.startDate = cur.getLong(startDateCol);
					item.title = cur.getString(summaryCol);
					item.time = cur.getString(timeCol);
					item.location = cur.getString(locationCol);
					item.color = cur.getInt(colorCol);
					
					items.add(item);
				} while (cur.moveToNext());
			}
			cur.close();

			Context appContext = context.getApplicationContext();

			// The profile needs initialising here before today() and the date formatters are used.
			// No preferences object is passed.
			CalendarProfile.initialize(appContext, null);
			long systemTime = CalendarProfile.today();

			Resources res = context.getResources();
			String name = context.getPackageName();
			RemoteViews views = new RemoteViews(name, R.layout.appwidget);

			// With no events, only the date tile is shown, and a tap anywhere on the widget opens
			// today's view.
			if (items.size() <= 0) {
				PendingIntent activity = setDateText(appContext, views, R.id.AppWidgetToday, "com.pelvonia.hyperion.VIEW.TODAY", systemTime);
				views.setViewVisibility(R.id.AppWidgetEvent1, View.INVISIBLE);
				views.setViewVisibility(R.id.AppWidgetEvent2, View.INVISIBLE);
				views.setViewVisibility(R.id.AppWidgetEvent3, View.INVISIBLE);
				views.setViewVisibility(R.id.AppWidgetMoreText, View.INVISIBLE);
				views.setOnClickPendingIntent(R.id.AppWidget, activity);
			} else {
				int count = items.size();
				PendingIntent activityToShow = setDateText(appContext, views, R.id.AppWidgetToday, "com.pelvonia.hyperion.VIEW.TODAY", systemTime);
				
				setEventText(appContext, views, R.id.AppWidgetEvent1, R.id.AppWidgetEvent1Color, R.id.AppWidgetEvent1Time, R.id.AppWidgetEvent1Desc, "com.pelvonia.hyperion.VIEW.EVENT1", systemTime, items.get(0));

				// Rows beyond the event count are hidden. For example, 2 events show rows 1 and 2
				// and hide row 3 and the more line.
				if (count < 2)
					views.setViewVisibility(R.id.AppWidgetEvent2, View.INVISIBLE);
				else
					setEventText(appContext, views, R.id.AppWidgetEvent2, R.id.AppWidgetEvent2Color, R.id.AppWidgetEvent2Time, R.id.AppWidgetEvent2Desc, "com.pelvonia.hyperion.VIEW.EVENT2", systemTime, items.get(1));

				if (count < 3)
					views.setViewVisibility(R.id.AppWidgetEvent3, View.INVISIBLE);
				else
					setEventText(appContext, views, R.id.AppWidgetEvent3, R.id.AppWidgetEvent3Color, R.id.AppWidgetEvent3Time, R.id.AppWidgetEvent3Desc, "com.pelvonia.hyperion.VIEW.EVENT3", systemTime, items.get(2));

				if (count <= 3)
					views.setViewVisibility(R.id.AppWidgetMoreText, View.INVISIBLE);
				else {
					views.setViewVisibility(R.id.AppWidgetMoreText, View.VISIBLE);

					// latest start date among the events not shown individually
					long endSysTime = systemTime;
					for (int i = 3; i < count; i++) {
						EventInfo item = items.get(i);
						if (endSysTime < item.startDate)
							endSysTime = item.startDate;
					}

					// The count passed is the total, including the three shown rows. Five events
					// whose last two start on the 12th and the 20th give 5 and the 20th. The date
					// is never earlier than today, because endSysTime starts there.
					String moreFormat = res.getString(R.string.__eventsuntil__, count, CalendarProfile.mediumDayStringFromDate(endSysTime));
	
					views.setTextViewText(R.id.AppWidgetMoreText, moreFormat);
					// Tapping the more line reuses the date tile's intent, so it opens today's
					// view.
					views.setOnClickPendingIntent(R.id.AppWidgetMoreText, activityToShow);
				}
			}

			return views;
		}

		private PendingIntent setDateText(Context context, RemoteViews views, int id, String action, long time) {
			Resources res = context.getResources();
			Calendar cal = CalendarProfile.calendar();

			cal.setTimeInMillis(time);
			int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
			String month = CalendarProfile.shortMonthStringFromDate(time);
			
			int dateColor;
			// The holiday colour takes precedence over the Sunday colour. Other days use a fixed
			// colour.
			if (CalendarProfile.holidayNameForDate(time) != null)
				dateColor = getResources().getColor(R.color.color_holiday);
			else if (dayOfWeek == Calendar.SUNDAY)
				dateColor = getResources().getColor(R.color.color_sunday);
			else
				dateColor = 0xFF285FB7;

	        Drawable dateBackground = res.getDrawable(R.drawable.widget_date_bg);
	        // The drawable's bitmap is copied into a mutable ARGB_8888 bitmap, so the Canvas can
	        // draw on it without changing the resource's own bitmap.
	        Bitmap dateBackgroundCopy = ((BitmapDrawable)dateBackground).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
	        int width = dateBackgroundCopy.getWidth();
	        int height = dateBackgroundCopy.getHeight();
	        Canvas canvas = new Canvas(dateBackgroundCopy);
	        Paint pnt = new Paint();
	        pnt.setAntiAlias(true);

	        pnt.setTypeface(Typeface.DEFAULT_BOLD);
	        pnt.setStrokeWidth(1);
	        pnt.setStyle(Paint.Style.FILL);
	        pnt.setColor(Color.BLACK);
	        // Month text is 14% of the tile height and starts at 19% of the width. Because ascent
	        // is negative, a baseline of size - ascent puts the glyph tops about one text size
	        // below the top edge: a 100px tile gives 14px text topping out near y=14.
	        float size = height * 0.14f;
	        pnt.setTextSize(size);
	        canvas.drawText(month, width * 0.19f, size - pnt.ascent(), pnt);

	        pnt.setColor(dateColor);
	        pnt.setTextAlign(Paint.Align.CENTER);
	        size = height * 0.43f;
	        pnt.setTextSize(size);
	        pnt.setShadowLayer(1, 1, 1, res.getColor(R.color.half_transparent));
	        // The day number is 43% of the height and centred horizontally. The baseline (height -
	        // (descent + ascent)) / 2 centres the glyph box vertically.
	        canvas.drawText(String.valueOf(dayOfMonth), width / 2f, (height - (pnt.descent() + pnt.ascent())) / 2f, pnt);

			views.setImageViewBitmap(id, dateBackgroundCopy);

			Intent todayIntent = new Intent(context, TwitcalMain.class);
			todayIntent.setAction(action);
			todayIntent.putExtra("com.pelvonia.hyperion.date", time);
			// PendingIntents whose intents match by Intent.filterEquals share one entry, and
			// extras do not count in that match. The distinct actions keep the date tile and the
			// three rows separate, and FLAG_UPDATE_CURRENT replaces their extras on every rebuild.
			PendingIntent activityToShow = PendingIntent.getActivity(context, 0,
					todayIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(id, activityToShow);

			return activityToShow;
		}

		private void setEventText(Context context, RemoteViews views, int eventLayoutId, int colorViewId, int timeViewId, int descViewId, String action, long time, EventInfo item) {
			views.setViewVisibility(eventLayoutId, View.VISIBLE);

			if (_colors == null)
				_colors = new int[ICON_WIDTH * ICON_HEIGHT];
			// The whole swatch is filled with the event colour. RGB_565 discards any alpha in that
			// colour.
			Arrays.fill(_colors, item.color);
	
			views.setImageViewBitmap(colorViewId,
	                             Bitmap.createBitmap(_colors, ICON_WIDTH, ICON_HEIGHT,
	                                                 Bitmap.Config.RGB_565));
			
			views.setTextViewText(timeViewId, item.time);

			StringBuilder builder = new StringBuilder(item.title);
			// A null location leaves just the title; otherwise the text reads "title - location".
			if (item.location != null) {
				builder.append(" - ");
				builder.append(item.location);
			}
			views.setTextViewText(descViewId, builder.toString());

			Intent todayIntent = new Intent(context, TwitcalMain.class);
			todayIntent.setAction(action);
			// Opens at the later of today and the event start, so an event that began earlier
			// opens on today's date.
			todayIntent.putExtra("com.pelvonia.hyperion.date", (time < item.startDate) ? item.startDate : time);
			todayIntent.putExtra("com.pelvonia.hyperion.event.uid", item.uid);
			todayIntent.putExtra("com.pelvonia.hyperion.startDate", item.startDate);
			PendingIntent activityToShow = PendingIntent.getActivity(context, 0,
					todayIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(eventLayoutId, activityToShow);
		}

		@Override
		public IBinder onBind(Intent intent) {
			// Returning null means the service cannot be bound; it runs only through startService.
			return null;
		}
	}
}
