/*
 * Shows one contact's details (custom name, name, account, status, presence mode and avatar) from
 * a String array passed in the fragment arguments. It also lets the user rename the contact or
 * open a chat with it. onCreate reads the arguments, onCreateView finds the views, and
 * onActivityCreated wires the buttons, fills the views through bindContact and registers a
 * ContactInfoReceiver. That receiver calls back into bindContact, or pops the fragment, when
 * presence or photo broadcasts arrive. The contact array is shared with the receiver, which may
 * replace it, and with the rename dialog, which writes its slot 6; the receiver stays registered
 * until onDestroy.
 */
package arki.freddy.myanmartalkrevolution.contacts;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import arki.freddy.myanmartalkrevolution.AppApplication;
import arki.freddy.myanmartalkrevolution.ChatActivity;
import arki.freddy.myanmartalkrevolution.R;
import arki.freddy.myanmartalkrevolution.utility.bitmapfun.BitmapCache;
import arki.freddy.myanmartalkrevolution.utility.database.DatabaseHelper;
import arki.freddy.myanmartalkrevolution.utility.b.BitmapLoader;
import arki.freddy.myanmartalkrevolution.view.AlertDialogFragment;
import arki.freddy.myanmartalkrevolution.view.DialogResultListener;

public class ContactInfoFragment extends Fragment implements View.OnClickListener,
        DialogResultListener {

    private AppApplication app;

    /**
     * Account the contact belongs to; the receiver ignores broadcasts whose RESPONSE_USER_ID
     * differs from it.
     */
    String userId;
    
    /**
     * Contact fields by position: 0 row id, 1 account (also the avatar file name), 2 name, 3 mode,
     * 4 status, 6 custom name or null, and 7, which the receiver reads as a removal flag.
     * Package-private so ContactInfoReceiver can swap in a newer array.
     */
    String[] contact;
    /**
     * Service type from the arguments; value 1 hides the account line in onCreateView.
     */
    private int service;

    private ImageView photo;
    private ImageView modeIcon;
    private TextView nameText;
    private TextView statusText;
    private TextView customNameText;
    private TextView accountText;

    private ContactInfoReceiver receiver;
    
    /**
     * Set by the receiver when the contact is removed while this fragment is not resumed; onResume
     * then pops it.
     */
    boolean popOnResume = false;

    /**
     * Packs the values into the arguments bundle under the keys onCreate reads back, so they
     * survive the fragment being re-created.
     */
    public static ContactInfoFragment newInstance(String userId,
            String[] contact, int service) {
        Bundle bundle = new Bundle();
        bundle.putString("USER_ID", userId);
        bundle.putStringArray("CONTACT", contact);
        bundle.putInt("SERVICE", service);

        ContactInfoFragment fragment = new ContactInfoFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
    
    /**
     * Copies the contact array into the views, so onCreateView must already have set the view
     * fields. The receiver calls it again whenever the contact or its photo changes.
     */
    @TargetApi(Build.VERSION_CODES.DONUT)
    final void bindContact() {
        // name
        customNameText.setText(contact[6]);
        nameText.setText(contact[2]);

        // account
        accountText.setText(contact[1]);

        // status
        statusText.setText(contact[4]);

        // mode
        switch (Integer.parseInt(contact[3])) {
            case 0:
                modeIcon.setImageResource(R.drawable.info_status_green);
                break;
            case 1:
                modeIcon.setImageResource(R.drawable.info_status_gray);
                break;
            case 2:
                modeIcon.setImageResource(R.drawable.info_status_orange);
                break;
            case 3:
                modeIcon.setImageResource(R.drawable.info_status_red);
                break;
        }

        // photo
        BitmapDrawable drawable = BitmapCache
                .getBitmapFromMemCache(app.getAvatarFolder() + contact[1]);

        if (drawable == null) {
            Bitmap bitmap = BitmapLoader.loadBitmap(getActivity(),
                    app.getAvatarFolder() + contact[1],
                    false);
            if (bitmap != null) {
                drawable = new BitmapDrawable(getResources(), bitmap);
                BitmapCache.addBitmapToMemCache(
                        app.getAvatarFolder() + contact[1], drawable);
            }
        }

        // With neither a loaded file nor a cache entry, the default thumbnail is shown.
        if (drawable == null)
            photo.setImageResource(R.drawable.person_thumbnail);
        else
            photo.setImageDrawable(drawable);
    }

    /**
     * Shows the dialog only if none with the same tag ("AlertDialogFragment" plus id) is already
     * attached, so repeated taps do not stack copies. Only id 2, the rename prompt, builds a
     * dialog; other ids show nothing. Results come back through onDialogResult.
     */
    private void showAlertDialog(byte id, String title, String content,
            String positiveButton, String negativeButton) {
        if (isDialogAbsent("AlertDialogFragment" + id)) {
            FragmentManager fm = getFragmentManager();
            AlertDialogFragment fragment = null;

            switch (id) {
                case 2:
                    fragment = AlertDialogFragment.newMessageDialog(title,
                            content, positiveButton, negativeButton);
                    break;
            }

            if (fragment != null) {
                fragment.setListener(this);
                fragment.show(fm, "AlertDialogFragment" + id);
            }
        }
    }

    private boolean isDialogAbsent(String tag) {
        return getFragmentManager().findFragmentByTag(tag) == null;
    }

    @Override
    public void onDialogResult(int requestCode, int resultCode, String[] data) {
        switch (resultCode) {
            case DialogInterface.BUTTON_POSITIVE:
                contact[6] = data[0].length() == 0
                        ? null
                        : data[0];
                // update db
                DatabaseHelper db = new DatabaseHelper(getActivity());
                // Writes the custom name to the contacts table row whose id equals contact[0].
                db.updateRowWhere("contacts",
                        "custom_name", contact[6],
                        "id", contact[0]);

                // refresh
                Bundle bundle = new Bundle();
                bundle.putString("RESPONSE_USER_ID", userId);
                bundle.putStringArray("RESPONSE_DATA", contact);

                Intent intent = new Intent();
                intent.setAction("ACTION_PRESENCE");
                intent.setPackage(getActivity().getPackageName());
                intent.putExtras(bundle);

                getActivity().sendBroadcast(intent);

                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();

        view.findViewById(R.id.button_back).setOnClickListener(this);
        view.findViewById(R.id.button_edit).setOnClickListener(this);
        view.findViewById(R.id.button_call).setOnClickListener(this);
        view.findViewById(R.id.button_sendMessage).setOnClickListener(this);
        
        // Fills the views now that they exist, before the receiver is registered and can call
        // bindContact.
        bindContact();
        
        // marquee effect
        customNameText.setSelected(true);
        nameText.setSelected(true);
        accountText.setSelected(true);
        statusText.setSelected(true);
        
        // handle presence and photo changes
        if (receiver == null)
            receiver = new ContactInfoReceiver(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_PRESENCE");
        filter.addAction("ACTION_PHOTO");

        // Only broadcasters holding AppApplication.BROADCAST_PERMISSION get their intents
        // delivered to this receiver.
        getActivity().registerReceiver(receiver, filter, AppApplication.BROADCAST_PERMISSION, null);
    }

    @Override
    public void onClick(View v) {
        // Back pops this fragment, and edit opens the rename dialog prefilled with the current
        // custom name. Send message starts ChatActivity with the same user id and contact array;
        // FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing ChatActivity instance.
        switch (v.getId()) {
            case R.id.button_back:
                getFragmentManager().popBackStack();
                break;
            case R.id.button_edit:
                showAlertDialog((byte) 2,
                        getString(R.string.customize_name), contact[6],
                        getString(R.string.confirm),
                        getString(R.string.cancel));
                break;
            case R.id.button_sendMessage:
                Bundle extras = new Bundle();
                extras.putString("USER_ID", userId);
                extras.putStringArray("CONTACT", contact);

                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(getActivity(), ChatActivity.class);
                intent.putExtras(extras);

                startActivity(intent);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        userId = bundle.getString("USER_ID");
        contact = bundle.getStringArray("CONTACT");
        service = bundle.getInt("SERVICE");

        // The application object supplies the shared typeface and the avatar folder that
        // bindContact uses.
        app = (AppApplication) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.info,
                container, false);

        customNameText = (TextView) view
                .findViewById(R.id.textView_customName);
        nameText = (TextView) view.findViewById(R.id.textView_name);
        accountText = (TextView) view
                .findViewById(R.id.textView_account);
        statusText = (TextView) view
                .findViewById(R.id.textView_status);
        modeIcon = (ImageView) view.findViewById(R.id.imageView_mode);
        photo = (ImageView) view.findViewById(R.id.imageView_photo);

        // setup view
        customNameText.setTypeface(app.getTypeface());
        nameText.setTypeface(app.getTypeface());
        statusText.setTypeface(app.getTypeface());

        // Service 1 hides the account line but keeps its space, since an INVISIBLE view still
        // takes part in layout.
        switch (service) {
            case 1:
                accountText.setVisibility(View.INVISIBLE);
                break;
        }
        
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters only if onActivityCreated created and registered the receiver.
        if (receiver != null)
            getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Carries out a removal that the receiver deferred while the fragment was not resumed.
        if (popOnResume)
            getFragmentManager().popBackStack();
    }
}
