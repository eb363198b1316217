/*
 * Help screen with a back button and an email button. The email button hands the default support
 * address and subject, both read from string resources, to DeviceUtils.sendEmail.
 */
package arki.freddy.myanmartalkrevolution.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import arki.freddy.myanmartalkrevolution.R;
import arki.freddy.myanmartalkrevolution.utility.DeviceUtils;

public class EmailHelpFragment extends Fragment implements View.OnClickListener {

	public static EmailHelpFragment newInstance() {
		return new EmailHelpFragment();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Listeners are attached here because getView is set by the time onActivityCreated runs.
		getView().findViewById(R.id.button_back).setOnClickListener(this);
		getView().findViewById(R.id.button_emailUs).setOnClickListener(this);
	}
	
	public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_back:
                getFragmentManager().popBackStack();
                break;

            case R.id.button_emailUs:
                // The single recipient and the subject come from string resources; the other two
                // arguments are passed as null.
                DeviceUtils.sendEmail(getActivity(), new String[] {getString(R.string.default_email_account)}, null, getString(R.string.default_email_subject), null);
                break;
        }
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_help_ads, container, false);
    }
}
