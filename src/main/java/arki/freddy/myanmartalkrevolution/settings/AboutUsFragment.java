/*
 * Shows the settings_about layout and takes all its other behaviour from HelpTypeFragment;
 * newInstance only calls the no-argument constructor.
 */
package arki.freddy.myanmartalkrevolution.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import arki.freddy.myanmartalkrevolution.R;

/**
 * About page with the app's name; like HelpTypeFragment, its back button pops.
 */
public class AboutUsFragment extends HelpTypeFragment {
    public static AboutUsFragment newInstance() {
        return new AboutUsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false lets the fragment manager attach the view itself.
        return inflater.inflate(R.layout.settings_about, container, false);
    }
}
