package fenranix.notify;

import java.util.Set;

/**
 * This policy controls which OS applications we will attempt to send notifications to.
 */
public interface UidFilterPolicy
{
	/**
	 * Returns true when the app with this uid may be notified.
	 */
	public boolean isCandidate( int uid );
	/**
	 * Replaces the whole configuration; uids is read as allowed or excluded according to
	 * whitelist.
	 */
	public void setConfig( Set<Integer> uids, int selfUid, boolean whitelist );
}
