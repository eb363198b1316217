/*
 * Hosts the sign-in flow by placing the account chooser in the content frame when the activity is
 * first created. If the user backs out of the chooser itself, the whole process is ended when the
 * activity is destroyed.
 */
package arki.freddy.myanmartalkrevolution;

import android.os.Bundle;
import android.os.Process;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

public class SignInActivity extends FragmentActivity
{
    /**
     * Set only by a back key pressed while no sign-in form is on the back stack; onDestroy reads
     * it.
     */
    private boolean backPressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.signin);
        // a recreated screen gets its fragments back from the saved state
        if (savedInstanceState == null)
        {
            ChooseSignInFragment fragment = ChooseSignInFragment.newInstance();
            FragmentManager fm = this.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // The TAG_CHOOSE tag is how ChooseSignInFragment later finds this fragment in order to
            // hide it.
            ft.add(R.id.frameLayout_content, fragment, "TAG_CHOOSE");
            ft.commit();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // leaving the sign-in screen with the back key ends the whole app
        if (backPressed)
        {
            Process.killProcess(Process.myPid());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // a back key that only pops the sign-in form back to the chooser stays in the app
        if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 0)
        {
            backPressed = true;
        }

        // The event is always passed on, so the normal back handling still runs after the flag is
        // set.
        return super.onKeyDown(keyCode, event);
    }
}
