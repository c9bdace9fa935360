package it.aruba.cloud.ui.manage.cloudserver;

/**
 * A licence row of the price screen. Cost and currency are null until the prices are known.
 */
public class LicenseItem {

    private String description;

    private int quantity;

    private String currency;

    private String cost;

    public LicenseItem(String description, int quantity) {
        this(description, quantity, null, null);
    }

    public LicenseItem(String description, int quantity, String currency, String cost) {
        this.description = description;
        this.quantity = quantity;
        this.currency = currency;
        this.cost = cost;
    }

    public String getDescription() {
        return description;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getCurrency() {
        return currency;
    }

    public String getCost() {
        return cost;
    }
}
