/*
 * Moves an EditText's cursor to the start when run. The focus listener posts it so that the move
 * happens after the default text is set.
 */
package arki.freddy.myanmartalkrevolution.view;

import android.widget.EditText;

class CursorResetRunnable implements Runnable {
    private final EditText editText;
    final DefaultAccountFocusListener focusListener;

    CursorResetRunnable(DefaultAccountFocusListener listener, EditText editText) {
        focusListener = listener;
        this.editText = editText;
    }

    @Override
    public void run() {
        editText.setSelection(0);
    }
}
