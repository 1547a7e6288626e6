package app.client.cache.wizard;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.velledex.common.config.SetupStepConfig;
import com.velledex.utilities.MelvinorPreference;

import app.preferences.PreferenceService;
import app.preferences.StringUtils;

import java.util.List;

/**
 * The choice of a setup-wizard settings step (Wi-Fi bonding policy, Safe Web level): one radio
 * button per value, labelled with the description at the same index; the checked value is stored
 * in the preference.
 */
public class WizardPreferencesFragment extends Fragment
{
    public final PreferenceService prefs;
    public final MelvinorPreference preference;
    public final List<String> descriptions;
    public final String[] values;
    public final SetupStepConfig step;
    public final int textSizeRes;

    public WizardPreferencesFragment(PreferenceService prefs, MelvinorPreference preference, List<String> descriptions,
            String[] values, SetupStepConfig step, int textSizeRes)
    {
        this.prefs = prefs;
        this.preference = preference;
        this.descriptions = descriptions;
        this.values = values;
        this.step = step;
        this.textSizeRes = textSizeRes;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        RadioGroup group = new RadioGroup(inflater.getContext());
        String current = prefs.getString(preference);
        // same text colour as the step's other texts
        int textColor = StringUtils.isNullOrEmpty(step.getForegroundColorHexOverride()) ? Color.BLACK
                : Color.parseColor(step.getForegroundColorHexOverride());
        for (int i = 0; i < values.length; i++)
        {
            final String value = values[i];
            RadioButton button = new RadioButton(inflater.getContext());
            button.setId(View.generateViewId());
            button.setText(Html.fromHtml(descriptions.get(i).trim().replace("\n", "<br>")));
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(textSizeRes));
            button.setTextColor(textColor);
            group.addView(button);
            button.setChecked(value.equals(current));
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (isChecked)
                    {
                        prefs.putString(preference, value);
                    }
                }
            });
        }
        return group;
    }
}
