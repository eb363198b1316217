package arki.freddy.myanmartalkrevolution.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import arki.freddy.myanmartalkrevolution.R;

/**
 * About page with the app's name and a back button.
 */
public class AboutUsFragment extends Fragment implements View.OnClickListener {
    public static AboutUsFragment newInstance() {
        return new AboutUsFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getView().findViewById(R.id.button_back).setOnClickListener(this);
    }

    /**
     * Only the back button has this listener, so any click pops.
     */
    public void onClick(View view) {
        getFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_about, container, false);
    }
}
