/*
 * Adds calendar-sync fields to SyncData and converts them to and from a string-keyed map, with
 * each subclass method calling its parent first. writeToDict leaves out null strings and zero
 * numbers, except for syncInfo, which it always writes. readFromDict leaves a numeric field
 * unchanged when its key is absent, so an omitted zero stays zero on a fresh object. isEmpty
 * reports true only when the parent is empty and every field here holds its default.
 */
package com.pelvonia.hyperion.calendar;

import java.util.Date;
import java.util.Map;

public class CalendarSyncData extends SyncData {
    int _syncInfo;
    String _syncOption;
    String _syncToken;
    long _lastFbSync;
    int _lastEnUsn;
    long _androidId;

    protected static final String DictKeyForSyncInfo = "syncInfo";
    protected static final String DictKeyForSyncOption = "syncOption";
    protected static final String DictKeyForSyncToken = "syncToken";
    protected static final String DictKeyForLastFbSync = "lastFbSync";
    protected static final String DictKeyForLastEnUsn = "lastEnUsn";
    protected static final String DictKeyForAndroidId = "androidId";

    @Override
    protected void readFromDict(Map<String, Object> dict) {
        super.readFromDict(dict);

        // int or Integer -> Integer
        _syncInfo = (Integer)dict.get(DictKeyForSyncInfo);
        // null or String -> String
        _syncOption = (String)dict.get(DictKeyForSyncOption);
        _syncToken = (String)dict.get(DictKeyForSyncToken);
        // An absent key leaves the current value in place, whereas the string fields above become
        // null.
        Long lastFbSync = (Long)dict.get(DictKeyForLastFbSync);
        if (lastFbSync != null) {
            _lastFbSync = lastFbSync;
        }
        Integer lastEnUsn = (Integer)dict.get(DictKeyForLastEnUsn);
        if (lastEnUsn != null) {
            _lastEnUsn = lastEnUsn;
        }
        Long androidId = (Long)dict.get(DictKeyForAndroidId);
        if (androidId != null) {
            _androidId = androidId;
        }
    }

    @Override
    protected Map<String, Object> writeToDict(Map<String, Object> dict) {
        super.writeToDict(dict);

        // Written unconditionally so that readFromDict can unbox it.
        dict.put(DictKeyForSyncInfo, _syncInfo);
        if (_syncOption != null) {
            dict.put(DictKeyForSyncOption, _syncOption);
        }
        if (_syncToken != null) {
            dict.put(DictKeyForSyncToken, _syncToken);
        }
        if (_lastFbSync != 0) {
            dict.put(DictKeyForLastFbSync, _lastFbSync);
        }
        if (_lastEnUsn != 0) {
            dict.put(DictKeyForLastEnUsn, _lastEnUsn);
        }
        if (_androidId != 0) {
            dict.put(DictKeyForAndroidId, _androidId);
        }
        return dict;
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty()
                && _syncInfo == 0
                && _syncOption == null
                && _syncToken == null
                && _lastFbSync == 0
                && _lastEnUsn == 0
                && _androidId == 0;
    }

    /**
     * Static so that a null reference prints as "(null)" instead of throwing; lastSync is shown as
     * a Date.
     */
    public static String toString(CalendarSyncData obj) {
        return obj == null ? "(null)" :
                "(syncId=" + obj._syncId
                + ", lastSync=" + new Date(obj._lastSync)
                + ", syncInfo=" + obj._syncInfo
                + ", syncOption=" + obj._syncOption
                + ", syncToken=" + obj._syncToken
                + ", lastFbSync=" + obj._lastFbSync
                + ", lastEnUsn=" + obj._lastEnUsn
                + ", androidId=" + obj._androidId + ")";
    }
}
