package com.velledex.common.crawl;

import com.velledex.utilities.exceptions.NotFoundException;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Describes a list of crawl requests that need execution.
 */
public class WorkList extends LinkedList<Trackable> implements Serializable {
	/**
	 * Every call records the position of the next element in the list's current index, so
	 * iterating also moves the progress counter.
	 */
	public class WorkListIterator implements Iterator {
		public ListIterator<Trackable> listIterator;
		
		public WorkListIterator(ListIterator<Trackable> listIterator) {
			this.listIterator = listIterator;
		}

		@Override
		public boolean hasNext() {
			_curIndex = listIterator.nextIndex();
			return listIterator.hasNext();
		}

		@Override
		public Object next() {
			_curIndex = listIterator.nextIndex();
			return listIterator.next();
		}

		@Override
		public void remove() {
			_curIndex = listIterator.nextIndex();
			listIterator.remove();
		}
	}
	
	private static final long serialVersionUID = 8031006547200166726L;
	
	/** which item we're currently executing */
    private int _curIndex = 0;
    
    /** 
     * how much further the work should be drilling down
     */
    private final int _depthRemaining;
    
    /** what we want to track this collection of requests as */
    private final String _id;

    /** total weight of all requests */
    private final int _weightTotal;

    private transient WorkListIterator _iterator;

	/**
     * Constructor
     * @param requests requests to execute
     * @param identifier what to track this by
     * @param depthRemaining depth remaining
     */
    public WorkList(List<Trackable> requests, String identifier, int depthRemaining) {
    	// Copies the given requests; the weights are worked out from this list's own elements, not
    	// from the argument.
    	super(requests);
        
    	this._depthRemaining = depthRemaining;
        this._weightTotal = calcWeight(requests);
        this._id = identifier;
    }
    
    /**
     * Constructor
     * @param requests requests to execute
     * @param identifier what to track this by
     * @param depthRemaining depth remaining
     */
    public WorkList(Trackable[] requests, String identifier, int depthRemaining) {
    	super(Arrays.asList(requests));
        
    	this._depthRemaining = depthRemaining;
        this._weightTotal = calcWeight(Arrays.asList(requests));
        this._id = identifier;
    }

    private int calcWeight(List<Trackable> requests) {
        return calcWeight(requests, requests.size());
    }
    
    private int calcWeight(List<Trackable> requests, int index) {
    	int weight = 0;
        for (int i = 0; i < index; i++) {
            weight += getWeight(i);
        }
        
        return weight;
    }

    private int getWeight(int index) {
        // Weights scale with the remaining depth, plus 1 so that even items with zero weight
        // count. Weight 3 at depth 2 gives 7.
        return get(index).getWeight() * _depthRemaining + 1;
    }
    
    /**
     * Moves past the current item; getProgress counts every item below the index as done.
     */
    public void endCurrent() {
    	_curIndex++;
    }
    
	/**
     * Index of the currently executing request.
	 * @return the current index
	 */
    public int getCurrent() {
        return _curIndex;
    }
    
    /**
     * @return the id
     */
    public String getId() {
        return _id;
    }
    
    /**
     * Weight (an estimated range of needed resources) done.
	 * @return weight done
	 */
    public int getProgress() {
        int iWeightDone = calcWeight(this, _curIndex);
                
        if (_weightTotal != 0) {
            // Integer percentage, rounded down; an empty list reports 100.
            return iWeightDone * 100 / _weightTotal;
        } else {
            return 100;
        }
    }

    /**
     * @return remaining depth
     */
    public int getRemainingDepth() {
        return _depthRemaining;
    }

    /**
     * Weight of the current element.
     * @return weight of the current element, or 0 if past the end
     */
    public int getWeightCurrent() {
        if (_curIndex < size()) {
            return getWeight(_curIndex);
        } else {
            return 0;
        }
    }
    
    /**
     * Returns total weight of the list.
     * @return total weight
     * @throws NotFoundException if the total weight is zero
     */
    public int getWeightTotal() throws NotFoundException {
        if (_weightTotal == 0) {
            throw new NotFoundException("No items");
        } else {
            return _weightTotal;
        }
    }

    /**
     * Every call restarts at index 0 and replaces the stored iterator.
     */
    public synchronized Iterator<Trackable> getWorkIterator() {
            return _iterator = new WorkListIterator(super.listIterator(0));
    }
    
    @Override
    public String toString() {
        return "[" + _curIndex + "/" + size() + ", " + _id + "]";
    }
}
