/*
 * Lets the user pick one presence mode for all accounts. A tap on one of four rows stores that
 * row's code in the "user" table's presence_mode column, starts SmackBackService with
 * ACTION_SET_ALL_PRESENCE and leaves the screen. The back button leaves without changing anything.
 */
package arki.freddy.myanmartalkrevolution.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import arki.freddy.myanmartalkrevolution.R;
import arki.freddy.myanmartalkrevolution.service.SmackBackService;
import arki.freddy.myanmartalkrevolution.utility.database.DatabaseHelper;

public class AllStatusFragment extends Fragment implements View.OnClickListener
{
    public static AllStatusFragment newInstance()
    {
        return new AllStatusFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        View view = getView();

        // Only these five views get this listener, so onClick always sees one of their ids and
        // mode is never null at the update.
        view.findViewById(R.id.button_back).setOnClickListener(this);
        view.findViewById(R.id.linearLayout_online).setOnClickListener(this);
        view.findViewById(R.id.linearLayout_offline).setOnClickListener(this);
        view.findViewById(R.id.linearLayout_away).setOnClickListener(this);
        view.findViewById(R.id.linearLayout_busy).setOnClickListener(this);
    }

    @Override
    public void onClick(View button)
    {
        String mode = null;
        switch (button.getId())
        {
            // Returns before the database write and the service start.
            case R.id.button_back:
                getFragmentManager().popBackStack();
                return;

            // Codes stored per row: online "0", offline "1", away "2", busy "3".
            case R.id.linearLayout_online:
                mode = "0";
                break;

            case R.id.linearLayout_offline:
                mode = "1";
                break;

            case R.id.linearLayout_away:
                mode = "2";
                break;

            case R.id.linearLayout_busy:
                mode = "3";
                break;
        }

        // The mode is stored before the service is started; the service intent carries no mode, so
        // the stored value is the only way it is passed on.
        new DatabaseHelper(getActivity()).updateRow("user", "presence_mode", mode);

        // Start service to set all accounts presence mode.
        Intent service = new Intent(getActivity(), SmackBackService.class);
        service.setAction("ACTION_SET_ALL_PRESENCE");
        getActivity().startService(service);

        // Pops back to the screen that added this fragment, as the back button does.
        getFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.settings_all_status, container, false);
    }
}
