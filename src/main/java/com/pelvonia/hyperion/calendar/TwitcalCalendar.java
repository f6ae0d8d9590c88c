/*
 * Holds one calendar's local fields (uid, title, color, index, timestamp, modified flag) and
 * routes all sync-related state through an optional CalendarSyncData. When no sync data exists,
 * the sync getters return 0, null or false. The sync setters create the sync data on first use, so
 * calling any of them, even with false or zero, leaves syncData non-null. The classification
 * checks, readOnly and colorInitials all read bits of the single _syncInfo integer. That means
 * setSyncInfo replaces every flag at once, while the boolean setters change one bit and keep the
 * rest.
 */
package com.pelvonia.hyperion.calendar;

import java.util.Collection;
import java.util.List;

public class TwitcalCalendar {
    public static final String DTSTAMP = "dtstamp";
    public static final String SYNC_DATA = "sycndata";
    public static final String RECIPIENTS = "recipients";
    public static final String UID = "uid";
    public static final String COLOR = "color";
    public static final String TITLE = "title";
    public static final String INDEX = "_index";
   
    private String _uid;
    private String _title;
    private int _color;
    private int _index;
    private long _dtstamp;
    /**
     * Null until a sync setter, setRecipients or setSyncData runs; every accessor below checks for
     * null before reading through it.
     */
    private CalendarSyncData _syncData;
    private boolean _modified;

    public String uid() {
        return _uid;
    }
    
    public void setUid(String uid) {
        _uid = uid;
    }    

    public String title() {
        return _title;
    }

    public void setTitle(String title) {
        // Normalises an empty title to null, so title() and description() never return "".
        _title = (title == null || title.length() == 0) ? null : title;
    }

    public int color() {
        return _color;
    }
    
    public void setColor(int color) {
        _color = color;
    }
    
    public long dtstamp() {
        return _dtstamp;
    }
    
    public void setDtstamp(long stamp) {
        _dtstamp = stamp;
    }

    public int index() {
        return _index;
    }
    
    public void setIndex(int index) {
        _index = index;
    }
    
    public int recipientCount() {
        // With no sync data this returns 0, while recipients() returns null, so callers iterating
        // recipients must check for null rather than rely on the count.
        return (_syncData == null ? 0 : _syncData.recipientCount());
    }
    
    public List<String> recipients() {
        return (_syncData == null) ? null : _syncData.recipients();
    }
    
    public void setRecipients(Collection<String> recipients) {
        // Creates the sync data first so recipients can be stored on a calendar that has never
        // synced.
        if (_syncData == null)
            _syncData = new CalendarSyncData();
        _syncData.setRecipients(recipients);
    }

    /**
     * Returns the same stored title as title(); there is no separate description field.
     */
    public String description() {
        return _title;
    }

    public CalendarSyncData syncData() {
        return _syncData;
    }
    
    public void setSyncData(CalendarSyncData value) {
        // Replaces the whole sync object, and passing null returns every sync getter to its
        // default.
        _syncData = value;
    }

    public String syncId() {
        return _syncData == null ? null : _syncData._syncId;
    }
    
    public void setSyncId(String id) {
        if (_syncData == null)
            _syncData = new CalendarSyncData();
        _syncData._syncId = id;
    }
    
    public long lastSync() {
        return _syncData == null ? 0 : _syncData._lastSync;
    }
    
    public void setLastSync(long last) {
        if (_syncData == null)
            _syncData = new CalendarSyncData();
        _syncData._lastSync = last;
    }

    public String syncToken() {
        return _syncData == null ? null : _syncData._syncToken;
    }
    
    public void setSyncToken(String token) {
        if (_syncData == null)
            _syncData = new CalendarSyncData();
        _syncData._syncToken = token;
    }
    
    public int syncInfo() {
        return _syncData == null ? 0 : _syncData._syncInfo;
    }
    
    public void setSyncInfo(int info) {
        // Overwrites all flag bits, including those the boolean setters below manage individually.
        if (_syncData == null)
            _syncData = new CalendarSyncData();
        _syncData._syncInfo = info;
    }
    
    public long androidId() {
        return _syncData == null ? 0 : _syncData._androidId;
    }
    
    public void setAndroidId(long id) {
        if (_syncData == null)
            _syncData = new CalendarSyncData();
        _syncData._androidId = id;
    }
    
    public boolean isSyncEnabled() {
        return (_syncData != null) && (_syncData._syncInfo & SyncData.SyncInfoEnabled) != 0;
    }
    
    public void setSyncEnabled(boolean value) {
        if (_syncData == null)
            _syncData = new CalendarSyncData();
        // Sets or clears only the enabled bit and keeps the other bits, e.g. 0x06 with true
        // becomes 0x06 | SyncInfoEnabled.
        _syncData._syncInfo = value ? _syncData._syncInfo | SyncData.SyncInfoEnabled : _syncData._syncInfo & ~SyncData.SyncInfoEnabled;
    }
    
    public boolean isOwned() {
        return (_syncData != null) && (_syncData._syncInfo & SyncData.SyncInfoOwner) != 0;
    }
    
    public boolean isInboundSync() {
        return (_syncData != null) && (_syncData._syncInfo & SyncData.SyncInfoInbound) != 0;
    }

    public boolean isOutboundSync() {
        return (_syncData != null) && (_syncData._syncInfo & SyncData.SyncInfoOutbound) != 0;
    }

    /**
     * Four independent checks, any of which makes the calendar read-only; a calendar without sync
     * data is always writable.
     */
    public boolean readOnly() {
        if (_syncData == null)
            return false;
        // Keeps only the bits in 0x89 and is true only when bit 0x01 alone remains. For example,
        // info 0x01 gives 1 and returns true, but 0x09 gives 0x09 and falls through to the later
        // checks.
        int isSyncRW = _syncData._syncInfo & 0x89;
        if (isSyncRW == 1)
            return true;
        // Same mask as isFacebookCalendar, so either of its two bits is enough.
        if ((_syncData._syncInfo & 0x60) != 0) // Facebook
            return true;
        // Any bit of the mask counts here, whereas isEvernoteCalendar needs all of them, so a
        // calendar can be read-only without isEvernoteCalendar being true.
        if ((_syncData._syncInfo & SyncData.SyncInfoEvernoteMask) != 0) // Evernote
            return true;
        // Uses the same test as isAndroidCalendar: a nonzero Android id.
        if (_syncData._androidId != 0) // Android
            return true;
        return false;
    }
    
    public boolean isInboundSyncEnabled() {
        // Both low bits must be set: info 3 gives true, but info 1 or 2 gives false.
        return (_syncData != null) && (_syncData._syncInfo & 3) == 3;
    }

    public boolean isOutboundSyncEnabled() {
        // Requires bits 0x01 and 0x04 together: info 5 gives true, info 4 gives false.
        return (_syncData != null) && (_syncData._syncInfo & 5) == 5;
    }

    public boolean isGoogleCalendar() {
        // Compares with equality, so every bit of SyncInfoGoogleCalendar must be present, not just
        // one.
        return (_syncData != null) && (_syncData._syncInfo & SyncData.SyncInfoGoogleCalendar) == SyncData.SyncInfoGoogleCalendar;
    } 
    
    public boolean isAndroidCalendar() {
        return (_syncData != null) && (_syncData._androidId != 0);
    }    

    public boolean isFacebookCalendar() {
        return (_syncData != null) && (_syncData._syncInfo & 0x60) != 0;    
    }

    public boolean isFacebookEventCalendar() {
        return (_syncData != null) && (_syncData._syncInfo & SyncData.SyncInfoFacebookEvent) != 0;    
    }

    public void setFacebookEventCalendar(boolean value) {
        if (_syncData == null)
            _syncData = new CalendarSyncData();
        _syncData._syncInfo = value ? _syncData._syncInfo | SyncData.SyncInfoFacebookEvent : _syncData._syncInfo & ~SyncData.SyncInfoFacebookEvent;
    }
    
    public boolean isFacebookBirthdayCalendar() {
        return (_syncData != null) && (_syncData._syncInfo & SyncData.SyncInfoFacebookBirthday) != 0;    
    }
    
    public void setFacebookBirthdayCalendar(boolean value) {
        if (_syncData == null)
            _syncData = new CalendarSyncData();
        _syncData._syncInfo = value ? _syncData._syncInfo | SyncData.SyncInfoFacebookBirthday : _syncData._syncInfo & ~SyncData.SyncInfoFacebookBirthday;
    }
    
    public long last_fbsync() {
        return (_syncData != null) ? _syncData._lastFbSync : 0;    
    }
    
    public void setLast_fbsync(long value) {
        if (_syncData == null)
            _syncData = new CalendarSyncData();
        _syncData._lastFbSync = value;
    }
    
    public boolean isEvernoteCalendar() {
        return (_syncData != null) && (_syncData._syncInfo & SyncData.SyncInfoEvernoteMask) == SyncData.SyncInfoEvernoteMask;
    }

    public boolean isEvernoteFoodCalendar() {
        return (_syncData != null) && (_syncData._syncInfo & SyncData.SyncInfoEvernoteFood) == SyncData.SyncInfoEvernoteFood;
    }

    public void setEvernoteFoodCalendar(boolean value) {
        if (_syncData == null)
            _syncData = new CalendarSyncData();
        _syncData._syncInfo = value ? _syncData._syncInfo | SyncData.SyncInfoEvernoteFood : _syncData._syncInfo & ~SyncData.SyncInfoEvernoteFood;
    }
    
    public int last_enusn() {
        return (_syncData != null) ? _syncData._lastEnUsn : 0;    
    }
    
    public void setLast_enusn(int value) {
        if (_syncData == null)
            _syncData = new CalendarSyncData();
        _syncData._lastEnUsn = value;
    }
    
    public String colorInitials() {
        // The enabled bit is checked first, so a synced calendar gets a two-letter code or "G".
        // For example, an enabled calendar with neither Facebook nor Evernote bits returns "G",
        // while the same calendar with sync disabled returns "".
        if (isSyncEnabled()) {
            if (isFacebookCalendar())
                return "GF";
            if (isEvernoteCalendar())
                return "EF";
            else
                return "G";
        }
        
        if (isFacebookCalendar())
            return "F";

        if (isEvernoteCalendar())
            return "E";
        
        return "";
    }

    /**
     * Flag to indicate that the calendar was modified.
     * This value is for direct internal use. Does not have any affect in data-store or other objects
     */
    public boolean isModified() {
        return _modified;
    }
    
    /**
     * Only flips the in-memory flag; no setter above sets it automatically.
     */
    public void setModified(boolean value) {
        _modified = value;
    }
}
