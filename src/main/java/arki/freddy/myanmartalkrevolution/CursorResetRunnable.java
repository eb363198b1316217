/*
 * Moves an edit text's cursor to the start of its text when run; SignInFragment posts it right
 * after pre-filling the user name field.
 */
package arki.freddy.myanmartalkrevolution;

import android.widget.EditText;

class CursorResetRunnable implements Runnable
{
    final SignInFragment fragment;
    private final EditText editText;


    CursorResetRunnable(SignInFragment signInFragment, EditText editText)
    {
        super();
        this.fragment = signInFragment;
        this.editText = editText;
    }

    @Override
    public void run()
    {
        this.editText.setSelection(0);
    }
}
