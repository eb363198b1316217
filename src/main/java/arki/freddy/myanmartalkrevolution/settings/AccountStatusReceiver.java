/*
 * Turns sign-in and connection broadcasts into changes on the settings screen owned by a
 * SettingsFragment. The receiver reads and writes that fragment's package-private fields directly:
 * the account rows in accountsLayout, the single Facebook slot with its account and status text,
 * the all-signed-out notice and the add-account button. Each account view carries its database row
 * as a String[] tag. The receiver matches that tag by its first field against the broadcast's user
 * id, and reads it for the name, the sign-out flag, the status text and the service. A sign-in
 * result relies on the fragment's username and serviceId having been set before the broadcast
 * arrives, because the new row is looked up by them.
 */
package arki.freddy.myanmartalkrevolution.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import arki.freddy.myanmartalkrevolution.R;
import arki.freddy.myanmartalkrevolution.contacts.AccountFragment;
import arki.freddy.myanmartalkrevolution.utility.database.DatabaseHelper;

/**
 * Built by SettingsFragment with itself as the argument; that fragment registers and unregisters
 * it.
 */
class AccountStatusReceiver extends BroadcastReceiver
{
    /**
     * Every UI change goes through this fragment's fields; they are filled in its
     * onActivityCreated before the receiver is first registered there.
     */
    final SettingsFragment settingsFragment;

    AccountStatusReceiver(SettingsFragment fragment)
    {
        super();

        settingsFragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        int responseCode;

        // ACTION_SIGNIN reports the result of a sign-in this screen started; ACTION_CONNECT_NOTIFY
        // reports later status changes for any account, identified by user id.
        if (action.equals("ACTION_SIGNIN"))
        {
            // Dismiss progress dialog.
            settingsFragment.dismissAlertDialog(0);

            // A missing RESPONSE_DATA extra reads as 0 and so takes the success path; -3 means a
            // connection error and any other non-zero code a wrong id or password.
            responseCode = intent.getExtras().getInt("RESPONSE_DATA", 0);
            if (responseCode == 0)
            {
                // If account is connected successfully, show account's data.
                DatabaseHelper databaseHelper = new DatabaseHelper(context);
                // Looks up the new row by the account name and service the fragment stored before
                // starting sign-in, and uses only the first match. Field 1 is the shown name, 4
                // the status text, 0 the id and 5 the service.
                String[][] results = databaseHelper.queryWhere("user", 
                        new String[] { "account", "service" }, 
                        new String[] { settingsFragment.username, String.valueOf(settingsFragment.serviceId) });

                View accountItem;

                // Add new account and show it.
                switch (settingsFragment.serviceId)
                {
                    // User Facebook account.
                    case 1:
                        // Service 1 fills the single Facebook slot instead of adding a row; its
                        // tag now holds the row so later notifications can match it by id.
                        settingsFragment.accountText.setText(results[0][1]);
                        settingsFragment.statusText.setVisibility(View.GONE);
                        settingsFragment.facebookView.setTag(results[0]);
                        break;

                    // User Normal account.
                    default:
                        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        // Inflated without a parent; the layout parameters come from addView when
                        // it is attached below.
                        accountItem = inflater.inflate(R.layout.settings_item_account, null);

                        // With the fragment as listener, its onClick default branch opens the
                        // account from this row's tag.
                        accountItem.setOnClickListener(settingsFragment);

                        ((TextView) accountItem.findViewById(R.id.textView_account)).setText(results[0][1]);
                        ((TextView) (accountItem.findViewById(R.id.textView_status))).setText(results[0][4]);

                        accountItem.setTag(results[0]);

                        // Inserts before the layout's last child, so that child stays at the end,
                        // as in SettingsFragment's initial fill.
                        settingsFragment.accountsLayout.addView(accountItem, settingsFragment.accountsLayout.getChildCount() - 1);

                        // Hide add account button if there are enough number of accounts.
                        if (settingsFragment.accountsLayout.getChildCount() > settingsFragment.maxAccounts)
                        {
                            // The child count includes the trailing child. If one non-account
                            // child trails the rows and maxAccounts is 5, the button hides once
                            // the sixth child, the fifth account, is added.
                            settingsFragment.addAccountButton.setVisibility(View.GONE);
                        }
                }

                // If the contacts tab exists, show the added account there too.
                Fragment contactsFragment = settingsFragment.getFragmentManager().findFragmentByTag("TAG_CONTACTS");
                // The contacts tab is found by tag in the same fragment manager; when present it
                // is cast to AccountFragment and receives id, name and service.
                if (contactsFragment != null)
                {
                    ((AccountFragment)contactsFragment).addAccount(results[0][0], results[0][1], results[0][5]);
                }
            }
            else
            {
                // Error sign in account.
                String errorMessage;
                // Only -3 counts as a connection failure; every other non-zero code shows the
                // id/password message.
                if (responseCode == -3)
                {
                    errorMessage = context.getString(R.string.connect_error);
                }
                else
                {
                    errorMessage = context.getString(R.string.id_ps_error);
                }
                // After the toast, the account dialog (type 3) is reopened with the stored service
                // id, username and password so they can be corrected. showAlertDialog skips it if
                // a dialog with the same tag is still shown.
                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();

                // Show dialog to ask for edition.
                settingsFragment.showAlertDialog((byte) 3, 
                        String.valueOf(settingsFragment.serviceId), settingsFragment.username, 
                        settingsFragment.password, null);
            }
        }
        else if (action.equals("ACTION_CONNECT_NOTIFY"))
        {
            // A connection status message received.
            Bundle extras = intent.getExtras();
            // A missing RESPONSE_DATA defaults to -3, which matches no case, so the broadcast is
            // ignored.
            responseCode = extras.getInt("RESPONSE_DATA", -3);
            String id;
            View accountView;
            String[] accountData;
            // Codes 0 to 3 are connected, disconnected, signed out and restored. Each case scans
            // the normal rows, then the Facebook slot, for the tag whose first field equals
            // RESPONSE_USER_ID.
            switch (responseCode)
            {
                // Account connected.
                case 0:
                {
                    // Get user id.
                    id = extras.getString("RESPONSE_USER_ID");

                    // Find the account for this user id in all normal account choices.
                    for (int i = 0 ; i < settingsFragment.accountsLayout.getChildCount() ; i++)
                    {
                        accountView = settingsFragment.accountsLayout.getChildAt(i);

                        // Views without a tag are skipped, so the trailing child and any other
                        // untagged view never match.
                        accountData = (String[]) accountView.getTag();
                        if (accountData == null)
                        {
                            continue;
                        }

                        // Update the status of account from the tag.
                        if (accountData[0].equals(id))
                        {
                            // Load the account data again from the database.
                            DatabaseHelper databaseHelper = new DatabaseHelper(context);
                            // The row is read again by id, and the fresh array replaces the tag,
                            // so later reads see the status text as now stored.
                            String[] result = databaseHelper.queryWhere("user", 
                                    new String[] { "id" }, new String[] { accountData[0] })[0];
                            // Set the tag of changed account data.
                            accountView.setTag(result);

                            // Set the status text.
                            TextView textView = ((TextView) (accountView.findViewById(R.id.textView_status)));
                            textView.setText(result[4]);
                            // Black undoes the red set by the disconnected and signed-out cases.
                            textView.setTextColor(Color.BLACK);

                            break;
                        }
                    }

                    // The Facebook slot is checked even when a normal row matched, because the
                    // break above only leaves the loop. The notice below is hidden on any
                    // connection, even one matching no shown account.
                    accountData = (String[]) settingsFragment.facebookView.getTag();
                    if (accountData != null)
                    {
                        // If Facebook account is online, hide the status view.
                        if (accountData[0].equals(id))
                        {
                            DatabaseHelper databaseHelper = new DatabaseHelper(context);
                            String[][] result = databaseHelper.queryWhere("user", 
                                    new String[] { "id" }, new String[] { accountData[0] });

                            // Set the tag of changed account data.
                            settingsFragment.facebookView.setTag(result[0]);

                            settingsFragment.statusText.setVisibility(View.GONE);
                        }
                    }

                    // An account is connected, so hide notice text view.
                    settingsFragment.notifyText.setVisibility(View.GONE);

                    break;
                }

                // Account disconnected.
                case 1:
                {
                    // Get user id.
                    id = extras.getString("RESPONSE_USER_ID");

                    // Find disconnected account in all normal account choices.
                    for (int i = 0 ; i < settingsFragment.accountsLayout.getChildCount() ; i++)
                    {
                        accountView = settingsFragment.accountsLayout.getChildAt(i);

                        accountData = (String[]) accountView.getTag();
                        if (accountData == null)
                        {
                            continue;
                        }

                        if (accountData[0].equals(id))
                        {
                            // Set the status text.
                            TextView textView = ((TextView) (accountView.findViewById(R.id.textView_status)));
                            // Only text and color change; the tag and its sign-out flag stay as
                            // they were, so this case never shows the all-signed-out notice.
                            textView.setText(R.string.sign_in_now);
                            textView.setTextColor(Color.RED);

                            break;
                        }
                    }

                    accountData = (String[]) settingsFragment.facebookView.getTag();
                    if (accountData != null)
                    {
                        // If Facebook account is disconnected, show the status view.
                        if (accountData[0].equals(id))
                        {
                            // Set the status text.
                            settingsFragment.statusText.setText(R.string.sign_in_now);
                            settingsFragment.statusText.setVisibility(View.VISIBLE);
                        }
                    }

                    break;
                }

                // Account signed out.
                case 2:
                {
                    // Get user id.
                    id = extras.getString("RESPONSE_USER_ID");

                    // Starts true and is cleared by any tagged account whose field 3 is not "1";
                    // with no tagged accounts at all it stays true.
                    boolean isAllSignedOut = true;

                    // Find signed out account in all normal account choices.
                    for (int i = 0 ; i < settingsFragment.accountsLayout.getChildCount() ; i++)
                    {
                        accountView = settingsFragment.accountsLayout.getChildAt(i);

                        accountData = (String[]) accountView.getTag();
                        if (accountData == null)
                        {
                            continue;
                        }

                        // Unlike the other cases the loop does not break on a match, since every
                        // row must be visited to work out isAllSignedOut.
                        if (accountData[0].equals(id))
                        {
                            // Update the sign out flag of account in the tag.
                            accountData[3] = "1";
                            // The flag is written into the same array the tag already holds, then
                            // stored back.
                            accountView.setTag(accountData);

                            // Set the status text.
                            TextView textView = ((TextView) (accountView.findViewById(R.id.textView_status)));
                            textView.setText(R.string.account_sign_out);
                            textView.setTextColor(Color.RED);
                        }

                        // Any account that is still signed in keeps the notice hidden.
                        if (!accountData[3].equals("1"))
                        {
                            // Example: row A is already flagged "1" and row B is signed in. A
                            // sign-out for B flags B, so both read "1", and with no Facebook tag,
                            // or a flagged one, the notice is shown.
                            isAllSignedOut = false;
                        }
                    }

                    accountData = (String[]) settingsFragment.facebookView.getTag();
                    if (accountData != null)
                    {
                        if (accountData[0].equals(id))
                        {
                            // Update the sign out flag of Facebook account in the tag.
                            accountData[3] = "1";
                            settingsFragment.facebookView.setTag(accountData);

                            // Set the status text.
                            settingsFragment.statusText.setText(R.string.account_sign_out);
                            settingsFragment.statusText.setTextColor(Color.RED);
                            settingsFragment.statusText.setVisibility(View.VISIBLE);
                        }

                        if (!accountData[3].equals("1"))
                        {
                            isAllSignedOut = false;
                        }
                    }

                    // If every account is signed out, show notice text.
                    if (isAllSignedOut)
                    {
                        // The notice is only shown here; case 0 hides it when an account connects.
                        settingsFragment.notifyText.setVisibility(View.VISIBLE);
                        settingsFragment.notifyText.setText(R.string.all_account_sign_out);
                    }

                    break;
                }

                // Account status restored.
                case 3:
                {
                    // Restores the status text from the tag's field 4 without querying the
                    // database again.
                    id = extras.getString("RESPONSE_USER_ID");

                    // Find the account in all normal account choices.
                    for (int i = 0 ; i < settingsFragment.accountsLayout.getChildCount() ; i++)
                    {
                        accountView = settingsFragment.accountsLayout.getChildAt(i);

                        accountData = (String[]) accountView.getTag();
                        if (accountData == null)
                        {
                            continue;
                        }

                        if (accountData[0].equals(id))
                        {
                            // Set the status text.
                            TextView textView = ((TextView) (accountView.findViewById(R.id.textView_status)));
                            textView.setText(accountData[4]);
                            textView.setTextColor(Color.BLACK);

                            // Returns rather than breaks, so a match among the normal rows skips
                            // the Facebook check; only an id not found there reaches the slot.
                            return;
                        }
                    }

                    accountData = (String[]) settingsFragment.facebookView.getTag();
                    if (accountData != null)
                    {
                        // If it is the Facebook account, hide the status view.
                        if (accountData[0].equals(id))
                        {
                            settingsFragment.statusText.setVisibility(View.GONE);
                        }
                    }

                    break;
                }

                default:
                    break;
            }
        }
    }
}
