/*
 * Adds event-level fields to SyncData and converts them to and from a string-keyed map.
 * writeToDict puts a key only when its field differs from its default: 0, null, an empty list, or
 * 3 for _alarmDefaults. readFromDict leaves most fields unchanged when their key is absent.
 * isEmpty tests the same defaults, so it is true only when this class would write none of its own
 * keys and the superclass is empty too.
 */
package com.pelvonia.hyperion.calendar;

import com.pelvonia.hyperion.util.SerializeUtil;

import java.util.List;
import java.util.Map;

public class EventSyncData extends SyncData {

/**
 * These strings are the stored map keys; changing one makes previously written maps unreadable for
 * that field.
 */
protected static final String DictKeyForLastShared     = "lastShared";
protected static final String DictKeyForLastTwittered  = "lastTwittered";
protected static final String DictKeyForTweet          = "tweet";
protected static final String DictKeyForLastSaved      = "lastSaved";
protected static final String DictKeyForFbId           = "fbId";
protected static final String DictKeyForLastUpdated    = "lastUpdated";
protected static final String DictKeyForAndroidId      = "androidId";
protected static final String DictKeyForReminders      = "reminders";
protected static final String DictKeyForRecurringEvent = "recurringEvent";
protected static final String DictKeyForOriginalStart  = "originalStart";
protected static final String DictKeyForAlarms         = "alarms";
protected static final String DictKeyForAlarmDefaults  = "alarmDefaults";

    long _lastShared;
    long _lastTwittered;
    String _tweet;
    long _lastSaved;
    String _fbId;
    long _lastUpdated;
    long _androidId;
    List<String> _reminders;
    List<Integer> _alarms;
    /**
     * 3 is the default: it is never written and counts as empty.
     */
    int _alarmDefaults = 3;
    String _recurringEvent;
    long _originalStart;

    @Override
    protected void readFromDict(Map<String,Object> aDict) {
        super.readFromDict(aDict);
        // Numeric values must be Long objects, since the cast throws ClassCastException on an
        // Integer.
        Long num = (Long)aDict.get(DictKeyForLastShared);
        if (num != null) _lastShared = num;
        num = (Long)aDict.get(DictKeyForLastTwittered);
        if (num != null) _lastTwittered = num;
        // Unlike the other fields, _tweet and _fbId are assigned straight from the map, so a
        // missing key clears them to null.
        _tweet = (String)aDict.get(DictKeyForTweet);
        num = (Long)aDict.get(DictKeyForLastSaved);
        if (num != null) _lastSaved = num;
        _fbId = (String)aDict.get(DictKeyForFbId);
        num = (Long)aDict.get(DictKeyForLastUpdated);
        if (num != null) _lastUpdated = num;
        num = (Long)aDict.get(DictKeyForAndroidId);
        if (num != null) _androidId = num;
        // The list object from the map is kept as is, not rebuilt.
        List<String> array = (List<String>)aDict.get(DictKeyForReminders);
        if (array != null) _reminders = array;
        String str = (String)aDict.get(DictKeyForRecurringEvent);
        if (str != null) _recurringEvent = str;
        num = (Long)aDict.get(DictKeyForOriginalStart);
        if (num != null) _originalStart = num;
        str = (String)aDict.get(DictKeyForAlarms);
        // Alarms are stored as one string through SerializeUtil rather than as a list.
        if (str != null) _alarms = SerializeUtil.deserializeIntegerArray(str);
        // This value is cast to Integer, not Long, so it must be stored as an Integer.
        Integer integ = (Integer)aDict.get(DictKeyForAlarmDefaults);
        if (integ != null) _alarmDefaults = integ;
    }

    @Override
    protected Map<String,Object> writeToDict(Map<String,Object> aDict) {
        // The superclass fills its own keys first. The same map is returned, so callers can use
        // the result directly.
        super.writeToDict(aDict);
        if (_lastShared != 0l) aDict.put(DictKeyForLastShared, _lastShared);
        if (_lastTwittered != 0l) aDict.put(DictKeyForLastTwittered, _lastTwittered);
        if (_tweet != null) aDict.put(DictKeyForTweet, _tweet);
        if (_lastSaved != 0l) aDict.put(DictKeyForLastSaved, _lastSaved);
        if (_fbId != null) aDict.put(DictKeyForFbId, _fbId);
        if (_lastUpdated != 0l) aDict.put(DictKeyForLastUpdated, _lastUpdated);
        if (_androidId != 0l) aDict.put(DictKeyForAndroidId, _androidId);
        if (_reminders != null && _reminders.size() != 0)
            aDict.put(DictKeyForReminders, _reminders);
        if (_recurringEvent != null) aDict.put(DictKeyForRecurringEvent, _recurringEvent);
        if (_originalStart != 0l) aDict.put(DictKeyForOriginalStart, _originalStart);
        if (_alarms != null && _alarms.size() != 0)
            aDict.put(DictKeyForAlarms, SerializeUtil.serializeIntegerArray(_alarms));
        if (_alarmDefaults != 3) aDict.put(DictKeyForAlarmDefaults, _alarmDefaults);
        return aDict;
    }

    @Override
    public boolean isEmpty() {
        // Each test mirrors a condition in writeToDict, so adding a field means updating both
        // methods.
        return super.isEmpty() && _lastShared == 0l && _lastTwittered == 0l && _tweet == null && _lastSaved == 0l && _fbId == null
                && _lastUpdated == 0l && (_alarms == null || _alarms.size() == 0) && _recurringEvent == null && _originalStart == 0l
                && _androidId == 0l && (_reminders == null || _reminders.size() == 0) && _alarmDefaults == 3;
    }


    /**
     * Null-safe. Reminders and alarmDefaults are left out of the text.
     */
    public static String toString(EventSyncData aSyncData) {
        return aSyncData == null ? "(null)" : "(syncId=" + aSyncData._syncId + ", "
         + "lastShared=" + aSyncData._lastShared + ", " + "lastTwittered=" + aSyncData._lastTwittered + ", "
         + "tweet=" + aSyncData._tweet + ", " + "lastSaved=" + aSyncData._lastSaved + ", " + "fbId=" + aSyncData._fbId + ", "
         + "lastUpdated=" + aSyncData._lastUpdated + ", " + "recurringEvent=" + aSyncData._recurringEvent + ", "
         + "originalStart=" + aSyncData._originalStart + ", " + "alarms=" + aSyncData._alarms + ", "
         + "androidId=" + aSyncData._androidId + ")";
    }

}
