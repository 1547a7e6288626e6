/*
 * Base type for a queued crawl request bound to an account, holding identity, timing, retry and
 * sync flags, optional write-request meta info, and a CrawlStatus tracking the run. A random uid
 * fixed at construction drives equals and hashCode, so clones and serialized copies equal the
 * original. Subclasses supply the open URL and duplication. Callers end a run with finish, which
 * stores a clone of the given status, and restart it with resetCrawlStatus, which also sets the
 * earliest resubmit time that canSubmit reads.
 */
package com.velledex.common.crawl;

import com.velledex.common.config.CrawlConfig;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.cache.WriteRequestMetaInfo;
import com.velledex.utilities.FileAssociations;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.http.headers.UrlMatcher;
import agent.accounts.AccountManager;

import java.io.IOException;
import java.io.Serializable;
import java.util.UUID;

import org.slf4j.Logger;

public abstract class CrawlRequest implements Serializable, Cloneable {

	private static final long serialVersionUID = -4674511295575574851L;
	public enum OPEN_ACTION {
		NONE, BROWSE, EDIT,
	}
	
	private static final Logger LOGGER = MoboLogger.INSTANCE
			.getLogger(CrawlRequest.class.getName());

	// ///////////////////////////////////////////////////////////////////////
	// Fields
	// ///////////////////////////////////////////////////////////////////////
	
	private Long _timeout = null;
	
	private Integer _accountUid;
	private long _startTime;
	private final int _uid;
	private final int _crawlRequestID;
	public CrawlStatus _status = new CrawlStatus();
	private Long _resubmitTime;
	private boolean _isAutoRefresh;
	public WriteRequestMetaInfo _metaInfo;
	private boolean _isDone = false;
	private int _retries = 0;
	private long _minIdleTime = 0; // amount of time to wait before this request is consumable (if it's a crawl/sync)

	private boolean _isIncrementalSync = false; // tracks incremental sync crawls
	private boolean _isRemoteSync = false; // tracks remotely initiated crawls
	/**
	 * Because the field is transient, it reads false rather than true after deserialization: field
	 * initializers do not run when a Serializable object is deserialized.
	 */
	private transient boolean _broadcastSync = true; // false if this sync should not be broadcast
	private boolean _syncAutoRestartable = true;
	public OPEN_ACTION _openAction;
	
	/**
	 * Only NONE is rejected, so a null open action also counts as openable here.
	 */
	public boolean canOpen() {
		return this._openAction != OPEN_ACTION.NONE;
	}
	
	/**
	 * Determines whether or not this request may be opened.
	 * @param request The request to consider
	 * @return True if this request may be opened.
	 */
	public static boolean canOpenCrawlRequest(CrawlRequest request) {
		// Any missing link in the meta info, config or pending chain allows opening; only a
		// present pending entry can refuse, through isCanOpen.
		if (request.getWriteRequestMetaInfo() == null) {
			return true;
		}
		if (request.getWriteRequestMetaInfo().getWriteRequestConfig() == null) {
			return true;
		}
		if (request.getWriteRequestMetaInfo().getWriteRequestConfig().getPending() == null) {
			return true;
		}
		return request.getWriteRequestMetaInfo().getWriteRequestConfig().getPending().isCanOpen();
	}
	
	public boolean canSubmit() {
		// With no resubmit time set, the request can be submitted at once; after
		// resetCrawlStatus(5000) it becomes submittable 5000 ms later.
		return (_resubmitTime == null)
				|| (System.currentTimeMillis() >= _resubmitTime);
	}

	public void cleanup() {
		// TODO clean up the EventableElements
		LOGGER.debug("cleanup: entered");
		if (getWriteRequestMetaInfo() != null) {
			_metaInfo.cleanup();
		}
	}

	/**
	 * Shallow copy: the clone shares the status and meta info objects and keeps the same uid, so
	 * it equals the original.
	 */
	public CrawlRequest clone() {
		try {
			return (CrawlRequest) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(); // Can't happen
		}
	}

	public boolean equals(Object obj) {
		if (obj instanceof CrawlRequest
				&& ((CrawlRequest) obj).getUid() == this.getUid()) {
			return true;
		}

		return super.equals(obj);
	}

	public void finish(CrawlStatus status) {
		_isDone = true;
		// Stores a copy, so later changes to the caller's status fields do not reach this request.
		// Because Object.clone is shallow, the copy still shares the work stacks, lists and
		// counters.
		_status = (CrawlStatus) status.clone();
	}
	
	public void finish(Exception e) {
		// A failure recorded this way is marked as not restartable.
		finish(new CrawlStatus(e, false));
	}

	public int getAcctUid() {
		return _accountUid;
	}
	
	public int getCrawlRequestID() {
		return _crawlRequestID;
	}
	
	public long getElapsedTime() {
		return System.currentTimeMillis() - _startTime;
	}
	
	public abstract boolean isPendingWrite();
	
	public long getMinIdleTime() {
		return _minIdleTime;
	}
	
	public OPEN_ACTION getOpenAction() {
		return _openAction;
	}

	public abstract String getOpenUrl(AccountManager acctMgr)
			throws NotFoundException;
	
	public abstract String getOpenUrl(AccountManager acctMgr, boolean strict)
		throws NotFoundException;

	public int getRetries() {
		return _retries;
	}

	public long getStartTime() {
		return _startTime;
	}

	public CrawlStatus getStatus() {
		return _status;
	}
	
	public Long getTimeout() {
		return _timeout;
	}

	public int getUid() {
		return _uid;
	}

	public WriteRequestMetaInfo getWriteRequestMetaInfo() {
		return _metaInfo;
	}

	public int hashCode() {
		return _uid;
	}

	public int incrementRetries() {
		return this.setRetries(_retries + 1);
	}

	public boolean isAutoRefresh() {
		return _isAutoRefresh;
	}
	
	public boolean isBroadcastSync() {
		return _broadcastSync;
	}
	
	/**
	 * For example, an incremental sync that is not also remote returns false when
	 * isIncrSyncCancellable is off.
	 */
	public boolean isCancellable(CrawlConfig crawlConfig) {
		// This isn't sync and isn't a remote sync, so it is always cancellable
		if (!isIncrementalSync() && !isRemoteSync())
			return true;

		// Incremental syncs are cancellable
		if (isIncrementalSync() && crawlConfig.isIncrSyncCancellable()) {
			return true;
		}

		// Remote syncs are cancellable
		if (isRemoteSync() && crawlConfig.isRemoteSyncCancellable()) {
			return true;
		}

		return false;
	}

	public boolean isDone() {
		return _isDone;
	}
	
	public boolean isIncrementalSync() {
		return _isIncrementalSync;
	}

	/**
	 * Same rule as isCancellable, driven by the pausable flags; a request flagged as both
	 * incremental and remote is pausable if either flag allows it.
	 */
	public boolean isPausable(CrawlConfig crawlConfig) {
		// This isn't sync and isn't a remote sync, so it is always pausible.
		if (!isIncrementalSync() && !isRemoteSync())
			return true;

		// Incremental syncs are pausable
		if (isIncrementalSync() && crawlConfig.isIncrSyncPausable()) {
			return true;
		}

		// Remote syncs are pausable
		if (isRemoteSync() && crawlConfig.isRemoteSyncPausable()) {
			return true;
		}

		return false;
	}

	public boolean isRemoteSync() {
		return _isRemoteSync;
	}

	public boolean isSyncAutoRestartable() {
		return _syncAutoRestartable;
	}
	
	public boolean isUserVisible() {
		// Visible while running, and after finishing only if the status reports a save conflict or
		// a need for manual resolution; an error message alone does not keep it visible.
		return (!_isDone || _status.getHasError());
	}

	public void open(AccountManager acctMgr) throws IOException,
			NotFoundException {
		
		// The meta info check comes first, so a blocked pending write is refused even when the
		// open action would allow opening.
		if (!canOpenCrawlRequest(this)) {
			throw new UnsupportedOperationException("Request cannot be opened");
		}

		switch (_openAction) {
		case NONE:
			throw new UnsupportedOperationException("Request cannot be opened");
		case BROWSE:
			break;
		case EDIT:
			// Resolves the subclass's open URL, encodes its query, maps it to an open command and
			// logs that command. A NotFoundException from the URL lookup ends the method without
			// error.
			try {
				String openUrl = getOpenUrl(acctMgr);
				openUrl = UrlMatcher.encodeQuery(openUrl);
				String openCmd = FileAssociations.getOpenCommand(openUrl);
				LOGGER.info("Opening: " + openCmd);
			} catch (NotFoundException nfe) {
				// Ignore
			}
			break;
		}
	}

	public CrawlRequest resetCrawlStatus() {
		return this.resetCrawlStatus(0);
	}

	/**
	 * Clears the done flag and replaces the status with a fresh one, carrying the previous HTTP
	 * responses over. It then sets the resubmit time resubmitDelay ms ahead; the no-argument form
	 * passes 0, so the request is submittable immediately.
	 */
	public CrawlRequest resetCrawlStatus(long resubmitDelay) {
		// TODO resetting this status should free the cached EventableElements
		// and delete them, or remove references to them
		_isDone = false;
		CrawlStatus oldStatus = _status;
		_status = new CrawlStatus();

		if (oldStatus != null) {
			_status.setResponses(oldStatus.getResponses());
		}

		_resubmitTime = System.currentTimeMillis() + resubmitDelay;
		return this;
	}

	public void setAutoRefresh(boolean isAutoRefresh) {
		_isAutoRefresh = isAutoRefresh;
	}
	
	public void setBroadcastSync(boolean broadcastSync) {
		_broadcastSync = broadcastSync;
	}
	
	public void setIncrementalSync(boolean incremental) {
		_isIncrementalSync = incremental;
	}

	public void setMinIdleTime(long time) {
		_minIdleTime = time;
	}
	
	public void setRemoteSync(boolean remote) {
		_isRemoteSync = remote;
	}

	/**
	 * Returns the previous count, so incrementRetries also returns the value before the increment;
	 * moving from 2 to 3 returns 2.
	 */
	public int setRetries(int retries) {
		int oldRetries = _retries;
		_retries = retries;

		return oldRetries;
	}

	public void setStartTime(long startTime) {
		_startTime = startTime;
	}

	public void setStatus(CrawlStatus status) {
		_status = status;
	}

	public void setSyncAutoRestartable(boolean autoRestart) {
		_syncAutoRestartable = autoRestart;
	}

	public void setWriteRequestMetaInfo(WriteRequestMetaInfo inRequest) {
		_metaInfo = inRequest;
		// Requires a non-null argument. A missing open URL forces the NONE action, while a present
		// one leaves the current action unchanged.
		if (inRequest.getOpenUrl() == null) {
			_openAction = OPEN_ACTION.NONE;
		}
	}
	
	public abstract CrawlRequest duplicateForOutbound();
	
	public abstract CrawlRequest duplicate(Account account);

	public CrawlRequest(int acctUid, int crawlRequestId) {
		this(acctUid, null, crawlRequestId, OPEN_ACTION.BROWSE);
	}

	public CrawlRequest(int acctUid, Long timeout, int crawlRequestId, OPEN_ACTION openAction) {
		_startTime = System.currentTimeMillis();
		_uid = UUID.randomUUID().hashCode();
		_accountUid = acctUid;
		_crawlRequestID = crawlRequestId; 
		_openAction = openAction;
		_timeout = timeout;
	}

	/**
	 * Here the crawl request id comes first, unlike in the other constructors; the timeout stays
	 * null and the open action is BROWSE.
	 */
	public CrawlRequest(int crawlRequestId, int acctUid, long startTime) {
		_startTime = startTime;
		_uid = UUID.randomUUID().hashCode();
		_accountUid = acctUid;
		_crawlRequestID = crawlRequestId;
		_openAction = OPEN_ACTION.BROWSE;
	}
	
	public CrawlRequest(int acctUid) {
		// Integer.hashCode returns the value itself, so account 42 gets crawl request id 42, no
		// timeout and the BROWSE action.
		this(acctUid, Integer.valueOf(acctUid).hashCode());

	}
}
