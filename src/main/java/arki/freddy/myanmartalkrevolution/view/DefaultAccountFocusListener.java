package arki.freddy.myanmartalkrevolution.view;

import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import arki.freddy.myanmartalkrevolution.R;

/**
 * Fills in the default account only when the field gains focus while it is empty; text already
 * typed is never replaced.
 */
class DefaultAccountFocusListener implements View.OnFocusChangeListener {
    final AlertDialogFragment fragment;

    DefaultAccountFocusListener(AlertDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        EditText et = (EditText)v;
        String text = et.getText().toString();
        if (hasFocus && text.length() == 0) {
            text = v.getContext().getString(R.string.default_account);
            et.setText(text);
            // Post to the message queue so the cursor is moved to the start after the text is applied.
            new Handler().post(new CursorResetRunnable(this, et));
        }
    }
}
