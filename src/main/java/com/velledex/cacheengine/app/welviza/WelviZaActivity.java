/*
 * Shows data-usage statistics in a ViewPager kept in step with action-bar tabs, in two modes. The
 * summary adapter has three pages (weekly, monthly, all). Clicking an item in one of them switches
 * to a single-page detailed adapter for the chosen AcctDomain, and back returns to the summary.
 * onPause stores the current page of whichever mode is showing, and onResume rebuilds that mode
 * and restores the page. A CacheStateReceiver is registered while the activity is resumed; its
 * state changes update state, which decides whether the debug menu items show. Static helpers
 * format byte counts in 1000-based units.
 */
package com.velledex.cacheengine.app.welviza;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.cacheengine.ProblemReportChecker;
import com.velledex.cacheengine.app.connectionmonitor.ConnectionMonitorActivity;
import com.velledex.cacheengine.app.misc.DebugActivity;
import com.velledex.cacheengine.app.misc.HelpActivity;
import com.velledex.cacheengine.manager.CacheStateReceiver;
import com.velledex.utilities.AcctDomain;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import androidx.fragment.app.FragmentStatePagerAdapter;

import app.preferences.PreferenceService;
import app.daltavel.MonthlyFragment;
import app.daltavel.StatisticsFragment;
import app.daltavel.TotalFragment;
import app.daltavel.WeekRangeProvider;
import app.daltavel.WeeklyFragment;
import app.daltavel.WeeklyStatsTab;
import app.daltavel.DailyFragment;
import app.cache.manager.ClientControl;
import app.cache.manager.PrivacyToggle;
import app.cache.manager.VpnServiceCallbacks;
import app.cache.manager.WifiCommandListener;
import app.di.AppSubcomponent;
import app.cache.resources.DrawableIds;
import app.cache.resources.LayoutRes;
import app.cache.resources.MenuIds;
import app.cache.resources.SetupWizardStrings;
import app.cache.resources.ViewIds;
import app.account.ServiceDescriptor;
import app.network.captiveprobe.ProxyContext;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Locale;

import javax.inject.Inject;

import org.slf4j.Logger;

public abstract class WelviZaActivity extends FragmentActivity implements WifiCommandListener, StatisticsFragment.StatisticsClickListener {

    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(WelviZaActivity.class.getSimpleName());
    /**
     * Units are decimal, not 1024-based: 1,500 bytes is formatted as 1.5 with the KB suffix.
     */
    public static final double MB = 1000 * 1000;
    public static final double KB = 1000;
    public static final double GB = 1000 * 1000 * 1000;

    @Inject
    public VpnServiceCallbacks uiHelper;
    @Inject
    public PreferenceService moboSharedPrefs;
    @Inject
    public ServiceDescriptor clientContext;
    @Inject
    public ProxyContext proxyPlatform;
    @Inject
    public ClientControl serviceManagerState;
    @Inject
    public PrivacyToggle platformRestrictions;

    /**
     * Values 0–4 map to labels in getState. Only 4 makes loadOptionsMenu reveal the debug items.
     */
    public int state = 0;
    private CacheStateReceiver receiver = null;
    private ActionBar actionBar;
    private FragmentStatePagerAdapter pageAdapter;
    private ViewPager viewPager;
    private Menu menu;
    /**
     * Bundle key under which the detailed fragment receives its AcctDomain.
     */
    public static final String ACCTDOMAIN = "ACCTDOMAIN";
    public ActionBar.TabListener tabListener;

    /**
     * Set by an item click and read whenever the detailed adapter is rebuilt; while it is null,
     * onResume always shows the summary.
     */
    private AcctDomain currentAcctDomain = null;
    private int pressBackTab = 0; // tab to display when the back button from detailed stats to total stats is pressed
    private int secondScreenTab = 0; // tab to display when the detailed stats screen is shown again
    /**
     * Set only in onStatisticsFragmentItemClick. If the clicked renderer matches none of the three
     * fragment classes, it keeps its earlier value.
     */
    private TYPE currentType;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_welviza);
        ((AppSubcomponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(this.getApplicationContext()).getComponent()).injectWelviZaActivity(this);
        actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        viewPager = new ViewPager(this);
        // The pager is created in code and added to panelStats, so it needs an id of its own; the
        // fragment adapter adds its pages into the pager by that id.
        viewPager.setId(ViewIds.view_pager);
        // A limit of 3 pages on each side keeps all three summary pages alive while swiping.
        viewPager.setOffscreenPageLimit(3);
        LinearLayout ll = findViewById(ViewIds.panelStats);
        ll.addView(viewPager);

        pageAdapter = new StatisticsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pageAdapter);
        // Must be assigned before addStatisticsTabs runs, because every tab is built with this
        // listener.
        tabListener = new ActionBar.TabListener() {
            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
            }

            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
                // used to control the fragments when tab is pressed
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
            }
        };
        // Tabs and pages drive each other. Selecting the tab here calls onTabSelected, which sets
        // the item the pager is already on, so the cycle ends there.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // used to control the tabs when fragment is swiped right or left
                getActionBar().setSelectedNavigationItem(position);
            }
        });

        addStatisticsTabs();
        // Only created here. It is registered in onResume and unregistered in onPause.
        receiver = new CacheStateReceiver(this);

    }


    public abstract void startCacheService();

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Stored so that later state changes can toggle items. Until then menu is null and
        // loadOptionsMenu does nothing.
        this.menu = menu;
        getMenuInflater().inflate(MenuIds.activity_welviza, menu);
        loadOptionsMenu();
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Returns true for every item, including ids that match no branch.
        final int id = item.getItemId();
        if (id == ViewIds.action_settings) {
            startSettingsActivity();
        } else if (id == ViewIds.action_help) {
            startActivity(new Intent(this, HelpActivity.class));
        } else if (id == ViewIds.action_debug) {
            startActivity(new Intent(this, DebugActivity.class));
        } else if (id == ViewIds.action_connection_monitor) {
            startActivity(new Intent(this, ConnectionMonitorActivity.class));
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onResume() {
        super.onResume();
        LOGGER.debug(new StringBuilder("Resuming: ").append(this.getClass().getSimpleName()).toString());
        loadOptionsMenu();

        // The detailed view is restored only if it was showing and a domain is known; otherwise
        // the summary is rebuilt. Either way a new adapter is built, and the page saved in onPause
        // is selected again.
        if ((currentAcctDomain != null && pageAdapter instanceof DetailedStatisticsPagerAdapter)) {
            setDetailedStatisticsPageAdapter();
        } else {
            setStatisticsPageAdapter();
        }

        // Registered on each resume and matched by safeUnregisterReceiver in onPause.
        registerReceiver(receiver, receiver.stateChangeFilter);
        final boolean enabled = moboSharedPrefs.getBoolean(MelvinorPreference.ENABLED);
        // When the ENABLED preference is off, the subclass hook is skipped and state is set to 1.
        // That step also refreshes the menu.
        if (enabled) {
            final StringBuilder bld = new StringBuilder();
            bld.append("Starting Cache Service");
            LOGGER.warn(bld.toString());
            startCacheService();
        } else {
            setState(1);
        }
        ProblemReportChecker.INSTANCE.checkLastResult(this, moboSharedPrefs);
        uiHelper.notifyResult(this);
    }

    public abstract void startSettingsActivity();

    @Override
    public void onPause() {
        // The current page is saved into the field for the mode that is showing, so onResume can
        // return to the same tab.
        if (pageAdapter instanceof DetailedStatisticsPagerAdapter) {
            secondScreenTab = viewPager.getCurrentItem();
        } else {
            pressBackTab = viewPager.getCurrentItem();
        }

        CacheUtilities.safeUnregisterReceiver(this, receiver);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // from the detailed stats go back to the total stats
        if (viewPager.getAdapter() instanceof DetailedStatisticsPagerAdapter) {
            setStatisticsPageAdapter();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Acts only for request 456, and only when the platform is M or later and overlay
        // permission is now granted. canDrawOverlays exists only from M onward.
        if (requestCode == 456) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)) {
                uiHelper.refresh();
                uiHelper.stop();
            }
        }
    }

    /**
     * Besides returning a label, this refreshes the menu. setState depends on that side effect for
     * the debug items to follow the state. Values 0 and out-of-range values give fixed English
     * text; 1–4 come from string resources.
     */
    private String getState(final int value) {
        String result;
        switch (value) {
            case 0:
                result = "None";
                break;
            case 1:
                result = getString(SetupWizardStrings.state_service_stopped);
                break;
            case 2:
                result = getString(SetupWizardStrings.state_service_stopping);
                break;
            case 3:
                result = getString(SetupWizardStrings.state_service_starting);
                break;
            case 4:
                result = getString(SetupWizardStrings.state_service_started);
                break;

            default:
                result = "Unknown";
                break;
        }
        loadOptionsMenu();
        return result;
    }

    private void loadOptionsMenu() {
        if (menu == null) {
            return;
        }
        // The debug and connection-monitor items show only when state is 4 and developer mode is
        // on. Any other state hides both.
        if (state == 4 && moboSharedPrefs.isDeveloperMode()) {
            menu.findItem(ViewIds.action_debug).setVisible(true);
            menu.findItem(ViewIds.action_connection_monitor).setVisible(true);
        } else {
            menu.findItem(ViewIds.action_debug).setVisible(false);
            menu.findItem(ViewIds.action_connection_monitor).setVisible(false);
        }
    }

    @Override
    public void onCommand(Context context, int cmd, int status, String message) {

    }


    @Override
    public void onStateChanged(final Context context, final int value) {
        setState(value);
    }

    /**
     * The field is set before getState runs, so the menu refresh inside getState sees the new
     * value.
     */
    private void setState(final int value) {
        this.state = value;

        final String stateText = getState(value);

        final StringBuilder bld = new StringBuilder();
        bld.append("stateChanged: ").append(stateText);
        LOGGER.debug(bld.toString());

    }


    /**
     * The unit is picked by comparing the value with each threshold in turn, then the value is
     * divided by that unit. For example, 2,500,000 is below GB but not below MB, so 2.5 is
     * formatted and " MB" appended. Negative values fall into the BYTES branch.
     */
    public static String readableBytes(final double bytesD, final DecimalFormat df, final boolean includeUnits) {
        final StringBuilder out = new StringBuilder();
        if (bytesD < KB) {
            out.append(df.format(bytesD));
            if (includeUnits) {
                out.append(" BYTES");
            }
        } else if (bytesD < MB) {
            out.append(df.format(bytesD / KB));
            if (includeUnits) {
                out.append(" KB");
            }
        } else if (bytesD < GB) {
            out.append(df.format(bytesD / MB));
            if (includeUnits) {
                out.append(" MB");
            }
        } else {
            out.append(df.format(bytesD / GB));
            if (includeUnits) {
                out.append(" GB");
            }
        }
        return out.toString();
    }

    /**
     * The unit is picked from bytesD, but the number printed is decodedBytesD scaled by that unit.
     * With bytesD 1,500 and decodedBytesD 3,000,000, the result is 3000 formatted with " KB".
     */
    public static String readableBytes(final double bytesD, final double decodedBytesD, final DecimalFormat df, final boolean includeUnits) {
        final StringBuilder out = new StringBuilder();
        if (bytesD < KB) {
            out.append(df.format(decodedBytesD));
            if (includeUnits) {
                out.append(" BYTES");
            }
        } else if (bytesD < MB) {
            out.append(df.format(decodedBytesD / KB));
            if (includeUnits) {
                out.append(" KB");
            }
        } else if (bytesD < GB) {
            out.append(df.format(decodedBytesD / MB));
            if (includeUnits) {
                out.append(" MB");
            }
        } else {
            out.append(df.format(decodedBytesD / GB));
            if (includeUnits) {
                out.append(" GB");
            }
        }
        return out.toString();
    }


    /**
     * Uses the same thresholds as readableBytes, comparing the long with the double constants: 999
     * gives BYTES and 1000 gives KB.
     */
    public static String getUnits(long bytesType) {
        if (bytesType < KB) {
            return "BYTES";
        } else if (bytesType < MB) {
            return "KB";
        } else if (bytesType < GB) {
            return "MB";
        } else {
            return "GB";
        }
    }

    private void setStatisticsPageAdapter() {

        // A new adapter is built each time, so the summary fragments are made again. The tabs are
        // then rebuilt and the page saved for the summary is selected.
        pageAdapter = new StatisticsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pageAdapter);
        addStatisticsTabs();
        viewPager.setCurrentItem(pressBackTab);
    }

    private void setDetailedStatisticsPageAdapter() {
        // Relies on currentAcctDomain and currentType kept from the last item click.
        pageAdapter = new DetailedStatisticsPagerAdapter(getSupportFragmentManager(), currentAcctDomain, currentType);
        viewPager.setAdapter(pageAdapter);
        addDetailedStatisticsTabs();
        viewPager.setCurrentItem(secondScreenTab);
    }

    private void addStatisticsTabs() {
        // Old tabs are removed first so that repeated calls do not stack duplicates. Tabs mode is
        // set again because the detailed view switches to standard mode.
        actionBar.removeAllTabs();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);


        // Tabs are added in the same order as the pager positions 0, 1 and 2, because
        // onTabSelected passes the tab's position straight to setCurrentItem.
        ActionBar.Tab weeklyTab = actionBar.newTab().setText(SetupWizardStrings.weekly).setTabListener(tabListener);
        actionBar.addTab(weeklyTab);

        ActionBar.Tab monthlyTab = actionBar.newTab().setText(SetupWizardStrings.monthly).setTabListener(tabListener);
        actionBar.addTab(monthlyTab);

        ActionBar.Tab allTab = actionBar.newTab().setText(SetupWizardStrings.all).setTabListener(tabListener);
        actionBar.addTab(allTab);


        setTitle(CacheUtilities.getApplicationName(this));
        actionBar.setIcon(DrawableIds.ic_launcher);

    }

    private void addDetailedStatisticsTabs() {
        PackageManager pm = getPackageManager();
        actionBar.removeAllTabs();
        // Standard mode hides the tab bar, because the detailed adapter has just one page.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        if (pm == null) {
            return;
        }
        try {

            // This throws NameNotFoundException if no app matches getStatSource. The outer catch
            // then leaves the title and icon as they were.
            Drawable appIcon = pm.getApplicationIcon(currentAcctDomain.getStatSource());
            actionBar.setIcon(appIcon);

            // With GUI_PER_SITE_SHOWING on, the title is the referer domain; otherwise it is the
            // app label.
            if (moboSharedPrefs.getBoolean(MelvinorPreference.GUI_PER_SITE_SHOWING)) {
                setTitle(currentAcctDomain.getRefererDomain());
            } else {
                String packageName = "";
                try {

                    final ApplicationInfo ai =
                            pm.getApplicationInfo(currentAcctDomain.getStatSource(), 0);
                    if (ai != null) {
                        packageName = pm.getApplicationLabel(ai).toString();
                    }

                } catch (PackageManager.NameNotFoundException e) {
                }
                // If the label lookup failed, packageName stays empty and so does the title.
                // Locale.ENGLISH keeps upper-casing the same on every device language.
                setTitle(packageName.toUpperCase(Locale.ENGLISH));
            }


            appIcon = getPackageManager().getApplicationIcon(currentAcctDomain.getStatSource());
            actionBar.setIcon(appIcon);

        } catch (PackageManager.NameNotFoundException e) {
        }

    }

    /**
     * Statistics fragment list item selected callback passing to the activator so that the adapter can be changed
     *
     * @param result   Uses the information provided to call an intent passing the AcctDomain when the detailed
     *                 statistics is requested
     * @param renderer provides information that a list item has been pressed
     */

    @Override
    public void onStatisticsFragmentItemClick(Serializable result, Object renderer) {
        // result is converted to an AcctDomain / pass thought the page adapter
        if (result instanceof AcctDomain) {
            // The fragment class tells which summary tab the click came from. Back returns to that
            // tab, and the matching TYPE picks the detail fragment; the monthly tab holds a
            // WeekRangeProvider.
            if (renderer instanceof WeeklyFragment) {
                pressBackTab = 0;
                currentType = TYPE.WEEKLY;
            } else if (renderer instanceof WeekRangeProvider) {
                pressBackTab = 1;
                currentType = TYPE.MONTHLY;
            } else if (renderer instanceof TotalFragment) {
                pressBackTab = 2;
                currentType = TYPE.ALL;
            }
            currentAcctDomain = (AcctDomain) result;
            // Unlike setDetailedStatisticsPageAdapter, no page is selected here. With a single
            // page the pager starts at 0 anyway.
            pageAdapter = new DetailedStatisticsPagerAdapter(getSupportFragmentManager(), currentAcctDomain, currentType);
            viewPager.setAdapter(pageAdapter);
            addDetailedStatisticsTabs();

        } else {
            // Any result that is not an AcctDomain leaves the current view unchanged and only
            // shows this toast.
            Toast.makeText(getApplicationContext(), "There was a problem with your request. Please try again later", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Summary pages: position 0 is WeeklyFragment, 1 is WeekRangeProvider and 2 is TotalFragment.
     * Each is created on first request and cached in its field.
     */
    public class StatisticsPagerAdapter extends FragmentStatePagerAdapter {
        public Fragment weeklyFragment;
        public Fragment monthlyFragment;
        public Fragment allFragment;


        public StatisticsPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public Fragment getItem(int position) { // calls the fragments: weeklyFragments monthlyFragments or topFragments
            // Positions outside 0–2 return null; getCount of 3 keeps the pager from asking for
            // them.
            Fragment fragment = null;

            switch (position) {
                case 0:
                    if (weeklyFragment == null) {
                        weeklyFragment = new WeeklyFragment();
                    }
                    fragment = weeklyFragment;
                    break;
                case 1:
                    if (monthlyFragment == null) {
                        monthlyFragment = new WeekRangeProvider();
                    }
                    fragment = monthlyFragment;
                    break;
                case 2:
                    if (allFragment == null) {
                        allFragment = new TotalFragment();
                    }
                    fragment = allFragment;
                    break;
            }

            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells the pager to treat every existing page as removed whenever the
            // data set changes, so it asks getItem again.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return 3;
        }

    }


    /**
     * Single-page adapter for one AcctDomain. The fragment class is chosen by type: WEEKLY gives
     * DailyFragment, MONTHLY gives WeeklyStatsTab, and ALL or null gives MonthlyFragment.
     */
    public class DetailedStatisticsPagerAdapter extends FragmentStatePagerAdapter {
        public AcctDomain acctDomain;
        public Fragment fragment;
        public TYPE type;

        public DetailedStatisticsPagerAdapter(FragmentManager fm, AcctDomain acctDomain, TYPE type) {
            super(fm);
            this.acctDomain = acctDomain;
            this.type = type;
        }

        @Override
        public Fragment getItem(int position) {
            // This local shadows the field; the field caches the page across calls.
            Fragment fragment = null;

            switch (position) {
                case 0:
                    if (this.fragment == null) {
                        if (type == TYPE.WEEKLY) {
                            this.fragment = new DailyFragment();
                        } else if (type == TYPE.MONTHLY) {
                            this.fragment = new WeeklyStatsTab();
                        } else {
                            this.fragment = new MonthlyFragment();
                        }
                        Bundle b = new Bundle();
                        // The domain reaches the fragment only through its arguments, under the
                        // ACCTDOMAIN key.
                        b.putSerializable(ACCTDOMAIN, acctDomain);
                        this.fragment.setArguments(b);
                    }
                    fragment = this.fragment;
                    break;
            }

            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return 1;
        }

    }

    /**
     * Records which summary tab opened the detailed view, and so which detail fragment is built.
     */
    public enum TYPE {WEEKLY, MONTHLY, ALL}
}
