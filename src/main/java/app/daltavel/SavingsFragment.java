/*
 * Shows data-savings figures for one account object passed in the fragment arguments: text totals,
 * a doughnut of saved against remaining percentage, and a bar chart of a series. Android calls
 * onAttach first, which stores the context. Then onCreateView reads the account object and binds
 * the views, and onActivityCreated injects the dependencies. Each onResume refills the texts,
 * rebuilds the doughnut and starts the load task. Subclasses give the x-axis range, the
 * saved-label suffix and that task. drawBarChart reads series and xLabels, which this class never
 * assigns, so both must be set before it runs.
 */
package app.daltavel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.cacheengine.app.welviza.WelviZaActivity;
import com.velledex.utilities.AcctDomain;
import com.velledex.utilities.logging.MoboLogger;

import app.agent.CacheStore;
import app.cache.resources.LayoutRes;
import app.cache.resources.ViewIds;
import app.client.Repositories;
import app.client.SchemaAccessorApi;
import app.di.AppSubcomponent;
import app.entity.StorageService;
import app.preferences.PreferenceService;
import app.util.ChartRenderer;

import java.text.DecimalFormat;
import java.util.Objects;

import javax.inject.Inject;

import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.DoughnutChart;
import org.achartengine.model.MultipleCategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.slf4j.Logger;

public abstract class SavingsFragment extends Fragment {
    public static final Logger log = MoboLogger.INSTANCE.getLogger(SavingsFragment.class.getSimpleName());

    /**
     * Text for each bar position, where index i labels x value i on the bar chart.
     */
    public String[] xLabels;
    @Inject
    public SchemaAccessorApi domainStore;
    @Inject
    public Repositories repositories;
    @Inject
    public StorageService cacheHelper;
    @Inject
    public PreferenceService modeManager;
    @Inject
    public CacheStore cacheStore;
    public Context context;
    public AcctDomain acctDomain;

    public TextView totalSavedText;
    public TextView totalUsedText;
    public TextView percentageText;
    public RelativeLayout doughnutParent;
    public LinearLayout chartParent;
    public TextView savedText;
    public GraphicalView doughnutView;
    public GraphicalView barView;

    /**
     * Bar chart data; its largest y value sets the top of the y axis and the unit word in the
     * saved label.
     */
    public XYSeries series;

    public abstract int getXAxisMin();

    public abstract int getXAxisMax();

    public abstract String getSavedSuffix();

    /**
     * The task is started with execute on every resume, and an AsyncTask instance can run only
     * once, so each call must return a new task.
     */
    public abstract AsyncTask<Context, Void, Void> getLoadTask();

    /**
     * Sums the three counters, e.g. 700 bytes plus 200 compressed savings plus 100 video savings
     * gives 1000.
     */
    public final long getTotalBytes() {
        return acctDomain.getBytes() + acctDomain.getCompressedSavings() + acctDomain.getVideoSavings();
    }

    public void drawBarChart() {

        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        SimpleSeriesRenderer r = new XYSeriesRenderer();

        r.setColor(Color.parseColor("#a5cf4e"));
        renderer.addSeriesRenderer(r);
        renderer.setBarSpacing(5);
        renderer.setApplyBackgroundColor(true);
        renderer.setBackgroundColor(Color.argb(0, 255, 255, 255));

        renderer.setXAxisMin(getXAxisMin());
        renderer.setXAxisMax(getXAxisMax());

        renderer.setZoomButtonsVisible(false);
        renderer.setPanEnabled(false);
        renderer.setPanEnabled(false, false);
        renderer.setZoomEnabled(false, false);
        renderer.setZoomEnabled(false, false);
        renderer.setShowLegend(false);
        renderer.setClickEnabled(false);

        renderer.setMargins(new int[]{40, 60, 10, 30});
        renderer.setXLabels(0);
        renderer.setBarWidth(80);

        renderer.setYLabels(0);
        renderer.setGridColor(Color.parseColor("#C0C0C0"));

        renderer.setMarginsColor(Color.WHITE);
        renderer.setYLabelsColor(0, Color.BLACK);

        renderer.setXLabelsColor(Color.BLACK);
        renderer.setMarginsColor(Color.argb(0, 1, 1, 1));

        // The axis top is the largest y plus five percent of the largest x, e.g. a max y of 1000
        // and a max x of 6 gives 1000.3.
        double yMax = series.getMaxY() + (series.getMaxX() * .05);
        renderer.setYAxisMax(yMax);

        String savedUnits = WelviZaActivity.getUnits((long) series.getMaxY());
        // When the unit text contains BYTES it is used unchanged; any other unit gets an s added
        // before " saved ".
        if (savedUnits.contains("BYTES")) {
            savedText.setText(savedUnits + " saved " + getSavedSuffix());
        } else {
            savedText.setText(savedUnits + "s saved " + getSavedSuffix());
        }

        renderer.setShowGrid(true);
        renderer.setYLabelsPadding((float) 10);


        renderer.setShowCustomTextGrid(true);
        // Converts 18sp to pixels for this display and halves the result, so labels come out the
        // size of 9sp.
        renderer.setLabelsTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, this.getContext().getResources().getDisplayMetrics()) / 2);


        for (int i = 0; i < xLabels.length; ++i) {
            renderer.addXTextLabel(i, xLabels[i]);
        }

        // Only three y labels are drawn, at 0, half the axis top and the axis top. The middle one
        // is formatted together with the axis maximum.
        renderer.addYTextLabel(0, "0");
        renderer.addYTextLabel(renderer.getYAxisMax() / 2,
                String.valueOf(WelviZaActivity.readableBytes(renderer.getYAxisMax(), renderer.getYAxisMax() / 2, new DecimalFormat("0.00"), false)));
        renderer.addYTextLabel(renderer.getYAxisMax(),
                String.valueOf(WelviZaActivity.readableBytes(renderer.getYAxisMax(), new DecimalFormat("0.00"), false)));

        XYMultipleSeriesDataset dataSet = new XYMultipleSeriesDataset();
        dataSet.addSeries(series);
        ChartRenderer.validate(dataSet, renderer);
        BarChart chart = new BarChart(dataSet, renderer, BarChart.Type.DEFAULT);
        // Removes the chart of the previous draw before adding the new one, so repeated draws
        // keep a single bar chart view.
        chartParent.removeView(barView);
        barView = new GraphicalView(this.getContext(), chart);
        chartParent.addView(barView);

    }

    @Override
    public Context getContext() {
        // Falls back to the host activity when onAttach has not set the context yet or onDetach
        // has cleared it, so after detach the result is whatever getActivity returns.
        if (context == null) {
            context = getActivity();
        }
        return context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The @Inject fields stay null until this runs, and it runs after onCreateView, so
        // onCreateView must not use them.
        AppSubcomponent appComponent = (AppSubcomponent) MelvinorContextRegistry.INSTANCE
                .getMelvinorContext(getActivity().getApplicationContext()).getComponent();
        appComponent.injectSavingsFragment(this);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        context = activity;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A missing arguments bundle or a missing ACCTDOMAIN entry throws NullPointerException
        // with the matching message, so the fragment cannot reach onResume without an account
        // object.
        acctDomain = (AcctDomain) Objects.requireNonNull(getArguments(),
                "Bundle must pass an AcctDomain object").getSerializable("ACCTDOMAIN");
        this.acctDomain = Objects.requireNonNull(acctDomain, "AcctDomain object must not be null");
        // With attachToRoot false the container is used only for layout parameters, and the
        // fragment manager adds the view itself.
        View view = inflater.inflate(LayoutRes.savings_fragment, container, false);

        totalSavedText = view.findViewById(ViewIds.total_saved);
        totalUsedText = view.findViewById(ViewIds.total_used);
        percentageText = view.findViewById(ViewIds.percentage_savings);
        doughnutParent = view.findViewById(ViewIds.doughnut_parent);
        chartParent = view.findViewById(ViewIds.chart_parent);
        savedText = view.findViewById(ViewIds.mbs_saved);
        return view;
    }

    @Override
    public void onDetach() {
        // Clearing the cached context makes the fragment drop its reference to the detached
        // activity.
        context = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.totalSavedText.setText(
                WelviZaActivity.readableBytes(acctDomain.getTotalSavings(),
                        new DecimalFormat("0.00"), true));
        // Used bytes are the total minus the savings, e.g. 1000 - 300 = 700.
        long used = getTotalBytes() - acctDomain.getTotalSavings();

        // A negative result means the savings exceed the summed total; it is logged and the whole
        // total is shown instead.
        if (used < 0) {
            log.warn("Total used < 0. totalBytes: " + getTotalBytes()
                    + ", totalSavings: " + acctDomain.getTotalSavings());
            used = getTotalBytes();
        }

        this.totalUsedText.setText(
                WelviZaActivity.readableBytes(used,
                        new DecimalFormat("0.00"), true));

        DefaultRenderer renderer = new DefaultRenderer();
        renderer.setScale(1.1f);
        renderer.setPanEnabled(false);
        renderer.setZoomEnabled(false);
        renderer.setShowLabels(false);
        renderer.setShowLegend(false);
        // The first slice starts at 270 degrees, so the savings slice begins at the top of the
        // ring.
        renderer.setStartAngle(270);

        // Renderers map to values by position, so the first color is for the savings slice and the
        // second is for the remainder.
        SimpleSeriesRenderer r1 = new SimpleSeriesRenderer();
        r1.setColor(Color.parseColor("#07b595"));
        renderer.addSeriesRenderer(r1);

        SimpleSeriesRenderer r2 = new SimpleSeriesRenderer();
        r2.setColor(Color.parseColor("#bee4d9"));
        renderer.addSeriesRenderer(r2);

        MultipleCategorySeries series = new MultipleCategorySeries("TEST");

        // A zero total gives 0 percent and avoids a division by zero; otherwise 300 saved of 1000
        // gives 30.0, and the second slice gets the remaining 70.0.
        double savingsPercent =
                getTotalBytes() == 0 ? 0
                        : (acctDomain.getTotalSavings() * 100.0) / (double) getTotalBytes();
        series.add("Savings", new String[]{"savings", "total"},
                new double[]{savingsPercent, 100 - savingsPercent});


        FragmentActivity activity = getActivity();

        renderer.getSeriesRendererCount();
        int categoriesCount = series.getCategoriesCount();
        // every category needs as many titles as values
        boolean valid = true;
        // The loop stops at the first category whose value count differs from its title count; the
        // single category here has two of each, so it passes.
        for (int i = 0; i < categoriesCount && valid; i++) {
            valid = series.getValues(i).length == series.getTitles(i).length;
        }
        if (!valid) {
            throw new IllegalArgumentException("Titles and values should be not null "
                    + "and the dataset number of items should be equal to the number of series renderers");
        }

        DoughnutChart chart = new DoughnutChart(series, renderer);
        // Each resume replaces the doughnut view from the previous resume instead of adding
        // another beside it.
        doughnutParent.removeView(doughnutView);
        doughnutView = new GraphicalView(activity, chart);
        doughnutView.setFadingEdgeLength(50);
        // Uses one decimal place, e.g. 30.0%.
        percentageText.setText(WelviZaActivity.readableBytes(savingsPercent,
                new DecimalFormat("0.0"), false)
                + "%");

        RelativeLayout.LayoutParams p =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // -1 is RelativeLayout.TRUE, which turns on centering in the parent.
        p.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        // Inserting at index 0 draws the doughnut first, so the other children of the parent are
        // drawn on top of it.
        doughnutParent.addView(doughnutView, 0, p);

        // The activity is passed as the task's single Context argument.
        getLoadTask().execute(getActivity());

    }

}
