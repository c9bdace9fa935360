/*
 * RecyclerView adapter for licence rows, each showing a description, quantity, cost and currency.
 * Rows come from the list given to the constructor or to setLicenses; setLicenses does not notify
 * the view, so callers must call notifyDataSetChanged after it, as ACCloudServerPriceActivity
 * does.
 */
package it.aruba.cloud.ui.manage.cloudserver;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welreza.phonegap.R;

import java.util.ArrayList;
import java.util.List;

public class LicensesAdapter extends RecyclerView.Adapter {

    private Context context;

    /**
     * Held by reference; the adapter does not copy it.
     */
    private List<LicenseItem> licenses;

    public LicensesAdapter(Context context, ArrayList<LicenseItem> licenses) {
        this.context = context;
        this.licenses = licenses;
    }

    @Override
    public int getItemCount() {
        return licenses.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LicenseViewHolder holder = createHolder(parent, viewType);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LicenseViewHolder appHolder = (LicenseViewHolder) holder;
        bindLicense(appHolder, position);
    }

    public void bindLicense(LicenseViewHolder holder, int position) {
        LicenseItem license = licenses.get(position);
        holder.descriptionText.setText(license.getDescription());
        int quantity = license.getQuantity();
        // A quantity above 1 uses the plural resource and 0 or 1 uses the singular, e.g. 2 gives
        // the "licences" text and 1 gives the "licence" text.
        String q = String.format(quantity > 1 ? context.getString(R.string.licenses) : context.getString(R.string.license), quantity);
        holder.quantityText.setText(q);
        // Rows built before prices are known have a null cost and currency, so they show the empty
        // value.
        if (license.getCost() == null) {
            holder.costText.setText(R.string.empty_value);
        } else {
            holder.costText.setText(license.getCost());
        }
        if (license.getCurrency() == null) {
            holder.currencyText.setText(R.string.empty_value);
        } else {
            holder.currencyText.setText(license.getCurrency());
        }
    }

    /**
     * Does not refresh the view; call notifyDataSetChanged afterwards.
     */
    public void setLicenses(ArrayList<LicenseItem> licenses) {
        this.licenses = licenses;
    }

    public LicenseViewHolder createHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for layout parameters but not attached, because the
        // RecyclerView adds the row itself.
        LicenseViewHolder holder = new LicenseViewHolder(LayoutInflater.from(context).inflate(R.layout.view_ac_licenses_price_item, parent, false));
        return holder;
    }

    /**
     * Looks up the row's four text views once, so binding does not search the view tree again.
     */
    class LicenseViewHolder extends RecyclerView.ViewHolder {

        private TextView descriptionText;

        private TextView quantityText;

        private TextView currencyText;

        private TextView costText;

        public LicenseViewHolder(View itemView) {
            super(itemView);
            descriptionText = (TextView) itemView.findViewById(R.id.descriptionTextView);
            quantityText = (TextView) itemView.findViewById(R.id.quantityTextView);
            currencyText = (TextView) itemView.findViewById(R.id.currencyTextView);
            costText = (TextView) itemView.findViewById(R.id.licenseCostTextView);
        }

    }

}
