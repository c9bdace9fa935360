/*
 * Renders monitoring history events as list rows that show the event time, the region name in
 * upper case and a status icon. Each row is read from the events list, which the constructor and
 * setEvents set, while the row count comes from the list given to ArrayAdapter.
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

import it.aruba.cloud.model.MonitoringHistory;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class CheckEventsAdapter extends ArrayAdapter<MonitoringHistory.MonitoringEntry> {

    private static int itemLayout = R.layout.view_ac_listview_check_event_item;
    /**
     * Static, so every instance shares it and each constructor call replaces it.
     */
    private static LayoutInflater inflater;

    private ArrayList<MonitoringHistory.MonitoringEntry> events;
    /**
     * True shows a short date plus a medium time. False shows the time only.
     */
    private boolean fullDate;

    public CheckEventsAdapter(Context context, ArrayList<MonitoringHistory.MonitoringEntry> objects, boolean fullDate) {
        super(context, itemLayout, objects);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setEvents(objects);

        this.fullDate = fullDate;
    }

    /**
     * Changes only the list getView reads from. The positions the adapter reports still come from
     * the list given to the constructor.
     */
    public void setEvents(ArrayList<MonitoringHistory.MonitoringEntry> objects) {
        events = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated without a parent. Recycled views are reused as they are.
            convertView = inflater.inflate(itemLayout, null);
        }
        MonitoringHistory.MonitoringEntry entry = events.get(position);

        String date = "";
        if (entry.getEventDateTime() != null) {
            Calendar c = Calendar.getInstance();
            // The cutoff is one year before now. An event thirteen months old shows the
            // empty_value string, one eleven months old is formatted, and an event with no date
            // shows an empty string.
            c.add(Calendar.YEAR, -1);

            if (entry.getEventDateTime().before(c.getTime())) {
                date = getContext().getString(R.string.empty_value);
            } else {
                DateFormat format = fullDate
                        ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM)
                        : DateFormat.getTimeInstance();
                date = format.format(entry.getEventDateTime());
            }
        }
        ((TextView)convertView.findViewById(R.id.eventTimeTextView)).setText(date);
        ((TextView)convertView.findViewById(R.id.regionTextView)).setText(ACMonitoringCheckEventsActivity.getRegionList().getDescription(entry.getRegionId()).toUpperCase());
        Drawable d = null;
        // A status matching none of the three cases leaves d null, which clears any icon left on a
        // recycled view.
        switch (entry.getEventStatus()) {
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
        ((ImageView)convertView.findViewById(R.id.statusImageView)).setImageDrawable(d);

        return convertView;
    }

}
