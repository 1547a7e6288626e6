/*
 * Decides whether a uid may trigger notifications. The own uid is always excluded; in whitelist
 * mode only listed uids pass, otherwise listed uids are excluded. setConfig replaces all three
 * settings under the same lock that isCandidate holds. Example: uids {1000} with whitelist true
 * gives 1000 true and 1001 false.
 */
package fenranix.notify;

import com.velledex.utilities.logging.MoboLogger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

public class UidFilter implements UidFilterPolicy
{
	public static final Logger logger = MoboLogger.INSTANCE.getLogger( UidFilter.class.getSimpleName() );

	public final Object lock = new Object();
	public final Set<Integer> uids = new HashSet<Integer>();
	public boolean whitelist;
	/**
	 * Starts at -1, and whitelist starts false with an empty set, so before setConfig every uid
	 * except -1 is a candidate.
	 */
	public int selfUid = -1;


	@Override
	public boolean isCandidate( int uid )
	{
		boolean isCandidate;

		synchronized ( lock )
		{
			// Never allow notification for self
			if ( uid == selfUid )
			{
				isCandidate = false;
			}
			else
			if ( whitelist )
			{
				isCandidate = uids.contains( uid );
			}
			else
			{
				isCandidate = !uids.contains( uid );
			}
		}

		if ( logger.isDebugEnabled() )
		{
			logger.debug( "isCandidate=" + isCandidate + " uid=" + uid );
		}

		return isCandidate;
	}

	@Override
	public void setConfig( final Set<Integer> uids, final int selfUid, final boolean whitelist )
	{
		synchronized ( lock )
		{
			this.whitelist = whitelist;
			this.uids.clear();
			this.uids.addAll( uids );
			this.selfUid = selfUid;
		}

		logger.warn( "Notification filter: whitelist=" + whitelist + " selfUid=" + selfUid + " uids=" + Arrays.toString( uids.toArray( new Integer[ 0 ] )) );
	}
}
