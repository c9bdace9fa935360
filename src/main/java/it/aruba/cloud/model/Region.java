package it.aruba.cloud.model;

/**
 * A monitoring region: its description and its code; both stay null until set.
 */
public class Region {
    
    private String description;
    private String code;
    
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }
    
    public void setCode(String code) {
        this.code = code;
    }
}
