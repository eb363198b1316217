/*
 * Screen with three toggles for incoming sound, incoming vibration and outgoing sound. Each toggle
 * starts from its stored boolean preference in SharedPrefs and writes the new value back under the
 * same key whenever it changes, so the stored keys and the toggle ids must stay paired.
 */
package arki.freddy.myanmartalkrevolution.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import arki.freddy.myanmartalkrevolution.R;
import arki.freddy.myanmartalkrevolution.utility.SharedPrefs;

public class NotificationSettingsFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    public static NotificationSettingsFragment newInstance() {
        return new NotificationSettingsFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Values are read before the views are set up, so each toggle starts in its saved state.
        boolean isIncomingSoundOn = SharedPrefs.getBooleanPref(getActivity(), "INCOMING_SOUND");
        boolean isIncomingVibrationOn = SharedPrefs.getBooleanPref(getActivity(), "INCOMING_VIBRATION");
        boolean isOutgoingSoundOn = SharedPrefs.getBooleanPref(getActivity(), "OUTGOING_SOUND");

        View view = getView();
        view.findViewById(R.id.button_back).setOnClickListener(this);

        ToggleButton toggleButton_incommingSounds = (ToggleButton) view.findViewById(R.id.toggleButton_incommingSounds);
        ToggleButton toggleButton_incommingVibration = (ToggleButton) view.findViewById(R.id.toggleButton_incommingVibration);
        ToggleButton toggleButton_outgoingSounds = (ToggleButton) view.findViewById(R.id.toggleButton_outgoingSounds);

        toggleButton_incommingSounds.setChecked(isIncomingSoundOn);
        // The checked state is set before the listener is attached, so loading the saved value
        // does not trigger a write back.
        toggleButton_incommingSounds.setOnCheckedChangeListener(this);

        toggleButton_incommingVibration.setChecked(isIncomingVibrationOn);
        toggleButton_incommingVibration.setOnCheckedChangeListener(this);

        toggleButton_outgoingSounds.setChecked(isOutgoingSoundOn);
        toggleButton_outgoingSounds.setOnCheckedChangeListener(this);
    }

    /**
     * Each toggle id maps to one preference key. A change from any other button is ignored.
     */
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {
            case R.id.toggleButton_incommingSounds:
                SharedPrefs.putBooleanPref(getActivity(), "INCOMING_SOUND", isChecked);
                break;

            case R.id.toggleButton_incommingVibration:
                SharedPrefs.putBooleanPref(getActivity(), "INCOMING_VIBRATION", isChecked);
                break;

            case R.id.toggleButton_outgoingSounds:
                SharedPrefs.putBooleanPref(getActivity(), "OUTGOING_SOUND", isChecked);
                break;
        }
    }

    /**
     * Only the back button has this listener, so any click pops the back stack.
     */
    public void onClick(View view) {
        getFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_advanced_notification, container, false);
    }
}
