/*
 * Main help menu. The three FAQ buttons each open a sub-screen by hiding the fragment tagged
 * TAG_HELP and adding the new fragment to frameLayout_content under its own tag in one back-stack
 * transaction; the email button starts an email to the default support address, and back pops the
 * stack.
 */
package arki.freddy.myanmartalkrevolution.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import arki.freddy.myanmartalkrevolution.R;
import arki.freddy.myanmartalkrevolution.utility.DeviceUtils;

public class HelpFragment extends Fragment implements View.OnClickListener {

    public static HelpFragment newInstance() {
        return new HelpFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();

        // Listeners are attached here because getView is set by the time onActivityCreated runs.
        view.findViewById(R.id.button_back).setOnClickListener(this);
        view.findViewById(R.id.button_faq1).setOnClickListener(this);
        view.findViewById(R.id.button_faq2).setOnClickListener(this);
        view.findViewById(R.id.button_faq3).setOnClickListener(this);
        view.findViewById(R.id.button_emailUs).setOnClickListener(this);
    }

    public void onClick(View view) {
        // These stay null for back and email, so only the three FAQ buttons reach the transaction
        // below.
        Fragment targetFragment = null;
        String targetTag = null;

        switch (view.getId()) {
            case R.id.button_back:
                getFragmentManager().popBackStack();
                break;

            case R.id.button_faq1:
                targetFragment = FaqFragment.newInstance();
                targetTag = "TAG_HELP_USE";
                break;

            case R.id.button_faq2:
                targetFragment = HelpTypeFragment.newInstance();
                targetTag = "TAG_HELP_TYPE";
                break;

            case R.id.button_faq3:
                targetFragment = EmailHelpFragment.newInstance();
                targetTag = "TAG_HELP_ADS";
                break;

            case R.id.button_emailUs:
                DeviceUtils.sendEmail(getActivity(), new String[] {getString(R.string.default_email_account)}, null, getString(R.string.default_email_subject), null);
                break;
        }

        if (targetFragment != null) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // This fragment must have been added under the tag TAG_HELP. The hide and the add are
            // recorded as one back-stack entry, so back undoes both.
            fragmentTransaction.hide(fragmentManager.findFragmentByTag("TAG_HELP"));
            fragmentTransaction.add(R.id.frameLayout_content, targetFragment, targetTag);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_help, container, false);
    }
}
