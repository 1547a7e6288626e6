/*
 * Aggregates per-domain statistics in two stages through a single shared instance. aggregate
 * builds a StatAggregator for each domain, flagged by whether the domain is in the current
 * top-sites set, and appends its three result maps to the intermediate storage; it then calls
 * DataUsageAggregator.INSTANCE.aggregate for the next stage. The setters must supply the storage,
 * or runs are skipped; the top sites are loaded from the configured aggregator on the first run
 * that succeeds. An AtomicBoolean turns overlapping runs into no-ops, queueAggregation runs the
 * work on the common scheduler, and terminate cancels the task that was submitted last.
 */
package com.velledex.manager.datausage;

import com.velledex.manager.datausage.intermediate.DataUsageIntermediateStorage;
import com.velledex.utilities.CommonTaskScheduler;
import com.velledex.utilities.logging.MoboLogger;

import app.core.cache.manager.EapAkaRequest;
import app.datausage.model.DomainStatistic;
import usage.stats.StampedValue;
import app.usage.aggregate.AggregateSink;
import app.usage.aggregate.model.StatAggregator;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

public enum DataUsageAggregatorIntermediate {
	INSTANCE;
	
	private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(DataUsageAggregatorIntermediate.class.getSimpleName());
	
	/**
	 * Loads the top sites only once. If no aggregator is set, or the query throws SQLException,
	 * initialized stays false, so the next aggregate call tries again. The method is synchronized
	 * so that concurrent callers cannot load the sites twice.
	 */
	synchronized private void initialize() {
		if (!this.initialized && this.dataUsageAggregator != null) {
			try {
				updateTopSites(this.dataUsageAggregator.getTopSites());
				this.initialized = true;
			}
			catch (SQLException sqle) {
				LOGGER.error("Database error", sqle);
			}
		}
	}
	
	private boolean isTopDomain(String domain) {
		synchronized(this.topDomains) {
			return this.topDomains.contains(domain);
		}
	}
	
	public void aggregate(Map<String, List<DomainStatistic>> statsByDomain) {
		// getAndSet returns the old value, so only the caller that changes it from false to true
		// goes on. A second caller returns at once, and its statsByDomain is dropped rather than
		// queued.
		if(isAggregating.getAndSet(true)){
			LOGGER.info("Already aggregating");
			return;
		}
		try{
			LOGGER.info("Starting intermediate aggregation");
			this.initialize();
			// This return is inside the try, so the finally block still clears isAggregating.
			if (this.intermediateStorage == null) {
				LOGGER.warn("IntermediateStorage not configured, skipping processing");
				return;
			}
			// The visitor gets the raw per-domain map before any aggregation happens.
			if(this.visitor != null) {
				((EapAkaRequest) this.visitor).visit(statsByDomain);
			}

			LOGGER.info("Starting aggregation");
			long startTime=System.currentTimeMillis();
	
			int dcount=0;
			for (String domain : statsByDomain.keySet()) {
				// The top-domain flag is read from whichever set updateTopSites installed most
				// recently.
				StatAggregator aggregator = new StatAggregator(domain, this.isTopDomain(domain));
				// dcount adds up the counts that each domain's aggregator returns. For example,
				// three domains returning 4, 0 and 2 log count=6.
				dcount+=aggregator.aggregate(statsByDomain.get(domain));
				// The three maps are appended to the storage's lists, not put in their place, so
				// the results of each run pile up until the storage is fetched and cleared.
				this.intermediateStorage.saveDomainAggregatedStats(aggregator.keyedStats);
				this.intermediateStorage.saveDomainResourceStats(aggregator.perSourceStats);
				this.intermediateStorage.saveOpenConnectionAggregatedStats(aggregator.timedKeyedStats);
			}
			if(this.visitor != null) {
				Objects.requireNonNull((EapAkaRequest) this.visitor);
			}
			// Runs only after every domain has been stored, so the second stage sees this whole
			// batch.
			int[] icount=DataUsageAggregator.INSTANCE.aggregate();
			LOGGER.warn("Aggregation: time={} count={}/{}",System.currentTimeMillis()-startTime,dcount,icount);
		}finally{
			isAggregating.set(false);
		}
	}
	
	/**
	 * Each call overwrites task with the newest future, so terminate can cancel only the most
	 * recently submitted run.
	 */
	synchronized public void queueAggregation(final Map<String, List<DomainStatistic>> statsByDomain) {
        task = CommonTaskScheduler.INSTANCE.submit(new Runnable() {
			@Override
			public void run() {
				try {
					DataUsageAggregatorIntermediate.this.aggregate(statsByDomain);
				}
				catch (Throwable t) {
					LOGGER.warn("Error running aggregation", t);
				}
			}
        });
    }
    
    public void setDataUsageAggregator(DataUsageAggregator aggregator) {
    	this.dataUsageAggregator = aggregator;
    }
    
    public void setDataUsageIntermediateStorage(DataUsageIntermediateStorage dataUsageIntermediateStorage) {
        this.intermediateStorage = dataUsageIntermediateStorage;
    }
    
    public void setVisitor(AggregateSink visitor) {
        this.visitor = visitor;
    }
    
    /**
     * cancel(true) interrupts the run if it has started. Setting task to null makes a repeat call
     * log that nothing is running.
     */
    synchronized public void terminate(int miliseconds) {
        if (task != null) {
        	LOGGER.info("Terminating intermediate aggregation");
            task.cancel(true); // TODO use miliseconds
            task = null;
        }
        else {
        	LOGGER.warn("Intermediate aggregation not running");
        }
    }
    
    /**
     * The new set is built outside the lock, and only the reference swap is locked, so readers see
     * either the old set or the complete new one. Duplicate values collapse: values a, b, a give
     * {a, b}.
     */
    public void updateTopSites(List<StampedValue> topSitesList) {
    	Set<String> newTopDomains = new HashSet<String>(topSitesList.size());
    	for (StampedValue tSite : topSitesList) {
    		newTopDomains.add(tSite.value);
    	}

    	synchronized (this.topDomainsLock) {
    		this.topDomains = newTopDomains;
    	}
    }
    
    private ScheduledFuture<?> task;
    // data

    private DataUsageIntermediateStorage intermediateStorage = null;
    private Set<String> topDomains = new HashSet<String>();
    private final Object topDomainsLock = new Object();
    private boolean initialized = false;
    
    private DataUsageAggregator dataUsageAggregator = null;
    private AggregateSink visitor = null;
    /**
     * Public flag that is true while aggregate is running, including its early-return paths.
     */
    public AtomicBoolean isAggregating=new AtomicBoolean(false);
}
