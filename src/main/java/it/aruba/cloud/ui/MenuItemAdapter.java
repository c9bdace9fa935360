/*
 * Fills one menu row per String array. The title is always set; the subtitle line is shown or
 * removed, the icon is set from a resource id or cleared, and the title colour is either taken
 * from the item or put back to the layout's own. Rows are recycled through convertView, so each of
 * these three parts is reset on every call; otherwise a reused row would keep the previous item's
 * subtitle, icon or colour.
 */
package it.aruba.cloud.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welreza.phonegap.R;

import java.util.ArrayList;

/**
 * Menu rows. Each item is {title, subtitle or null, drawable id as a decimal string} with an
 * optional fourth field, the title colour as a decimal string. A null subtitle hides its line.
 */
public class MenuItemAdapter extends ArrayAdapter<String[]> {

    /**
     * The adapter inflates only this layout, so any convertView it gets back already has the
     * title, subtitle and icon views looked up below.
     */
    private static final int layoutRes = R.layout.view_ac_listview_menu_item;

    private LayoutInflater inflater;

    public MenuItemAdapter(Context context, ArrayList<String[]> items) {
        super(context, layoutRes, items);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = inflater.inflate(layoutRes, parent, false);
            // keep the layout's title colour for rows without their own
            TextView title = (TextView) view.findViewById(R.id.titleTextView);
            // The tag is set only on first inflation, before any setTextColor call, so it always
            // holds the layout's original colours even after the row is reused.
            title.setTag(title.getTextColors());
        }

        String[] item = getItem(position);

        TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
        titleTextView.setText(item[0]);
        // The fourth field is parsed as a packed ARGB int in decimal, e.g. "-65536" gives opaque
        // red; text that is not an integer makes parseInt throw NumberFormatException.
        if (item.length > 3 && item[3] != null) {
            titleTextView.setTextColor(Integer.parseInt(item[3]));
        } else if (titleTextView.getTag() instanceof ColorStateList) {
            titleTextView.setTextColor((ColorStateList) titleTextView.getTag());
        }

        TextView subTitleTextView = (TextView) view.findViewById(R.id.subTitleTextView);
        if (item.length > 1 && item[1] != null) {
            subTitleTextView.setText(item[1]);
            subTitleTextView.setVisibility(View.VISIBLE);
        } else {
            subTitleTextView.setVisibility(View.GONE);
        }

        ImageView iconImageView = (ImageView) view.findViewById(R.id.iconImageView);
        // A null or missing third field clears the icon, so a reused row shows no stale image.
        if (item.length > 2 && item[2] != null) {
            iconImageView.setImageResource(Integer.parseInt(item[2]));
        } else {
            iconImageView.setImageDrawable(null);
        }

        return view;
    }
}
