package org.mivaza.microutils.spinner;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Array adapter over NamedItem. Item ids are the items' numeric keys, and drop-down rows are
 * multi-line TextViews of fixed height. The closed spinner view keeps ArrayAdapter's own
 * rendering, which shows toString(), the label.
 */
public class ItemAdapter extends ArrayAdapter<NamedItem> {

    NamedItem[] items;
    int layoutResource;

    /**
     * Constructor for ItemAdapter class
     * @param context the context
     * @param resource the spinner resource
     * @param items an array of NamedItem objects
     */
    public ItemAdapter(Context context, int resource, NamedItem[] items) {
        super(context, resource, items);
        this.items = items;
        this.layoutResource = resource;
    }

    /**
     * Bind the spinner content to a view
     * @param position the position of the item in the spinner
     * @param convertView the view
     * @param parent the view parent (the spinner)
     * @return the converted view
     */
    private View bindView(int position, View convertView, ViewGroup parent) {
        // A given convertView is reused. The root of layoutResource must be a TextView, because
        // the view is cast without a check.
        View view = convertView;

        if (view == null) {
            final LayoutInflater layoutInflater = (LayoutInflater)getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // This inflates the constructor's resource, so a resource passed to
            // setDropDownViewResource is not used for these rows.
            view = layoutInflater.inflate(this.layoutResource, null);
        }

        final TextView tw = (TextView) view;
        tw.setText(items[position].toString());

        // Let the dropdown row span multiple lines at a fixed height of 50dp
        float dp = 50.f;
        // Converts 50dp to pixels, rounded to the nearest pixel: density 2.0 gives 100.5, stored
        // as 100 px; density 1.5 gives 75 px.
        final int height = (int) (this.getContext().getResources().getDisplayMetrics().density * dp + 0.5f);
        tw.setSingleLine(false);
        tw.setHeight(height);
        tw.setGravity(Gravity.CENTER_VERTICAL);

        // Apply the same settings again once the view has been laid out
        view.post(new Runnable() {
                @Override
                public void run() {
                    // Runs later from the view's message queue, so the height is computed again
                    // from the context at that time.
                    float dp = 50.f;
                    final int height = (int)
                        (getContext().getResources().getDisplayMetrics().density * dp + 0.5f);
                    tw.setSingleLine(false);
                    tw.setHeight(height);
                    tw.setGravity(Gravity.CENTER_VERTICAL);
                }
            });

        return view;
    }

    /**
     * Retrieve the dropdown view and return the converted view
     * @param position the position of the item in the spinner
     * @param convertView the view
     * @param parent the view parent (the spinner)
     * @return the converted view
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent);
    }

    /**
     * Return the id of the item in the specified position
     * @param position the position of the item
     * @return the id of the item
     */
    @Override
    public long getItemId(int position) {
        // Returns the NamedItem key, so the spinner's selected item id is that key. Items built
        // with the default constructor give -1.
        return getItem(position).getFirst();
    }
}
