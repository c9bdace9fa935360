package it.aruba.cloud.ui.operation.logs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.welreza.phonegap.R;

import it.aruba.cloud.ErrorMessages;
import it.aruba.cloud.model.OperationLog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.mivaza.microutils.util.StringUtils;

/**
 * The adapter class that connects the logs list to the ui.
 */
public class LogsAdapter extends ArrayAdapter<OperationLog> implements Filterable {

    /**
     * The allowed sort fields.
     */
    public static enum SortField {
        /**
         * Order matches the sort positions 0, 1 and 2 used by the logs activity.
         */
        Status,
        OperationName,
        Date
    };

    /**
     * The layout for each list item.
     */
    private static int layoutResId = R.layout.view_ac_logs_item;

    /**
     * The layout inflater.
     */
    private static LayoutInflater inflater;

    /**
     * The items set.
     */
    private List<OperationLog> items;

    /**
     * The sort order.
     */
    private boolean ascending;

    /**
     * The sort field.
     */
    private SortField sortField;

    /**
     * The list filter.
     */
    private Filter filter;

    /**
     * Sorts the list by status.
     */
    private void sortByStatus() {
        sort(new Comparator<OperationLog>() {
            @Override
            public int compare(OperationLog obj1, OperationLog obj2) {
                // Compares the messages ErrorMessages gives for each status, ignoring case, so the
                // order follows the shown text rather than the enum order.
                int result = ErrorMessages.getJobStatusName(obj1.getStatus())
                        .compareToIgnoreCase(ErrorMessages.getJobStatusName(obj2.getStatus()));
                return ascending ? result : result * -1;
            }
        });
    }

    /**
     * Sorts the list by operation name.
     */
    private void sortByName() {
        sort(new Comparator<OperationLog>() {
            @Override
            public int compare(OperationLog obj1, OperationLog obj2) {
                // Null names come first when ascending and last when descending.
                if (obj1.getOperationName() == null) {

                    if (obj2.getOperationName() == null) {
                        return 0;
                    }

                    if (ascending) {
                        return -1;
                    }

                    return 1;
                }

                if (obj2.getOperationName() == null) {

                    if (ascending) {
                        return 1;
                    }

                    return -1;
                }

                int compare = obj1.getOperationName().compareToIgnoreCase(obj2.getOperationName());
                if (!ascending) {
                    compare *= -1;
                }

                return compare;
            }
        });
    }

    /**
     * Sorts the list by date.
     */
    private void sortByDate() {
        sort(new Comparator<OperationLog>() {
            @Override
            public int compare(OperationLog obj1, OperationLog obj2) {
                // Null dates come first when ascending and last when descending.
                if (obj1.getDateFrom() == null) {

                    if (obj2.getDateFrom() == null) {
                        return 0;
                    }

                    if (ascending) {
                        return -1;
                    }

                    return 1;
                }

                if (obj2.getDateFrom() == null) {

                    if (ascending) {
                        return 1;
                    }

                    return -1;
                }

                int compare = obj1.getDateFrom().compareTo(obj2.getDateFrom());
                if (!ascending) {
                    compare *= -1;
                }

                return compare;
            }
        });
    }

    /**
     * Initializes members with default values.
     * 
     * @param context
     *            The context.
     * @param items
     *            The initial item collection.
     */
    public LogsAdapter(Context context, ArrayList<OperationLog> items) {
        super(context, layoutResId, new ArrayList<OperationLog>(items));
        // items is the unfiltered source for the filter, and the adapter's own contents are the
        // filtered copy. At first both hold the same logs, in two lists, so that clearing the
        // shown items never empties the source.
        this.items = items;
        this.ascending = true;
        this.sortField = SortField.Date;
        // The inflater is static, so every instance uses the one from the most recently
        // constructed adapter's context.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Changes the logs list to be shown.
     * 
     * @param items
     *            The list with the new collection.
     */
    public void setItems(List<OperationLog> items, String filterText, Filter.FilterListener listener) {
        // The new source is read only by the next filter run. Filtering is asynchronous, so the
        // shown items change when publishResults runs.
        this.items = items;
        getFilter().filter(filterText, listener);
    }

    /**
     * Sorts the list by the specified field.
     * 
     * @param field
     *            The field to use when sorting.
     */
    public void sortBy(SortField field) {
        // Remembered so publishResults and setAscending re-sort by the same field.
        sortField = field;
        switch (field) {
            case OperationName:
                sortByName();
                break;

            case Date:
                sortByDate();
                break;

            case Status:
                sortByStatus();
                break;
        }
    }

    /**
     * Changes the sort order.
     * 
     * @param ascending
     *            The new sort order.
     */
    public void setAscending(boolean ascending) {
        if (this.ascending == ascending) {
            return;
        }

        this.ascending = ascending;
        sortBy(sortField);
    }

    /**
     * Creates a new filter for this adapter if necessary.
     * 
     * @return The list filter.
     */
    @Override
    public Filter getFilter() {
        // The filter is created on first use and reused by every later call.
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Runs on a worker thread of Filter, so it only reads items and builds
                    // results. The adapter itself is changed in publishResults.
                    FilterResults results = new FilterResults();
                    // The constraint must be non-null. The activity always passes its filterText,
                    // which starts as "".
                    String filterString = constraint.toString();
                    int count = 0;

                    // search the log list by operation name
                    if (StringUtils.isEmpty(filterString)) {
                        // Empty text returns the source list itself, unfiltered.
                        results.values = items;
                        count = items.size();
                    }
                    else {
                        ArrayList<OperationLog> filterList = new ArrayList<OperationLog>();

                        for (OperationLog log : items) {

                            // Matching is exact and case-sensitive on the whole operation name.
                            // Logs with a null name never match a non-empty filter.
                            if (filterString.equals(log.getOperationName())) {
                                filterList.add(log);
                            }
                        }

                        results.values = filterList;
                        count = filterList.size();
                    }

                    results.count = count;
                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Filtered items arrive in source order, so they are re-sorted with the
                    // current field and direction before the list is notified.
                    clear();
                    for (OperationLog object : (List<OperationLog>) results.values) {
                        add(object);
                    }

                    sortBy(sortField);

                    notifyDataSetChanged();
                }
            };
        }

        return filter;
    }

    /**
     * Fills the item with the log data.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        Drawable icon;

        // Inflates the view following given layout if necessary.
        if (view == null) {
            view = inflater.inflate(layoutResId, null);
        }

        OperationLog log = getItem(position);

        ((TextView) view.findViewById(R.id.operationNameTextView)).setText(log.getOperationName() == null ? ""
                : log.getOperationName());
        String dateString = log.getDateFrom() != null ? DateFormat.getDateTimeInstance().format(log.getDateFrom()) : "";
        ((TextView) view.findViewById(R.id.dateTextView)).setText(dateString);

        // ReadyForCommit shares the running icon. Every status not listed here gets the error
        // icon.
        switch (log.getStatus()) {
            case Waiting:
                icon = getContext().getResources().getDrawable(R.drawable.ac_log_waiting);
                break;
            case Pause:
                icon = getContext().getResources().getDrawable(R.drawable.ac_log_pause);
                break;
            case Completed:
                icon = getContext().getResources().getDrawable(R.drawable.ac_log_completed);
                break;
            case ReadyForCommit:
            case Running:
                icon = getContext().getResources().getDrawable(R.drawable.ac_log_running);
                break;
            default:
                icon = getContext().getResources().getDrawable(R.drawable.ac_log_error);
        }

        // set the status icon
        ((ImageView) view.findViewById(R.id.iconImageView)).setImageDrawable(icon);

        return view;
    }
}
