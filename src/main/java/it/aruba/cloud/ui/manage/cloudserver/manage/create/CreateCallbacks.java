/*
 * Host contract for the creation fragments: it extends the server host with billing items for
 * pricing and a way to switch creation steps.
 */
package it.aruba.cloud.ui.manage.cloudserver.manage.create;

import it.aruba.cloud.model.BillingItem;
import it.aruba.cloud.ui.manage.cloudserver.manage.ServerHost;

import java.util.ArrayList;

public interface CreateCallbacks extends ServerHost {
    ArrayList<BillingItem> getResourceItems();
    void showStep( ACCloudServerCreateActivity.ViewState step, boolean smartMode );
}
