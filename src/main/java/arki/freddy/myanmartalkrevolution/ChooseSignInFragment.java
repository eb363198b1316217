/*
 * Shows the first sign-in screen, with one button per account type, and on a tap swaps itself for
 * the matching sign-in form.
 */
package arki.freddy.myanmartalkrevolution;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ChooseSignInFragment extends Fragment implements View.OnClickListener
{
    public static ChooseSignInFragment newInstance()
    {
        return new ChooseSignInFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        View v = this.getView();
        // The listeners are attached here because getView() is available only after onCreateView
        // has returned.
        v.findViewById(R.id.button_addGoogle).setOnClickListener(this);
        v.findViewById(R.id.button_addFacebook).setOnClickListener(this);
    }

    @Override
    public void onClick(View view)
    {
        SignInFragment fragment = null;

        switch (view.getId())
        {
        // button_addGoogle opens the form with service 0 and button_addFacebook opens it with
        // service 1. SignInFragment uses this value for its labels and passes it on to the sign-in
        // service.
        case R.id.button_addGoogle:
            fragment = SignInFragment.newInstance(0);
            break;
        case R.id.button_addFacebook:
            fragment = SignInFragment.newInstance(1);
            break;
        }

        FragmentManager fm = this.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The chooser, added under TAG_CHOOSE by SignInActivity, is hidden rather than removed.
        // Because the transaction goes on the back stack, the back key pops the form and shows the
        // chooser again.
        Fragment oldFragment = fm.findFragmentByTag("TAG_CHOOSE");
        ft.hide(oldFragment);
        ft.add(R.id.frameLayout_content, fragment, "TAG_SIGNIN");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.signin_choose, container, false);
    }
}
