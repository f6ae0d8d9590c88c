/*
 * Runs the subclass's doUpdate repeatedly, every autoUpdateInterval minutes, while the updater is
 * active. It does this by chaining one-shot UpdateTasks through TwitcalMain.scheduleUIOperation.
 * All state is guarded by the instance lock, and _nextUpdate marks the one task that counts, so
 * after a reschedule any older pending task returns without acting. deactivate and a zero interval
 * cancel nothing directly; the pending task notices them when it fires and ends the chain.
 */
package com.pelvonia.hyperion.client;

import android.content.res.Resources;
import android.util.Log;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.activity.TwitcalMain;

public abstract class AutoUpdater {
	/**
	 * Intervals are in minutes; from 60 up the label shows whole hours by integer division, so 90
	 * shows as 1 hour.
	 */
	public static String updateIntervalLabel(Resources resources, int interval) {
		if (interval == 0)
			return resources.getString(R.string.None);
		else if (interval < 60)
			return resources.getString(R.string.every__minutes, Integer.valueOf(interval));
		else
			return resources.getString(R.string.every__hours, Integer.valueOf(interval / 60));
	}

	public int autoUpdateInterval() {
		return this._autoUpdateInterval;
	}

	public synchronized void setAutoUpdateInterval(int interval) {
		if (this._autoUpdateInterval == interval)
			return;
		this._autoUpdateInterval = interval;

		// Only a positive interval on an active updater reschedules; dropping to zero leaves the
		// pending task to clear _scheduled.
		if (this._active) {
			if (interval > 0)
				this.startSchedule();
		}
	}

	public synchronized void resetUpdated() {
		this._lastUpdate = 0;
	}

	public synchronized void setUpdated() {
		this._lastUpdate = System.currentTimeMillis();
	}

	public synchronized void activate() {
		if (this._active)
			return;
		this._active = true;
		
		if (this._autoUpdateInterval > 0) this.startSchedule();
	}

	public synchronized void deactivate() {
		this._active = false;
	}

	private void startSchedule() {
		long nextTime;
		// With no recorded update the first run comes 3 seconds from now; otherwise one interval
		// after the last, e.g. 30 minutes gives _lastUpdate + 1,800,000 ms, which may already be
		// past.
		if (this._lastUpdate == 0) {
			nextTime = System.currentTimeMillis()+FIRST_DELAY_IN_MILLIS;
		}
		else {
			nextTime = this._lastUpdate+this._autoUpdateInterval*60000L;
		}
		
		if (this._scheduled && this._nextUpdate == nextTime)
			return;
		
		this._scheduled = true;
		this._nextUpdate = nextTime;
		TwitcalMain.scheduleUIOperation(new UpdateTask(nextTime), nextTime);
	}

	public abstract void doUpdate();

	private class UpdateTask implements Runnable {
		private long _atTime;

		UpdateTask(long atTime) {
			this._atTime = atTime;
		}
		
		@Override
		public void run() {
			synchronized (AutoUpdater.this) {
				if (!_active || _autoUpdateInterval == 0) {
					_scheduled = false;
					return;
				}
				
				if (this._atTime != _nextUpdate)
					return;
				
				try {
					long interval = _autoUpdateInterval*60000L;
					long current = System.currentTimeMillis();
					// A task that is not yet due, for example because setUpdated ran meanwhile,
					// just reschedules one interval after _lastUpdate; doUpdate runs while holding
					// the instance lock.
					if (_lastUpdate+interval <= current) {
						doUpdate();
						_lastUpdate = current;
					}
					_nextUpdate = _lastUpdate+interval;
					
					TwitcalMain.scheduleUIOperation(new UpdateTask(_nextUpdate), _nextUpdate);
				}
				catch (Exception ex) {
					Log.d("SnapCal.AutoUpdater", "unexpected exception", ex);
					_scheduled = false;
				}
			}
		}
	}

	private long _lastUpdate;
	private long _nextUpdate;
	private boolean _active;
	private boolean _scheduled;
	private int _autoUpdateInterval;
	
	private static final int FIRST_DELAY_IN_MILLIS = 3000;
}
