/*
 * Builds six kinds of dialog from one fragment class and sends the user's choice back to a caller.
 * Each static factory stores a TYPE byte and the dialog's texts in the arguments bundle. onCreate
 * copies the byte into a field, and onCreateDialog switches on that field to build a progress,
 * confirm, edit-message, account, input or image dialog. Button presses and cancels go to the
 * DialogResultListener set by the caller, along with the type code and any text collected. The
 * listener and the upload-task reference are plain fields, not arguments, so a fragment rebuilt
 * from its arguments starts without them.
 */
package arki.freddy.myanmartalkrevolution.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import arki.freddy.myanmartalkrevolution.AppApplication;
import arki.freddy.myanmartalkrevolution.R;
import arki.freddy.myanmartalkrevolution.utility.c.UploadTask;
import arki.freddy.myanmartalkrevolution.utility.database.DatabaseHelper;

import java.lang.ref.WeakReference;

/**
 * Acts as the click listener for two kinds of button: the dialog's own buttons, and the confirm
 * and cancel buttons inside the account layout used by type 3.
 */
public class AlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener, View.OnClickListener {
    /**
     * The type code 0–5 taken from the arguments, and the first value passed to every listener
     * callback so that one listener can tell dialogs apart.
     */
    private byte type;
    private DialogResultListener listener;
    /**
     * Held weakly so that this dialog does not keep the UploadTask alive.
     */
    private WeakReference<UploadTask> target;

    /**
     * Type 3: the dialog shows the account and password given here, and the service number chooses
     * how the username field behaves.
     */
    public static AlertDialogFragment newAccountDialog(int service, String account, String pass) {
        Bundle args = new Bundle();
        args.putByte("TYPE", (byte) 3);
        args.putInt("SERVICE", service);
        args.putString("ACCOUNT", account);
        args.putString("PASSWORD", pass);
        return createWithArguments(args);
    }

    /**
     * Values go into arguments rather than constructor parameters because the framework recreates
     * fragments through the no-argument constructor and gives the saved arguments back.
     */
    private static AlertDialogFragment createWithArguments(Bundle args) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Type 5 shows the given drawable resource in an ImageView. No MESSAGE key is stored, so the
     * button callback receives an array holding null.
     */
    public static AlertDialogFragment newResourceDialog(String title, int resource, String positive, String negative) {
        Bundle args = new Bundle();
        args.putByte("TYPE", (byte) 5);
        args.putString("TITLE", title);
        args.putInt("RESOURCE", resource);
        args.putString("POSITIVE", positive);
        args.putString("NEGATIVE", negative);
        return createWithArguments(args);
    }

    /**
     * Type 4: a one-line field filled with the default_account string, with the cursor at the
     * start. The result is the typed text.
     */
    public static AlertDialogFragment newInputDialog(String title, String positive,
                                                     String negative) {
        Bundle args = new Bundle();
        args.putByte("TYPE", (byte) 4);
        args.putString("TITLE", title);
        args.putString("POSITIVE", positive);
        args.putString("NEGATIVE", negative);
        return createWithArguments(args);
    }

    /**
     * Type 2: a one-line field filled with the message, with the cursor at the end. The result is
     * the edited text.
     */
    public static AlertDialogFragment newMessageDialog(String title, String message,
                                                       String positive, String negative) {
        Bundle args = new Bundle();
        args.putByte("TYPE", (byte) 2);
        args.putString("TITLE", title);
        args.putString("MESSAGE", message);
        args.putString("POSITIVE", positive);
        args.putString("NEGATIVE", negative);
        return createWithArguments(args);
    }

    /**
     * Type 0: a spinner that neither the back key nor an outside touch can dismiss. Only its
     * negative button ends it, and that button sends the message through onClick.
     */
    public static AlertDialogFragment newProgressDialog(String title, String msg, String cancel) {
        Bundle args = new Bundle();
        args.putByte("TYPE", (byte) 0);
        args.putString("TITLE", title);
        args.putString("MESSAGE", msg);
        args.putString("NEGATIVE", cancel);
        return createWithArguments(args);
    }

    /**
     * Type 1 is the only type whose cancellation by the back key is passed on, through onCancel.
     */
    public static AlertDialogFragment newConfirmDialog(String title, String msg, String positive,
                                                       String negative) {
        Bundle args = new Bundle();
        args.putByte("TYPE", (byte) 1);
        args.putString("TITLE", title);
        args.putString("MESSAGE", msg);
        args.putString("POSITIVE", positive);
        args.putString("NEGATIVE", negative);
        return createWithArguments(args);
    }

    public UploadTask getTarget() {
        // Returns null when no target was ever set or when the task has already been garbage
        // collected.
        return target == null ? null : target.get();
    }

    public void setTarget(UploadTask target) {
        this.target = new WeakReference<UploadTask>(target);
    }

    public void setListener(DialogResultListener listener) {
        this.listener = listener;
    }

    /**
     * Lets code outside the dialog report a path as a positive result under this dialog's type,
     * without a button press. It does not dismiss the dialog.
     */
    public void reportResult(String path) {
        if (listener != null)
            listener.onDialogResult(type, DialogInterface.BUTTON_POSITIVE, new String[]{path});
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancels of every other type go unreported. Type 0 cannot be cancelled at all.
        if (type == 1 && listener != null)
            listener.onDialogResult(type, DialogInterface.BUTTON_NEGATIVE, null);
    }

    /**
     * Shared by the buttons of every AlertDialog and ProgressDialog built here. which is
     * BUTTON_POSITIVE or BUTTON_NEGATIVE, and the values depend on the type: for type 2 with "abc"
     * typed, the listener gets (2, which, {"abc"}). The dialog is dismissed even when no listener
     * is set.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (listener != null) {
            String[] values;
            switch (type) {
                case 2:
                    // Finds the field by android.R.id.edit, the id that onCreateDialog gives the
                    // input.
                    values = new String[]{
                            ((EditText) getDialog().findViewById(android.R.id.edit)).getText().toString()
                    };
                    break;
                case 3:
                    Dialog d = getDialog();
                    int service = getArguments().getInt("SERVICE");
                    String account = ((EditText) d.findViewById(R.id.editText_username)).getText().toString();
                    String pass = ((EditText) d.findViewById(R.id.editText_password)).getText().toString();
                    values = new String[]{String.valueOf(service), account, pass};
                    break;
                case 4:
                    values = new String[]{
                            ((EditText) getDialog().findViewById(android.R.id.edit)).getText().toString()
                    };
                    break;
                // Types 0, 1 and 5 return the MESSAGE argument. Type 5 never stores one, so its
                // array holds null.
                default:
                    values = new String[]{
                            getArguments().getString("MESSAGE")
                    };
                    break;
            }
            listener.onDialogResult(type, which, values);
        }
        dismiss();
    }

    /**
     * Buttons inside a custom layout do not close the dialog themselves, so each accepted path
     * calls dismiss. Checks run in order: empty account, account already stored for this service,
     * then empty password. Each failure shows a toast and leaves the dialog open so the user can
     * correct it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_comfirm:
                Dialog d = getDialog();
                String account = ((EditText) d.findViewById(R.id.editText_username)).getText().toString();
                if (account.length() == 0) {
                    Toast.makeText(getActivity(), R.string.user_none, Toast.LENGTH_SHORT).show();
                    return;
                }
                // A string because queryWhere compares string values. It is also the first result
                // element, so service 1 gives {"1", account, pass}.
                String service = String.valueOf(getArguments().getInt("SERVICE"));
                DatabaseHelper helper = new DatabaseHelper(getActivity());
                // Looks for user rows matching both the account and the service. A null or empty
                // result means the account is new.
                String[][] list = helper.queryWhere("user", new String[]{
                        "account", "service"
                }, new String[]{account, service});
                if (list != null && list.length > 0) {
                    Toast.makeText(getActivity(), R.string.account_exists, Toast.LENGTH_SHORT).show();
                    return;
                }
                String pass = ((EditText) d.findViewById(R.id.editText_password)).getText().toString();
                if (pass.length() == 0) {
                    Toast.makeText(getActivity(), R.string.pass_none, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (listener != null)
                    listener.onDialogResult(type, DialogInterface.BUTTON_POSITIVE, new
                            String[]{service, account, pass});
                dismiss();
                break;
            case R.id.button_cancel:
                if (listener != null)
                    listener.onDialogResult(type, DialogInterface.BUTTON_NEGATIVE, null);
                dismiss();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onCreateDialog, which switches on type. getArguments is used without a
        // null check, so the fragment has to come from one of the factories.
        type = getArguments().getByte("TYPE");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog;
        Bundle args = getArguments();
        switch (type) {
            case 4:
                EditText input = new EditText(getActivity());
                input.setId(android.R.id.edit);
                // Casts the application to AppApplication to apply its shared typeface.
                input.setTypeface(((AppApplication) getActivity().getApplication()).
                        getTypeface());
                input.setLines(1);
                input.setMaxLines(1);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setText(getString(R.string.default_account));
                // Places the cursor before the default text.
                input.setSelection(0);
                dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(args.getString("TITLE")).setView(input)
                        .setPositiveButton(args.getString("POSITIVE"), this)
                        .setNegativeButton(args.getString("NEGATIVE"), this).create();
                break;
            case 2:
                String old = args.getString("MESSAGE");
                input = new EditText(getActivity());
                input.setId(android.R.id.edit);
                input.setTypeface(((AppApplication) getActivity().getApplication()).
                        getTypeface());
                input.setLines(1);
                input.setMaxLines(1);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setText(old);
                // Guards the length call, because a message dialog may be created with a null
                // message.
                if (old != null) {
                    input.setSelection(old.length());
                }
                dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(args.getString("TITLE")).setView(input)
                        .setPositiveButton(args.getString("POSITIVE"), this)
                        .setNegativeButton(args.getString("NEGATIVE"), this).create();
                break;
            case 3:
                int service = args.getInt("SERVICE");
                View view = ((LayoutInflater) getActivity().getSystemService(Context
                        .LAYOUT_INFLATER_SERVICE)).
                        inflate(R.layout.dialog_add_account, null);
                EditText password = (EditText) view.findViewById(R.id.editText_password);
                password.setText(args.getString("PASSWORD"));
                EditText username = (EditText) view.findViewById(R.id.editText_username);
                // Service 1 only shows a hint. Every other service gets a focus listener that
                // fills in the default account when the field is empty on focus.
                switch (service) {
                    case 1:
                        username.setHint(R.string.facebook_hint);
                        break;
                    default:
                        username.setOnFocusChangeListener(new DefaultAccountFocusListener(this));
                }
                // Filling the text does not fire the focus listener, so a prefilled account is
                // left as it is.
                username.setText(args.getString("ACCOUNT"));
                view.findViewById(R.id.button_cancel).setOnClickListener(this);
                view.findViewById(R.id.button_comfirm).setOnClickListener(this);
                // No builder buttons are set, so only the layout's confirm and cancel buttons,
                // handled by onClick(View), close this dialog.
                dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.sign_in).setView
                        (view).create();
                break;
            case 0:
                ProgressDialog progress = new ProgressDialog(getActivity());
                dialog = progress;
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progress.setTitle(args.getString("TITLE"));
                progress.setMessage(args.getString("MESSAGE"));
                progress.setButton(DialogInterface.BUTTON_NEGATIVE, args.getString("NEGATIVE"), this);
                progress.setCancelable(false);
                progress.setCanceledOnTouchOutside(false);
                // DialogFragment applies its own cancelable flag to its dialog, so the fragment
                // flag is set as well as the dialog's.
                setCancelable(false);
                break;
            case 1:
                dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(args.getString("TITLE"))
                        .setMessage(args.getString("MESSAGE"))
                        .setPositiveButton(args.getString("POSITIVE"), this)
                        .setNegativeButton(args.getString("NEGATIVE"), this).create();
                break;
            case 5:
                ImageView image = new ImageView(getActivity());
                image.setImageResource(args.getInt("RESOURCE"));
                dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(args.getString("TITLE")).setView(image)
                        .setPositiveButton(args.getString("POSITIVE"), this)
                        .setNegativeButton(args.getString("NEGATIVE"), this).create();
                break;
            default:
                // An unknown type falls back to the plain Dialog from DialogFragment, which has no
                // buttons wired here.
                dialog = super.onCreateDialog(savedInstanceState);
                break;
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
