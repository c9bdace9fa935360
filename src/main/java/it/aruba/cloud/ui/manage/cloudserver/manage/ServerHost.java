/*
 * Contract between a page fragment and its host activity. The fragment reads the server being
 * built, its template, the network data and the catalog, and reports back through the loading
 * indicator and the Next enablement.
 */
package it.aruba.cloud.ui.manage.cloudserver.manage;

import it.aruba.cloud.model.ServerDetails;
import it.aruba.cloud.model.NetworkAddress;
import it.aruba.cloud.model.ProductConfig;
import it.aruba.cloud.model.ProductConfigList;
import it.aruba.cloud.model.VirtualSwitch;

import java.util.ArrayList;

public interface ServerHost {
    /* Getters (data up) */
    ServerDetails getServer();
    ProductConfig getTemplate();

    ArrayList<NetworkAddress> getIpAddresses();
    ArrayList<NetworkAddress> getAvailableIpAddresses();
    ArrayList<VirtualSwitch> getVirtualSwitches();

    /* Loading */
    void showLoading();
    void hideLoading();

    /* Navigation */
    void disableNext();
    void enableNext();

    ProductConfigList getCatalog();
}
