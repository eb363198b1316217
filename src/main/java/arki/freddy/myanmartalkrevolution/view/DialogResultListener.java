/*
 * Receives a dialog's type code, its button id and any collected strings, which may be null.
 */
package arki.freddy.myanmartalkrevolution.view;

public interface DialogResultListener {
    void onDialogResult(int type, int id, String[] data);
}
