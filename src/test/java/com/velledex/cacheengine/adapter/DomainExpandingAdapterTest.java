package com.velledex.cacheengine.adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.cache.di.stats.TotalsSummary;
import app.cache.resources.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DomainExpandingAdapterTest {

    /** When the totals change, the totals row rebound on its recycled view shows the new totals. */
    @Test
    public void recycledTotalsRowShowsNewTotals() {
        Context context = RuntimeEnvironment.getApplication();
        DomainExpandingAdapter adapter = new DomainExpandingAdapter();
        adapter.context = context;
        TotalsSummary totals = new TotalsSummary();
        totals.totalCount = 1;
        adapter.items.add(totals);
        ListView list = new ListView(context);
        View row = adapter.getView(0, null, list);

        totals.totalCount = 2;
        adapter.notifyDataSetChanged();
        assertEquals("2 total", ((TextView) adapter.getView(0, row, list).findViewById(ViewIds.textView10)).getText().toString());
    }
}
