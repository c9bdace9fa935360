/*
 * A clickable row for one ethernet interface that shows its first address and, in brackets, how
 * many addresses it has; tapping it opens a ChoiceDialog listing all of them. setEthId and
 * setAddresses fill the row after construction; until then it shows the empty value and ethId is
 * -1.
 */
package it.aruba.cloud.ui.manage.cloudserver;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welreza.phonegap.R;

import it.aruba.cloud.dialog.ChoiceDialog;

import java.util.ArrayList;

public class EthernetView extends LinearLayout implements View.OnClickListener {

    private TextView nameText;

    private TextView countText;

    private ArrayList<String> addresses;

    private int ethId;

    private android.support.v7.app.AppCompatActivity hostActivity;

    public EthernetView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        setClickable(true);
        setFocusable(true);
        setOnClickListener(this);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_ac_clouddetails_ethconf, this);
        // The context must be an AppCompatActivity, because onClick shows the dialog through its
        // fragment manager.
        hostActivity = (android.support.v7.app.AppCompatActivity) context;

        ethId = -1;
        addresses = new ArrayList<String>();

        nameText = (TextView) findViewById(R.id.ethNameTextView);
        countText = (TextView) findViewById(R.id.ethCountTextView);

        nameText.setText(context.getString(R.string.empty_value));
        countText.setText(context.getString(R.string.empty_value));

    }

    @Override
    public void onClick(View v) {
        // The title numbers interfaces from 1: ethId 0 appears as 1, and an unset id of -1 appears
        // as 0.
        new ChoiceDialog(String.format(getContext().getString(R.string.cloud_connectivity_ethx), ethId + 1), addresses).show(hostActivity.getSupportFragmentManager(), "ethernetListDialog");
    }


    public void setAddresses(ArrayList<String> addresses) {
        // A null list is ignored and the previous addresses stay shown.
        if (addresses == null)
            return;
        this.addresses = addresses;
        int addressesCount = this.addresses.size();
        nameText.setText(addressesCount == 0 ? getContext().getString(R.string.empty_value) : this.addresses.get(0));
        // With three addresses, the row shows the first address and "(3)"; with none, both fields
        // show the empty value.
        countText.setText(addressesCount == 0 ? getContext().getString(R.string.empty_value) : "(" + String.valueOf(addressesCount) + ")");
    }

    public void setEthId(int ethId) {
        this.ethId = ethId;
    }

}
