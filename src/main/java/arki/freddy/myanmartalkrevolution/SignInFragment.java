/*
 * Collects a user name and password for one account type and starts SmackBackService with an
 * ACTION_SIGNIN request. A progress dialog is shown while the request runs. A SignInReceiver
 * registered for ACTION_SIGNIN closes the dialog with dismissAlert and reports failures with
 * showAlert, so the dialogs are found again by tag. The SERVICE argument sets the labels, whether
 * the user name is prefilled on focus, and the service value sent along.
 */
package arki.freddy.myanmartalkrevolution;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import arki.freddy.myanmartalkrevolution.service.SmackBackService;
import arki.freddy.myanmartalkrevolution.utility.DeviceUtils;
import arki.freddy.myanmartalkrevolution.view.AlertDialogFragment;

public class SignInFragment extends Fragment implements View.OnClickListener,
        View.OnFocusChangeListener
{
    /**
     * onCreate reads SERVICE from the arguments, so the fragment has to be created through this
     * method.
     */
    public static SignInFragment newInstance(int service)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("SERVICE", service);
        SignInFragment fragment = new SignInFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private SignInReceiver receiver;
    /**
     * Either 0 or 1, as chosen on the chooser screen. A value of 1 switches the form to the
     * facebook banner and texts, and 0 enables the prefilled user name.
     */
    private int service = 0;

    final void showAlert(byte alertCode, String title, String message, String button)
    {
        // The tag is "AlertDialogFragment" plus the code, for example "AlertDialogFragment0" for
        // the progress dialog, so dismissAlert(0) finds that same dialog.
        String code = "AlertDialogFragment" + alertCode;

        // A dialog whose code is already showing is not shown a second time, and codes other than
        // 0 and 1 show nothing.
        if (isFragmentAbsent(code))
        {
            AlertDialogFragment df = null;
            FragmentManager fm = this.getFragmentManager();

            switch (alertCode)
            {
            case 0:
                df = AlertDialogFragment.newProgressDialog(title, message, null);
                break;
            case 1:
                df = AlertDialogFragment.newConfirmDialog(title, message, button, null);
                break;
            }

            if (df != null)
            {
                df.show(fm, code);
            }
        }
    }

    private boolean isFragmentAbsent(String alertTag)
    {
        FragmentManager fm = this.getFragmentManager();
        return fm.findFragmentByTag(alertTag) == null;
    }

    final void dismissAlert(int alertCode)
    {
        FragmentManager fm = this.getFragmentManager();
        DialogFragment df = (DialogFragment) fm
                .findFragmentByTag("AlertDialogFragment" + alertCode);

        if (df != null)
        {
            df.dismiss();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The receiver object is created only once, and onDestroy unregisters it.
        if (this.receiver == null)
        {
            this.receiver = new SignInReceiver(this);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_SIGNIN");
        this.getActivity().registerReceiver(this.receiver, filter, AppApplication.BROADCAST_PERMISSION, null);
        View v = this.getView();
        v.findViewById(R.id.button_signin).setOnClickListener(this);

        // Only service 0 gets the focus listener that fills in a default user name.
        if (this.service == 0)
        {
            v.findViewById(R.id.editText_username).setOnFocusChangeListener(this);
        }
    }

    @Override
    public void onClick(View v)
    {
        EditText etUserName = (EditText) this.getView().findViewById(R.id.editText_username);
        String user = etUserName.getText().toString();

        // The checks run in order (empty user name, empty password, then no network), and each
        // failure stops with a short toast. The request is sent only when all checks pass.
        if (user.length() == 0)
        {
            Toast.makeText(this.getActivity(), R.string.user_none, Toast.LENGTH_SHORT).show();
        }
        else
        {
            EditText etPwd = (EditText) this.getView().findViewById(R.id.editText_password);
            String pwd = etPwd.getText().toString();

            if (pwd.length() == 0)
            {
                Toast.makeText(this.getActivity(), R.string.pass_none, Toast.LENGTH_SHORT).show();
            }
            else if (!DeviceUtils.isNetworkAvailable(this.getActivity()))
            {
                Toast.makeText(this.getActivity(), R.string.no_network, Toast.LENGTH_SHORT).show();
            }
            else
            {
                // The progress dialog stays up until SignInReceiver gets the ACTION_SIGNIN reply
                // and dismisses code 0.
                this.showAlert((byte) 0, null, this.getString(R.string.sign_in),
                        null);
                Bundle bundle = new Bundle();
                // AUTO is sent as false for sign-ins started from this form, and the same bundle
                // carries the account type, name and password to the service.
                bundle.putBoolean("AUTO", false);
                bundle.putInt("SERVICE", this.service);
                bundle.putString("USER", user);
                bundle.putString("PASS", pwd);
                Intent i = new Intent(this.getActivity().getApplicationContext(),
                        SmackBackService.class);
                i.setAction("ACTION_SIGNIN");
                i.putExtras(bundle);
                this.getActivity().startService(i);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.service = this.getArguments().getInt("SERVICE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.signin_input, container, false);

        if (this.service == 1)
        {
            ((ImageView) v.findViewById(R.id.imageView_logo))
                    .setImageResource(R.drawable.banner_facebook);
            ((TextView) v.findViewById(R.id.textView_userName)).setText(R.string.facebook_username);
            ((EditText) v.findViewById(R.id.editText_username)).setHint(R.string.facebook_hint);
        }

        return v;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Unregistering only when the receiver exists pairs with its registration in
        // onActivityCreated.
        if (this.receiver != null)
        {
            this.getActivity().unregisterReceiver(this.receiver);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        EditText etUserName = ((EditText) v);
        String user = etUserName.getText().toString();

        // The default name is filled in only when the field gains focus while it is empty, so text
        // already typed is never replaced.
        if (hasFocus && user.length() == 0)
        {
            // The cursor reset is posted to this thread's looper, so it runs after this focus
            // callback returns rather than inside it.
            etUserName.setText(this.getString(R.string.default_account));
            (new Handler()).post(new CursorResetRunnable(this, etUserName));
        }
    }
}
