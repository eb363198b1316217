/*
 * List screen for choosing the chat font size. It loads the saved size from SharedPrefs, fills a
 * FontSizeAdapter from the texting_font_size resource array, and scrolls so the saved size is in
 * view. A row click moves the selection marker to that row and saves the new size.
 */
package arki.freddy.myanmartalkrevolution.settings;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import arki.freddy.myanmartalkrevolution.R;
import arki.freddy.myanmartalkrevolution.utility.SharedPrefs;

public class TextingSettingsFragment extends ListFragment implements View.OnClickListener {
    /**
     * Shared with FontSizeAdapter, which compares each row's size to this value to decide which
     * row shows the marker. It is overwritten from the stored preference in onActivityCreated.
     */
    int fontSize = 8;

    public static TextingSettingsFragment newInstance() {
        return new TextingSettingsFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        fontSize = SharedPrefs.getIntPref(getActivity(), "TEXTING_FONT_SIZE");

        int sizes[] = getResources().getIntArray(R.array.texting_font_size);
        setListAdapter(new FontSizeAdapter(this, getActivity(), sizes));

        // Scrolls to one row above the saved size so the selected row is not pinned to the top
        // edge. For example, a match at index 3 scrolls to index 2, and a match at index 0 stays
        // at 0. If no entry matches, the list is not scrolled.
        for (int i = 0; i < sizes.length; i++) {
            if (sizes[i] == fontSize) {
                getListView().setSelection((i > 0) ? i - 1 : i);
                break;
            }
        }

        getView().findViewById(R.id.button_back).setOnClickListener(this);
    }

    public void onClick(View view) {
        getFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_advanced_texting, container, false);
    }

    @Override
    public void onListItemClick(ListView list, View selectedItem, int position, long id) {
        // The tag is the ViewHolder that FontSizeAdapter stored, holding the size the row
        // currently shows.
        ViewHolder viewHolder = (ViewHolder) selectedItem.getTag();

        /**When user select the new one the font size
         * */
        if (viewHolder.size != fontSize) {
            // Only rows on screen are children of the list, so this clears the visible marker
            // there. Off-screen rows get their marker recomputed from fontSize when the adapter
            // binds them again.
            for (int i = 0; i < list.getChildCount(); i++) {
                View fontSizeView = list
                        .getChildAt(i)
                        .findViewById(R.id.imageView_sure);

                if (fontSizeView.getVisibility() == View.VISIBLE) {
                    fontSizeView.setVisibility(View.GONE);
                    break;
                }
            }

            View imageView_sure = selectedItem.findViewById(R.id.imageView_sure);
            imageView_sure.setVisibility(View.VISIBLE);

            // The field is updated before the preference is saved, and the adapter reads this
            // field on its next bind.
            fontSize = viewHolder.size;
            SharedPrefs.putIntPref(getActivity(), "TEXTING_FONT_SIZE", fontSize);
        }
    }
}
