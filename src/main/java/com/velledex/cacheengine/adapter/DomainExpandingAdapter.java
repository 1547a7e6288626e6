/*
 * Supplies a list view with a mixed list of rows, picking one of four row layouts from each item's
 * runtime type. String items become headers, TotalsSummary items become a grid of totals, and
 * AcctDomain items become account or domain rows depending on getType(). The caller fills the
 * public items list and sets context before the list asks for views. getViewTypeCount and
 * getItemViewType let the list hand a recycled view back only to a row of the same kind, and
 * getView relies on that when it reuses a view and reads its ViewHolder tag. Byte counts are shown
 * through DataUsageStatsGatherer.formatBytes and durations through StringUtils.formatDuration.
 */
package com.velledex.cacheengine.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.cache.di.stats.TotalsSummary;
import app.preferences.DataUsageStatsGatherer;
import app.preferences.StringUtils;

import com.velledex.utilities.AcctDomain;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class DomainExpandingAdapter extends BaseAdapter {

    /**
     * Row kinds, each with a fixed index from 0 to 3; getItemViewType returns these indexes, and
     * the list's recycling requires them to stay between 0 and getViewTypeCount() - 1.
     */
    public enum DEBUG_VIEW_TYPES {
        HEADER(0),
        ACCOUNT_ROW(1),
        DOMAIN_ROW(2),
        TOTAL_ROW(3);

        private final int index;
        DEBUG_VIEW_TYPES(int index)
        {
            this.index = index;
        }

        /**
         * Linear search over the constants for the one whose index matches; an index no constant
         * has, such as 4, returns null.
         */
        public static DEBUG_VIEW_TYPES forIndex(int index)
        {
            DEBUG_VIEW_TYPES[] types = DEBUG_VIEW_TYPES.values();
            for(int i = 0; i < types.length; i++)
            {
                if(types[i].index() == index)
                    return types[i];
            }

            return null;
        }

        public int index()
        {
            return index;
        }

    };

    /**
     * Rows in display order; entries are expected to be String, TotalsSummary or AcctDomain, the
     * three classes getItemViewType tells apart.
     */
    public List<Object> items = new ArrayList<Object>();
    /**
     * Used only to get a LayoutInflater in getView, so it must be set before the first row is
     * drawn.
     */
    public Context context;

    /**
     * One decimal place with digit grouping, so 2.36 prints as "2.4" and 1234.5 as "1,234.5".
     */
    public final DecimalFormat speedupFormat = new DecimalFormat("#,##0.0");
    /**
     * Up to two decimals and no grouping; here it formats a whole-number percentage, so 42 prints
     * as "42".
     */
    public final DecimalFormat percentFormat = new DecimalFormat("###.##");
    /**
     * Recomputed on each account row bind in getView, so between calls it holds the value of the
     * last account row drawn.
     */
    public long cachePercent = 0;

    @Override
    public int getViewTypeCount() {
        // Four kinds, one per enum constant, so the list keeps a separate pool of recycled views
        // for each.
        return DEBUG_VIEW_TYPES.values().length;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Classification is by runtime type, checked in order: String, then TotalsSummary, then
        // AcctDomain, which splits into account and domain rows by its getType() value.
        Object item = items.get(position);
        if(item instanceof String) {
            return DEBUG_VIEW_TYPES.HEADER.index();
        }
        else if(item instanceof TotalsSummary) {
            return DEBUG_VIEW_TYPES.TOTAL_ROW.index();
        }
        else if(item instanceof AcctDomain) {
            if(((AcctDomain)item).getType() == "(a) ") {
                return DEBUG_VIEW_TYPES.ACCOUNT_ROW.index();
            }
            else {
                return DEBUG_VIEW_TYPES.DOMAIN_ROW.index();
            }
        }

        return super.getItemViewType(position);
    }

    @Override
    public int getCount() {
        // A null list is reported as empty rather than failing.
        return (items != null ? items.size() : 0);
    }

    @Override
    public Object getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The position itself serves as the id, so an item's id changes when rows are inserted or
        // removed before it.
        return pos;
    }

    /**
     * Caches a row's TextViews in the view's tag so rebinding a recycled view skips findViewById;
     * header rows fill only domainText.
     */
    public class ViewHolder {
        public TextView supplementalText1;
        public TextView supplementalText2;
        public TextView supplementalText3;
        public TextView supplementalText4;
        public TextView domainText;
    }

    /**
     * Reuses the recycled view for account, domain and totals rows. Headers always inflate a new
     * view.
     */
    @Override
    public View getView(int pos, View theView, ViewGroup vg) {

        View view = theView;
        // Uses the same classification the list used when choosing which recycled view to pass in,
        // so a non-null view here was inflated for this row kind.
        DEBUG_VIEW_TYPES viewTypes = DEBUG_VIEW_TYPES.forIndex(getItemViewType(pos));

        switch(viewTypes) {
            case ACCOUNT_ROW: {
                // Children are looked up only on a freshly inflated view; a recycled one already
                // carries its ViewHolder as its tag.
                if(view == null) {
                    LayoutInflater inflater = LayoutInflater.from(context);
                    view = inflater.inflate(app.cache.resources.LayoutRes.list_domain_item, vg, false);

                    ViewHolder holder = new ViewHolder();
                    holder.domainText = view.findViewById(app.cache.resources.ViewIds.domain_text_view);
                    holder.supplementalText1 = view.findViewById(app.cache.resources.ViewIds.debug_domain_textview_supplemental1);
                    holder.supplementalText2 = view.findViewById(app.cache.resources.ViewIds.debug_domain_textview_supplemental2);
                    holder.supplementalText3 = view.findViewById(app.cache.resources.ViewIds.debug_domain_textview_supplemental3);
                    holder.supplementalText4 = view.findViewById(app.cache.resources.ViewIds.debug_domain_textview_supplemental4);
                    view.setTag(holder);
                }

                ViewHolder viewHolder = (ViewHolder)view.getTag();
                AcctDomain account = (AcctDomain)items.get(pos);
                // Account rows show the URL, while domain rows show the domain name in the same
                // TextView.
                viewHolder.domainText.setText(account.getUrl());

                // Bytes per second over network loads only, and over all loads
                double networkRate = account.getObjectsMillisNetwork() > 0
                        ? (account.getBytes() - account.getBytesCache()) / (account.getObjectsMillisNetwork() / 1000.0)
                        : 0.0;
                // Times are in milliseconds and are divided by 1000.0 to get seconds; a time of
                // zero gives a rate of 0.0 instead of a division. For example 2,000,000 bytes over
                // 4000 ms gives 500,000 bytes per second.
                double overallRate = account.getObjectsMillis() > 0 ? account.getBytes() / (account.getObjectsMillis() / 1000.0)
                        : 0.0;
                // Share of bytes served from cache, rounded by adding 0.5 before the truncating
                // cast: 667 cached of 1000 total gives 66.7 + 0.5 = 67.2, stored as 67; no cached
                // bytes or no total bytes gives 0.
                if(account.getBytesCache() > 0 && account.getBytes() > 0) {
                    cachePercent = (long)(account.getBytesCache() * 100.0 / account.getBytes() + 0.5);
                }
                else {
                    cachePercent = 0;
                }
                // Set visible on each account bind; domain rows inflate the same list_domain_item
                // layout.
                viewHolder.supplementalText4.setVisibility(View.VISIBLE);

                viewHolder.supplementalText1.setText(new StringBuilder("Bytes: ").append(DataUsageStatsGatherer.formatBytes(account.getBytesCache(), true)).append(" cache ")
                        .append(DataUsageStatsGatherer.formatBytes(account.getBytes(), true)).append(" total (").append(percentFormat.format(cachePercent)).append("%)")
                        .toString());

                // Speedup is the overall rate over the network-only rate; with 500,000 overall and
                // 250,000 network bytes per second this prints "2.0X".
                viewHolder.supplementalText2.setText(new StringBuilder("Speedup: ").append(speedupFormat.format(overallRate / networkRate)).append("X").toString());

                // Item count and on-disk size of the account's directory.
                viewHolder.supplementalText3.setText(new StringBuilder("Cache: ").append(account.getFiles()).append(" items ")
                        .append(DataUsageStatsGatherer.formatBytes(account.getAcctDirectorySize(), true)).toString());

                // Count and size of repeated responses for the account.
                viewHolder.supplementalText4.setText(new StringBuilder("Dups: ").append(account.getRepeatResponseTotalCount()).append(" items ")
                        .append(DataUsageStatsGatherer.formatBytes(account.getRepeatResponseTotalBytes(), true)).toString());

            }
            break;
            case DOMAIN_ROW: {
                // Same layout and holder setup as the account row, so both kinds fill the same
                // five TextViews.
                if (view == null) {
                    LayoutInflater inflater = LayoutInflater.from(context);
                    view = inflater.inflate(app.cache.resources.LayoutRes.list_domain_item, vg, false);

                    ViewHolder holder = new ViewHolder();
                    holder.domainText = view.findViewById(app.cache.resources.ViewIds.domain_text_view);
                    holder.supplementalText1 = view.findViewById(app.cache.resources.ViewIds.debug_domain_textview_supplemental1);
                    holder.supplementalText2 = view.findViewById(app.cache.resources.ViewIds.debug_domain_textview_supplemental2);
                    holder.supplementalText3 = view.findViewById(app.cache.resources.ViewIds.debug_domain_textview_supplemental3);
                    holder.supplementalText4 = view.findViewById(app.cache.resources.ViewIds.debug_domain_textview_supplemental4);
                    view.setTag(holder);
                }

                ViewHolder holder = (ViewHolder) view.getTag();
                AcctDomain entry = (AcctDomain)items.get(pos);
                // Domain rows are labelled with the domain name rather than the URL.
                holder.domainText.setText(entry.getDomain());

                // Builds one multi-line text: the byte line always, a compression line only when
                // some original content length came from the network, and a video line only when
                // video savings are positive.
                String text = "Bytes: "+ DataUsageStatsGatherer.formatBytes(entry.getBytesInTotal(), true)+" total "+DataUsageStatsGatherer.formatBytes(entry.getBytesCache(), true)+" from cache";
                if(entry.getOriginalContentLengthFromNetwork() > 0) {
                    text = new StringBuilder().append(text).append("\nCompressed: ").append(DataUsageStatsGatherer.formatBytes(entry.getCompressedContentLengthFromNetwork(), true)).append(" actual ")
                            .append(DataUsageStatsGatherer.formatBytes(entry.getOriginalContentLengthFromNetwork(), true)).append(" orig ")
                            .append(entry.getCompressedRequestsTotal()).append(" reqs ").append(entry.getCompressedRequestsLargerThanOriginal()).append(" larger").toString();
                }
                if(entry.getVideoSavings() > 0) {
                    text = new StringBuilder().append(text).append("\nVideo: ").append(entry.getRequestsThrottled()).append(" reqs ")
                            .append(DataUsageStatsGatherer.formatBytes(entry.getVideoSavings(), true)).append(" saved").toString();
                }
                holder.supplementalText1.setText(text);

                // Cacheable bytes in total, tracked resource bytes and repeat cacheable bytes, all
                // formatted.
                holder.supplementalText2.setText(new StringBuilder("Cacheable: ").append(DataUsageStatsGatherer.formatBytes(entry.getBytesInCachable(), true))
                        .append(" total ").append(DataUsageStatsGatherer.formatBytes(entry.getTrackedResourceBytes(), true)).append(" tracked ")
                        .append(DataUsageStatsGatherer.formatBytes(entry.getRepeatCacheableBytes(), true)).append(" repeat")
                        .toString());

                // Number of open connections and their formatted duration.
                holder.supplementalText3.setText(new StringBuilder("Connections: ").append(entry.getOpenConnectionCount()).append(" for ")
                        .append(StringUtils.formatDuration(entry.getOpenConnectionDuration())).toString());

                // The "http" figure comes from getBytesNonSSL and the "https" figure from
                // getBytesSSL.
                text = new StringBuilder("Requests: ").append(entry.getRequests()).append(" total ").append(entry.getRequestsFromCache()).append(" from cache\n")
                        .append("Encrypted: ").append(DataUsageStatsGatherer.formatBytes(entry.getBytesNonSSL(), true)).append(" http ").append(DataUsageStatsGatherer.formatBytes(entry.getBytesSSL(), true)).append(" https ")
                        .toString();
                holder.supplementalText4.setText(text);
            }
            break;
            // Headers ignore any recycled view and inflate list_header each time, with a holder
            // that sets only domainText.
            case HEADER: {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(app.cache.resources.LayoutRes.list_header, vg, false);

                ViewHolder viewHolder = new ViewHolder();
                viewHolder.domainText = view.findViewById(app.cache.resources.ViewIds.header_text_view);
                view.setTag(viewHolder);

                viewHolder = (ViewHolder)view.getTag();
                String text = (String)items.get(pos);
                // The three top-level section titles, matched without regard to case, get 30sp
                // text; other headers keep the size from the layout.
                if(text.equalsIgnoreCase("App Statistics") ||
                        text.equalsIgnoreCase("Totals") ||
                        text.equalsIgnoreCase("Cached Domains")) {
                    viewHolder.domainText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30f);
                }
                viewHolder.domainText.setText(text);

            }
            break;
            case TOTAL_ROW: {
                // A recycled totals view is rebound to the current summary like a new one.
                if(view == null) {
                    LayoutInflater inflater = LayoutInflater.from(context);
                    view = inflater.inflate(app.cache.resources.LayoutRes.debug_totals_row, vg, false);
                }

                // Totals rows use no ViewHolder; each TextView is looked up by id on every bind.
                TotalsSummary summary = (TotalsSummary)items.get(pos);
                ViewGroup layout = (ViewGroup)view;
                layout.getChildCount();

                // Ids of the totals layout's TextViews; the loop looks each one up and picks its
                // text by matching the id.
                int[] textViews = new int[] {
                        app.cache.resources.ViewIds.textView10, app.cache.resources.ViewIds.textView11, app.cache.resources.ViewIds.textView12
                        , app.cache.resources.ViewIds.textView20, app.cache.resources.ViewIds.textView21, app.cache.resources.ViewIds.textView30, app.cache.resources.ViewIds.textView31
                        , app.cache.resources.ViewIds.textView40, app.cache.resources.ViewIds.textView41, app.cache.resources.ViewIds.textView50 ,app.cache.resources.ViewIds.textView51, app.cache.resources.ViewIds.textView60,
                        app.cache.resources.ViewIds.textView61, app.cache.resources.ViewIds.textView70, app.cache.resources.ViewIds.textView71, app.cache.resources.ViewIds.textView80
                        , app.cache.resources.ViewIds.textView81, app.cache.resources.ViewIds.textView90, app.cache.resources.ViewIds.textView91, app.cache.resources.ViewIds.debug_totals_row_video_savings_title,
                        app.cache.resources.ViewIds.debug_totals_row_video_savings_requests_throttled, app.cache.resources.ViewIds.debug_totals_row_video_savings_bytes_saved
                };
                // An id with no matching branch, such as the video savings title, is looked up but
                // keeps the text from the layout.
                for(int i = 0; i < textViews.length; i++) {
                    int id = textViews[i];
                    TextView t = view.findViewById(id);
                    if (id == app.cache.resources.ViewIds.textView10) {
                        // Counts are shown as plain numbers followed by a label, for example "12
                        // total".
                        t.setText(summary.totalCount+" total");
                    }
                    else if (id == app.cache.resources.ViewIds.textView11) {
                        t.setText(summary.activeCount+" active");
                    }
                    else if (id == app.cache.resources.ViewIds.textView12) {
                        t.setText(summary.fileCount+" files");
                    }
                    else if (id == app.cache.resources.ViewIds.textView20) {
                        String s = DataUsageStatsGatherer.formatBytes(summary.httpBytes, true)+" http";
                        t.setText(s);
                    }
                    else if (id == app.cache.resources.ViewIds.textView21) {
                        String s = DataUsageStatsGatherer.formatBytes(summary.httpsBytes, true)+" https";
                        t.setText(s);
                    }
                    else if (id == app.cache.resources.ViewIds.textView30) {
                        String s = DataUsageStatsGatherer.formatBytes(summary.totalBytes, true)+" total";
                        t.setText(s);
                    }
                    else if (id == app.cache.resources.ViewIds.textView31) {
                        String s = DataUsageStatsGatherer.formatBytes(summary.totalBytesFromCache, true)+" from cache";
                        t.setText(s);
                    }
                    else if (id == app.cache.resources.ViewIds.textView40) {
                        String s = DataUsageStatsGatherer.formatBytes(summary.cacheableBytes, true)+" total";
                        t.setText(s);
                    }
                    else if (id == app.cache.resources.ViewIds.textView41) {
                        String s = DataUsageStatsGatherer.formatBytes(summary.cacheableBytesFromCache, true)+" from cache";
                        t.setText(s);
                    }
                    else if (id == app.cache.resources.ViewIds.textView50) {
                        String s = DataUsageStatsGatherer.formatBytes(summary.trackedBytes, true)+" total";
                        t.setText(s);
                    }
                    else if (id == app.cache.resources.ViewIds.textView51) {
                        String s = DataUsageStatsGatherer.formatBytes(summary.trackedBytesFromCache, true)+" from cache";
                        t.setText(s);
                    }
                    else if (id == app.cache.resources.ViewIds.textView60) {
                        String s = DataUsageStatsGatherer.formatBytes(summary.bytesFromNetwork, true)+" from network";
                        t.setText(s);
                    }
                    else if (id == app.cache.resources.ViewIds.textView61) {
                        String s = DataUsageStatsGatherer.formatBytes(summary.bytesFromCache, true)+" from cache";
                        t.setText(s);
                    }
                    else if (id == app.cache.resources.ViewIds.textView70) {
                        // Connection count and, in the next branch, total connection time through
                        // formatDuration.
                        String s = summary.connectionCount+" count";
                        t.setText(s);
                    }
                    else if (id == app.cache.resources.ViewIds.textView71) {
                        String s = StringUtils.formatDuration(summary.connectionDuration)+" duration";
                        t.setText(s);
                    }
                    else if (id == app.cache.resources.ViewIds.textView80) {
                        String s = summary.requestCount+" count";
                        t.setText(s);
                    }
                    else if (id == app.cache.resources.ViewIds.textView81) {
                        String s = summary.requestsFromCache+" from cache";
                        t.setText(s);
                    }
                    else if (id == app.cache.resources.ViewIds.textView90) {
                        // Original content length, then compressed length, joined by an arrow.
                        String s = DataUsageStatsGatherer.formatBytes(summary.originalContentLength, true)+" -> "+ DataUsageStatsGatherer.formatBytes(summary.compressedContentLength, true);
                        t.setText(s);
                    }
                    else if (id == app.cache.resources.ViewIds.textView91) {
                        // Savings is the difference of the two lengths, so 10,000 original and
                        // 4,000 compressed shows the formatted value of 6,000.
                        String s = DataUsageStatsGatherer.formatBytes(summary.originalContentLength - summary.compressedContentLength, true)+" savings";
                        t.setText(s);
                    }
                    else if (id == app.cache.resources.ViewIds.debug_totals_row_video_savings_requests_throttled) {
                        String s = summary.requestsThrottled+" requests";
                        t.setText(s);
                    }
                    else if (id == app.cache.resources.ViewIds.debug_totals_row_video_savings_bytes_saved) {
                        // Video savings bytes; the throttled request count sits in the branch
                        // above.
                        String s = DataUsageStatsGatherer.formatBytes(summary.videoSavings, true)+" saved";
                        t.setText(s);
                    }
                }
            }
            break;
        }

        return view;
    }

}
