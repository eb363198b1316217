/*
 * Handles the sign-in service's ACTION_SIGNIN reply for the form by first closing the progress
 * dialog. On success it stores sound, vibration and font defaults and opens the home screen;
 * otherwise it shows a confirm dialog with the reason.
 */
package arki.freddy.myanmartalkrevolution;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import arki.freddy.myanmartalkrevolution.utility.SharedPrefs;

class SignInReceiver extends BroadcastReceiver
{
    final SignInFragment fragment;

    SignInReceiver(SignInFragment fragment)
    {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context ctx, Intent intent)
    {
        String action = intent.getAction();

        if (action.equals("ACTION_SIGNIN"))
        {
            this.fragment.dismissAlert(0);
            Bundle extra = intent.getExtras();
            // A reply without RESPONSE_DATA reads as -3, the same value as a connection failure. A
            // value of 0 means success, and any other value is shown as a wrong id or password.
            int result = extra.getInt("RESPONSE_DATA", -3);

            if (result == 0)
            {
                // first successful sign-in: store the default settings
                int[] fontSizes = ctx.getResources().getIntArray(R.array.texting_font_size);
                // These writes run on every result of 0, so any values changed earlier are set
                // back to these defaults.
                SharedPrefs.putBooleanPref(ctx, "INCOMING_SOUND", true);
                SharedPrefs.putBooleanPref(ctx, "INCOMING_VIBRATION", true);
                SharedPrefs.putBooleanPref(ctx, "OUTGOING_SOUND", true);
                // The first value of the texting_font_size array becomes the size that
                // MessageAdapter reads later.
                SharedPrefs.putIntPref(ctx, "TEXTING_FONT_SIZE", fontSizes[0]);
                Intent i = new Intent();
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.setClass(this.fragment.getActivity(), HomeActivity.class);
                this.fragment.startActivity(i);
                // Finishing the sign-in activity keeps the form from being left behind the home
                // screen.
                this.fragment.getActivity().finish();
            }
            else
            {
                String prompt = result == -3 ? ctx
                        .getString(R.string.connect_error) : ctx.getString(R.string.id_ps_error);
                this.fragment.showAlert((byte) 1, null, prompt,
                        ctx.getString(R.string.confirm));
            }
        }
    }
}
