/*
 * Renders monitoring checks as summary rows with the name, the last date and a status icon. The
 * summary activity swaps the whole contents through replaceItems, and rows are read through
 * getItem, so they follow the adapter's own list.
 */
package it.aruba.cloud.ui.monitoring;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welreza.phonegap.R;

import it.aruba.cloud.model.MonitoringSummary;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;

public class MonitoringSummaryAdapter extends ArrayAdapter<MonitoringSummary.MonitoringCheck> {
    private static int itemLayout = R.layout.view_ac_listview_item;
    /**
     * Static, so every instance shares it and each constructor call replaces it.
     */
    private static LayoutInflater inflater;

    public MonitoringSummaryAdapter(Context context, List<MonitoringSummary.MonitoringCheck> objects) {
        super(context, itemLayout, objects);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Clears the adapter's backing list and refills it in the given order. It then notifies the
     * list view once more so the list redraws.
     */
    public void replaceItems(List<MonitoringSummary.MonitoringCheck> items) {
        clear();

        for (MonitoringSummary.MonitoringCheck item : items) {
            add(item);
        }

        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(itemLayout, null);
        }

        MonitoringSummary.MonitoringCheck check = getItem(position);

        ((TextView)convertView.findViewById(R.id.titleTextView)).setText(check.getName());
        String date = "";
        if (check.getDate() != null) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.YEAR, -1);

            // A date more than a year before now shows the empty_value string instead of a
            // timestamp. A null date leaves the subtitle empty.
            if (check.getDate().before(c.getTime())) {
                date = getContext().getString(R.string.empty_value);
            } else {
                date = DateFormat.getDateTimeInstance().format(check.getDate());
            }
        }
        ((TextView)convertView.findViewById(R.id.subTitleTextView)).setText(date);
        Drawable d = null;
        // Any status outside the three cases leaves d null, which clears the icon on a recycled
        // row.
        switch (check.getStatus()) {
            case MonitoringOK:
                d = getContext().getResources().getDrawable(R.drawable.ac_monitoring_ok);
                break;
            case MonitoringWarning:
                d = getContext().getResources().getDrawable(R.drawable.ac_monitoring_warning);
                break;
            case MonitoringError:
                d = getContext().getResources().getDrawable(R.drawable.ac_monitoring_error);
                break;
        }
        ((ImageView)convertView.findViewById(R.id.iconImageView)).setImageDrawable(d);

        return convertView;
    }
}
