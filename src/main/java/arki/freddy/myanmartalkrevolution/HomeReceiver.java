/*
 * Keeps the home screen's unread message count current: both a new chat message and a read notice
 * for the signed-in user make it recount, and both actions are handled the same way.
 */
package arki.freddy.myanmartalkrevolution;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

class HomeReceiver extends BroadcastReceiver
{
    final HomeActivity homeActivity;

    HomeReceiver(HomeActivity homeActivity)
    {
        super();
        this.homeActivity = homeActivity;
    }

    @Override
    public void onReceive(Context ctx, Intent intent)
    {
        String action = intent.getAction();

        if (action.equals("ACTION_CHAT"))
        {
            Bundle extra = intent.getExtras();
            String user = extra.getString("RESPONSE_USER_ID");

            // Broadcasts are ignored while userId is null and when they belong to another account.
            if (this.homeActivity.userId != null && user.equals(this.homeActivity.userId))
            {
                this.homeActivity.refreshMissedMessageCount();
            }
        }
        else if (action.equals("ACTION_READ_MESSAGE"))
        {
            Bundle extra = intent.getExtras();
            String user = extra.getString("RESPONSE_USER_ID");

            if (this.homeActivity.userId != null && user.equals(this.homeActivity.userId))
            {
                this.homeActivity.refreshMissedMessageCount();
            }
        }
    }
}
