/*
 * Shows a data-usage statistics screen: a list of per-domain totals, a summed total and a stacked,
 * filled line chart, or a "no stats" panel when nothing has been recorded. Subclasses decide which
 * domains are loaded and how the chart is labelled through the abstract hooks. In
 * onActivityCreated the fragment injects its dependencies, loads every domain once and picks a
 * panel from the byte total. Each onResume, while the stats panel is showing, a background task
 * loads the charted domains and stacks their series. Its post-execute step rebuilds the adapter,
 * the total text and the chart on the UI thread. The domains list and seriesList are shared
 * between these steps.
 */
package app.daltavel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.cacheengine.app.welviza.WelviZaActivity;
import com.velledex.utilities.AcctDomain;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import app.agent.CacheStore;
import agent.accounts.AccountManager;
import agent.accounts.PreferencesManager;
import app.cache.resources.LayoutRes;
import app.cache.resources.ViewIds;
import app.client.MailStore;
import app.client.MessageTable;
import app.client.ResourceStatisticReader;
import app.client.Repositories;
import app.client.SchemaAccessorApi;
import app.client.SchemaTable;
import app.client.Sync;
import app.di.AppSubcomponent;
import app.di.DirectoryReaderFactoryImpl;
import app.entity.StorageService;
import app.preferences.DataUsageStatsGatherer;
import app.preferences.PreferenceService;
import app.util.ChartRenderer;
import app.chart.StatsRequest;
import f.e.m.topsavers.TopSaversAdapter;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import org.achartengine.GraphicalView;
import org.achartengine.chart.LineChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.slf4j.Logger;

/**
 * The host activity must implement StatisticsClickListener, or onActivityCreated throws a
 * ClassCastException.
 */
public abstract class StatisticsFragment extends Fragment {

    public static final Logger log = MoboLogger.INSTANCE.getLogger(StatisticsFragment.class.getSimpleName());
    public Context appContext;

    public ListView topSaversList;
    public List<XYSeries> seriesList;
    public LinearLayout chartContainer;
    public GraphicalView chartView;

    public TopSaversAdapter statsAdapter;

    /**
     * Starts true so the "no stats" panel shows until onActivityCreated finds a positive total;
     * onResume only loads stats once this is false.
     */
    public boolean showNoStats = true;

    /**
     * The chart and the list adapter both get this array, so series i and list row i share a
     * colour when both follow the same order.
     */
    public int[] chartColors = {Color.RED, Color.CYAN, Color.BLUE, Color.YELLOW, Color.GREEN, Color.GRAY};

    /**
     * Caps how many series the chart draws at one per colour, six here, so chartColors[a] never
     * goes out of range.
     */
    public int maxSeries = chartColors.length;

    /**
     * Holds every domain from loadAllDomains; it backs the list adapter, the byte totals and the
     * item-click lookup by position.
     */
    public List<AcctDomain> domains = new ArrayList<AcctDomain>();

    public TextView totalSavedText;

    public Calendar calendar;

    public StatisticsClickListener clickListener;

    @Inject public Repositories statsRepository;
    @Inject public SchemaAccessorApi userContext;
    @Inject public PreferenceService uiPreferences;
    @Inject public StorageService prefsSource;
    @Inject public CacheStore userCredentials;

    /**
     * Calendar.MONTH counts from zero, so January becomes 1 and December 12; the calendar is fixed
     * at construction time.
     */
    public int getCurrentMonth(){

        return calendar.get(Calendar.MONTH) + 1;
    }

    public StatisticsFragment() {
        seriesList = new ArrayList<XYSeries>();

        calendar = Calendar.getInstance();
        calendar.setTime(new Date());
    }


    /**
     * Sums getTotalSavings() when savings is true, otherwise getBytes(), over all domains; a null
     * or empty list gives 0.
     */
    public long getTotalBytes(boolean savings){

        long total = 0;
        if (domains != null && domains.size() > 0) {
            for (AcctDomain domain : domains) {
                if(savings) {
                    total += domain.getTotalSavings();
                }else{
                    total += domain.getBytes();
                }
            }
        }

        return total;
    }

    /**
     * Orders domains by the last Y value of their series, largest first, because it returns b
     * minus a; the difference is cast to int.
     */
    public class DomainSavingsComparator implements Comparator {


        @Override
        public int compare(Object acctDomain1, Object acctDomain2) {


            XYSeries a = (XYSeries) ((AcctDomain)acctDomain1).getSeries();
            XYSeries b = (XYSeries)((AcctDomain)acctDomain2).getSeries();
            double aplotvalue = a.getY(a.getItemCount() - 1);

            double bplotvalue = b.getY(b.getItemCount() - 1);

            double plotdiff = bplotvalue - aplotvalue;

            return (int)plotdiff;
        }

    }


    /**
     * Rebuilds seriesList off the UI thread, then redraws the list, the total and the chart on the
     * UI thread.
     */
    public class LoadStatsTask extends AsyncTask<Context, Context, Void> {
        @Override
        public Void doInBackground(Context... contexts) {
            // Builds the same request as onActivityCreated, without the show-savings flag.
            MailStore userStatistics = statsRepository.getUserStatistics();
            MailStore monthlyStatistics = statsRepository.getMonthlyStatistics();
            MessageTable messageTable = statsRepository.getDomainStatistics();
            ResourceStatisticReader readerAttachment = statsRepository.getResourceStatistics();
            Sync sync = statsRepository.getResponseHashes();
            SchemaTable schema = userContext.getSchemaTable();

            DirectoryReaderFactoryImpl readerFactory = new DirectoryReaderFactoryImpl();
			StatsRequest req = null;

			PreferencesManager pr = null;
			AccountManager mgr = null;

			// If either preferences lookup throws, the account manager stays null and the request
			// is built without it.
			try {
				pr = prefsSource.getPreferencesManager();
				mgr = prefsSource.getAccountManager();
			} catch (RuntimeException e) {
				// the account manager stays unavailable
				mgr = null;
			}

            req = new StatsRequest(userStatistics, monthlyStatistics, messageTable, readerAttachment, sync, schema, pr, mgr, readerFactory, uiPreferences, getActivity(), userCredentials);
            // The full domain list is reloaded only when it is null; otherwise the list from
            // onActivityCreated is kept.
            if (domains == null){
                domains = loadAllDomains(req);
            }

            List<AcctDomain> vDomains = loadDomains(req);

            /*
             * Get the DATA from the domains collection for the moment.  Then
             * combine to create 1 result set.
             */
           seriesList = new ArrayList<XYSeries>();
            if (vDomains != null && vDomains.size() > 0) {
                // Sorting by final value puts the largest domain first, so after stacking it
                // becomes the topmost band.
                Collections.sort(vDomains, new DomainSavingsComparator());
                // All series are assumed to have as many points as the first one, since each is
                // indexed by a.
                int numPoints = ((XYSeries) vDomains.get(0).getSeries()).getItemCount();
                int size = vDomains.size();
                // For each point, series z gets the sum of its own value and the values of every
                // later series, which are still unstacked at that moment because z only grows.
                // With values 5, 3 and 2 at one point, the series become 10, 5 and 2, so the
                // filled lines stack.
                for (int a = 0; a < numPoints; a++){

                    for(int z = 0; z < size - 1; z++) {


                        AcctDomain one = vDomains.get(z);

                        XYSeries onezeros = (XYSeries)one.getSeries();
                        for(int x = z+1; x < size; x++){
                            XYSeries val = (XYSeries) vDomains.get(x).getSeries();
                            double yval = val.getY(a);



                            // XYSeries.add(index, x, y) inserts the summed point at position a,
                            // which pushes the old point to a + 1, where remove deletes it; this
                            // replaces the point in place.
                            onezeros.add(a, a, onezeros.getY(a) + yval);
                            onezeros.remove(a + 1);

                        }



                    }

                }

                for (AcctDomain d : vDomains){

                    seriesList.add((XYSeries) d.getSeries());
                }

            }


            return null;
        }

        @Override
		public void onPostExecute(Void result) {
            super.onPostExecute(result);
            boolean isSavings = uiPreferences.getBoolean(MelvinorPreference.UI_SHOW_SAVERS);
            // detach the old adapter before attaching the new one
            statsAdapter = null;
            topSaversList.setAdapter(null);
            statsAdapter = new TopSaversAdapter(appContext, uiPreferences, domains, chartColors, isSavings);
            topSaversList.setAdapter(statsAdapter);

            DecimalFormat df = new DecimalFormat("0.00");
            // The total follows the same savings or usage mode as the list, and " SAVED" or "
            // USED" is appended to match.
            String saved = WelviZaActivity.readableBytes(getTotalBytes(isSavings), df, true);
            totalSavedText.setText(saved + ((isSavings) ? " SAVED" : " USED"));

            /*
             * Render the chart view here...
             */
            String[] xLabels = getChartLabels();
            // Five Y gridlines evenly divide the total; for a total of 2,000,000 the step is
            // 500,000, giving 0, 500,000, 1,000,000, 1,500,000 and 2,000,000. Integer division
            // drops any remainder, and a total of 0 makes every label 0.
            long dataMax = getTotalBytes(uiPreferences.getBoolean(MelvinorPreference.UI_SHOW_SAVERS));
            long[] yLabels = new long[5];
            long granuality = (dataMax - 0) / (yLabels.length - 1);
            for (int a = 0; a < yLabels.length; a++) {

                yLabels[a] = granuality * a + 0;

            }

            // Adds 5% headroom above the top label, so the 2,000,000 example gets an axis maximum
            // of 2,100,000.
            float sumspace = dataMax * 0.05f;
            dataMax += sumspace;
            XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
            // The 18sp size is turned into pixels for this display and then halved for the axis
            // labels.
            float scaleText = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, 18f,
                    appContext.getResources().getDisplayMetrics());

            mRenderer.setLabelsTextSize(scaleText / 2.0f);
            // Zero automatic labels leaves only the custom text labels added below.
            mRenderer.setXLabels(0);
            mRenderer.setYLabels(0);
            mRenderer.setZoomButtonsVisible(false);
            mRenderer.setPanEnabled(false);
            mRenderer.setPanEnabled(false, false);
            mRenderer.setZoomEnabled(false, false);
            mRenderer.setZoomEnabled(false, false);
            mRenderer.setShowLegend(false);
            mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
            mRenderer.setGridColor(Color.GRAY);
            mRenderer.setMarginsColor(Color.WHITE);
            mRenderer.setYLabelsColor(0, Color.BLACK);
            mRenderer.setXLabelsColor(Color.BLACK);
            // The margins are in top, left, bottom, right order, which leaves room on the left for
            // the right-aligned Y labels.
            int[] margins = {0, 100, 0, 50};
            mRenderer.setMargins(margins);
            mRenderer.setClickEnabled(false);
            mRenderer.setYAxisMax((double)dataMax);
            mRenderer.setYLabelsPadding(10);
            mRenderer.setYAxisMin(0);

            mRenderer.setShowCustomTextGrid(true);
            mRenderer.setShowGridX(false);

            if (xLabels != null) {
                for (int a = 0; a < xLabels.length; a++) {
                    mRenderer.addXTextLabel(a, xLabels[a]);
                }
            }

            for (int a = 0; a < yLabels.length; a++) {

                double yPos = (double) yLabels[a];
                DecimalFormat labelFormat = new DecimalFormat("0.0");

                String label;
                // The unit is chosen from the padded maximum: below one million the labels are
                // divided by a thousand, below one billion by a million, otherwise by a billion.
                // The 2,100,000 example gives "0.0", "0.5", "1.0", "1.5" and "2.0".
                if(dataMax < 1000000) {
                    double conv = yLabels[a] / 1000.0;
                    label = labelFormat.format(conv);
                }else if (dataMax < 1000000000) {
                    double conv = yLabels[a] / 1000000.0;
                    label = labelFormat.format(conv);

                } else {
                    double conv = yLabels[a] / 1000000000.0;
                    label = labelFormat.format(conv);

                }

                mRenderer.addYTextLabel(yPos, label);
            }

            XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
            if (seriesList != null){
                // Series beyond maxSeries are left out of the chart; each drawn series gets a line
                // of matching colour filled below it.
                for (int a = 0; a < seriesList.size() && a <= maxSeries - 1; a++) {

                    dataset.addSeries(seriesList.get(a));
                    XYSeriesRenderer renderer = new XYSeriesRenderer();
                    renderer.setColor(chartColors[a]);
                    renderer.setPointStyle(PointStyle.POINT);
                    renderer.setDisplayChartValues(false);
                    renderer.setLineWidth(4.0f);
                    renderer.setFillPoints(true);

                    XYSeriesRenderer.FillOutsideLine fi = new XYSeriesRenderer.FillOutsideLine(XYSeriesRenderer.FillOutsideLine.Type.BELOW);
                    fi.setColor(chartColors[a]);
                    renderer.addFillOutsideLine(fi);
                    mRenderer.addSeriesRenderer(renderer);
                }
            }

            ChartRenderer.configure(dataset, mRenderer);
            Context singleContext = appContext;
            LineChart lineChart = new LineChart(dataset, mRenderer);

            // The chart view is made fresh on each load and replaces whatever the container held
            // before.
            chartView = new GraphicalView(singleContext, lineChart);
            chartContainer.removeAllViews();
            chartContainer.addView(chartView);

        }

    }

    /**
     * A null view falls back to getView(), so it must be called after the view exists; the hidden
     * panel uses INVISIBLE, so it keeps its layout space.
     */
    public final void updateStatsVisibility(View v){


        if (v == null){
            v = getView();
        }

        View noStats = v.findViewById(ViewIds.noStats);
        View yesStats = v.findViewById(ViewIds.yesStats);

        if (showNoStats){
            noStats.setVisibility(View.VISIBLE);
            yesStats.setVisibility(View.INVISIBLE);
        } else {
            noStats.setVisibility(View.INVISIBLE);
            yesStats.setVisibility(View.VISIBLE);

        }

    }
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View topView = inflater.inflate(LayoutRes.statistics_fragment_dual, container, false);
        // The "learn more" text sits inside the no-stats panel; LinkMovementMethod makes the links
        // in it clickable.
        TextView inc = (TextView) topView.findViewById(ViewIds.noStats).findViewById(ViewIds.vpn_activity_learn_more);

        inc.setMovementMethod(LinkMovementMethod.getInstance());

        View yesSaversLayout = topView.findViewById(ViewIds.yesStats);
        topSaversList = (ListView) yesSaversLayout.findViewById(ViewIds.topSavers_listview);

        topSaversList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView<?> parent, final View view,
                                     int position, long id){

                // The row position indexes domains directly, so it assumes the adapter shows
                // domains in the same order.
                clickListener.onStatisticsFragmentItemClick(domains.get(position), getStatsSource());

            }

        });


        totalSavedText = (TextView) yesSaversLayout.findViewById(ViewIds.total_saved);
        chartContainer = (LinearLayout) yesSaversLayout.findViewById(ViewIds.graph_parent);

        // Shows the no-stats panel at first, since showNoStats is still true until
        // onActivityCreated has checked the totals.
        updateStatsVisibility(topView);

        return topView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((AppSubcomponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(getActivity().getApplicationContext()).getComponent()).injectStatisticsFragment(this);

        final FragmentActivity activity = getActivity();

        try {
            this.clickListener = (StatisticsClickListener) activity;
        }
        catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnStatisticsFragmentItemClickListener");
        }

        this.appContext = activity;

        MailStore userStatistics = statsRepository.getUserStatistics();
        MailStore monthlyStatistics = statsRepository.getMonthlyStatistics();
        MessageTable messageTable = statsRepository.getDomainStatistics();
        ResourceStatisticReader readerAttachment = statsRepository.getResourceStatistics();
        Sync sync = statsRepository.getResponseHashes();
        SchemaTable schema = userContext.getSchemaTable();

        DirectoryReaderFactoryImpl readerFactory = new DirectoryReaderFactoryImpl();
		StatsRequest req = null;

		PreferencesManager pr = null;
		AccountManager mgr = null;

		try {
			pr = prefsSource.getPreferencesManager();
			mgr = prefsSource.getAccountManager();
		} catch (RuntimeException e) {
			// the account manager stays unavailable
			mgr = null;
		}


        boolean showSavings = uiPreferences.getBoolean(MelvinorPreference.UI_SHOW_SAVERS);

        req = new StatsRequest(userStatistics, monthlyStatistics, messageTable, readerAttachment, sync, schema, pr, mgr, readerFactory, uiPreferences, getActivity(), userCredentials, showSavings);
        // Replaces the initial empty list with every domain, so the later null check in
        // LoadStatsTask normally skips a reload.
        domains = loadAllDomains(req);

        // The stats panel is shown only when the selected total is positive; otherwise the
        // no-stats panel stays.
        if(getTotalBytes(showSavings) > 0) {
            showNoStats = false;
            updateStatsVisibility(null);
        }


    }

    @Override
    public void onResume() {
        // onActivityCreated runs before onResume, so showNoStats already reflects the loaded
        // totals by this point.
        if (!showNoStats){
            log.debug("Gathering stats for display.");
            new LoadStatsTask().execute(this.appContext);
        }
        super.onResume();
    }

    public abstract Object getStatsSource();
    public abstract List<AcctDomain> loadDomains(DataUsageStatsGatherer stats);
    public abstract List<AcctDomain> loadAllDomains(DataUsageStatsGatherer stats);
    public abstract String[] getChartLabels();

    /*
     * STATS GATHEREING ABSTRACTION STARTS HERE....
     */

    public List<AcctDomain> filterVisibleDomains(List<AcctDomain> allDomains){
        List<AcctDomain> visibleDomains = new ArrayList<AcctDomain>();
        for (AcctDomain base : allDomains){
            long val = uiPreferences.getBoolean(MelvinorPreference.UI_SHOW_SAVERS) ? base.getTotalSavings() : base.getBytes();
            if (val > 0) {
                if (!base.getRefererDomain().equalsIgnoreCase("")) {
                    visibleDomains.add(base);
                }
            }

            if (visibleDomains.size() > 100){
                //cap the size
                break;
            }

        }
        return visibleDomains;
    }

    public interface StatisticsClickListener {
        void onStatisticsFragmentItemClick (Serializable domain, Object source);
    }
}
