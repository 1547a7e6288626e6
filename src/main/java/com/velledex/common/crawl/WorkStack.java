package com.velledex.common.crawl;

import com.velledex.utilities.exceptions.NotFoundException;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * Describes a stack of lists of crawl requests that need execution.
 */
public class WorkStack extends Stack<WorkList> implements Serializable {

	private static final long serialVersionUID = 8463381360916186256L;
	
	/**
	 * Searches stack for item
	 * @param item
	 * @return whether the item is in the stack
	 */
	public boolean contains(Trackable item) {
		return find(item) != null;
	}

    /**
     * Searches stack for item
     * @param item
     * @return the item or null if not found
     */
	public Trackable find(Trackable item) {
        for (Iterator<WorkList> iter = iterator(); iter.hasNext();) {
            List<Trackable> curList = iter.next();
            // Matching uses equals, but the element returned is the one stored in the list, not
            // the argument.
            int index = curList.indexOf(item);
            if (index != -1) {
                return curList.get(index);
            }
        }
        return null;
    }
    
    /**
     * Weight (an estimated range of needed resources) done.
     * @return weight done
     */
    public int getProgress() {
        int iWeightDone = 0;
        int iWeightTotal = 100;

        for (Iterator<WorkList> iter = iterator(); iter.hasNext();) {
            WorkList list = iter.next();
            
            iWeightDone += list.getProgress() * iWeightTotal / 100;
            
            try {
                // Integer division at each level cuts small shares down to 0. An empty list leaves
                // the share as it was.
                iWeightTotal = list.getWeightCurrent() * 100 / list.getWeightTotal() * iWeightTotal / 100;
            } catch (NotFoundException nfe) {
                // nothing to do
            }
        }
                
        return iWeightDone;
    }
}
