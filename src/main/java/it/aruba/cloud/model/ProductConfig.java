/*
 * Holds one product configuration: identifiers, a description, an enabled flag, the hypervisor and
 * operating-system template it targets, per-resource bounds, an ordered list of order values and
 * template licenses. The nested ResourceBounds and LicenseParameter types carry bound and license
 * details, and findBoundByType looks bounds up by resource type. writeToParcel and the Parcel
 * constructor must stay in step field by field, and ResourceBounds entries travel inside the
 * parent parcel through their own CREATOR. insertOrderValue is the only method here that adds to
 * orderValues, and it keeps that list ascending.
 */
package it.aruba.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import it.aruba.cloud.api.AppConstants;

import java.util.ArrayList;

/**
 * Parcelable product configuration. The parcel carries every field except templateLicenses, so a copy
 * read back from a Parcel has an empty templateLicenses list.
 */
public class ProductConfig implements Parcelable {

  /**
   * Stays 0 until setConfigId is called; ProductConfigList.findById matches against this value.
   */
  private int configId = 0;
  private int productId;
  private String description = "";
  private boolean enabled;
  /**
   * Both enum fields default to UnknownType constants, so a config whose types were never set
   * still has a value for the == checks in ProductConfigList's filters.
   */
  private AppConstants.HypervisorType hypervisorType = AppConstants.HypervisorType.UnknownType;
  private AppConstants.OsType templateType = AppConstants.OsType.UnknownType;

  /**
   * Parcelled as a typed list and rebuilt entry by entry through ResourceBounds.CREATOR.
   */
  private ArrayList<ResourceBounds> resourceBounds = new ArrayList<ResourceBounds>();
  /**
   * Parcelled as one serialized object rather than element by element.
   */
  private ArrayList<Integer> orderValues = new ArrayList<>();
  /**
   * No method in this class adds to this list; callers fill it through the live list that
   * getTemplateLicenses returns.
   */
  private ArrayList<LicenseParameter> templateLicenses = new ArrayList<LicenseParameter>();

  public int getConfigId() {
    return configId;
  }

  /**
   * Scans resourceBounds in order and returns the first entry whose type is the same enum
   * constant, or null when none matches. If two entries share a type, the later one is never
   * returned.
   */
  public ResourceBounds findBoundByType(AppConstants.ResourceType type) {
    for (ResourceBounds resourceBound : resourceBounds) {
      if (resourceBound.getType() == type) {
        return resourceBound;
      }
    }
    return null;
  }

  public void setConfigId(int configId) {
    this.configId = configId;
  }

  public void setHypervisorType(AppConstants.HypervisorType hypervisorType) {
    this.hypervisorType = hypervisorType;
  }

  public void setTemplateType(AppConstants.OsType templateType) {
    this.templateType = templateType;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public int getProductId() {
    return productId;
  }

  public void setProductId(int productId) {
    this.productId = productId;
  }
    
    public String getDescription() {
        return description;
    }

  /**
   * Inserts id before the first element that is greater than or equal to it, or appends it when
   * there is none, so the list stays ascending and duplicates are kept. Example: [3, 5, 8] with id
   * 5 stops at index 1 and gives [3, 5, 5, 8]; id 9 finds no such element and is appended. The
   * empty-list branch gives the same result the loop would, since an empty loop falls through to
   * the append.
   */
  public void insertOrderValue(int id) {

    if (orderValues.isEmpty() == true) {
      orderValues.add(0, new Integer(id));
    } else {
      for (int i = 0; i < orderValues.size(); i++) {
        if (orderValues.get(i).intValue() >= id) {
          orderValues.add(i, new Integer(id));
          return;
        }
      }
      orderValues.add(new Integer(id));
    }
  }
    
    public boolean isEnabled() {
        return enabled;
    }

    public ProductConfig() {
    }

    /**
     * A Parcel holds no field names, so each read must mirror writeToParcel's sequence; one value
     * read out of place shifts every later one. resourceBounds is filled into the list made by its
     * initializer, while orderValues replaces the initial list with the deserialized one.
     */
    private ProductConfig(Parcel in) {
        // do not modify the read order
        this.configId = in.readInt();
        this.productId = in.readInt();
        this.description = in.readString();
        // enabled travels as an int: writeToParcel writes 1 or 0, and any non-zero value reads
        // back as true.
        this.enabled = in.readInt() != 0;
        // The enums are written with writeSerializable, so they come back through readSerializable
        // and a cast to the enum type.
        this.hypervisorType = (AppConstants.HypervisorType) in.readSerializable();
        this.templateType = (AppConstants.OsType) in.readSerializable();
        in.readTypedList(this.resourceBounds, ResourceBounds.CREATOR);
    // read the integer list
    this.orderValues = (ArrayList<Integer>)in.readSerializable();
    }

    /**
     * 0 means the parcel contains no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the live list; a caller's changes alter this config and what gets parcelled.
     */
    public ArrayList<ResourceBounds> getResourceBounds() {
        return resourceBounds;
    }
    public ArrayList<Integer> getOrderValues(){return orderValues;};

    public ArrayList<LicenseParameter> getTemplateLicenses() {
        return templateLicenses;
    }
    
    public AppConstants.HypervisorType getHypervisorType() {
        return hypervisorType;
    }
    
    public AppConstants.OsType getTemplateType() {
        return templateType;
    }

    /**
     * Fields go out in the order the Parcel constructor reads them; a new field must be added to
     * both at the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // do not modify the write order
        dest.writeInt(configId);
        dest.writeInt(productId);
        dest.writeString(description);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeSerializable(hypervisorType);
        dest.writeSerializable(templateType);
        dest.writeTypedList(resourceBounds);
        dest.writeSerializable(orderValues);
    }

    /**
     * Android looks up this public static CREATOR field to rebuild ProductConfig objects from a
     * Parcel; newArray only allocates an empty array of the requested size.
     */
    public static final Parcelable.Creator<ProductConfig> CREATOR = new Parcelable.Creator<ProductConfig>() {
        public ProductConfig createFromParcel(Parcel in) {
            return new ProductConfig(in);
        }

        public ProductConfig[] newArray(int size) {
            return new ProductConfig[size];
        }
    };

    @Override
    public String toString() {
        // orderValues and templateLicenses are left out of this text.
        return getClass().getName() + "[" +
               "Id=" + configId +
               ", ProductId=" + productId +
               ", Description=" + description +
               ", Enabled=" + enabled +
               ", HypervisorType=" + hypervisorType +
               ", TemplateType=" + templateType + 
               ", ResourceBounds=" + resourceBounds +
               "]";
    }

    /**
     * Describes one template license: its default and minimum values, unit, scaling mode,
     * persistence flag, and product and template-license ids. productId and templateLicenseId
     * start at -1 and licenseMode at null until set.
     */
    public static class LicenseParameter implements Parcelable {
        private int defaultValue = 0;
        private String description = null;
        private boolean persistent = false;
        private AppConstants.ScalingMode licenseMode = null;
        private int minValue = 0;
        private int productId = -1;
        private int templateLicenseId = -1;
        private int unit = 0;

        public int getDefaultValue() {
            return defaultValue;
        }

        public void setDefaultValue(int defaultValue) {
            this.defaultValue = defaultValue;
        }

        public void setLicenseMode(AppConstants.ScalingMode licenseMode)
        {
            this.licenseMode = licenseMode;
        }

        public void setDescription(String description) {
            this.description = description;
        }
        
        public void setPersistent(boolean persistent) {
            this.persistent = persistent;
        }

        public String getDescription() {
            return description;
        }

        public void setMinValue(int minValue) {
            this.minValue = minValue;
        }

        public AppConstants.ScalingMode getLicenseMode() {
            return licenseMode;
        }

        public void setProductId(int productId) {
            this.productId = productId;
        }

        public int getMinValue() {
            return minValue;
        }

        public void setTemplateLicenseId(int templateLicenseId) {
            this.templateLicenseId = templateLicenseId;
        }

        public int getProductId() {
            return productId;
        }

        public void setUnit(int unit) {
            this.unit = unit;
        }

        public int getUnit() {
            return unit;
        }

        public LicenseParameter() {
        }

        /**
         * Reads in the exact order writeToParcel writes: defaultValue, description, persistent as
         * 0 or 1, licenseMode as a serialized value, then minValue, productId, templateLicenseId
         * and unit.
         */
        private LicenseParameter(Parcel in) {
            this.defaultValue = in.readInt();
            this.description = in.readString();
            this.persistent = in.readInt() != 0;
            this.licenseMode = (AppConstants.ScalingMode)in.readSerializable();
            this.minValue = in.readInt();
            this.productId = in.readInt();
            this.templateLicenseId = in.readInt();
            this.unit = in.readInt();

        }
        public static final Creator<LicenseParameter> CREATOR = new Creator<LicenseParameter>() {

            @Override
            public LicenseParameter createFromParcel(Parcel in) {
                return new LicenseParameter(in);
            }

            @Override
            public LicenseParameter[] newArray(int size) {
                return new LicenseParameter[size];
            }
        };
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(defaultValue);
            dest.writeString(description);
            dest.writeInt(persistent ? 1 : 0);
            dest.writeSerializable(licenseMode);
            dest.writeInt(minValue);
            dest.writeInt(productId);
            dest.writeInt(templateLicenseId);
            dest.writeInt(unit);
        }

        @Override
        public String toString() {
            return getClass().getName() + "[DefaultValue=" + defaultValue + ", Description=" + description + ", IsPersistent=" + persistent + ", LicenseMode=" + licenseMode + ", MinValue=" + minValue
                    + ", ProductID=" + productId + ", TemplateLicenseID=" + templateLicenseId + ", Unit=" + unit + "]";

        }
    }

    /**
     * Minimum, maximum and default amounts for one resource type; ProductConfig.findBoundByType
     * picks an entry by its type.
     */
    public static class ResourceBounds implements Parcelable
    {
        public AppConstants.ResourceType getType() {
            return type;
        }

        /**
         * Starts as Unknown, so an unset entry never matches a real resource type in
         * findBoundByType.
         */
        private AppConstants.ResourceType type = AppConstants.ResourceType.Unknown;
        private int defaultValue = 0;
        private int minValue = 0;
        private int maxValue = 0;

        public void setDefaultValue(int defaultValue) {
            this.defaultValue = defaultValue;
        }

        public void setType(AppConstants.ResourceType type) {
            this.type = type;
        }

        public int getDefaultValue() {
            return defaultValue;
        }

        public void setMinValue(int minValue) {
            this.minValue = minValue;
        }

        public int getMinValue() {
            return minValue;
        }

        public void setMaxValue(int maxValue) {
            this.maxValue = maxValue;
        }

        public int getMaxValue() {
            return maxValue;
        }

        
        public ResourceBounds() {
            
        }
        
        /**
         * Reads the type first and then the three ints, the order writeToParcel uses; the parent
         * ProductConfig reads these entries through readTypedList and CREATOR.
         */
        private ResourceBounds(Parcel in) {
            this.type = (AppConstants.ResourceType)in.readSerializable();
            this.defaultValue = in.readInt();
            this.minValue = in.readInt();
            this.maxValue = in.readInt();
        }
        
        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<ResourceBounds> CREATOR = new Creator<ResourceBounds>() {
            @Override
            public ResourceBounds createFromParcel(Parcel in) {
                return new ResourceBounds(in);
            }

            @Override
            public ResourceBounds[] newArray(int size) {
                return new ResourceBounds[size];
            }
        };
        
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeSerializable(this.type);
            dest.writeInt(this.defaultValue);
            dest.writeInt(this.minValue);
            dest.writeInt(this.maxValue);
        }

        @Override
        public String toString() {
            return getClass().getName() + "[ResourceType=" + type + ", DefaultValue=" + defaultValue + ", MinValue=" + minValue + ", MaxValue=" + maxValue + "]";
        }
    }
}
