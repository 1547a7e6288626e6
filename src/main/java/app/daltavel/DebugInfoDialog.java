/*
 * Shows a dialog whose title is "Additional Information" and whose single text view shows the
 * public info string, which the caller sets before the view is created.
 */
package app.daltavel;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.cache.resources.LayoutRes;
import app.cache.resources.ViewIds;

public class DebugInfoDialog extends DialogFragment {
    public String info;
    public TextView infoText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(LayoutRes.debug_info_fragment, container);

        infoText = rootView.findViewById(ViewIds.textView);
        Dialog dialog = getDialog();
        dialog.setTitle("Additional Information");

        // Info is read only here, so a value assigned after the view is built does not show until
        // the view is created again.
        infoText.setText(info);

        return rootView;
    }
}
