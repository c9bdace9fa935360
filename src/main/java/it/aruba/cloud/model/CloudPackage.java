package it.aruba.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents detailed info about a {@link CloudPackage} object.
 * 
 */
public class CloudPackage implements Parcelable {
	/**
	 * Represents detailed info about a {@link LocalizedText} object.
	 * 
	 */
	public class LocalizedText {
		
		/**
		 * The localized text's id.
		 */
		private int id;
		
		/**
		 * The localized text.
		 */
		private String text;
		
		/**
		 * Private ctor
		 */
		private LocalizedText() {
			// Only the parcel constructor uses this form, and it overwrites both fields right
			// after.
			this.id = 2;
			this.text = "en";
		}
		
		/**
		 * Private ctor
		 * 
		 * @param text
		 *            See description.
		 * @param id
		 *            See description.
		 */
		private LocalizedText(String text, int id) {
			this.text = text;
			this.id = id;
		}
		
		/**
		 * Gets the localized text's id.
		 * 
		 * @return See description.
		 */
		public int getId() {
			return this.id;
		}
		
		/**
		 * Gets the localized text.
		 * 
		 * @return See description.
		 */
		public String getText() {
			return this.text;
		}
	}
	
	public static final Creator<CloudPackage> CREATOR = new Creator<CloudPackage>() {
		@Override
		public CloudPackage createFromParcel(Parcel in) {
			return new CloudPackage(in);
		}
		
		@Override
		public CloudPackage[] newArray(int size) {
			return new CloudPackage[size];
		}
		
	};
	
	private int id;
	
	private int cpuCount;
	
	private int ramCount;
	
	private int hdCount;
	
	private int packageId;
	
	private double price;
	
	private int billingType;
	
	private HashMap<String, LocalizedText> localizedTexts;
	
	/**
	 * Default ctor.
	 */
	public CloudPackage() {
		this.id = 0;
		this.cpuCount = 0;
		this.ramCount = 0;
		this.hdCount = 0;
		this.packageId = 0;
		this.price = 0.0;
		this.billingType = 0;
		this.localizedTexts = new HashMap<String, LocalizedText>();
	}
	
	private CloudPackage(Parcel in) {
		// Fields are read in the exact order writeToParcel writes them.
		this.id = in.readInt();
		this.cpuCount = in.readInt();
		this.ramCount = in.readInt();
		this.hdCount = in.readInt();
		this.packageId = in.readInt();
		this.price = in.readDouble();
		this.billingType = in.readInt();
		
		this.localizedTexts = new HashMap<String, LocalizedText>();
		// The entry count comes first, then key, id and text for each entry, matching
		// writeToParcel; a change must be made on both sides.
		int localizedTextsSize = in.readInt();
		for (int i = 0; i < localizedTextsSize; i++) {
			String key = in.readString();
			// LocalizedText is an inner class, so each instance needs this enclosing CloudPackage,
			// hence this.new.
			LocalizedText value = this.new LocalizedText();
			value.id = in.readInt();
			value.text = in.readString();
			this.localizedTexts.put(key, value);
		}
	}
	
	/**
	 * Gets the cpu count.
	 * @return
	 */
	public int getCpuCount() {
		return this.cpuCount;
	}
	
	/**
	 * Gets the text localized according to the given language, falling back to "en".
	 * 
	 * @param language
	 * @return
	 */
	public String getLocalizedText(String language) {
		// Only the first two characters of language form the key, e.g. "it_IT" looks up "it".
		// language needs at least two characters, or substring throws. When that prefix has no
		// entry the "en" entry is used; if "en" is missing too, value is null and getText throws.
		String key = (this.getLocalizedTexts().containsKey(language.substring(0, 2))) ? language.substring(0, 2) : "en";
		LocalizedText value = this.getLocalizedTexts().get(key);
		return value.getText();
	}
	
	/**
	 * Sets the price of the cloud-package.
	 * 
	 * @param price
	 */
	public void setPrice(double price) {
		this.price = price;
	}
	
	/**
	 * Sets the id of the cloud-package.
	 * @param id
	 */
	public void setId(int id) {
		this.id = id;
	}
	
	/**
	 * Adds a localized text to the cloud-package item.
	 * 
	 * @param key
	 * @param text
	 * @param id
	 */
	public void addLocalizedText(String key, String text, int id) {
		// An existing key is replaced.
		this.localizedTexts.put(key, this.new LocalizedText(text, id));
	}
	
	/**
	 * Gets the RAM count of the cloud-package item.
	 * 
	 * @return
	 */
	public int getRamCount() {
		return this.ramCount;
	}
	
	/**
	 * Sets the CPU count of the cloud package item.
	 * 
	 * @param cpuCount
	 */
	public void setCpuCount(int cpuCount) {
		this.cpuCount = cpuCount;
	}
	
	/**
	 * Gets the HD count of the cloud-package item.
	 * 
	 * @return
	 */
	public int getHdCount() {
		return this.hdCount;
	}
	
	/**
	 * Sets the RAM count of the cloud-package item.
	 * 
	 * @param ramCount
	 */
	public void setRamCount(int ramCount) {
		this.ramCount = ramCount;
	}
	
	/**
	 * Gets the service's PackageID of the cloud-package item.
	 * 
	 * @return
	 */
	public int getPackageId() {
		return this.packageId;
	}
	
	/**
	 * Sets the HD count of the cloud-package item.
	 * 
	 * @param hdCount
	 */
	public void setHdCount(int hdCount) {
		this.hdCount = hdCount;
	}
	
	/**
	 * Gets the price of the cloud-package item.
	 * 
	 * @return
	 */
	public double getPrice() {
		return this.price;
	}
	
	/**
	 * Sets the service's PackageID of the cloud-package item.
	 * 
	 * @param packageId
	 */
	public void setPackageId(int packageId) {
		this.packageId = packageId;
	}
	
	/**
	 * Gets the collection of localized texts of the cloud-package item.
	 * 
	 * @return
	 */
	public HashMap<String, LocalizedText> getLocalizedTexts() {
		return this.localizedTexts;
	}
	
	/**
	 * Sets the cloud package billing type.
	 * 
	 * @param billingType
	 */
	public void setBillingType(int billingType) {
		this.billingType = billingType;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Two packages are equal when their package ids match; id, price and texts play no part.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof CloudPackage) {
			if (((CloudPackage) o).getPackageId() == this.getPackageId()) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return this.packageId;
	}
	
	@Override
	public void writeToParcel(Parcel out, int arg1) {
		out.writeInt(this.id);
		out.writeInt(this.cpuCount);
		out.writeInt(this.ramCount);
		out.writeInt(this.hdCount);
		out.writeInt(this.packageId);
		out.writeDouble(this.price);
		out.writeInt(this.billingType);
		
		// The size goes before the entries so the reader knows how many key, id and text triples
		// follow.
		out.writeInt(this.localizedTexts.size());
		for (Map.Entry<String, LocalizedText> entry : this.localizedTexts.entrySet()) {
			out.writeString(entry.getKey());
			LocalizedText lt = entry.getValue();
			out.writeInt(lt.getId());
			out.writeString(lt.getText());
		}
	}
}
