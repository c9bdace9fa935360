/*
 * Extends an ArrayList of ProductConfig with a lookup and filters that walk the list in order and
 * return new lists, leaving this one unchanged. The filters keep only enabled configs that match
 * by enum identity, and getTemplateTypes collects the distinct template types.
 */
package it.aruba.cloud.model;

import it.aruba.cloud.api.AppConstants;

import java.util.ArrayList;

public class ProductConfigList extends ArrayList<ProductConfig>{


    public ProductConfigList() {
        super();
    }

    /**
     * Returns the first config whose id matches, or null; with duplicate ids, later configs are
     * never found.
     */
    public ProductConfig findById(int id) {
      for (ProductConfig config : this) {
        if (config.getConfigId() == id) return config;
      }

      return null;
    }
    
    public ProductConfigList filterByHypervisor(AppConstants.HypervisorType type) {
        ProductConfigList result = new ProductConfigList();
        for (ProductConfig config : this) {
            if (config.getHypervisorType() == type && config.isEnabled()) {

                // VMWareSmart configs without order values are skipped
                if (type == AppConstants.HypervisorType.VMWareSmart && config.getOrderValues().isEmpty()) {
                } else {
                    result.add(config);
                }
            }
        }
        return result;
    }
    
    /**
     * Same rule as filterByHypervisor, except that the template type must also match.
     */
    public ProductConfigList filterByHypervisorAndTemplate(AppConstants.HypervisorType hyper, AppConstants.OsType template) {
        ProductConfigList result = new ProductConfigList();
        for (ProductConfig config : this) {
            if (config.getHypervisorType() == hyper && 
                config.getTemplateType() == template &&
                config.isEnabled()) {

        // VMWareSmart configs without order values are skipped
        if (hyper == AppConstants.HypervisorType.VMWareSmart && config.getOrderValues().isEmpty()) {
        } else {
          result.add(config);
        }
      }
    }

    return result;
  }

  /**
   * Keeps each template type once, in first-seen order: types [A, B, A] give [A, B].
   */
  public ArrayList<AppConstants.OsType> getTemplateTypes() {
    ArrayList<AppConstants.OsType> result = new ArrayList<AppConstants.OsType>();
    for (ProductConfig config : this) {
      if (result.contains(config.getTemplateType())) continue;
      result.add(config.getTemplateType());
    }
    
    return result;
  }
    
}
