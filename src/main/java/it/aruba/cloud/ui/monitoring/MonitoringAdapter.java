/*
 * Lists monitoring checks with their name, check type and date, and sorts them by name, date or
 * check type in either direction. sortBy records the key and sorts. setAscending flips the
 * direction and re-sorts with the stored key, so the two settings always combine. The comparators
 * read the ascending field each time they run, so they use the direction in force when the sort
 * happens. replaceItems swaps the contents without sorting, so a caller that wants order calls
 * sortBy afterwards.
 */
package it.aruba.cloud.ui.monitoring;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welreza.phonegap.R;

import it.aruba.cloud.model.MonitoringSummary;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

public class MonitoringAdapter extends ArrayAdapter<MonitoringSummary.MonitoringCheck> {
    /**
     * Chooses which comparator sortBy applies. Protocol sorts by the check type string.
     */
    public enum SortField { Name, Date, Protocol}

    private static int itemLayout = R.layout.view_ac_monitoring_item;
    /**
     * Static, so every instance shares it and each construction replaces it.
     */
    private static LayoutInflater inflater;

    /**
     * These defaults give an ascending sort by name, which setAscending uses until sortBy picks
     * another key.
     */
    private boolean ascending = true;
    private SortField sortKey = SortField.Name;

    public MonitoringAdapter(Context context, List<MonitoringSummary.MonitoringCheck> objects) {
        super(context, itemLayout, objects);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private void sortByName() {
        sort(new Comparator<MonitoringSummary.MonitoringCheck>() {
            public int compare(MonitoringSummary.MonitoringCheck object1, MonitoringSummary.MonitoringCheck object2) {
                // A null name sorts first when ascending and last when descending. Two null names
                // are equal.
                if (object1.getName() == null) {
                    return object2.getName() == null ? 0 : (ascending ? -1 : 1);
                } else if (object2.getName() == null) {
                    return ascending ? 1 : -1;
                } else {
                    // Case is ignored, and a descending sort negates the result. For example,
                    // names "b", null and "A" sort as null, "A", "b" when ascending and "b", "A",
                    // null when descending.
                    int result = object1.getName().compareToIgnoreCase(object2.getName());
                    if (!ascending)
                        result *= -1;
                    return result;
                }
            }
        });
    }

    private void sortByDate() {
        sort(new Comparator<MonitoringSummary.MonitoringCheck>() {
            public int compare(MonitoringSummary.MonitoringCheck object1, MonitoringSummary.MonitoringCheck object2) {
                // Follows the same null rule as the name sort: a missing date sorts first when
                // ascending and last when descending.
                if (object1.getDate() == null) {
                    return object2.getDate() == null ? 0 : (ascending ? -1 : 1);
                } else if (object2.getDate() == null) {
                    return ascending ? 1 : -1;
                } else {
                    // Uses the dates' natural order, earliest first when ascending.
                    int result = object1.getDate().compareTo(object2.getDate());
                    if (!ascending)
                        result *= -1;
                    return result;
                }
            }
        });
    }

    private void sortByProtocol() {
        sort(new Comparator<MonitoringSummary.MonitoringCheck>() {
            public int compare(MonitoringSummary.MonitoringCheck object1, MonitoringSummary.MonitoringCheck object2) {
                // A null check type follows the same rule as a null name.
                if (object1.getCheckType() == null) {
                    return object2.getCheckType() == null ? 0 : (ascending ? -1 : 1);
                } else if (object2.getCheckType() == null) {
                    return ascending ? 1 : -1;
                } else {
                    // Check types are compared ignoring case, like names.
                    int result = object1.getCheckType().compareToIgnoreCase(object2.getCheckType());
                    if (!ascending)
                        result *= -1;
                    return result;
                }
            }
        });
    }

    public void sortBy(SortField key) {
        // Stored even though the sort happens now, so setAscending can re-sort by this key later.
        sortKey = key;

        switch (key) {
            case Name:
                sortByName();
                break;
            case Date:
                sortByDate();
                break;
            case Protocol:
                sortByProtocol();
                break;
        }
    }

    public void replaceItems(List<MonitoringSummary.MonitoringCheck> items) {
        clear();

        // Items are added in the order given, with no sort applied.
        for (MonitoringSummary.MonitoringCheck item : items) {
            add(item);
        }

        notifyDataSetChanged();
    }

    public void setAscending(boolean flag) {
        // Nothing happens when the direction is unchanged, so no needless re-sort runs.
        if (ascending == flag)
            return;

        ascending = flag;

        // Re-sorts by the last key given to sortBy, or by name if sortBy was never called.
        sortBy(sortKey);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(itemLayout, null);
        }

        MonitoringSummary.MonitoringCheck check = getItem(position);

        ((TextView)convertView.findViewById(R.id.titleTextView)).setText(check.getName() == null ? "" : check.getName());
        ((TextView)convertView.findViewById(R.id.subTitleTextView)).setText(check.getCheckType() == null ? "" : check.getCheckType());
        // A null name or check type is shown as empty text above. The date cell is empty when
        // there is no date, shows the empty_value string when the date is more than a year before
        // now, and otherwise uses the default date-time format.
        String date = "";

        if (check.getDate() != null) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.YEAR, -1);

            if (check.getDate().before(c.getTime())) {
                date = getContext().getString(R.string.empty_value);
            } else {
                date = DateFormat.getDateTimeInstance().format(check.getDate());
            }
        }

        ((TextView)convertView.findViewById(R.id.dateTimeTextView)).setText(date);

        return convertView;
    }

}
