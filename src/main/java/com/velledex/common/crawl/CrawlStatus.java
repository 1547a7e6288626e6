/*
 * Records the state of one crawl run: start, completion and pause timing, a progress percentage,
 * the error, save-conflict and manual-resolution outcomes, new and finished work stacks, async
 * work, visited URLs and three item counters. A zero completion time means the run is still
 * active, which getElapsedTime, isStarted and toString all read. setPaused accumulates pause time,
 * which is subtracted from elapsed time. getProgress combines the stored percentage with the
 * new-work stack and any pending async work. clone is shallow, so copies share the stacks,
 * collections and counters.
 */
package com.velledex.common.crawl;

import com.velledex.utilities.exceptions.RequestFailedException;
import com.velledex.web.http.HttpResponse;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class CrawlStatus implements Serializable, Cloneable {

	private static final long serialVersionUID = 5132941465524294334L;

	public static final String SYNCERR_LOGIN_FAILED = "Login Failed";
	public static final String SYNC_STATUS_OFFLINE = "Server offline";

	// ///////////////////////////////////////////////////////////////////////
	// Fields
	// ///////////////////////////////////////////////////////////////////////

	private long _lastCompletionTime;
	private int _progress;
	private String _error = null;
	private HttpResponse[] _responses;
	/**
	 * Defaults to construction time, so elapsed time counts from when this object was made unless
	 * setStartTime replaces it.
	 */
	private Date _startTime = Calendar.getInstance().getTime();
	private Date _endTime = null;
	private boolean _isSaveConflict = false;
	private boolean _needsManualResolution = false;
	private WorkStack _workNew = new WorkStack();
	private List<AsyncEventable> _asyncWork = new LinkedList<AsyncEventable>();
	private WorkStack _workDone = new WorkStack();
	private Set<String> _visitedUrls = new HashSet<String>();
	/**
	 * Non-null only while paused; holds the pause start in epoch milliseconds.
	 */
	private Long _pauseTimeStart;
	private long _pauseTimeTotal;
	private boolean _canRestart = true;
	private boolean _isSyncHealthy = true;
	private int _crawlerPid = -1;

	/**
	 * AtomicInteger lets crawl threads increment these counts concurrently without losing updates;
	 * the constructors' totalItems argument lands in the other-items counter.
	 */
	private AtomicInteger _totalOther = new AtomicInteger();
	private AtomicInteger _totalPages = new AtomicInteger();
	private AtomicInteger _totalFiles = new AtomicInteger();
	// TODO Add more properties

	private int _callerId = 0; // this is the *Crawler* id not the call-er id
	private boolean _isCancelled = false; // tracks if the parent object has been cancelled
	private int _crawlRequestUid = 0; // tracks the crawl request that spawned this crawler
	private long _progressTimeout = 1 * 60 * 1000;  // by default, 1 minute of no progress

	// ///////////////////////////////////////////////////////////////////////
	// Constructor
	// ///////////////////////////////////////////////////////////////////////

	public CrawlStatus() {
		// Default status, not run
		this(0, 0, 0, null, null, false /* Save conflict */, true /* Auto-retry */, false /* Manual resolution */);
	}

	/**
	 * Unlike the no-argument form, this marks restarting as not allowed.
	 */
	public CrawlStatus(long lastCompletionTime, int progress, int totalItems,
			String error) {
		this(lastCompletionTime, progress, totalItems, error, null, false /* Save conflict */, false /* Can not auto-retry */, false /* Manual resolution */);
	}

	public CrawlStatus(long lastCompletionTime, int progress, int totalItems,
			String error, int crawlerPid) {
		this(lastCompletionTime, progress, totalItems, error, null, false /* Save conflict */, false /* Can not auto-retry */, false /* Manual resolution */);
		_crawlerPid = crawlerPid;
	}

	/**
	 * Marks the run complete now at 100% with one item, keeping the throwable's message as the
	 * error; a null message leaves isError false.
	 */
	public CrawlStatus(Throwable error, boolean canRestart) {
		// Record as completed with 1 item
		this(System.currentTimeMillis(), 100, 1,
				error.getMessage(), null, false /* Save conflict */, canRestart, false /* Manual resolution */);
	}

	/**
	 * Resolves to the RequestFailedException form with no exception: complete now at 100% with one
	 * item, no error, no conflict, and restarting not allowed.
	 */
	public CrawlStatus(HttpResponse[] responses) {
		this(null, responses);
	}

	public CrawlStatus(long lastCompletionTime, int progress, int totalItems,
			String error, HttpResponse[] responses, boolean isSaveConflict, boolean canRestart, boolean needsManualResolution) {
		_lastCompletionTime = lastCompletionTime;
		_progress = progress;
		_totalOther.set(totalItems);
		_error = error;
		_responses = responses;
		_isSaveConflict = isSaveConflict;
		_canRestart = canRestart;
		_needsManualResolution = needsManualResolution;
	}

	public CrawlStatus(RequestFailedException e, HttpResponse[] responses) {
		// A null exception yields a completed status with no error or flags; otherwise the display
		// message and the save-conflict and manual-resolution flags come from the exception.
		this(System.currentTimeMillis(), 100, 1, e == null ? null : e
				.getDisplayMessage() /* User Error 			*/, responses,
				e == null ? false : e.getIsSaveConflict() /* Save conflict */, 
				false /* Can not auto-retry */,
				e == null ? false : e.needsManualResolution() /* Manual resolution */);
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new UnsupportedOperationException(
					"Base class is not cloneable", e);
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	// Instance methods
	// ///////////////////////////////////////////////////////////////////////

	public List<AsyncEventable> getAsyncWork() {
		return _asyncWork;
	}

	public int getCallerId() {
		return _callerId;
	}

	public int getCrawlRequestUid() {
		return _crawlRequestUid;
	}

	public int getCrawlerPid() {
		return _crawlerPid;
	}

	public long getElapsedTime() { 
		// While active, time is measured to now, otherwise to the completion time, minus all pause
		// time; a run started at 1000 and completed at 61000 with 10000 ms paused gives 50000.
		long timeSpent = (this.isActive() ? System.currentTimeMillis() : _lastCompletionTime ) - getStartTime().getTime() - getPauseTimeTotal();
		return timeSpent;
	}
	
	public Date getEndTime() {
		return _endTime;
	}
	
	public String getError() {
		// Never returns null, so callers can concatenate the result directly; isError is the test
		// for an actual error.
		if (_error == null) {
			return "";
		}

		return _error;
	}

	public boolean getHasError() {
		// Only conflicts that need user attention count; an error message alone does not.
		return _isSaveConflict || _needsManualResolution;
	}
	
	public boolean getIsSaveConflict() {
		return _isSaveConflict;
	}

	public int getItems() {
		int totalItems = _totalFiles.get() + _totalOther.get() + _totalPages.get();
		return totalItems;
	}

	public long getLastCompletionTime() {
		return _lastCompletionTime;
	}
	
	public long getPauseTimeTotal() {
		// Includes a pause still in progress, measured up to now.
		long pauseTime = _pauseTimeTotal;
		if (_pauseTimeStart != null) {
			// We're paused. Add the last increment of pause time
			pauseTime += (System.currentTimeMillis() - _pauseTimeStart);
		}

		return pauseTime;
	}

	public int getProgress() {
		// The work stack can only raise the stored percentage, never lower it. With 100% stored
		// and two pending async items, the method reports 99 and writes that 99 back to the field.
		if (_workNew != null && _workNew.getProgress() > _progress) {
			_progress = _workNew.getProgress();

		}
		if (_progress == 100 && _asyncWork != null && _asyncWork.size() > 0) {
			_progress = 99;
		}

		return _progress;
	}

	public long getProgressTimeout() {
		return _progressTimeout;

	}

	public HttpResponse[] getResponses() {
		return _responses;
	}

	public Date getStartTime() {
		return _startTime;
	}

	public int getTotalFiles() {
		return _totalFiles.get();
	}

	public int getTotalOther() {
		return _totalOther.get();
	}

	public int getTotalPages() {
		return _totalPages.get();
	}

	public Set<String> getVisitedUrls() {
		return _visitedUrls;
	}

	public WorkStack getWorkDone() {
		return _workDone;
	}

	public WorkStack getWorkNew() {
		return _workNew;
	}
	
	public int incrTotalFiles() {
		return _totalFiles.incrementAndGet();
	}

	public int incrTotalOther() {
		return _totalOther.incrementAndGet();
	}

	public int incrTotalPages() {
		return _totalPages.incrementAndGet();
	}

	public boolean isActive() {
		// A zero completion time is the only marker of a running status.
		return _lastCompletionTime == 0;
	}

	public boolean isCanRestart() {
		return _canRestart;
	}
	
	public boolean isCancelled() {
		return _isCancelled;
	}
	
	public boolean isError() {
		return _error != null && ! _error.isEmpty(); 
	}

	public boolean isPaused() {
		return (_pauseTimeStart != null);
	}

	public boolean isStarted() {
		// A run counts as started when new work is queued or any completion time is recorded.
		boolean started = ((_workNew != null && _workNew.size() > 0) || _lastCompletionTime != 0);
		
		return started;
	}

	public boolean isSyncHealthy() {
		return _isSyncHealthy;
	}

	public boolean needsManualResolution() {
		return _needsManualResolution;
	}

	public void setAsyncWork(List<AsyncEventable> asyncWork) {
		_asyncWork = asyncWork;
	}

	public void setCallerId(int callerId) {
		_callerId = callerId;
	}
	
	public void setCanRestart(boolean canRestart) {
		_canRestart = canRestart;
	}

	public void setCancelled(boolean isCancelled) {
		_isCancelled = isCancelled;
	}
	
	public void setCrawlRequestUid(int crawlRequestUid) {
		_crawlRequestUid = crawlRequestUid;
	}

	public void setCrawlerPid(int crawlerPid) {
		_crawlerPid = crawlerPid;
	}

	public void setEndTime(Date endTime) {
		// Closes any open pause first, so the total pause time is final.
		this.setPaused(false);
		_endTime = endTime;
	}

	public void setError(Exception error) {
		// An exception with a null message clears the error.
		this.setError(error.getMessage());
	}

	public void setError(String error) {
		_error = error;
	}

	public void setLastCompletionTime(long lastCompletionTime) {
		_lastCompletionTime = lastCompletionTime;
	}
	
	public void setPauseTimeTotal(long pauseTimeTotal) {
		_pauseTimeTotal = pauseTimeTotal;
	}

	public void setPaused(boolean isPaused) {
		// Repeated pause or resume calls are ignored; pausing at 5000 and resuming at 8000 adds
		// 3000 to the total.
		if (isPaused) {
			// We are pausing
			// Make sure not already paused
			if (_pauseTimeStart == null) {
				_pauseTimeStart = System.currentTimeMillis();
			}
		} else {
			// We are resuming
			// Make sure not already resumed
			if (_pauseTimeStart != null) {
				_pauseTimeTotal += (System.currentTimeMillis() - _pauseTimeStart); 
				_pauseTimeStart = null;

			}
		}
	}
	
	public void setProgressTimeout(long timeout) {
		_progressTimeout = timeout;
	}

	public void setResponses(HttpResponse[] responses) {
		_responses = responses;
	}

	public void setStartTime(Date startTime) {
		_startTime = startTime;
	}

	public void setSyncHealthy(boolean healthy) {
		_isSyncHealthy = healthy;
	}

	public void setTotalFiles(int totalFiles) {
		_totalFiles.set(totalFiles);
	}

	public void setTotalOther(int totalOther) {
		_totalOther.set(totalOther);
	}

	public void setTotalPages(int totalPages) {
		_totalPages.set(totalPages);
	}

	public void setVisitedUrls(Set<String> visitedUrls) {
		_visitedUrls = visitedUrls;
	}

	public void setWorkDone(WorkStack workDone) {
		_workDone = workDone;
	}

	public void setWorkNew(WorkStack workNew) {
		_workNew = workNew;
	}

	@Override
	public String toString() {
		// Picks the error text, else Success once completed, else In progress when any item was
		// counted, else Not started.
		String error = null;
		if (this.isError()) {
			error = getError();
		} else {
			if (_lastCompletionTime > 0) {
				error = "Success";
			} else if (getItems() > 0) {
				error = "In progress";
			}
		}

		if (error == null) {
			return "Not started";
		}

		// Prints the stored percentage rather than calling getProgress, so the async cap or
		// work-stack progress appears only if getProgress ran earlier; a completed run at 100
		// prints Success (100%).
		return error + " (" + this._progress + "%)";
	}

}
