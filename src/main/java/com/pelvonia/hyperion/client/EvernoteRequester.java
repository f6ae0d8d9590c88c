package com.pelvonia.hyperion.client;

import java.util.HashMap;
import java.util.Map;

public class EvernoteRequester extends ExecutionQueue.ExecutionItem {

	private Map<String, Object> _dict;
	private Exception _error;

	EvernoteRequester(Map<String, Object> aDictionary) {
		_dict = aDictionary;
	}

	EvernoteRequester(String aExpression) {
		_dict = new HashMap<String, Object>();
	}

	public Map<String, Object> dict() {
		return _dict;
	}

	public Exception error() {
		return _error;
	}

	public Object get(String aKey) {
		return _dict.get(aKey);
	}

	public void put(String aKey, Object aValue) {
		_dict.put(aKey, aValue);
	}

	public void setErrorWithMessage(String aMessage) {
		_error = new EvernoteServer.EvernoteException(aMessage);
	}

	@Override
	public boolean isSynchronizer() {
		return false;
	}

	/**
	 * The queue starts an unfinished item again at once, so the request is marked finished.
	 */
	@Override
	public void start() {
		isFinished = true;
	}

	@Override
	public String expression() {
		return null;
	}

	@Override
	public boolean isSynchronizer(String aSyncAccount) {
		return false;
	}
}
