/*
 * Runs queued work items one at a time on a single background thread and saves unfinished ones to
 * files under the app's files directory, so pending work survives a restart. The static initialize
 * builds the default queue from its saved file, folds in any saved retry file, and creates a
 * separate retry queue that collects items which asked for a later retry; prepareSleep and retry
 * move those items back into the default queue. The worker drains the list only while running is
 * true, which follows the network state that HTTPRequester reports, and waits on the list's
 * monitor between passes; each addition notifies that monitor. Notifier items and
 * addAndExecuteExecutionItem raise authentication and sync events for registered listeners, and
 * updateSyncProgress feeds progress listeners. initialize must run before any other static call,
 * and start must be called on a queue to launch its worker.
 */
package com.pelvonia.hyperion.client;

import android.content.Context;
import android.util.Log;

import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.util.SerializeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventListener;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

//
// Class ExecutionQueue
//
// Summary
//   ExecutionQueue provides a way to run ExecutionItems in sequence
//   and continuously in the background.
//
public class ExecutionQueue implements HTTPRequester.StateChangeListener 
{    
	static private final String TAG = "SnapCal.ExecutionQueue";

	/**
	 * Caps how many times an item may be moved to the tail for an immediate retry; loadQueue also
	 * drops saved items whose retryCount is already 3 or more.
	 */
	private static final int MAX_RETRY_COUNT = 3;

	/**
	 * Subclasses set these flags inside start(); the worker loop reads them right after start()
	 * returns to decide whether the item is removed, moved to the tail, moved to the retry queue
	 * or run again.
	 */
	public abstract static class ExecutionItem
	{
		protected boolean isFinished;
		protected boolean needsRetry;
		protected boolean needsImmediateRetry;
		protected int retryCount;

		public boolean isFinished() { return isFinished; }

		/**
		 * One-shot items are skipped by saveQueue, so they never outlive the process.
		 */
		public boolean isOneShot() { return false; }
		public abstract boolean isSynchronizer();
		public abstract void start();
		/**
		 * Text saved after "ClassName:" and passed back to the subclass constructor by loadQueue;
		 * a null value keeps the item out of the saved file.
		 */
		public abstract String expression();
		public abstract boolean isSynchronizer(String syncAccount);
	}
	
	/**
	 * Notifiers compare equal by name alone, so while one with a given name is still queued,
	 * addExecutionItem ignores another with the same name.
	 */
	public static Notifier notifierWithName(String notificationName) {
		return new Notifier(notificationName);
	}
	
	public static Notifier notifierWithName(String notificationName, Exception exception) {
		return new Notifier(notificationName, exception);
	}
	
	/**
	 * Set by initialize; every queue file path resolves under it, so nothing that builds a path
	 * may run before initialize.
	 */
	private static File filesDir;
	private static ExecutionQueue defaultQueue;
	private static ExecutionQueue retryQueue;

	/**
	 * The order matters: the default queue loads its own file first, the retry file is then
	 * appended and deleted, and only after that is the retry queue built, so its constructor finds
	 * no file and starts empty.
	 */
	public static void initialize(Context context) {
		filesDir = context.getFilesDir();
		defaultQueue = new ExecutionQueue("default");
		File retryPath = queueFilePath("retry");
		if (retryPath.exists()) {
			defaultQueue.loadQueue(retryPath);
			retryPath.delete();
		}
		retryQueue = new ExecutionQueue("retry");
	}

	/**
	 * For the name "retry" this yields <filesDir>/queue/retry.queue, creating the queue directory
	 * first when it is missing.
	 */
	private static File queueFilePath(String name) {
		File pathDir = new File(filesDir, "queue");
		if (!pathDir.exists())
			pathDir.mkdir();

		return new File(pathDir, name.concat(".queue"));
	}

	public static ExecutionQueue defaultQueue() 
	{
		return defaultQueue;
	}

	/**
	 * Pausing stops the worker from taking further items, though an item already inside start()
	 * runs to its end. Retry items are merged into the default queue and the in-memory retry queue
	 * is cleared so they are not held twice, then the default queue is written out.
	 */
	public static void prepareSleep() {
		defaultQueue.pause();
		File retryPath = queueFilePath("retry");
		if (retryPath.exists()) {
			defaultQueue.loadQueue(retryPath);
			retryPath.delete();
			retryQueue.clearQueue();
		}
		defaultQueue.saveQueue();
	}

	/**
	 * Same merge as prepareSleep, but the worker is resumed instead of the queue being saved;
	 * resume only sets running when the network is up.
	 */
	public static void retry() {
		defaultQueue.pause();
		File retryPath = queueFilePath("retry");
		if (retryPath.exists()) {
			defaultQueue.loadQueue(retryPath);
			retryPath.delete();
			retryQueue.clearQueue();
		}
		defaultQueue.resume();
	}

	// Constructor
	private ExecutionQueue(String name)
	{
		// The queue field's initializer has already run, so loadQueue has a list to fill. The file
		// is left in place and is overwritten by the next saveQueue.
		queueFilePath	= queueFilePath(name);
		if (queueFilePath.exists())
			loadQueue(queueFilePath);

		// The worker, once started, idles until start, resume or a reachability change sets this
		// flag.
		running		= false;
	}

	// ServerEvents
	private List<ServerEventListener> _serverListeners; 
	/**
	 * Removing before adding moves an existing listener to the end instead of registering it
	 * twice. The copy-on-write list lets the fire methods iterate while listeners are added or
	 * removed on other threads.
	 */
	public void addEventListener(ServerEventListener listener) {
		if (_serverListeners == null) _serverListeners = new CopyOnWriteArrayList<ServerEventListener>();

		if (_serverListeners.contains(listener)) _serverListeners.remove(listener);

		_serverListeners.add(listener);
	}

	public void removeEventListener(ServerEventListener listener) {
		if (_serverListeners != null) {
			_serverListeners.remove(listener);
		}
	}

	/**
	 * Does nothing until a listener has been added; raised from Notifier.start on the worker
	 * thread.
	 */
	private void fireAuthenticationFailed(Exception exception) {
		if (_serverListeners == null) return;

		ServerEvent event = new ServerEvent(this, exception);
		for (ServerEventListener listener:_serverListeners) {
			listener.authenticationFailed(event);
		}
	}

	private void fireWillSyncCalendar() {
		if (_serverListeners == null) return;

		ServerEvent event = new ServerEvent(this);
		for (ServerEventListener listener:_serverListeners) {
			listener.willSyncCalendar(event);
		}
	}

	private void fireDidSyncCalendar() {
		if (_serverListeners == null) return;

		ServerEvent event = new ServerEvent(this);
		for (ServerEventListener listener:_serverListeners) {
			listener.didSyncCalendar(event);
		}
	}

	// ProgressEvents
	private List<ServerProgressListener> _progressListeners;
	public void addProgressListener(ServerProgressListener listener) {
		if (_progressListeners == null) _progressListeners = new CopyOnWriteArrayList<ServerProgressListener>();
		if (_progressListeners.contains(listener)) _progressListeners.remove(listener);

		_progressListeners.add(listener);
	}

	public void removeProgressListener(ServerProgressListener listener) {
		if (_progressListeners != null) {
			_progressListeners.remove(listener);
		}
	}

	/**
	 * False both before any listener is added and after all of them are removed.
	 */
	boolean hasProgressListener() {
		return (_progressListeners != null)
				&& (_progressListeners.size() != 0);
	}

	/**
	 * The event carries account as its server name, processName as its resource name, step as read
	 * count and maxStep as total count.
	 */
	void updateSyncProgress(String account, String processName,
			int step, int maxStep) {
		if (_progressListeners == null) return;

		ServerEvent event = new ServerEvent(this,
				account, processName, step, maxStep);
		for (ServerProgressListener listener:_progressListeners) {
			listener.progressUpdated(event);
		}
	}

	// Execution Queue
	private List<ExecutionItem> queue = Collections.synchronizedList(new LinkedList<ExecutionItem>());

	/**
	 * The file this queue loads at construction and writes in saveQueue.
	 */
	private File queueFilePath;
	/**
	 * Duplicates are found with equals, which for Notifier compares names only. A negative
	 * location appends; 1 places the item right behind the head, which the worker starts next or
	 * is already running. notifyAll needs the list's monitor, hence the synchronized block; it
	 * wakes a worker waiting between passes.
	 */
	private void addExecutionItem(int location, ExecutionItem item)
	{
		if ((item == null) || queue.contains(item))
			return;

		if (location < 0)
			queue.add(item);
		else
			queue.add(location, item);

		synchronized(queue) {
			queue.notifyAll(); 
		}
	}

	public void addExecutionItem(ExecutionItem item)
	{
		addExecutionItem(-1, item);
	}

	public void addNextExecutionItem(ExecutionItem item)
	{
		addExecutionItem(1, item);
	}

	/**
	 * hasSynchronizer always inspects the default queue and is read before the item is added, so
	 * the will-sync event fires only when this item is the first synchronizer queued there.
	 * Example: an empty queue gets a synchronizer and fires; a second one added while the first is
	 * still queued does not fire again.
	 */
	public void addAndExecuteExecutionItem(ExecutionItem item)	{
		if (item == null) return;

		boolean hasItem = this.hasSynchronizer();
		addExecutionItem(item);

		resume();

		if (item.isSynchronizer() && !hasItem) {
			fireWillSyncCalendar();
		}
	}

	/**
	 * Each entry is "ClassName:expression", split at the first colon, so the expression may itself
	 * contain colons. The class is chosen by name suffix; entries with no colon, an unknown suffix
	 * or a throwing constructor are skipped. Loaded items go after any already queued, and the
	 * worker is notified only when at least one was added.
	 */
	private void loadQueue(File path) {
		int oldSize;
		List<String> array	= SerializeUtil.deserializeStringArray(path);
		if (array == null) return;

		oldSize = queue.size();
		for (String expr : array) {
			int pos = expr.indexOf(':');
			if (pos == -1) continue;

			String className	= expr.substring(0, pos);
			String expression	= expr.substring(pos + 1);
			ExecutionItem item;
			try {
				if (className.endsWith("CalendarSynchronizer")) {
					item = new CalendarSynchronizer(expression);
				} else if (className.endsWith("EventSynchronizer")) {
					item = new EventSynchronizer(expression);
				} else if (className.endsWith("EvernoteRequester")) {
					item = new EvernoteRequester(expression);
				} else if (className.endsWith("FacebookRequester")) {
					item = new FacebookRequester(expression);
				} else if (className.endsWith("Notifier")) {
					item = new Notifier(expression);
				} else {
					continue;
				}
			} catch (Exception ex) {
				Log.e(TAG, "Invalid execution item: " + expression, ex);
				continue;
			}

			if (item.retryCount < MAX_RETRY_COUNT)
				queue.add(item);
		}

		if (oldSize < queue.size())
			synchronized (queue) {
				queue.notifyAll();
			}
	}

	/**
	 * Items are written with their fully qualified class name, which loadQueue matches by suffix.
	 * Iterating a synchronized list requires holding its lock by hand, so the snapshot is taken
	 * inside the block and written to disk after the lock is released. An empty snapshot still
	 * overwrites the file.
	 */
	void saveQueue() {
		List<String> array = new ArrayList<String>(queue.size());
		synchronized(queue) {
			for (ExecutionItem item : queue) {
				if (item.isOneShot() || (item.expression() == null)) 
					continue;

				String expr = item.getClass().getName() + ":" + item.expression();
				if (!item.isFinished()){
					array.add(expr);
				}
			}
		}

		SerializeUtil.serializeStringArray(array, queueFilePath);
	}

	/**
	 * Clears only the in-memory list; callers delete the retry file themselves.
	 */
	private void clearQueue() {
		queue.clear();
	}

	// Execution Thread

	private Executor workerThread;
	/**
	 * Written by start, pause, resume and reachabilityChanged from other threads and checked by
	 * the worker before each item.
	 */
	private boolean running;

	/**
	 * The head is read with get(0) rather than removed, so the item stays visible to contains and
	 * hasSynchronizer while it runs.
	 */
	private void startWorkerThread() 
	{
		workerThread = Executors.newSingleThreadExecutor();
		workerThread.execute(new Runnable() {
			public void run() {
				while (true) {
					try {
						boolean needNotification;
						do {
							needNotification = false;
							while (running && queue.size() > 0) {
								ExecutionItem item = queue.get(0);
								try {
									item.start();
								} catch (Exception ex) {
									Log.e(TAG, "Unexpected error occured within background thread", ex);
									item.isFinished = true;
								}

								// Outcomes: a finished item is removed; an immediate retry moves
								// it to the tail, at most MAX_RETRY_COUNT (3) times; needsRetry,
								// or an immediate retry past that count, moves it to the retry
								// queue and persists that queue. An item with none of these flags
								// set stays at the head and is started again on the next pass.
								if (item.isFinished)
									queue.remove(item);
								else if (item.needsImmediateRetry && (item.retryCount < MAX_RETRY_COUNT)) {
									item.needsImmediateRetry = false;
									item.needsRetry = false;
									item.retryCount++;
									queue.remove(item);
									queue.add(item);
								} else if (item.needsRetry || item.needsImmediateRetry) {
									queue.remove(item);
									item.needsImmediateRetry = false;
									item.needsRetry = false;
									retryQueue.addExecutionItem(item);
									retryQueue.saveQueue();
								}

								if (item.isSynchronizer())
									needNotification = true;
							}

							// After a pass that ran any synchronizer, one did-sync notifier is
							// appended and the loop goes round again, so it runs without the
							// five-second wait; that next pass runs only a non-synchronizer
							// notifier and ends the loop. Example: [calendar sync, event sync]
							// gives one notifier and then a second, final pass.
							if (needNotification)
								addExecutionItem(notifierWithName("GoogleServerDidSyncCalendarNotification"));
						} while (needNotification);
					} catch (Exception e) {
						// Failures outside item.start, such as from the retry queue's save, are
						// printed, and the thread goes on to its wait instead of dying.
						e.printStackTrace();
					}

					synchronized (queue) {
						try {
							// Flipping running does not notify the list, so a resume is noticed
							// within five seconds at most; additions notify and wake the worker at
							// once.
							queue.wait(5000);
						} catch (InterruptedException ex) {
						}
					}
				}
			}
		});
	}

	/**
	 * Only the first call registers for connectivity changes and creates the worker; later calls
	 * just refresh running from the last network state HTTPRequester stored.
	 */
	public void start() {
		if (workerThread == null) {
			HTTPRequester.addStateChangeListener(this);
			startWorkerThread();
		} 

		running = HTTPRequester.networkEnabled();
	}

	/**
	 * HTTPRequester refreshes its flag before calling listeners, so this reads the new state.
	 */
	public void reachabilityChanged(HTTPRequester.ReachabilityChangeEvent event) {
		running = HTTPRequester.networkEnabled();
	}

	/**
	 * Does not interrupt the running item; the worker stops after it returns.
	 */
	public void pause() {
		running = false;
	}

	public void resume() {
		running = HTTPRequester.networkEnabled();
	}

	/**
	 * Static, so it reports on the default queue whatever queue it is called through; false before
	 * initialize. The item currently running counts, since it stays at the head.
	 */
	static public boolean hasSynchronizer() 
	{
		if (defaultQueue == null) return false;

		synchronized (defaultQueue.queue) {
			for (ExecutionItem ei : defaultQueue.queue) {
				if (ei.isSynchronizer())
					return true;
			}
		}

		return false;
	}

	/**
	 * Each item decides for itself whether it synchronizes the given account.
	 */
	public boolean hasSynchronizer(String account) 
	{
		synchronized (this.queue) {
			for (ExecutionItem ei : this.queue) {
				if (ei.isSynchronizer(account))
					return true;
			}
		}

		return false;
	}

	public boolean hasEvernoteRequester()
	{
		synchronized (this.queue) {
			for (ExecutionItem ei : this.queue) {
				if (ei instanceof EvernoteRequester)
					return true;
			}
		}

		return false;
	}

	// UIOperation class

	protected abstract static class UIOperation implements Runnable 
	{
		protected boolean _finished;

		/**
		 * Synchronized because notifyAll requires the monitor; postAndWait returns only after run
		 * has called this.
		 */
		protected synchronized void setFinished() {
			_finished = true;
			notifyAll();
		}

		public void post() {
			TwitcalMain.postUIOperation(this);
		}

		/**
		 * The loop rechecks the flag after each wake-up and swallows interrupts; if the operation
		 * finished before the wait begins, the flag is already true and no wait happens.
		 */
		public void postAndWait() {
			TwitcalMain.postUIOperation(this);
			synchronized (this) {
				while (!_finished) {
					try {
						wait();
					} catch (InterruptedException ex) {
					}
				}
			}
		}
	} 

	// Notifier

	public static class Notifier extends ExecutionItem {
		private String name;
		private Exception exception;

		private Notifier(String name) {
			this(name, null);
		}

		private Notifier(String name, Exception exception) {
			this.name = name;
			this.exception = exception;
		}

		public boolean equals(Object obj) {
			if (obj instanceof Notifier) {
				return name.equals(((Notifier)obj).name);
			}

			return false;
		}

		/**
		 * Only the name is saved, so a reloaded notifier has no exception attached.
		 */
		public String expression() {
			return name;
		}

		public boolean isSynchronizer() { return false; }
		public boolean isSynchronizer(String syncAccount) { return false; }

		/**
		 * Names other than the two handled here finish with no effect. Events always go to the
		 * default queue's listeners, whichever queue ran the notifier.
		 */
		public void start() {
			if (name.equals("GoogleServerBadAuthenticationNotification")) {
				ExecutionQueue.defaultQueue().fireAuthenticationFailed(exception);
			} else if (name.equals("GoogleServerDidSyncCalendarNotification")) {
				ExecutionQueue.defaultQueue().fireDidSyncCalendar();
			}

			isFinished = true;
		}
	}

	// ServerEvent class

	public interface ServerEventListener extends EventListener {
		public void authenticationFailed(ServerEvent event);
		public void willSyncCalendar(ServerEvent event);
		public void didSyncCalendar(ServerEvent event);
	}

	/**
	 * Each constructor fills the fields for one kind of event: plain sync events, authentication
	 * failures carrying an exception, and progress updates.
	 */
	public static class ServerEvent extends EventObject 
	{
		private Exception _exception;
		private Object _context;
		private String _serverName;
		private String _resourceName;
		private int _readCount;
		private int _totalCount;

		ServerEvent(ExecutionQueue source) {
			super(source);
		}

		ServerEvent(ExecutionQueue source, Exception exception) {
			super(source);
			_exception = exception;
		}

		ServerEvent(ExecutionQueue source, String serverName, String resourceName,
				int readCount, int totalCount) {
			super(source);
			_serverName = serverName;
			_resourceName = resourceName;
			_readCount = readCount;
			_totalCount = totalCount;
		}

		public Exception getException() { return _exception; }
		public Object getContext() { return _context; }

		// for ServerProgressListener
		public String getServerName() { return _serverName; }
		public String getResourceName() { return _resourceName; }
		public int getReadCount() { return _readCount; }
		public int getTotalCount() { return _totalCount; } 
	}

	public interface ServerProgressListener extends EventListener {
		public void progressUpdated(ServerEvent event);
	}
}
