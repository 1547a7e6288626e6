/*
 * Holds aggregated statistics in memory between aggregation and consumption, in three maps:
 * request, resource and open-connection. Each map holds a list of AggregatedStatistic per key, and
 * each save appends one entry to that list. Every map is guarded by synchronizing on the map
 * object itself. The fetchClear methods copy a map and empty it inside one lock, so each saved
 * entry is handed out at most once. getDomainAggregatedStats reads without clearing and merges the
 * request and open-connection lists.
 */
package com.velledex.manager.datausage.intermediate;

import app.usage.aggregate.model.AggregatedStatistic;
import app.usage.aggregate.model.DomainAggregateKey;
import app.usage.aggregate.model.RequestAggregateKey;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public enum DataUsageIntermediateStorage {
    INSTANCE;

    /**
     * Request-keyed results, filled by saveDomainAggregatedStats.
     */
    private Map<RequestAggregateKey, List<AggregatedStatistic>> _requestStatsAggregated = new HashMap<RequestAggregateKey, List<AggregatedStatistic>>();
    /**
     * Resource results keyed by DomainAggregateKey, filled by saveDomainResourceStats.
     */
    private Map<DomainAggregateKey, List<AggregatedStatistic>>  _resourceStatsAggregated = new HashMap<DomainAggregateKey, List<AggregatedStatistic>>();
    /**
     * Open-connection results, which share the key type with the request map so that the two can
     * be merged per key.
     */
    private Map<RequestAggregateKey, List<AggregatedStatistic>> _openConnectionStatsAggregated = new HashMap<RequestAggregateKey, List<AggregatedStatistic>>();
    
    // Clear all storages
    synchronized public void clear() {
    	// The maps are cleared one after another, each under its own lock, so a save can reach a
    	// map that has already been cleared before the method returns.
    	synchronized (this._requestStatsAggregated) {
    		this._requestStatsAggregated.clear();
    	}
    	synchronized (this._resourceStatsAggregated) {
    		this._resourceStatsAggregated.clear();
    	}
    	synchronized (this._openConnectionStatsAggregated) {
    		this._openConnectionStatsAggregated.clear();
    	}
    }
    
    // Retrieve all saved aggregated (domain-based) statistics and clear them
    public Map<RequestAggregateKey, List<AggregatedStatistic>> fetchClearDomainAggregatedStats() {
        // This is a shallow copy: the stored lists themselves are handed over. After the clear
        // below, the storage no longer refers to them, and the caller holds the only reference.
        Map<RequestAggregateKey, List<AggregatedStatistic>> fetchedSource = new HashMap<RequestAggregateKey, List<AggregatedStatistic>>();
        
        synchronized (this._requestStatsAggregated) {
        	
	        Set<RequestAggregateKey> prouctKeySet = this._requestStatsAggregated.keySet();
	        for (RequestAggregateKey key : prouctKeySet) {
	        	fetchedSource.put(key, this._requestStatsAggregated.get(key));
	        }
	    	
	    	// Clearing inside the same lock as the copy means no save can land between the two
	    	// steps and be lost.
	    	this._requestStatsAggregated.clear();
	    	
			return fetchedSource;
        }
    }
    
    // Retrieve all saved open-connections (domain-based) statistics and clear them
    public Map<RequestAggregateKey, List<AggregatedStatistic>> fetchClearOpenConnectionAggregatedStats() {
        // Same copy-and-clear pattern as the request map, applied to open-connection stats.
        Map<RequestAggregateKey, List<AggregatedStatistic>> fetchedSource = new HashMap<RequestAggregateKey, List<AggregatedStatistic>>();
        
        synchronized (this._openConnectionStatsAggregated) {
    	
	        Set<RequestAggregateKey> prouctKeySet = this._openConnectionStatsAggregated.keySet();
	        for (RequestAggregateKey key : prouctKeySet) {
	        	fetchedSource.put(key, this._openConnectionStatsAggregated.get(key));
	        }
	    	
	    	this._openConnectionStatsAggregated.clear();
	    	
			return fetchedSource;
        }
    }
    
    // Retrieve all saved aggregated resource-url statistics and clear them
    public Map<DomainAggregateKey, List<AggregatedStatistic>> fetchClearResourceAggregatedStats() {
        // Same copy-and-clear pattern, applied to resource stats keyed by DomainAggregateKey.
        Map<DomainAggregateKey, List<AggregatedStatistic>> fetchedSource = new HashMap<DomainAggregateKey, List<AggregatedStatistic>>();
        
        synchronized (this._resourceStatsAggregated) {
        	
	        Set<DomainAggregateKey> prouctKeySet = this._resourceStatsAggregated.keySet();
	        for (DomainAggregateKey key : prouctKeySet) {
	        	fetchedSource.put(key, this._resourceStatsAggregated.get(key));
	        }
	    	
	    	this._resourceStatsAggregated.clear();
	    	
			return fetchedSource;
        }
    }
    
    // Retrieve all (request + open connections) statistics
    public Map<RequestAggregateKey, List<AggregatedStatistic>> getDomainAggregatedStats() {
        // Nothing is cleared here. Lists that are not merged are the storage's own objects, so a
        // later save can change them.
        Map<RequestAggregateKey, List<AggregatedStatistic>> aggregatedSource = new HashMap<RequestAggregateKey, List<AggregatedStatistic>>();
        
        // Include all request statistics
        synchronized (this._requestStatsAggregated) {
	        for (RequestAggregateKey key : this._requestStatsAggregated.keySet()) {
	        	aggregatedSource.put(key, this._requestStatsAggregated.get(key));
	        }
        }
        
        synchronized (this._openConnectionStatsAggregated) {
	        for (RequestAggregateKey key : this._openConnectionStatsAggregated.keySet()) {
	        	List<AggregatedStatistic> openConnStats = this._openConnectionStatsAggregated.get(key);
	        	List<AggregatedStatistic> requestStats = aggregatedSource.get(key);
	        	// When a key is in both maps, a new list is built with the open-connection stats
	        	// first and the request stats after them. For example, open [o1] and request [r1,
	        	// r2] give [o1, r1, r2]. A key found only in open connections keeps its stored
	        	// list. Keys found only in requests were already copied above.
	        	if(openConnStats != null && requestStats != null) {
	        		// The list is copied first so that addAll does not grow the list held in
	        		// storage.
	        		openConnStats = new LinkedList<AggregatedStatistic>(openConnStats);
	        		openConnStats.addAll(requestStats);
	        	}
	        	
	        	aggregatedSource.put(key, openConnStats);
	        }
        }
        
        return aggregatedSource;
    }

    // Save all aggregated (domain-based) statistics, appending to any existing list
    public void saveDomainAggregatedStats(Map<RequestAggregateKey, AggregatedStatistic> stats) {
    	// The lock is taken for each key, so other threads can fetch or save between the keys of a
    	// single call.
    	for (RequestAggregateKey key : stats.keySet()) {
	    	synchronized (this._requestStatsAggregated) {
		    	List<AggregatedStatistic> statList = this._requestStatsAggregated.get(key);
		    	// The first save for a key creates its list, and later saves append. Two
		    	// aggregation runs for one key leave two entries until a fetchClear.
		    	if(statList == null) {
		    		statList = new LinkedList<AggregatedStatistic>();
		    	}
		    	
		    	statList.add(stats.get(key));
		    	
		        this._requestStatsAggregated.put(key, statList);
	    	}
    	}
	}
    
    // Save all aggregated (resource-url) statistics, appending to any existing list
    public void saveDomainResourceStats(Map<DomainAggregateKey, AggregatedStatistic> stats) {
    	// Same per-key append, applied to the resource map.
    	for (DomainAggregateKey key : stats.keySet()) {
	    	synchronized (this._resourceStatsAggregated) {
		    	List<AggregatedStatistic> statList = this._resourceStatsAggregated.get(key);
		    	if(statList == null) {
		    		statList = new LinkedList<AggregatedStatistic>();
		    	}
		    	
		    	statList.add(stats.get(key));
		    	
		        this._resourceStatsAggregated.put(key, statList);
	    	}
    	}
	}
    
    // Save all aggregated (open connection) statistics, appending to any existing list
    public void saveOpenConnectionAggregatedStats(Map<RequestAggregateKey, AggregatedStatistic> stats) {
    	// Same per-key append, applied to the open-connection map.
    	for (RequestAggregateKey key : stats.keySet()) {
	    	synchronized (this._openConnectionStatsAggregated) {
		    	List<AggregatedStatistic> statList = this._openConnectionStatsAggregated.get(key);
		    	if(statList == null) {
		    		statList = new LinkedList<AggregatedStatistic>();
		    	}
		    	
		    	statList.add(stats.get(key));
		    	
		    	this._openConnectionStatsAggregated.put(key, statList);
	    	}
    	}
	}
}
