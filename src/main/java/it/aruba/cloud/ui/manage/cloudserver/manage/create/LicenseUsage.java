package it.aruba.cloud.ui.manage.cloudserver.manage.create;

/**
 * A licence of the new server's summary and the quantity it needs.
 */
public class LicenseUsage {

    private String description;

    private int quantity;

    public LicenseUsage(String description, int quantity) {
        this.description = description;
        this.quantity = quantity;
    }

    public String getDescription() {
        return description;
    }

    public int getQuantity() {
        return quantity;
    }
}
