/*
 * Paints the footer label of the given view with a color parsed from a hex string each time it
 * runs.
 */
package app.welviza.ui;

import android.graphics.Color;

/** Runnable that sets the footer label's background color. */
public class FooterColorTask implements Runnable {

    public final WelviZaView view;
    public final String colorHex;

    public FooterColorTask(WelviZaView view, String colorHex) {
        this.view = view;
        this.colorHex = colorHex;
    }

    @Override
    public void run() {
        // The hex is parsed when the task runs, so a malformed string throws then rather than at
        // construction.
        view.footerLabel.setBackgroundColor(Color.parseColor(colorHex));
    }
}
