package app.daltavel;

import com.velledex.utilities.AcctDomain;

import app.preferences.DataUsageStatsGatherer;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WeekRangeProvider extends StatisticsFragment {
    
	public WeekRangeProvider() {
		super();
		// Allows at most six series on this chart.
		maxSeries = 6;
	}
	
    // four labels, one week apart, the current week last
    @Override
    public String[] getChartLabels() {
        // The shared calendar is reset to now on every call, so repeated calls give the same
        // labels.
        calendar.setTime(new Date());
        String labels[] = new String[4];
        for (int i=3; i>=0; i--) {
            // The month and the day both come from the stepped calendar, so each label shows
            // the date of its own week.
            labels[i] = new String(getCurrentMonth() + "/" + calendar.get(Calendar.DAY_OF_MONTH));
            calendar.add(Calendar.WEEK_OF_MONTH, -1);
        } return labels;
    }

	@Override
	public Object getStatsSource() {
		return this;
	}

	@Override
	public List<AcctDomain> loadDomains(DataUsageStatsGatherer stats) {
		// Visible domains use the monthly top savers; the full list below uses the daily ones.
		return filterVisibleDomains(stats.getMonthlyTopSavers());
	}

	@Override
	public List<AcctDomain> loadAllDomains(DataUsageStatsGatherer stats) {
		List<AcctDomain> domains = stats.getDailyTopSavers();
        return filterVisibleDomains(domains);
	}
	
}
