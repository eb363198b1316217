/*
 * Per-row holder for FontSizeAdapter: the size label, the selected marker, and the size shown.
 */
package arki.freddy.myanmartalkrevolution.settings;

import android.view.View;
import android.widget.TextView;

class ViewHolder {
    TextView sizeView;
    View selectedMarker;
    int size;
    final TextingSettingsFragment fragment;

    ViewHolder(TextingSettingsFragment fragment) {
        this.fragment = fragment;
    }
}
