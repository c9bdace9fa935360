/*
 * Binds job Operations to list rows and sorts them in place by progress, operation name or last
 * update date. sortBy stores the chosen field and sorts with a comparator that reads the ascending
 * flag, so setAscending can sort again by the same field when only the direction changes. setJobs
 * replaces the contents as a whole and leaves them in the given order until the next sort. Rows
 * show progress as a percentage, the name and the formatted date, with empty text for null values.
 */
package it.aruba.cloud.ui.operation.jobs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welreza.phonegap.R;

import it.aruba.cloud.model.Operation;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The adapter class that connects the jobs list to the ui.
 */
public class JobsAdapter extends ArrayAdapter<Operation> {

    /**
     * The allowed sort fields.
     */
    public static enum SortField {
        Progress,
        OperationName,
        Date
    };

    /**
     * The layout for each list item.
     */
    private static int layoutResId = R.layout.view_ac_jobs_item;

    /**
     * The layout inflater.
     */
    private static LayoutInflater inflater;

    /**
     * The sort order.
     */
    private boolean ascending;

    /**
     * The sort field.
     */
    private SortField sortField;

    /**
     * Sorts the list by progress.
     */
    private void sortByProgress() {
        sort(new Comparator<Operation>() {
            @Override
            public int compare(Operation obj1, Operation obj2) {
                // The three-way comparison yields -1, 0 or 1 and is negated when descending. For
                // example, progress 30 against 70 gives -1 ascending and 1 descending.
                int result;
                if (obj1.getProgress() < obj2.getProgress()) {
                    result = -1;
                }
                else if (obj1.getProgress() == obj2.getProgress()) {
                    result = 0;
                }
                else {
                    result = 1;
                }

                if (!ascending) {
                    result *= -1;
                }

                return result;
            }
        });
    }

    /**
     * Sorts the list by operation name.
     */
    private void sortByName() {
        sort(new Comparator<Operation>() {
            @Override
            public int compare(Operation obj1, Operation obj2) {
                // A null name sorts before any named job when ascending and after it when
                // descending. Two nulls compare equal.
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

                // Non-null names compare without regard to case, so "backup" and "Backup" are
                // equal. The sign is flipped for descending.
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
        sort(new Comparator<Operation>() {
            @Override
            public int compare(Operation obj1, Operation obj2) {
                // Null update dates follow the same rule as null names: first when ascending, last
                // when descending.
                if (obj1.getLastUpdateDate() == null) {

                    if (obj2.getLastUpdateDate() == null) {
                        return 0;
                    }

                    if (ascending) {
                        return -1;
                    }

                    return 1;
                }

                if (obj2.getLastUpdateDate() == null) {

                    if (ascending) {
                        return 1;
                    }

                    return -1;
                }

                int compare = obj1.getLastUpdateDate().compareTo(obj2.getLastUpdateDate());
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
     * @param jobs
     *            The initial item collection.
     */
    public JobsAdapter(Context context, ArrayList<Operation> jobs) {
        super(context, layoutResId, jobs);
        // The defaults are ascending by Date, but nothing is sorted until sortBy or setAscending
        // is called.
        this.ascending = true;
        this.sortField = SortField.Date;
        // The inflater is static and is reset by every constructor call. getView uses it to create
        // rows.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Changes the jobs list to be shown.
     * 
     * @param jobs
     *            The list with the new collection.
     */
    public void setJobs(List<Operation> jobs) {
        // Existing rows are dropped before the new ones are added, so no previous job survives.
        // The result keeps the order of the given list.
        this.clear();

        for (Operation obj : jobs) {
            add(obj);
        }

        notifyDataSetChanged();
    }

    /**
     * Sorts the list by the specified field.
     * 
     * @param field
     *            The field to use when sorting.
     */
    public void sortBy(SortField field) {
        // The field is recorded before sorting so that setAscending can later repeat the same
        // sort.
        sortField = field;
        switch (field) {
            case Progress:
                sortByProgress();
                break;

            case OperationName:
                sortByName();
                break;

            case Date:
                sortByDate();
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
        // An unchanged direction returns without sorting. Otherwise the stored field is sorted
        // again with the new direction.
        if (this.ascending == ascending) {
            return;
        }

        this.ascending = ascending;
        sortBy(sortField);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // Inflates the view following given layout if necessary.
        if (view == null) {
            // A recycled row is reused as it is and only its texts are rewritten below. A new row
            // is inflated without a parent.
            view = inflater.inflate(layoutResId, null);
        }

        Operation job = getItem(position);

        ((TextView) view.findViewById(R.id.progressTextView)).setText(job.getProgress() + "%");
        ((TextView) view.findViewById(R.id.operationNameTextView)).setText(job.getOperationName() == null ? "" : job.getOperationName());
        // The date uses the default locale's date-and-time format, and a null date shows as empty
        // text.
        String dateString = job.getLastUpdateDate() != null ? DateFormat.getDateTimeInstance().format(job.getLastUpdateDate()) : "";
        ((TextView) view.findViewById(R.id.dateTextView)).setText(dateString);

        return view;
    }
}
