/*
 * Activity that adds no behaviour to Activity.
 */
package arki.freddy.myanmartalkrevolution;

import android.app.Activity;

public class CallActivity extends Activity
{
}
