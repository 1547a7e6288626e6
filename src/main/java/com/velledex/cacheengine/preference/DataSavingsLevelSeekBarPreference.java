/*
 * Lets the user pick one of four data-savings levels on a 0–100 seek bar inside a dialog, and
 * stores the level as a string. onBindDialogView maps the persisted level, or the configured
 * default, to a bar position. onProgressChanged snaps every move to one of four stops and updates
 * the label. onDialogClosed turns the final position back into a level and persists it when OK was
 * pressed and the change listener accepts it. The ranges in updateLevelDisplay and onDialogClosed
 * must stay the same, so that each stop maps back to its own level.
 */
package com.velledex.cacheengine.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import app.cache.resources.LayoutRes;
import app.cache.resources.SetupWizardStrings;
import app.cache.resources.ViewIds;

import com.velledex.common.config.MoboConfigInstance;

public class DataSavingsLevelSeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    public TextView levelText;
    public SeekBar seekBar;
    /**
     * Read once per instance from the global config; used only as the fallback when nothing is
     * persisted.
     */
    public final int configuredLevel
            = Integer.valueOf(MoboConfigInstance.get().getGlobal().getOptimizeConfig().getLevel());
    public int progress = 0;

    public DataSavingsLevelSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogLayoutResource(LayoutRes.data_savings_seekbar_preference);

        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);

        setDialogIcon(null);
    }

    /**
     * Snaps progress to four stops: up to 16 goes to 0, 17–50 to max/3 (33 with max 100), 51–75 to
     * 66, and above 75 to max. For example, 40 snaps to 33 and shows the minimum label.
     */
    public final void updateLevelDisplay(int progress){
        if (progress <= 16) {
            seekBar.setProgress(0);
            levelText
                    .setText(SetupWizardStrings.level_none);
        }
        else if (progress > 16 && progress <= 50) {
            seekBar.setProgress(seekBar.getMax() / 3);
            levelText.setText(SetupWizardStrings.level_minimum);
        }
        else if (progress > 50 && progress <= 75) {
            seekBar.setProgress((seekBar.getMax() / 3) * 2);
            levelText.setText(SetupWizardStrings.level_standard);
        }
        else {
            seekBar.setProgress(seekBar.getMax());
            levelText
                    .setText(SetupWizardStrings.level_maximum);
        }
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);

        seekBar = (SeekBar) view.findViewById(ViewIds.data_savings_seekbar);
        seekBar.setOnSeekBarChangeListener(this);

        levelText = (TextView) view.findViewById(ViewIds.data_savings_level_text);

        // Maps level strings to positions: "0" to 0, "1" to 33, "7" to 100; any other string,
        // including "3", falls through to 66.
        String level = getPersistedString(String.valueOf(configuredLevel));

        if (level.equalsIgnoreCase("0")) {
            progress = 0;
        }
        else if(level.equalsIgnoreCase("1")) {
            progress = 33;
        }
        else if(level.equalsIgnoreCase("7")) {
            progress = 100;
        }
        else {
            progress = 66;
        }

        // The max must be 100 before setProgress, so that 33, 66 and 100 land on the intended
        // stops.
        seekBar.setMax(100);
        seekBar.setProgress(progress);
        updateLevelDisplay(progress);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // Positions 0, 33, 66 and 100 map back to levels 0, 1, 3 and 7, matching the read
            // mapping in onBindDialogView.
            int progress = seekBar.getProgress();
            int level;
            if (progress <= 16) {
                level = 0;
            } else if (progress > 16 && progress <= 50) {
                level = 1;
            } else if (progress > 50 && progress <= 75) {
                level = 3;
            } else {
                level = 7;
            }
            if (callChangeListener(level)) {
                persistString(String.valueOf(level));
                notifyChanged();
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {    }

    /**
     * Fires for user drags and for programmatic setProgress calls alike, so the label follows
     * every change of position.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.progress = progress;
        updateLevelDisplay(progress);
    }
}
