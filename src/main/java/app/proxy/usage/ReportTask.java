/*
 * Periodic task, scheduled by the tracker's startReporter, that makes its reporter drain and queue
 * statistics on each run.
 */
package app.proxy.usage;

public final class ReportTask implements Runnable {

	/**
	 * Statistics reporter.
	 */
	public final RequestStatsReporter reporter;

	/**
	 * Constructor.
	 * @param reporter statistics reporter
	 */
	public ReportTask(RequestStatsReporter reporter) {
		this.reporter = reporter;
	}

	@Override
	public final void run() {
		// The reporter's statistics field starts null, so runs before a provider is set are
		// skipped.
		if (this.reporter.statistics != null) {
			this.reporter.reportStatistics();
		}
	}
}
