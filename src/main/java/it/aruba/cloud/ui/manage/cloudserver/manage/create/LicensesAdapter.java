/*
 * Adapts a list of license items to a RecyclerView, with one row per item showing its quantity and
 * description. onCreateViewHolder inflates every row from a single layout, whatever the view type,
 * and onBindViewHolder fills a row from the item at its position.
 */
package it.aruba.cloud.ui.manage.cloudserver.manage.create;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welreza.phonegap.R;

import it.aruba.cloud.ui.manage.cloudserver.LicenseItem;

import java.util.ArrayList;
import java.util.List;

/**
 * License list populator (to be used in RecyclerView)
 */
public class LicensesAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<LicenseItem> items;

    /**
     * Holds a row's two text views so that binding does not search the layout each time.
     */
    class LicenseViewHolder extends RecyclerView.ViewHolder {
        private TextView descriptionView;
        private TextView quantityView;

        LicenseViewHolder(View view) {
            super(view);
            descriptionView = (TextView) view.findViewById(R.id.licenseDescriptionTextView);
            quantityView = (TextView) view.findViewById(R.id.licenseQuantityTextView);
        }
    }

    LicensesAdapter(Context context, ArrayList<LicenseItem> items) {
        super();

        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates a LicenseViewHolder.
        bindLicense((LicenseViewHolder)holder, position);
    }

    public LicenseViewHolder inflateItemHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return new LicenseViewHolder(inflater.inflate(R.layout.view_ac_licenses_quantity_item, parent, false));
    }

    public void bindLicense(LicenseViewHolder holder, int position) {
        LicenseItem item = items.get(position);
        TextView quantity = holder.quantityView;
        TextView label = holder.descriptionView;

        // The quantity is turned into text first, because passing an int straight to setText would
        // be read as a string resource id.
        quantity.setText(String.valueOf(item.getQuantity()));
        label.setText(item.getDescription());
    }

    /**
     * Replaces the list by reference. RecyclerView redraws only after one of the adapter's notify
     * methods is called.
     */
    void setItems(ArrayList<LicenseItem> items) {
        this.items = items;
    }
}
