/*
 * Holds what is needed to fire one reminder for one start time of a calendar event, and moves it
 * between three forms. It can be built from an event and notification text, rebuilt from stored
 * fields plus a content byte array, or read back from Intent extras. setIntentExtras and the
 * Intent constructor use the same key constants, so an alarm written into an Intent can be rebuilt
 * from it. The payload is a Content, flattened to a string-to-object map and then to bytes through
 * SerializeUtil. Every constructor that sets the content type accepts only the notification kind.
 */
package com.pelvonia.hyperion.calendar;

import android.app.Notification;
import android.content.Intent;

import com.pelvonia.hyperion.util.SerializeUtil;

import java.util.HashMap;
import java.util.Map;

public class AlarmInfo {    
    /**
     * Type codes stored in contentType and in the CONTENT_TYPE extra; every constructor here
     * throws IllegalArgumentException for anything but NOTIFICATION.
     */
    public final static int NOTIFICATION = 1;
    public final static int EMAIL = 2;
    
    /**
     * Extra keys shared by setIntentExtras and the Intent constructor; both sides must use the
     * same constant, or a value written on one side reads back as its default on the other.
     */
    public final static String FIRE_DATE = "frdt";
    public final static String REQUEST_ID = "reqid";
    public final static String CALENDAR = "calendar";
    public final static String EVENT = "event";
    public final static String START_DATE = "stdt";
    public final static String RECURRENT = "repeat";
    public final static String CONTENT_TYPE = "ctype";    
    public final static String CONTENT = "content";
        
    private long fireDate;
    /**
     * Left at zero by the event constructor until setRequestId is called; a missing extra also
     * reads back as zero, and toString prints the id only when it is non-zero.
     */
    private int requestId;
    private String calendarUid;
    private String eventUid;
    /**
     * Set from the when argument rather than read from the event, so it records the start time
     * this alarm was made for.
     */
    private long eventStartDate;
    private boolean eventRecurrent;
    private int contentType;
    private Content content;
        
    public long fireDate() {
        return fireDate;
    }
    
    public int requestId() {
        return requestId;
    }
    
    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }
    
    public String calendarUid() {
        return calendarUid;
    }
    
    public String eventUid() {
        return eventUid;
    }
    
    public long eventStartDate() {
        return eventStartDate;
    }
    
    public boolean eventRecurrent() {
        return eventRecurrent;
    }
    
    public void setEventRecurrent(boolean recurrent) {
        this.eventRecurrent = recurrent;
    }
    
    public int contentType() {
        return contentType;
    }
    
    public Content content() {
        return content;
    }

    
    /**
     * Copies the calendar and event ids and the recurrence flag out of the event. The content must
     * be a NotificationContent, otherwise IllegalArgumentException is thrown.
     */
    AlarmInfo(long fireDate, TwitcalEvent event, long when, Content content) {
        this.fireDate = fireDate;
        this.calendarUid = event.calendar().uid();
        this.eventUid = event.uid();
        this.eventStartDate = when;
        this.eventRecurrent = event.isRecurrent();
        if (content instanceof NotificationContent) {
            this.contentType = NOTIFICATION;
            this.content = content;
        } else {
            throw new IllegalArgumentException();
        }
    }
        
    /**
     * Rebuilds an alarm from stored fields; contentData is decoded into a fresh
     * NotificationContent, so it must be bytes produced by getContentData.
     */
    AlarmInfo(long fireDate, int requestId, String calendarUid, String eventUid, long eventStartDate, boolean recurrent, 
            int contentType, byte[] contentData) 
    {
        this.fireDate = fireDate;
        this.requestId = requestId;
        this.calendarUid = calendarUid;
        this.eventUid = eventUid;
        this.eventStartDate = eventStartDate;
        this.eventRecurrent = recurrent;
        this.contentType = contentType;
        
        switch (contentType) {
        case NOTIFICATION:
            this.content = new NotificationContent();
            content.deserialize(contentData);
            break;
        default:
            throw new IllegalArgumentException();
        }
    }
    
    public static AlarmInfo getAlarmInfoFromIntent(Intent intent) {
        return new AlarmInfo(intent);
    }
    
    /**
     * Missing extras fall back to defaults: dates and request id to 0, recurrence to false, and
     * content type to NOTIFICATION, so an Intent without CONTENT_TYPE is still read as a
     * notification.
     */
    AlarmInfo(Intent intent) {
        this.fireDate = intent.getLongExtra(AlarmInfo.FIRE_DATE, 0L);
        this.requestId = intent.getIntExtra(AlarmInfo.REQUEST_ID, 0);
        this.calendarUid = intent.getStringExtra(AlarmInfo.CALENDAR);
        this.eventUid = intent.getStringExtra(AlarmInfo.EVENT);
        this.eventStartDate = intent.getLongExtra(AlarmInfo.START_DATE, 0L);
        this.eventRecurrent = intent.getBooleanExtra(AlarmInfo.RECURRENT, false);
        this.contentType = intent.getIntExtra(AlarmInfo.CONTENT_TYPE, AlarmInfo.NOTIFICATION);
        
        switch (this.contentType) {
        case AlarmInfo.NOTIFICATION:
            this.content = new NotificationContent();
            this.content.deserialize(intent.getByteArrayExtra(CONTENT));
            break;
        default:
            throw new IllegalArgumentException();
        }
    }
    
    byte[] getContentData() {
        return this.content.serialize();
    }
    
    /**
     * serialize fills an empty HashMap through writeToDict and hands it to SerializeUtil;
     * deserialize reverses this through readFromDict. Subclasses override both hooks and call
     * super first.
     */
    public abstract static class Content {
        private byte[] serialize() {
            Map<String, Object> repr = new HashMap<String, Object>();
            this.writeToDict(repr);
            return SerializeUtil.serializeStringObjectMap(repr);
        }
        
        private void deserialize(byte[] data) {
            Map<String, Object> repr = SerializeUtil.deserializeStirngObjectMap(data);
            this.readFromDict(repr);
        }
        
        protected Map<String, Object> writeToDict(Map<String, Object> dict) {
            // EMPTY
            return dict;
        }
        
        protected void readFromDict(Map<String, Object> dict) {
            // EMPTY
        }
    }
    
    public static class NotificationContent extends Content {
        protected static final String DictKeyForDefaults = "defaults";
        protected static final String DictKeyForTicker = "ticker";
        protected static final String DictKeyForTitle = "title";
        protected static final String DictKeyForContent = "content";

        /**
         * Stays DEFAULT_ALL when the private constructor is used and the stored map has no
         * defaults key.
         */
        private int defaults = Notification.DEFAULT_ALL;
        private String ticker;
        private String title;
        private String content;
        
        private NotificationContent() {
        }
        
        NotificationContent(int defaults, String ticker, String title, String content) {
            this.defaults = defaults;
            this.ticker = ticker;
            this.title = title;
            this.content = content;
        }
        
        public int defaults() {
            return defaults;
        }

        public String ticker() {
            return ticker;
        }
        
        public String title() {
            return title;
        }
        
        public String content() {
            return content;
        }
        
        @Override
        protected Map<String, Object> writeToDict(Map<String, Object> dict) {
            super.writeToDict(dict);
            // Fields equal to their fallback are left out of the map. For ticker "Meeting" and
            // title "Meeting" with DEFAULT_ALL, the map holds only ticker and content, and
            // readFromDict restores the rest.
            if (defaults != Notification.DEFAULT_ALL) {
                dict.put(DictKeyForDefaults, defaults);
            }
            dict.put(DictKeyForTicker, ticker);
            if (!ticker.equals(title)) {
                dict.put(DictKeyForTitle, title);
            }
            dict.put(DictKeyForContent, content);
            return dict;
        }
        
        @Override
        protected void readFromDict(Map<String, Object> dict) {
            super.readFromDict(dict);
            // A missing key leaves defaults at its initial DEFAULT_ALL, matching the omission in
            // writeToDict.
            Integer defaultsObj = (Integer)dict.get(DictKeyForDefaults);
            if (defaultsObj != null) {
                defaults = defaultsObj;
            }
            ticker = (String)dict.get(DictKeyForTicker);
            title = (String)dict.get(DictKeyForTitle);
            // Mirrors the title omission in writeToDict: an absent title means it was the same as
            // the ticker.
            if (title == null) {
                title = ticker;
            }
            content = (String)dict.get(DictKeyForContent);
        }

        @Override
        public String toString() {
            return "[" + ticker + ", " + title + ", " + content + "]";
        }
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // With fireDate 1000 and requestId 0 this yields "alarm (on 1000, for <event>/<start>,
        // [ticker, title, content])", without the id part.
        return "alarm (on " + fireDate + (requestId != 0 ? ", id " + requestId : "")+ 
                ", for " + eventUid + "/" + eventStartDate + ", " + content + ")";
    }
	
	/**
	 * Writes every field under the keys the Intent constructor reads, with the content as
	 * serialized bytes. requestId is written as it stands, so setRequestId must be called first if
	 * the receiver needs the id.
	 */
	void setIntentExtras(Intent intent) {
		intent.putExtra(FIRE_DATE, fireDate);
		intent.putExtra(REQUEST_ID, requestId);
		intent.putExtra(CALENDAR, calendarUid);
		intent.putExtra(EVENT, eventUid);
		intent.putExtra(START_DATE, eventStartDate);
		intent.putExtra(RECURRENT, eventRecurrent);
		intent.putExtra(CONTENT_TYPE, contentType);
		intent.putExtra(CONTENT, getContentData());
	}
	
}
