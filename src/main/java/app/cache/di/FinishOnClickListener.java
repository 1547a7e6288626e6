/*
 * Dialog button listener that finishes the given main screen on any button, because the button
 * index is ignored.
 */
package app.cache.di;

import android.content.DialogInterface;

import com.melvinor.welviza.preload.DataOptimizerMainScreen;

public class FinishOnClickListener implements DialogInterface.OnClickListener {
        public final DataOptimizerMainScreen screen;

        public FinishOnClickListener(DataOptimizerMainScreen screen) {
            this.screen =screen;
        }

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            this.screen.finish();
        }
    }
