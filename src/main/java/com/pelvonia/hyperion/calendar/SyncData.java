/*
 * Abstract base for sync records that keeps a sync id, a last-sync time and a recipient list, and
 * that defines SyncInfo bit flags. Fields move to and from a string-keyed map through the
 * protected writeToDict and readFromDict, which serialize and deserialize wrap with SerializeUtil,
 * so a subclass can add its own keys by overriding both.
 */
package com.pelvonia.hyperion.calendar;

import com.pelvonia.hyperion.util.SerializeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SyncData implements Cloneable {
	public static final int SyncInfoEnabled  		= 0x0001;
	public static final int SyncInfoInbound  		= 0x0002;
	public static final int SyncInfoOutbound 		= 0x0004;
	public static final int SyncInfoOwner    		= 0x0008;
	public static final int SyncInfoGoogleCalendar 	= 0x0010;
	/**
	 * The mask 0x9f covers Enabled, Inbound, Outbound, Owner, GoogleCalendar and Editor, while
	 * SyncInfoFacebookMask equals SyncInfoFacebookEvent alone.
	 */
	public static final int SyncInfoGoogleMask  	= 0x009f;
	public static final int SyncInfoFacebookEvent	= 0x0020;
	public static final int SyncInfoFacebookBirthday= 0x0040;
	public static final int SyncInfoFacebookMask	= 0x0020;

	/**
	 * Evernote flags start at bit 8, above the low byte the other flags use.
	 */
	public static final int SyncInfoEvernoteMask	= (0x0001 << 8);
	public static final int SyncInfoEvernoteFood	= SyncInfoEvernoteMask;
	public static final int SyncInfoEditor			= 0x0080;
	
	protected static final String DictKeyForSyncId = "syncId";
	protected static final String DictKeyForLastSync = "lastSync";
	protected static final String DictKeyForRecipients = "recipients";
	
	String _syncId;
	long _lastSync;
	private List<String> _recipients;

	@Override
	public Object clone() {
		SyncData clonedItem = null;
		try {
			clonedItem = (SyncData)super.clone();
		} catch (CloneNotSupportedException e) {
			//never thrown
		}
		// The list is copied so clones do not share it.
		if (_recipients != null) clonedItem._recipients = new ArrayList<String>(_recipients);
		return clonedItem;
	}
	
	public int recipientCount() {
		if (_recipients == null) return 0;
		
		return _recipients.size();
	}
	
	public List<String> recipients() {
		if (_recipients == null) return null;
		// A copy, so changes to it do not reach this object.
		return new ArrayList<String>(_recipients);
	}
	
	public void setRecipients(Collection<String> recipients) {
		if (_recipients == null) {
			_recipients = new ArrayList<String>();
		} else {
			_recipients.clear();
		}
		// A null argument leaves an empty list, not null.
		if (recipients != null) _recipients.addAll(recipients);
	}

	public byte[] serialize() {
		return SerializeUtil.serializeStringObjectMap(writeToDict(new HashMap<String, Object>()));
	}
	
	protected Map<String, Object> writeToDict(Map<String, Object> d) {
		if (_recipients != null) d.put(DictKeyForRecipients, _recipients);
		if (_syncId != null) d.put(DictKeyForSyncId, _syncId);
		// lastSync is always written, even when it is 0.
		d.put(DictKeyForLastSync, _lastSync);
		return d;
	}

	@SuppressWarnings("unchecked")
	public void deserialize(byte[] data) {
		Map<String, Object> d = SerializeUtil.deserializeStirngObjectMap(data);
		readFromDict(d);
	}
	
	@SuppressWarnings("unchecked")
	protected void readFromDict(Map<String, Object> d) {
		// Missing recipients give an empty list. lastSync is unboxed, so its key must be present,
		// which writeToDict ensures.
		setRecipients((List<String>)d.get(DictKeyForRecipients));
		_syncId = (String) d.get(DictKeyForSyncId);
		_lastSync = (Long) d.get(DictKeyForLastSync);
	}
	
	public boolean isEmpty() {
		return (_recipients == null || _recipients.size() == 0) && _syncId == null && _lastSync == 0;
	}
}
