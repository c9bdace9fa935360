/*
 * Reuses the parent adapter's rows and tints each row's title with a color parsed from the item
 * array's last field. That field must be a decimal integer string, such as the output of
 * Integer.toString.
 */
package it.aruba.cloud.ui.manage.cloudserver.manage.edit;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welreza.phonegap.R;

import it.aruba.cloud.ui.MenuItemAdapter;

import java.util.ArrayList;

public class EditActionAdapter extends MenuItemAdapter {

	public EditActionAdapter(Context context, ArrayList<String[]> items) {
		super(context, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = super.getView(position, convertView, parent);

		String[] item = getItem(position);

		// The layout that the parent's getView returns must contain titleTextView, or the cast
		// result is null and setTextColor throws.
		TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);

		// The last item field holds the title color
		titleTextView.setTextColor(Integer.parseInt(item[item.length - 1]));

		return view;
	}

}
