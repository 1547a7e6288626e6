package com.velledex.common.crawl;

import java.io.Serializable;

/**
 * Abstract class for objects that need their duration of execution tracked.
 */
public abstract class Trackable implements Serializable {
	private static final long serialVersionUID = 5925122944630101593L;
	
	/**
	 * Each timestamp is 0 while unset, and the is* checks rely on that.
	 */
	private long _timeStarted = 0;
    private long _timeFired = 0;
    private long _timeDone = 0;
    
    /**
     * Time elapsed from start until done.
     * @return elapsed milliseconds
     */
    public long getDoneElapsed() {
    	// Meaningless unless both marks are set; if only start is set the result is negative.
    	return _timeDone - _timeStarted;
    }

    /**
     * Time elapsed from start until fired.
     * @return elapsed milliseconds
     */
    public long getFiredElapsed() {
    	return _timeFired - _timeStarted;
    }

    /**
     * @return the time fired
     */
    public long getFiredTime() {
        return _timeFired;
    }
    
    /**
     * Abstract method to retrieve weight of a request.
     * @return weight
     */
    public abstract int getWeight();

    /**
     * @return the TIME_DONE
     */
    public long getTimeDone() {
        return _timeDone;
    }

    /**
     * @return the TIME_STARTED
     */
    public long getTimeStarted() {
        return _timeStarted;
    }

    /**
     * Whether the request is done processing.
     * @return the DONE
     */
	public boolean isDone() {
		return _timeDone != 0;
	}

	/**
     * Whether a request has been fired (doesn't necessarily mean responses
     * have been received)
     * @return the FIRED
     */
    public boolean isFired() {
        return _timeFired != 0;
    }

    /**
     * Whether a request has been started.
     * @return the STARTED
     */
    public boolean isStarted() {
        return _timeStarted != 0;
    }

    /**
     * Set as done or unset as done.
     * @param flag true to set as done, false to unset
     */
    public void setDone(boolean flag) {
    	// Clearing sets the value back to 0, so isDone becomes false again.
    	_timeDone = flag ? System.currentTimeMillis() : 0;
    }

    /**
     * Marks the request as fired.
     */
    public void setFired() {
        _timeFired = System.currentTimeMillis(); 
    }

    public void setStarted() {
        _timeStarted = System.currentTimeMillis(); 
    }
}
