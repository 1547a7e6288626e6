/*
 * Supplies a list view with one row per account entry, each showing an app icon, a colour swatch,
 * a display name and a byte count. Every row comes from getView. The name is the site domain when
 * per-site display is on or the domain is unknown; otherwise it is the installed app's label,
 * looked up by the entry's source package. The byte figure is either total savings or plain bytes,
 * chosen for all rows by the constructor flag.
 */
package f.e.m.topsavers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velledex.cacheengine.app.welviza.WelviZaActivity;
import com.velledex.utilities.AcctDomain;
import com.velledex.utilities.MelvinorPreference;

import app.preferences.PreferenceService;
import app.ui.SolidColorDrawable;
import app.cache.resources.ViewIds;
import app.cache.resources.LayoutRes;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

public class TopSaversAdapter extends BaseAdapter {

    public final Context context;

    public final PackageManager packageManager;

    public final List<AcctDomain> accounts;

    public final PreferenceService settings;

    public final int[] colors;

    public final boolean showTotalSavings;

    public TopSaversAdapter(Context context, PreferenceService settings, List<AcctDomain> accounts,
                            int[] colors, boolean showTotalSavings) {
        // A null context leaves the package manager null, and getView checks for that before
        // loading icons.
        if (context != null) {
            this.context = context;
            packageManager = context.getPackageManager();
        } else {
            this.context = null;
            packageManager = null;
        }
        this.settings = settings;
        this.accounts = accounts;
        this.colors = colors;
        this.showTotalSavings = showTotalSavings;
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public Object getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id.
        return position;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(LayoutRes.top_savers_view,
                null);
        String appNameFromPkg = accounts.get(position).getStatSource();
        // The icon keeps its layout default when the source is null, there is no package manager,
        // or the package is not installed, because that exception is swallowed.
        if (appNameFromPkg != null && packageManager != null) {
            try {
                ((ImageView) view.findViewById(ViewIds.app_icon))
                        .setImageDrawable(packageManager.getApplicationIcon(appNameFromPkg));
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        // The first five rows take their swatch colour from the array by position, so row 0 uses
        // colors[0]. Row 7 and every later row are grey.
        if(position < 5) {
            ((ImageView) view.findViewById(ViewIds.rectangle_shape)).setImageDrawable(new SolidColorDrawable(
                    colors[position]));
        } else {
            ((ImageView) view.findViewById(ViewIds.rectangle_shape)).setImageDrawable(new SolidColorDrawable(
                    Color.GRAY));
        }

        String siteName = accounts.get(position).getRefererDomain().toUpperCase(Locale.ENGLISH);
        // The domain is upper-cased before the check. For example, "unknown" becomes "UNKNOWN" and
        // is shown as is, even with per-site display off.
        if (settings.getBoolean(MelvinorPreference.GUI_PER_SITE_SHOWING) || siteName.equalsIgnoreCase("UNKNOWN")) {
            ((TextView) view.findViewById(ViewIds.app_name)).setText(siteName);
        } else {
            // Extract app name through package name
            String appName = accounts.get(position).getStatSource();
            // Kept as the fallback name. For example, "com.foo bar" gives "COM.FOO" when no app
            // with that package name is found.
            String[] appTokens = appName.split(" ");
            try {
                ApplicationInfo ai = packageManager.getApplicationInfo(appName, 0);
                String label = "";
                // If no application info comes back, the label stays empty and the row shows a
                // blank name.
                if(ai != null) {
                    label = (String) packageManager.getApplicationLabel(ai);
                }
                ((TextView) view.findViewById(ViewIds.app_name)).setText(label.toUpperCase(Locale.ENGLISH));
            } catch (PackageManager.NameNotFoundException e) {
                ((TextView) view.findViewById(ViewIds.app_name)).setText(appTokens[0].toUpperCase(Locale.ENGLISH));
            }
        }

        // The chosen count is formatted by readableBytes with two decimal places.
        long bytesSavedShown = showTotalSavings ?
            accounts.get(position).getTotalSavings() : accounts.get(position).getBytes();
        ((TextView) view.findViewById(ViewIds.bytes_saved)).setText(WelviZaActivity.readableBytes(
                bytesSavedShown, new DecimalFormat("0.00"), true));
        return view;
    }

}
