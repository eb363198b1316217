/*
 * List adapter for the texting font-size picker. It renders each size from an int array as a row
 * whose text is drawn at that many points, and shows the selected marker only on the row whose
 * size equals the owning TextingSettingsFragment's fontSize. Each row's ViewHolder is stored as
 * the view tag, which the fragment's click handler reads back.
 */
package arki.freddy.myanmartalkrevolution.settings;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import arki.freddy.myanmartalkrevolution.R;

class FontSizeAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private int sizes[];
	final TextingSettingsFragment fragment;

	public FontSizeAdapter(TextingSettingsFragment fragment, Context context, int sizes[]) {
		this.fragment = fragment;

	    inflater = (LayoutInflater) context
	    		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
	    this.sizes = sizes;
	}
	
	/**
	 * One row per entry in the sizes array.
	 */
	public int getCount() {
        return sizes.length;
    }

	public Object getItem(int position) {
        return sizes[position];
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Rows are recycled through convertView. The marker is recomputed on every call, so a recycled
     * row never keeps a stale marker. For example, with sizes {8, 10, 12} and fontSize 10, only
     * the row at position 1 shows the marker.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder viewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.settings_advanced_texting_item, null);

            viewHolder = new ViewHolder(fragment);
            viewHolder.sizeView = (TextView) convertView.findViewById(R.id.textView_size);
            viewHolder.selectedMarker = convertView.findViewById(R.id.imageView_sure);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The label is drawn in points at its own size, so a size of 12 shows "12pt" in 12-point
        // text.
        viewHolder.sizeView.setTextSize(TypedValue.COMPLEX_UNIT_PT, sizes[position]);
        viewHolder.sizeView.setText(sizes[position] + "pt");

        if (sizes[position] == fragment.fontSize) {
            viewHolder.selectedMarker.setVisibility(View.VISIBLE);
        } else {
            viewHolder.selectedMarker.setVisibility(View.GONE);
        }

        // The size is stored in the holder and the tag is set again each time, so onListItemClick
        // reads the size of the row as currently bound.
        viewHolder.size = sizes[position];
        convertView.setTag(viewHolder);
        
    	return convertView;
    }
}
