/*
 * Dialog click listener with an empty body, so a click has no further effect.
 */
package app.cache.di;

import android.content.DialogInterface;

public class NoOpDialogClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
        }
    }
