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

import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.common.config.SetupStepConfig;
import com.velledex.utilities.MelvinorPreference;

import app.di.AppSubcomponent;
import app.preferences.PreferenceService;
import app.preferences.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The choice of a setup-wizard settings step (Wi-Fi bonding policy, Safe Web level): one radio
 * button per value, labelled with the description at the same index; the checked value is stored
 * in the preference.
 */
public class WizardPreferencesFragment extends Fragment
{
    public PreferenceService prefs;
    public MelvinorPreference preference;
    public List<String> descriptions;
    public String[] values;
    public SetupStepConfig step;
    public int textSizeRes;

    /**
     * The framework recreates the fragment (rotation, process restore) with this constructor;
     * onCreate then takes the values back from the arguments.
     */
    public WizardPreferencesFragment()
    {
    }

    public WizardPreferencesFragment(MelvinorPreference preference, List<String> descriptions,
            String[] values, SetupStepConfig step, int textSizeRes)
    {
        Bundle args = new Bundle();
        args.putSerializable("preference", preference);
        args.putStringArrayList("descriptions", new ArrayList<>(descriptions));
        args.putStringArray("values", values);
        args.putSerializable("step", step);
        args.putInt("textSizeRes", textSizeRes);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        prefs = ((AppSubcomponent) MelvinorContextRegistry.INSTANCE.getMelvinorContext(
                requireContext().getApplicationContext()).getComponent()).getPreferenceService();
        Bundle args = getArguments();
        preference = (MelvinorPreference) args.getSerializable("preference");
        descriptions = args.getStringArrayList("descriptions");
        values = args.getStringArray("values");
        step = (SetupStepConfig) args.getSerializable("step");
        textSizeRes = args.getInt("textSizeRes");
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
