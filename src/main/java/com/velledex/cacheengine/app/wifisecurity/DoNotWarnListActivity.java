/*
 * Lists the keys held in the injected PreferenceStore, sorted case-insensitively, and opens a
 * non-cancelable dialog for the tapped key whose two buttons get DoNotWarnRemoveListener and
 * DoNotWarnCancelListener built from the activity, the key and the dialog. A search field in the
 * toolbar menu narrows the list through the ArrayAdapter's filter, and row clicks read from that
 * same adapter, so both depend on the adapter created in onCreate. Tapping the view with id
 * do_not_warn_list_text_id nine times within ten seconds writes DEVELOPER_MODE to the preferences.
 * Each resume reports the screen to the EventTracker and increments the counter held on
 * ValroVoSettings.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import app.agent.PreferenceStore;
import app.di.AppSubcomponent;
import app.wifisecurity.ui.DoNotWarnCancelListener;
import app.wifisecurity.ui.DoNotWarnRemoveListener;
import app.preferences.PreferenceService;
import app.cache.resources.DialogThemeResources;
import app.cache.resources.DrawableIds;
import app.cache.resources.LayoutRes;
import app.cache.resources.SetupWizardStrings;
import app.cache.resources.ViewIds;
import app.cache.resources.MenuIds;
import app.events.EventTracker;
import app.util.text.TextBuilders;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;

public class DoNotWarnListActivity extends AppCompatActivity {

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(DoNotWarnListActivity.class.getName());
    public Toolbar toolbar;
    public ListView listView;
    /**
     * Holds the sorted key list from onCreate; both the row click handler and the search watcher
     * go through it, so it is null until onCreate assigns it.
     */
    public ArrayAdapter<String> adapter;

    @Inject
    public PreferenceStore valroVoStore;

    @Inject
    public PreferenceService preferences;

    @Inject
    public EventTracker screenTracker;

    /**
     * Set only when a tap makes the counter 1; it is null before the first tap and is not cleared
     * on reset, just overwritten at the first tap of the next round.
     */
    public Date firstTapTime;

    // Function is used for sorting - if the strings match when ignoring case, sort by normal String
    // sort which will sort by case
    public Comparator<String> caseInsensitiveComparator = new Comparator<String>() {
        @Override
        public int compare(String s1, String s2) {
            // Example: "apple" and "Apple" compare equal here, so the tie-break below puts "Apple"
            // first because 'A' (65) sorts before 'a' (97); "Zoo" against "apple" is positive
            // here, so "apple" comes first.
            int result = String.CASE_INSENSITIVE_ORDER.compare(s1, s2);
            return result == 0 ? s1.compareTo(s2) : result;
        }
    };

    /**
     * Counts taps on the text view; it returns to zero only when nine or more taps took ten
     * seconds or longer, so after an activation further quick taps activate again.
     */
    public int devOptionsTapCount = 0;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((AppSubcomponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(getApplicationContext())
                .getComponent()).injectDoNotWarnListActivity(this);

        // Injection has already run, so valroVoStore read below and preferences written by the tap
        // handler are non-null from here on.
        setContentView(LayoutRes.do_not_warn_list);

        toolbar = (Toolbar) findViewById(ViewIds.do_not_warn_list_toolbar);

        toolbar.setTitle(SetupWizardStrings.do_not_warn_title);
        toolbar.setNavigationIcon(DrawableIds.ic_action_back_dark);

        // Making the toolbar the action bar is what lets onCreateOptionsMenu place the search menu
        // on it and route item presses to onOptionsItemSelected.
        setSupportActionBar(toolbar);

        listView = (ListView) findViewById(ViewIds.do_not_warn_list_listview);

        // setup the click listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                // getItem reads the adapter's current items, which are the filtered ones while a
                // search is active, so the position matches the row shown rather than the full key
                // list.
                final String ssid = (String) adapter.getItem(position);
                final DoNotWarnListActivity activity = DoNotWarnListActivity.this;

                // Build the dialog inflate our custom layout
                LayoutInflater inflater = LayoutInflater.from(activity);

                // Get the custom title and set the ssid text
                View titleView = inflater.inflate(LayoutRes.remove_from_do_not_warn_dialog_title, null);
                TextView titleText = (TextView) titleView.findViewById(ViewIds.remove_from_do_not_warn_dialog_title_text);
                titleText.setText(ssid);

                // Get the custom content with buttons
                View contentView = inflater.inflate(LayoutRes.remove_from_do_not_warn_dialog, null);
                Button forgetButton = (Button) contentView.findViewById(ViewIds.remove_from_do_not_warn_dialog_forget_button);
                Button cancelButton = (Button) contentView.findViewById(ViewIds.remove_from_do_not_warn_dialog_cancel_button);

                // Build the dialog and use custom title and content
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, DialogThemeResources.myDialog));
                // setCancelable(false) stops back presses and outside touches from closing the
                // dialog; the dialog object is handed to both button listeners below.
                builder.setCustomTitle(titleView)
                        .setView(contentView)
                        .setCancelable(false);
                final AlertDialog dialog = builder.show();

                // Listeners are attached after show(); this works because the buttons live in
                // contentView, which the shown dialog displays, and each listener keeps the SSID
                // of the row tapped.
                forgetButton.setOnClickListener(new DoNotWarnRemoveListener(activity, ssid, dialog));
                cancelButton.setOnClickListener(new DoNotWarnCancelListener(activity, dialog));
            }
        });

        // setup the list
        final int resId = LayoutRes.do_not_warn_list_item;
        final int textViewResourceId = ViewIds.do_not_warn_list_item_text;

        // The returned list is sorted in place and then used directly as the adapter's backing
        // list.
        List<String> allKeys = valroVoStore.getAllKeys();

        if (allKeys.size() > 0) {
            Collections.sort(allKeys, caseInsensitiveComparator);     // sort before passing to adapter
        }

        adapter = new ArrayAdapter<String>(this, resId, textViewResourceId, allKeys);

        listView.setAdapter(adapter);

        // Example: taps at 0 s through 7 s make the ninth tap see count 9 and 7 s elapsed, so
        // DEVELOPER_MODE is set to 9; if the ninth tap lands at 12 s instead, the counter resets
        // and the next tap opens a new window.
        findViewById(ViewIds.do_not_warn_list_text_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                devOptionsTapCount++;

                // store the time of the first click
                if (devOptionsTapCount == 1) {
                    firstTapTime = new Date();
                }

                // if 9 clicks of the title happen within 10 seconds, reveal the dev debug setting
                int nClicks = 9;
                int maxSecBetweenFirstAndLastClicks = 10;
                Date timeOfLastClick = new Date();
                // Milliseconds are divided by 1000 with truncation, so 9999 ms counts as 9 s and
                // still qualifies, while 10000 ms gives 10 and does not.
                int elapsedSeconds = (int)((timeOfLastClick.getTime() - firstTapTime.getTime()) / 1000);

                // When this fails with nine or more taps, the too-slow case, the else branch
                // zeroes the counter, so the next tap counts as 1 and restamps firstTapTime.
                if (devOptionsTapCount >= nClicks && elapsedSeconds < maxSecBetweenFirstAndLastClicks) {

                    Context context = getApplicationContext();
                    Toast toast = Toast.makeText(context, "Dev options activated.", Toast.LENGTH_SHORT);
                    toast.show();


                    // enable dev debug setting
                    preferences.putInt(MelvinorPreference.DEVELOPER_MODE, 9);
                }
                else if (devOptionsTapCount > 8) {
                    // reset the counter if dev debug not enabled
                    devOptionsTapCount = 0;
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.do_not_warn_list_menu, menu);

        // The search item's action view is cast to the androidx SearchView, and its inner text
        // field is found by search_src_text so a watcher can be attached.
        final SearchView searchView = (SearchView) menu.findItem(ViewIds.action_search).getActionView();

        // While the user is typing, filter the list by the typed value
        TextView et = (TextView) searchView.findViewById(ViewIds.search_src_text);
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The null check covers the menu being built before onCreate assigns the adapter;
                // ArrayAdapter's Filter runs the filtering off the main thread and then refreshes
                // the list.
                if (adapter != null) {
                    adapter.getFilter().filter(s);   // performs filtering in the app
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        if (item.getOrder() == 0) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();


        // Reported on every resume, not only on creation, so returning to this screen is counted
        // again.
        screenTracker.trackScreen(DoNotWarnListActivity.this.getClass().getSimpleName());

        // The counter is shared with ValroVoSettings and only goes up here; it is logged as a
        // visit count.
        ValroVoSettings.resumeCount++;
        logger.warn(
                TextBuilders.newStringBuilder("DNWL: onResume, count: ")
                        .append(ValroVoSettings.resumeCount).toString());
    }

    @Override
    public void onStop(){
        super.onStop();
        logger.debug("DNWL: onStop");
    }
}
