package com.velledex.common.config;

/**
 * How deep an app's pages are synced, and whether incremental and remote syncs may be cancelled or
 * paused.
 */
public class CrawlConfig implements MoboConfigBase {
	private static final long serialVersionUID = 1L;
	private int depth = 1;
	private boolean incrSyncCancellable = true;
	private boolean incrSyncPausable = true;
	private boolean remoteSyncCancellable = true;
	private boolean remoteSyncPausable = true;

	public int getDepth() { return depth; }
	public void setDepth(int depth) { this.depth = depth; }
	public boolean isIncrSyncCancellable() { return incrSyncCancellable; }
	public void setIncrSyncCancellable(boolean incrSyncCancellable) { this.incrSyncCancellable = incrSyncCancellable; }
	public boolean isIncrSyncPausable() { return incrSyncPausable; }
	public void setIncrSyncPausable(boolean incrSyncPausable) { this.incrSyncPausable = incrSyncPausable; }
	public boolean isRemoteSyncCancellable() { return remoteSyncCancellable; }
	public void setRemoteSyncCancellable(boolean remoteSyncCancellable) { this.remoteSyncCancellable = remoteSyncCancellable; }
	public boolean isRemoteSyncPausable() { return remoteSyncPausable; }
	public void setRemoteSyncPausable(boolean remoteSyncPausable) { this.remoteSyncPausable = remoteSyncPausable; }

	@Override
	public void validate() throws IllegalArgumentException {
		if (depth < 0) {
			throw new IllegalArgumentException("sync depth must not be negative");
		}
	}
}
