/*
 * Shows one chat account and lets the user change it: the account name, its presence mode (online,
 * offline, away or busy), its free-text status message, and removing the account. onCreate reads
 * the arguments written by newInstance, and onActivityCreated wires the views and registers a
 * ConnectNotifyReceiver, which onDestroy unregisters. Each mode or status change is saved to the
 * local user table, mirrored into the fragment tagged TAG_SETTINGS, and sent to SmackBackService
 * as an intent carrying only the user id. The status edit and the removal both go through
 * AlertDialogFragment, whose button results come back through onDialogResult.
 */
package arki.freddy.myanmartalkrevolution.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import arki.freddy.myanmartalkrevolution.AppApplication;
import arki.freddy.myanmartalkrevolution.R;
import arki.freddy.myanmartalkrevolution.SignInActivity;
import arki.freddy.myanmartalkrevolution.service.SmackBackService;
import arki.freddy.myanmartalkrevolution.utility.database.DatabaseHelper;
import arki.freddy.myanmartalkrevolution.view.AlertDialogFragment;
import arki.freddy.myanmartalkrevolution.view.DialogResultListener;

public class AccountFragment extends Fragment implements View.OnClickListener, DialogResultListener {
    private String userId;
    private String account;
    /**
     * Presence mode as a numeric string: onClick writes "0" for online, "1" for offline, "2" for
     * away and "3" for busy. onActivityCreated parses it with Integer.parseInt, so a null or
     * non-numeric value throws there.
     */
    private String mode;
    private String status;
    /**
     * Service type. The value 1 hides the status, away and busy rows, leaving only online and
     * offline; any other value keeps those rows and wires away and busy.
     */
    private int service;

    /**
     * The one mode icon currently visible. onClick hides it and makes the newly picked icon take
     * its place.
     */
    private View statusIcon;
    /**
     * Package-visible so ConnectNotifyReceiver can change its text and visibility. It is assigned
     * in onActivityCreated before the receiver is registered.
     */
    TextView statusText;
    private ConnectNotifyReceiver notifyReceiver;

    /**
     * The argument keys must match the ones onCreate reads back. Passing values as arguments lets
     * them be restored when the framework re-creates the fragment.
     */
    public static AccountFragment newInstance(String userId, String account, String mode, String status, int service) {
        AccountFragment accountFragment = new AccountFragment();

        Bundle args = new Bundle();
        args.putString("USER_ID", userId);
        args.putString("ACCOUNT", account);
        args.putString("MODE", mode);
        args.putString("STATUS", status);
        args.putInt("SERVICE", service);
        accountFragment.setArguments(args);

        return accountFragment;
    }

    /**
     * Builds dialog type 1 (a confirm dialog) or type 2 (a message dialog whose first result
     * string is taken as the new status). Any other type shows nothing. The tag includes the type,
     * so while one dialog of a type is open, another tap on the same button does nothing.
     */
    private void showAlertDialog(byte dialogType, String title, String message, String positiveButton, String negativeButton) {
        if (isTagAvailable("AlertDialogFragment" + dialogType)) {
            AlertDialogFragment dialogFragment = null;
            FragmentManager fragmentManager = getFragmentManager();

            switch (dialogType) {
                case 1:
                    dialogFragment = AlertDialogFragment.newConfirmDialog(title, message, positiveButton, negativeButton);
                    break;

                case 2:
                    dialogFragment = AlertDialogFragment.newMessageDialog(title, message, positiveButton, negativeButton);
                    break;
            }

            if (dialogFragment != null) {
                dialogFragment.setListener(this);
                dialogFragment.show(fragmentManager, "AlertDialogFragment" + dialogType);
            }
        }
    }

    /**
     * True only when no fragment with this tag is currently attached to the fragment manager.
     */
    private boolean isTagAvailable(String tag) {
        return getFragmentManager().findFragmentByTag(tag) == null;
    }

    @Override
    public void onDialogResult(int requestCode, int resultCode, String[] data) {
        // Only positive-button results act; a cancel or any other result code leaves everything
        // unchanged.
        switch (resultCode) {
            case DialogInterface.BUTTON_POSITIVE:
                switch (requestCode) {
                    case 1:
                        // Request 1 removes the account: ask the service to drop it, delete its
                        // user row, then decide from the rows that remain.
                        Bundle bundle = new Bundle();
                        bundle.putString("USER_ID", userId);

                        Intent removeIntent = new Intent(getActivity(), SmackBackService.class);
                        removeIntent.setAction("ACTION_REMOVE");
                        removeIntent.putExtras(bundle);
                        getActivity().startService(removeIntent);

                        DatabaseHelper db = new DatabaseHelper(getActivity());
                        db.deleteWhereEquals("user", "id", userId);

                        // The query runs after the delete, so a null or empty result means the
                        // account just removed was the last one.
                        String accounts[][] = db.queryAll("user");

                        if (accounts == null || accounts.length == 0) {
                            // With no accounts left, the background service is stopped. Sign-in is
                            // then opened with CLEAR_TOP and SINGLE_TOP, so an existing
                            // SignInActivity in the task is brought forward instead of stacked,
                            // and the host activity finishes.
                            Intent smackService = new Intent(getActivity(), SmackBackService.class);
                            getActivity().stopService(smackService);

                            Intent intent = new Intent();
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.setClass(getActivity(), SignInActivity.class);
                            startActivity(intent);
                            getActivity().finish();
                        } else {
                            // Other accounts remain, so the settings list gets the removal (first
                            // argument true, null mode and status) and the contacts list drops the
                            // account. Then this screen is popped off the back stack.
                            FragmentManager fragmentManager = getFragmentManager();

                            Fragment settingsFragment = fragmentManager.findFragmentByTag("TAG_SETTINGS");
                            if (settingsFragment != null) {
                                ((SettingsFragment) settingsFragment).updateAccountStatus(true, userId, null, null, this.service);
                            }

                            Fragment contactsFragment = fragmentManager.findFragmentByTag("TAG_CONTACTS");
                            if (contactsFragment != null) {
                                ((arki.freddy.myanmartalkrevolution.contacts.AccountFragment) contactsFragment).removeAccount(userId, account, String.valueOf(this.service));
                            }

                            fragmentManager.popBackStack();
                        }
                        break;

                    case 2:
                        // Request 2 acts only when the status really changes. A null status
                        // accepts any non-empty text. For example, status "Hi" with input "Hi"
                        // does nothing, while status "Hi" with input "Bye" saves "Bye".
                        if ((status == null && data[0].length() > 0) || (status != null && !status.equals(data[0]))) {
                            status = data[0];
                            Button button_status = (Button) getView().findViewById(R.id.button_status);
                            button_status.setText(status);

                            DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
                            dbHelper.updateRowWhere("user", "presence_status", status, "id", userId);

                            Fragment settingsFragment = getFragmentManager().findFragmentByTag("TAG_SETTINGS");
                            if (settingsFragment != null) {
                                ((SettingsFragment) settingsFragment).updateAccountStatus(false, userId, mode, status, this.service);
                            }

                            bundle = new Bundle();
                            bundle.putString("USER_ID", userId);

                            // The intent carries only the user id; the new status has already been
                            // stored in the user row above.
                            Intent presenceIntent = new Intent(getActivity(), SmackBackService.class);
                            presenceIntent.setAction("ACTION_SET_PRESENCE");
                            presenceIntent.putExtras(bundle);
                            getActivity().startService(presenceIntent);
                        }
                        break;
                }
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The view is looked up here instead of in onCreateView because getView is already set by
        // this point in the lifecycle.
        View view = getView();
        TextView textView_account = (TextView) view.findViewById(R.id.textView_account);
        textView_account.setText(account);

        statusText = (TextView) view.findViewById(R.id.textView_notify);
        Button button_status = (Button) view.findViewById(R.id.button_status);
        button_status.setText(status);
        button_status.setOnClickListener(this);

        // Service 1 gets only the online and offline icons and hides the other rows. Otherwise all
        // four modes are shown: mode 1 shows offline with the notice text, 2 shows away, 3 shows
        // busy, and 0 or any other number shows online.
        switch (service) {
            case 1:
                switch (Integer.parseInt(mode)) {
                    case 1:
                        statusIcon = view.findViewById(R.id.imageView_offline);
                        statusText.setVisibility(View.VISIBLE);
                        break;

                    default:
                        statusIcon = view.findViewById(R.id.imageView_online);
                        statusText.setVisibility(View.GONE);
                        break;
                }

                view.findViewById(R.id.linearLayout_status).setVisibility(View.GONE);
                view.findViewById(R.id.linearLayout_away).setVisibility(View.GONE);
                view.findViewById(R.id.linearLayout_busy).setVisibility(View.GONE);
                break;

            default:
                switch (Integer.parseInt(mode)) {
                    case 1:
                        statusIcon = view.findViewById(R.id.imageView_offline);
                        statusText.setVisibility(View.VISIBLE);
                        break;

                    case 2:
                        statusIcon = view.findViewById(R.id.imageView_away);
                        statusText.setVisibility(View.GONE);
                        break;

                    case 3:
                        statusIcon = view.findViewById(R.id.imageView_busy);
                        statusText.setVisibility(View.GONE);
                        break;

                    default:
                        statusIcon = view.findViewById(R.id.imageView_online);
                        statusText.setVisibility(View.GONE);
                        break;
                }

                view.findViewById(R.id.linearLayout_away).setOnClickListener(this);
                view.findViewById(R.id.linearLayout_busy).setOnClickListener(this);
                break;
        }

        // The icon chosen for the current mode is made visible. onClick later swaps this reference
        // when the mode changes.
        statusIcon.setVisibility(View.VISIBLE);

        view.findViewById(R.id.button_back).setOnClickListener(this);
        view.findViewById(R.id.linearLayout_online).setOnClickListener(this);
        view.findViewById(R.id.linearLayout_offline).setOnClickListener(this);
        view.findViewById(R.id.button_remove).setOnClickListener(this);

        // The receiver is created once and reused. Registering it with
        // AppApplication.BROADCAST_PERMISSION means only broadcasts from senders holding that
        // permission are delivered.
        if (notifyReceiver == null) {
            notifyReceiver = new ConnectNotifyReceiver(this);
        }

        IntentFilter notifyFilter = new IntentFilter();
        notifyFilter.addAction("ACTION_CONNECT_NOTIFY");
        getActivity().registerReceiver(notifyReceiver, notifyFilter, AppApplication.BROADCAST_PERMISSION, null);
    }

    /**
     * Back and the two dialog buttons act right away. The four mode rows only record the chosen
     * code and its icon, and the shared block below applies them.
     */
    public void onClick(View view) {
        String selectedMode = null;
        View pickedIcon = null;

        switch (view.getId()) {
            case R.id.button_back:
                getFragmentManager().popBackStack();
                break;

            case R.id.button_status:
                showAlertDialog((byte) 2, getString(R.string.status), status, getString(R.string.confirm), getString(R.string.cancel));
                break;

            case R.id.linearLayout_online:
                selectedMode = "0";
                // The icon is searched inside the clicked row, so each mode icon must be a child
                // of its own row layout.
                pickedIcon = view.findViewById(R.id.imageView_online);
                break;

            case R.id.linearLayout_offline:
                selectedMode = "1";
                pickedIcon = view.findViewById(R.id.imageView_offline);
                break;

            case R.id.linearLayout_away:
                selectedMode = "2";
                pickedIcon = view.findViewById(R.id.imageView_away);
                break;

            case R.id.linearLayout_busy:
                selectedMode = "3";
                pickedIcon = view.findViewById(R.id.imageView_busy);
                break;

            case R.id.button_remove:
                showAlertDialog((byte) 1, getString(R.string.alert), getString(R.string.remove_account_confirm), getString(R.string.confirm), getString(R.string.cancel));
        }

        // Clicking the mode already in effect does nothing. For example, with mode "0", tapping
        // away sets "2", while tapping online again changes nothing.
        if (selectedMode != null && !selectedMode.equals(mode)) {
            mode = selectedMode;

            Fragment settingsFragment = getFragmentManager().findFragmentByTag("TAG_SETTINGS");
            if (settingsFragment != null) {
                ((SettingsFragment) settingsFragment).updateAccountStatus(false, userId, mode, status, service);
            }

            // Only one mode icon is visible at a time: the old icon is hidden and the picked one
            // becomes the tracked icon.
            statusIcon.setVisibility(View.GONE);
            pickedIcon.setVisibility(View.VISIBLE);
            statusIcon = pickedIcon;

            // The new mode is saved before the presence intent is sent; the intent itself carries
            // only the user id.
            DatabaseHelper db = new DatabaseHelper(getActivity());
            db.updateRowWhere("user", "presence_mode", selectedMode, "id", userId);

            Bundle bundle = new Bundle();
            bundle.putString("USER_ID", userId);

            Intent presenceIntent = new Intent(getActivity(), SmackBackService.class);
            presenceIntent.setAction("ACTION_SET_PRESENCE");
            presenceIntent.putExtras(bundle);
            getActivity().startService(presenceIntent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        // These keys match the ones newInstance writes, and every field is filled before
        // onActivityCreated uses them.
        userId = bundle.getString("USER_ID");
        account = bundle.getString("ACCOUNT");
        mode = bundle.getString("MODE");
        status = bundle.getString("STATUS");
        service = bundle.getInt("SERVICE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_account, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The receiver exists only if onActivityCreated ran, so the null check skips unregistering
        // when it never did.
        if (notifyReceiver != null) {
            getActivity().unregisterReceiver(notifyReceiver);
        }
    }
}
