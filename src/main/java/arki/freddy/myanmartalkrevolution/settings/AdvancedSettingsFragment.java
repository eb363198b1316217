/*
 * Menu screen for advanced settings with three actions: back, notification sounds, and texting
 * settings. Each forward action hides this fragment, found by the tag TAG_ADVANCED_SETTINGS, and
 * adds the sub-screen to frameLayout_content in one back-stack transaction, so pressing back pops
 * the sub-screen and shows this menu again.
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

public class AdvancedSettingsFragment extends Fragment implements View.OnClickListener {

    public static AdvancedSettingsFragment newInstance() {
        return new AdvancedSettingsFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();
        // Listeners are attached here because getView is set by the time onActivityCreated runs.
        view.findViewById(R.id.button_back).setOnClickListener(this);
        view.findViewById(R.id.button_notificationsSounds).setOnClickListener(this);
        view.findViewById(R.id.button_textingSettings).setOnClickListener(this);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_back:
                getFragmentManager().popBackStack();
                break;

            case R.id.button_notificationsSounds:
                NotificationSettingsFragment notificationSettingsFragment = NotificationSettingsFragment.newInstance();

                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Hiding rather than replacing keeps this menu's view alive. This fragment must
                // have been added with the tag TAG_ADVANCED_SETTINGS, because the hide looks it up
                // by that tag.
                fragmentTransaction.hide(fragmentManager.findFragmentByTag("TAG_ADVANCED_SETTINGS"));
                fragmentTransaction.add(R.id.frameLayout_content, notificationSettingsFragment, "TAG_ADVANCED_NOTIFICATION");
                // Recording the transaction lets popBackStack undo both the add and the hide
                // together.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                break;

            case R.id.button_textingSettings:
                TextingSettingsFragment textingSettingsFragment = TextingSettingsFragment.newInstance();

                fragmentManager = getFragmentManager();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.hide(fragmentManager.findFragmentByTag("TAG_ADVANCED_SETTINGS"));
                // Added under TAG_ADVANCED_TEXTING with the same hide-and-add pattern used for the
                // notification screen.
                fragmentTransaction.add(R.id.frameLayout_content, textingSettingsFragment, "TAG_ADVANCED_TEXTING");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_advanced, container, false);
    }
}
