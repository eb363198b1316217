/*
 * Main settings screen: it lists the stored accounts, showing service 1 in a single Facebook slot
 * and the others as inflated rows. It opens sub-screens by hiding itself and adding a fragment
 * with a back-stack entry. Adding an account runs from the account dialog to onDialogResult, which
 * saves the entered service, username and password, shows a progress dialog and starts
 * SmackBackService with ACTION_SIGNIN. AccountStatusReceiver answers with broadcasts and edits
 * this fragment's package-private fields, so those fields are state shared by the two classes.
 * updateAccountStatus lets callers remove an account's entry or update its tag.
 */
package arki.freddy.myanmartalkrevolution.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import arki.freddy.myanmartalkrevolution.AppApplication;
import arki.freddy.myanmartalkrevolution.R;
import arki.freddy.myanmartalkrevolution.service.SmackBackService;
import arki.freddy.myanmartalkrevolution.utility.database.DatabaseHelper;
import arki.freddy.myanmartalkrevolution.view.AlertDialogFragment;
import arki.freddy.myanmartalkrevolution.view.DialogResultListener;

public class SettingsFragment extends Fragment implements View.OnClickListener, DialogResultListener
{
    /**
     * Username, password and service of the sign-in in progress; set in onDialogResult and read by
     * the receiver when the result arrives.
     */
    String                  username;
    String                  password;
    int                     serviceId;
    /**
     * Default only; onCreate replaces it with the accounts_maximum resource before any view is
     * built.
     */
    int                     maxAccounts = 5;
    View                    addAccountButton;
    /**
     * Its tag holds the Facebook account's row, or null when there is none; that decides whether a
     * click adds an account or opens one.
     */
    View                    facebookView;
    /**
     * Shown in the Facebook slot when that account is signed out or disconnected, hidden
     * otherwise.
     */
    TextView                statusText;
    TextView                accountText;
    /**
     * Notice shown when every account is signed out.
     */
    TextView                notifyText;
    /**
     * Holds the normal account rows, each tagged with its row; new rows are inserted at
     * getChildCount() - 1, before the last child.
     */
    LinearLayout            accountsLayout;
    /**
     * Created once in onActivityCreated and kept. It is registered there for connection notices
     * and registered again with ACTION_SIGNIN added when a sign-in starts.
     */
    AccountStatusReceiver   statusReceiver;

    public static SettingsFragment newInstance()
    {
        return new SettingsFragment();
    }

    /**
     * The arguments mean different things per type: for 3, name is a service id parsed as an int,
     * and for 5, username is parsed as an int. Types other than 0, 1, 3 and 5 show nothing.
     */
    void showAlertDialog(byte type, String name, String username, String password, String presenceMode)
    {
        // Each type has its own tag; for example, type 3 gives "AlertDialogFragment3".
        // dismissAlertDialog builds the same tag from an int, so byte 0 and int 0 both map to
        // "AlertDialogFragment0".
        String tag = "AlertDialogFragment" + type;
        // A dialog of the same type that is still attached blocks a second one, so repeated taps
        // open only one.
        if (isDialogMissing(tag))
        {
            AlertDialogFragment dialog = null;

            FragmentManager fragmentManager = getFragmentManager();
            switch (type)
            {
                case 0:
                    dialog = AlertDialogFragment.newProgressDialog(name, username, null);
                    break;

                case 1:
                    dialog = AlertDialogFragment.newConfirmDialog(name, username, password, presenceMode);
                    break;

                case 3:
                    dialog = AlertDialogFragment.newAccountDialog(Integer.parseInt(name), username, password);
                    break;

                case 5:
                    dialog = AlertDialogFragment.newResourceDialog(name, Integer.parseInt(username), password, presenceMode);
                    break;
            }

            if (dialog != null)
            {
                // Routes the dialog's outcome to onDialogResult on this fragment.
                dialog.setListener(this);
                dialog.show(fragmentManager, tag);
            }
        }
    }

    void dismissAlertDialog(int type)
    {
        String tag = "AlertDialogFragment" + type;
        // Does nothing when no dialog with that tag is found.
        DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag(tag);
        if (dialog != null)
        {
            dialog.dismiss();
        }
    }

    private boolean isDialogMissing(String tag)
    {
        FragmentManager fragmentManager = getFragmentManager();
        return (fragmentManager.findFragmentByTag(tag) == null);
    }

    @Override
    public void onDialogResult(int requestCode, int which, String[] input)
    {
        switch (requestCode)
        {
            // Account dialog.
            case 3:
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // input holds service id, username and password in that order;
                        // Integer.parseInt throws NumberFormatException if the first is not a
                        // number.
                        serviceId = Integer.parseInt(input[0]);
                        username = input[1];
                        password = input[2];

                        // Show progress dialog to indicate signing in.
                        showAlertDialog((byte) 0, null, getString(R.string.sign_in), null, null);

                        // The receiver is unregistered and registered again with both actions so
                        // the sign-in result is delivered. This relies on onActivityCreated having
                        // registered it already, since unregistering an unknown receiver throws
                        // IllegalArgumentException.
                        IntentFilter filter = new IntentFilter();
                        filter.addAction("ACTION_SIGNIN");
                        filter.addAction("ACTION_CONNECT_NOTIFY");

                        getActivity().unregisterReceiver(statusReceiver);
                        // Only senders holding AppApplication.BROADCAST_PERMISSION can reach the
                        // receiver.
                        getActivity().registerReceiver(statusReceiver, filter, AppApplication.BROADCAST_PERMISSION, null);

                        Bundle extras = new Bundle();
                        // The service gets AUTO false plus the entered service id, username and
                        // password under SERVICE, USER and PASS.
                        extras.putBoolean("AUTO", false);
                        extras.putInt("SERVICE", serviceId);
                        extras.putString("USER", username);
                        extras.putString("PASS", password);

                        Intent service = new Intent(getActivity(), SmackBackService.class);
                        service.setAction("ACTION_SIGNIN");
                        service.putExtras(extras);
                        getActivity().startService(service);
                        break;

                    default:
                        break;
                }
                break;
        }
    }

    /**
     * serviceId 1 selects the Facebook slot, any other value the rows. With isSuccess the entry is
     * removed: the slot goes back to its add prompt, or the matching row is taken out and the add
     * button shown. Otherwise fields 3 and 4 of the tag take accountPresenceMode and accountType.
     */
    public void updateAccountStatus(boolean isSuccess, String accountUsername, String accountPresenceMode, String accountType, int serviceId)
    {
        switch (serviceId)
        {
            case 1:
                if (isSuccess)
                {
                    // Clear the Facebook account entry.
                    facebookView.setTag(null);
                    accountText.setText(R.string.add_facebook_account);
                    statusText.setVisibility(View.GONE);
                }
                else
                {
                    // Update user account information.
                    String[] account = (String[]) facebookView.getTag();
                    // Precondition: the Facebook tag holds an account row; the array is changed in
                    // place and stored back.
                    account[3] = accountPresenceMode;
                    account[4] = accountType;

                    // Update user account information into view.
                    facebookView.setTag(account);
                }
                break;

            default:
                // Update user account information into view.
                for (int i = 0 ; i < accountsLayout.getChildCount() ; i++)
                {
                    View accountView = accountsLayout.getChildAt(i);
                    String[] account = (String[]) accountView.getTag();
                    // Rows are matched by the tag's first field against accountUsername; untagged
                    // children are skipped, and the loop stops at the first match.
                    if (account != null && account[0].equals(accountUsername))
                    {
                        if (isSuccess)
                        {
                            // Remove the account entry.
                            accountsLayout.removeViewAt(i);
                            // The button is shown again without any check against maxAccounts.
                            addAccountButton.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            account[3] = accountPresenceMode;
                            account[4] = accountType;

                            // Update user account information into view.
                            accountView.setTag(account);
                        }
                        break;
                    }
                }
                break;
        }
    }

    public void scrollToTop()
    {
        ScrollView scrollView = (ScrollView) getView().findViewById(R.id.scrollView_settings);
        // FOCUS_UP scrolls the ScrollView to its top.
        scrollView.fullScroll(View.FOCUS_UP);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = getView();

        addAccountButton = view.findViewById(R.id.button_addAccount);
        addAccountButton.setOnClickListener(this);

        facebookView = view.findViewById(R.id.frameLayout_facebook);
        facebookView.setOnClickListener(this);

        accountText = (TextView) view.findViewById(R.id.textView_account);
        statusText = ((TextView) view.findViewById(R.id.textView_status));
        statusText.setVisibility(View.GONE);

        notifyText = (TextView) view.findViewById(R.id.textView_notify);

        view.findViewById(R.id.linearLayout_help).setOnClickListener(this);
        view.findViewById(R.id.button_setAllStatus).setOnClickListener(this);
        view.findViewById(R.id.button_advancedSettings).setOnClickListener(this);
        view.findViewById(R.id.button_aboutUs).setOnClickListener(this);

        accountsLayout = (LinearLayout) view.findViewById(R.id.linearLayout_accounts);

        // Show all user accounts.
        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
        // In each row, field 5 is the service, field 3 is "1" when signed out, field 1 is the
        // shown name and field 4 is the status text.
        String[][] userAccounts = dbHelper.queryAll("user");

        int accountCount = 0;
        // Stays true when there are no accounts, so an empty table shows the notice.
        boolean isAllSignedOut = true;

        for (int i = 0 ; i < userAccounts.length ; i++)
        {
            switch (Integer.parseInt(userAccounts[i][5]))
            {
                case 1:
                    facebookView.setTag(userAccounts[i]);
                    accountText.setText(userAccounts[i][1]);

                    // For Facebook only the visibility changes; the status text keeps whatever the
                    // layout holds.
                    if (userAccounts[i][3].equals("1"))
                    {
                        statusText.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        statusText.setVisibility(View.GONE);
                        isAllSignedOut = false;
                    }
                    break;

                default:
                    View accountItem = inflater.inflate(R.layout.settings_item_account, null);
                    accountItem.setTag(userAccounts[i]);
                    accountItem.setOnClickListener(this);
                    ((TextView) accountItem.findViewById(R.id.textView_account)).setText(userAccounts[i][1]);

                    TextView accountStatusText = ((TextView) accountItem.findViewById(R.id.textView_status));
                    if (userAccounts[i][3].equals("1"))
                    {
                        accountStatusText.setText(R.string.account_sign_out);
                        accountStatusText.setTextColor(Color.RED);
                    }
                    else
                    {
                        accountStatusText.setText(userAccounts[i][4]);
                        isAllSignedOut = false;
                    }

                    // accountCount counts only normal rows, so the Facebook account does not count
                    // against maxAccounts.
                    accountsLayout.addView(accountItem, accountsLayout.getChildCount() - 1);
                    accountCount++;
            }
        }

        // Hide add account button if there are enough number of accounts.
        if (accountCount >= maxAccounts)
        {
            // Example: with accounts_maximum 5 and five normal rows, the button starts hidden; the
            // receiver later compares the child count instead.
            addAccountButton.setVisibility(View.GONE);
        }

        // If all account have signed out, show notice text view.
        if (isAllSignedOut)
        {
            notifyText.setVisibility(View.VISIBLE);
        }
        else
        {
            notifyText.setVisibility(View.GONE);
        }

        // Register receiver for receiving account status broadcast.
        if (statusReceiver == null)
        {
            // Reusing one instance lets onDialogResult and onDestroy unregister the same receiver
            // that was registered here.
            statusReceiver = new AccountStatusReceiver(this);
        }

        // Only connection notices at first; ACTION_SIGNIN is added when a sign-in starts.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_CONNECT_NOTIFY");

        getActivity().registerReceiver(statusReceiver, filter, AppApplication.BROADCAST_PERMISSION, null);
    }

    /**
     * Each sub-screen opens the same way: hide the fragment tagged TAG_SETTINGS, add the new one
     * into frameLayout_content and push the transaction on the back stack, so Back pops it and
     * settings shows again.
     */
    @Override
    public void onClick(View viewItem)
    {
        switch (viewItem.getId())
        {
            case R.id.linearLayout_help:
                // Go to HelpFragment.
                HelpFragment helpFragment = HelpFragment.newInstance();
                FragmentManager helpManager = getFragmentManager();
                FragmentTransaction helpTransaction = helpManager.beginTransaction();
                helpTransaction.hide(helpManager.findFragmentByTag("TAG_SETTINGS"));
                helpTransaction.add(R.id.frameLayout_content, helpFragment, "TAG_HELP");
                helpTransaction.addToBackStack(null);
                helpTransaction.commit();
                break;

            // Normal accounts open the account dialog with service id "0"; the Facebook slot
            // passes "1".
            case R.id.button_addAccount:
                // Show dialogue to add new normal account.
                showAlertDialog((byte) 3, String.valueOf(0), null, null, null);
                break;

            case R.id.button_setAllStatus:
                // Go to AllStatusFragment.
                AllStatusFragment allStatusFragment = AllStatusFragment.newInstance();
                FragmentManager allStatusManager = getFragmentManager();
                FragmentTransaction allStatusTransaction = allStatusManager.beginTransaction();
                allStatusTransaction.hide(allStatusManager.findFragmentByTag("TAG_SETTINGS"));
                allStatusTransaction.add(R.id.frameLayout_content, allStatusFragment, "TAG_ALL_STATUS");
                allStatusTransaction.addToBackStack(null);
                allStatusTransaction.commit();
                break;

            case R.id.frameLayout_facebook:
                String[] facebookAccount = (String[]) facebookView.getTag();

                AccountFragment accountFragment;

                // If account tag is null, show dialog to add new account. Else, go to AccountFragment.
                if (facebookAccount == null)
                {
                    showAlertDialog((byte) 3, String.valueOf(1), null, null, null);
                }
                else
                {
                    // The AccountFragment gets the tag's id, name, sign-out flag and status text,
                    // plus the service parsed as an int.
                    accountFragment = AccountFragment.newInstance(facebookAccount[0], facebookAccount[1], facebookAccount[3], facebookAccount[4], Integer.parseInt(facebookAccount[5]));

                    FragmentManager facebookManager = getFragmentManager();
                    FragmentTransaction facebookTransaction = facebookManager.beginTransaction();
                    facebookTransaction.hide(facebookManager.findFragmentByTag("TAG_SETTINGS"));
                    facebookTransaction.add(R.id.frameLayout_content, accountFragment, "TAG_ACCOUNT");
                    facebookTransaction.addToBackStack(null);
                    facebookTransaction.commit();
                }
                break;

            case R.id.button_advancedSettings:
                // Go to AdvancedSettingsFragment.
                AdvancedSettingsFragment advancedSettingsFragment = AdvancedSettingsFragment.newInstance();
                FragmentManager advancedManager = getFragmentManager();
                FragmentTransaction advancedTransaction = advancedManager.beginTransaction();
                advancedTransaction.hide(advancedManager.findFragmentByTag("TAG_SETTINGS"));
                advancedTransaction.add(R.id.frameLayout_content, advancedSettingsFragment, "TAG_ADVANCED_SETTINGS");
                advancedTransaction.addToBackStack(null);
                advancedTransaction.commit();
                break;

            case R.id.button_aboutUs:
                // Go to AboutUsFragment.
                AboutUsFragment aboutUsFragment = AboutUsFragment.newInstance();
                FragmentManager aboutUsManager = getFragmentManager();
                FragmentTransaction aboutUsTransaction = aboutUsManager.beginTransaction();
                aboutUsTransaction.hide(aboutUsManager.findFragmentByTag("TAG_SETTINGS"));
                aboutUsTransaction.add(R.id.frameLayout_content, aboutUsFragment, "TAG_ABOUT_US");
                aboutUsTransaction.addToBackStack(null);
                aboutUsTransaction.commit();
                break;

            // Besides the listed ids, only account rows get this listener, so the default branch
            // treats the view's tag as an account row.
            default:
                // Go to AccountFragment.
                String[] account = (String[]) viewItem.getTag();

                AccountFragment accountItemFragment = AccountFragment.newInstance(account[0], account[1], account[3], account[4], Integer.parseInt(account[5]));

                FragmentManager accountItemManager = getFragmentManager();
                FragmentTransaction accountItemTransaction = accountItemManager.beginTransaction();
                accountItemTransaction.hide(accountItemManager.findFragmentByTag("TAG_SETTINGS"));
                accountItemTransaction.add(R.id.frameLayout_content, accountItemFragment, "TAG_ACCOUNT");
                accountItemTransaction.addToBackStack(null);
                accountItemTransaction.commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Runs before onActivityCreated, so the resource limit is in place when rows are counted.
        maxAccounts = getResources().getInteger(R.integer.accounts_maximum);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.settings, container, false);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Unregister account status receiver so that it doesn't leak.
        if (statusReceiver != null)
        {
            // statusReceiver is non-null only after onActivityCreated has created and registered
            // it.
            getActivity().unregisterReceiver(statusReceiver);
        }
    }
}
