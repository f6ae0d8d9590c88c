/*
 * Downloads a news XML feed, stores each Android target as a SQLite row keyed by id and language,
 * and finds the newest entry valid now for the device language. initialize must be called before
 * getInstance, which returns null until then. retrieveNews reads the shared id and date range from
 * the root element, then saves each target through saveNewsEntry, which skips pairs already stored
 * by checking getNewsEntry. A schema version change drops the table, so stored history is lost.
 */
package com.pelvonia.hyperion.news;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NewsManager extends SQLiteOpenHelper {
    
    private static final String TAG = "SnapCal.NewsManager";
	/**
	 * The base is read from the system property "hyperion.news" with a built-in default, and
	 * "news/android.xml" is appended directly, so a base needs a trailing slash.
	 */
	private final static String XML_NEWS_URL = System.getProperty("hyperion.news", "http://app.news-host.example/") + "news/android.xml";
	
	/**
	 * Raising this triggers onUpgrade, which drops and recreates the table.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "snapcalnews.db";
	
	private static final String NEWS_HISTORY_TABLE_NAME = "newshistory";
	
	private static NewsManager _instance = null;

	/**
	 * Feed dates carry no time, so parsed values fall at midnight in the default time zone.
	 */
	private final static DateFormat newsDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	
	private NewsManager(Context context) {
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	public static void initialize(Context context) {
	    _instance = new NewsManager(context);
	}
	
	public static NewsManager getInstance() {
	    return _instance;
	}
	
	
	@Override
    public void onCreate(SQLiteDatabase db) {
        // Dates are stored as epoch milliseconds in INTEGER columns, which is what the time
        // comparisons in getLatestNewsEntry expect.
        db.execSQL("CREATE TABLE " + NEWS_HISTORY_TABLE_NAME + " ("
                + NewsEntry.ID + " INTEGER,"
                + NewsEntry.START_DATE + " INTEGER,"
                + NewsEntry.EXPIRATION_DATE + " INTEGER,"
                + NewsEntry.TITLE + " TEXT,"
                + NewsEntry.NEWS_URL + " TEXT,"
                + NewsEntry.LANGUAGE + " TEXT,"
                + "PRIMARY KEY( " + NewsEntry.ID + ", " + NewsEntry.LANGUAGE + ")"
                + ")");
    }
	
	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + NEWS_HISTORY_TABLE_NAME);
        onCreate(db);
    }
	
	
	public NewsEntry getLatestNewsEntry() {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		String[] projection = { 
				NewsEntry.ID,
				NewsEntry.START_DATE,
				NewsEntry.EXPIRATION_DATE,
				NewsEntry.TITLE,
				NewsEntry.NEWS_URL,
				NewsEntry.LANGUAGE
				};
		// Epoch milliseconds, the same unit as the stored dates.
		String now = String.valueOf(new Date().getTime());
		 
		// Selects rows already started and not yet expired for the default locale's language code.
		// With now at 1000, a row starting at 900 qualifies only if its expiration is above 1000.
		String selection = String.format("%s <= %s AND %s > %s AND %s = '%s'", 
				NewsEntry.START_DATE, now, NewsEntry.EXPIRATION_DATE, now, NewsEntry.LANGUAGE, Locale.getDefault().getLanguage());
		
		// Highest id first, with the limit "1" below, yields the single newest entry.
		String orderBy = String.format("%s DESC", NewsEntry.ID);
		qb.setTables(NEWS_HISTORY_TABLE_NAME);
		
		Cursor c = qb.query(db, projection, selection, null, null, null, orderBy, "1", null);
		
		// Indexes 0 to 5 follow the projection order.
		if (c.moveToFirst()) {
			NewsEntry entry = new NewsEntry();
			entry.setId(c.getInt(0));
			entry.setStartDate(new Date(c.getLong(1)));
			entry.setExpirationDate(new Date(c.getLong(2)));
			entry.setTitle(c.getString(3));
			entry.setNewsUrl(c.getString(4));
			entry.setLanguage(c.getString(5));
			c.close();
			return entry;
		}
		c.close();
		
		return null;
	}
	
	public NewsEntry getNewsEntry(int id, String language) {
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		String[] projection = { 
				NewsEntry.ID,
				NewsEntry.START_DATE,
				NewsEntry.EXPIRATION_DATE,
				NewsEntry.TITLE,
				NewsEntry.NEWS_URL,
				NewsEntry.LANGUAGE
				};
		 
		// language comes from the downloaded news feed, so it is bound as an argument
		String selection = String.format("%s = ? AND %s = ?", 
				NewsEntry.ID, NewsEntry.LANGUAGE);
		String[] selectionArgs = { String.valueOf(id), String.valueOf(language) };
		
		qb.setTables(NEWS_HISTORY_TABLE_NAME);
		
		// No limit is needed, because the primary key allows at most one row per id and language.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, null, null, null);
		
		if (c.moveToFirst()) {
			NewsEntry entry = new NewsEntry();
			entry.setId(c.getInt(0));
			entry.setStartDate(new Date(c.getLong(1)));
			entry.setExpirationDate(new Date(c.getLong(2)));
			entry.setTitle(c.getString(3));
			entry.setNewsUrl(c.getString(4));
			entry.setLanguage(c.getString(5));
			c.close();
			return entry;
		}
		c.close();
		
		return null;
	}
	
	/**
	 * Inserts only when no row with this id and language exists, and returns true only for a new
	 * insert, so fetching the same feed again yields false. Both dates must be non-null, since
	 * getTime is called on them.
	 */
	private boolean saveNewsEntry(NewsEntry newsEntry) {
        boolean created = false;
        SQLiteDatabase db = getReadableDatabase();

        NewsEntry entry = getNewsEntry(newsEntry.getId(), newsEntry.getLanguage());
        if (entry == null) {
            ContentValues values = new ContentValues();
            values.put(NewsEntry.ID, newsEntry.getId());
            values.put(NewsEntry.START_DATE, newsEntry.getStartDate().getTime());
            values.put(NewsEntry.EXPIRATION_DATE, newsEntry.getExpirationDate().getTime());
            values.put(NewsEntry.TITLE, newsEntry.getTitle());
            values.put(NewsEntry.NEWS_URL, newsEntry.getNewsUrl());
            values.put(NewsEntry.LANGUAGE, newsEntry.getLanguage());
           
            try {
                // insert reports failure as -1 rather than throwing, so both that and SQLException
                // are logged as failures.
                long id = db.insert(NEWS_HISTORY_TABLE_NAME, null, values);
                if (id < 0) {
                    Log.e(TAG, "Failed to add news entry: " + newsEntry);
                } else {
                    created = true;
                    Log.d(TAG, "Create news entry: " + newsEntry);
                }
            } catch (SQLException e) {
                Log.e(TAG, "Failed to add news entry: " + newsEntry);
            }
        }
        return created;
    }
	
	/**
	 * Performs a blocking network request and database writes, so it must run off Android's main
	 * thread.
	 */
	public boolean retrieveNews() {
		boolean newsAvailable = false;
		try {
			URL url = new URL(XML_NEWS_URL); 
			
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection(); 
			BufferedInputStream bis = new BufferedInputStream(urlConnection.getInputStream()); 
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// Turns off DOCTYPE declarations in the feed; a parser that lacks the feature
				// simply keeps its defaults.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// parser does not support the feature; continue with its defaults
			}
			Document docNews;
			try {
				docNews = factory.newDocumentBuilder().parse(bis);
			} finally {
				// Disconnects whether parsing succeeds or throws.
				urlConnection.disconnect();
			}
					
			Element docElem = docNews.getDocumentElement();
			
			// Every target shares these root attributes. A missing attribute reads as an empty
			// string, which makes parseInt or parse throw, so nothing from the feed is saved.
			int nid = Integer.parseInt(docElem.getAttribute("nid"));
			Date startDate = newsDateFormat.parse(docElem.getAttribute("fromDate"));
			Date expireDate = newsDateFormat.parse(docElem.getAttribute("toDate"));
	
			
			NodeList targetList = docNews.getElementsByTagName("target");
			
			for(int i = 0; i < targetList.getLength(); i++) {
				Element target = (Element) targetList.item(i);
				
				// Only targets whose os is android, in any letter case, are stored, each with its
				// own link, title and language.
				if (target.getAttribute("os").equalsIgnoreCase("android")) {
					NewsEntry newsEntry = new NewsEntry();
					newsEntry.setId(nid);
					newsEntry.setStartDate(startDate);
					newsEntry.setExpirationDate(expireDate);
					newsEntry.setNewsUrl(target.getAttribute("href"));
					newsEntry.setTitle(target.getAttribute("title"));
					newsEntry.setLanguage(target.getAttribute("lang"));
					
					
					if (saveNewsEntry(newsEntry))
					    newsAvailable = true;
					
				}
				
			}
		} catch (Exception e) {
		    // Any failure ends the loop, and entries saved before it remain stored.
		    Log.e(TAG, "Error occurred when retreiving news.", e);
		}
		
		// New entries whose dates have passed, or in another language, leave nothing to show.
		return newsAvailable && getLatestNewsEntry() != null;
	}
	
	
}
