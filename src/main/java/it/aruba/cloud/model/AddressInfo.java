package it.aruba.cloud.model;

/**
 * Holder for an address and its mask; both stay null until set.
 */
public class AddressInfo {
    
    private String address;
    private String mask;
    
    public String getAddress() {
        return address;
    }
    
    public void setAddress(String address) {
        this.address = address;
    }
    
    public void setMask(String mask) {
        this.mask = mask;
    }
}
