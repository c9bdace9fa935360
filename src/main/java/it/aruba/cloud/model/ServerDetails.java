package it.aruba.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import it.aruba.cloud.api.AppConstants.EthernetInterfaceType;
import it.aruba.cloud.api.AppConstants.HypervisorType;
import it.aruba.cloud.api.AppConstants.JobCommand;
import it.aruba.cloud.api.AppConstants.ResourceType;
import it.aruba.cloud.api.AppConstants.ServerStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a {@link ServerDetails} object.
 * 
 */
public class ServerDetails implements Parcelable {
	
	/**
	 * Represents a {@link EthernetInterface} object.
	 * 
	 */
	public static class EthernetInterface implements Parcelable {
		
		/**
		 * addresses is returned only for public IP interfaces and virtualSwitch only for VLAN
		 * ones. The getters hide the other field, but the parcel carries both regardless of type.
		 */
		private int id;
		private EthernetInterfaceType type;
		private VirtualSwitch virtualSwitch;
		private ArrayList<NetworkAddress> addresses;
		
		/**
		 * Default ctor.
		 */
		public EthernetInterface() {
			// id starts at -1 and type at EthernetInterfaceUnknown, so both gated getters return
			// null until a type is set.
			this.id = -1;
			this.type = EthernetInterfaceType.EthernetInterfaceUnknown;
			this.addresses = new ArrayList<NetworkAddress>();
			this.virtualSwitch = null;
		}
		
		private EthernetInterface(Parcel in) {
			// The list must exist before readTypedList, which fills the given list instead of
			// creating one.
			this.addresses = new ArrayList<NetworkAddress>();
			
			// Read order mirrors writeToParcel: id, type, virtual switch, addresses.
			this.id = in.readInt();
			this.type = (EthernetInterfaceType) in.readSerializable();
			// A null virtual switch written by writeParcelable comes back as null.
			this.virtualSwitch = in.readParcelable(VirtualSwitch.class.getClassLoader());
			in.readTypedList(this.addresses, NetworkAddress.CREATOR);
		}
		
		/**
		 * Gets the ethernet interface's id.
		 * 
		 * @return See description.
		 */
		public int getId() {
			return this.id;
		}
		
		/**
		 * Sets the ethernet interface's id.
		 * 
		 * @param id
		 *            See description.
		 */
		public void setId(int id) {
			this.id = id;
		}
		
		/**
		 * Sets the virtual switch coupled to this interface.
		 * 
		 * @param virtualSwitch
		 *            See description.
		 */
		public void setVirtualSwitch(VirtualSwitch virtualSwitch) {
			this.virtualSwitch = virtualSwitch;
		}
		
		/**
		 * Sets the type of the interface.
		 * 
		 * @param type
		 *            See description.
		 */
		public void setType(EthernetInterfaceType type) {
			this.type = type;
		}
		
		/**
		 * Gets the type of the ethernet interface.
		 * 
		 * @return See description.
		 */
		public EthernetInterfaceType getType() {
			return this.type;
		}
		
		/**
		 * Gets collection of public ips assigned to this ethernet interface, or NULL
		 * if this interface is not a public IP type.
		 * 
		 * @return See description.
		 */
		public ArrayList<NetworkAddress> getAddresses() {
			// Returns null, not an empty list, for any other type, even when addresses were set.
			if (this.type == EthernetInterfaceType.EthernetInterfacePublicIp) {
				return this.addresses;
			}
			
			return null;
		}
		
		/**
		 * Sets the collection of public ip addresses assigned to this interface.
		 * 
		 * @param addresses
		 *            See description.
		 */
		public void setAddresses(ArrayList<NetworkAddress> addresses) {
			this.addresses = addresses;
		}
		
		/**
		 * Gets the virtual switch coupled to this interface, or NULL if this 
		 * interface is not a vlan type.
		 * 
		 * @return See description.
		 */
		public VirtualSwitch getVirtualSwitch() {
			// Same rule as getAddresses: the switch is returned only for VLAN interfaces,
			// otherwise null.
			if (this.type == EthernetInterfaceType.EthernetInterfaceVLan) {
				return this.virtualSwitch;
			}
			
			return null;
		}
		
		@Override
		public int describeContents() {
			return 0;
		}
		
		/**
		 * Gets true if this interface is of public ip type, and it has been assigned 
		 * public ip addresses.
		 * 
		 * @return See description.
		 */
		public boolean hasPublicIps() {
			// setAddresses can store null, so the null check comes before size().
			return (this.type == EthernetInterfaceType.EthernetInterfacePublicIp && this.addresses != null && this.addresses.size() > 0);
		}
		
		/**
		 * Gets true if this interface is of vlan type, and a virtual switch has been coupled to it.
		 * 
		 * @return See description.
		 */
		public boolean hasVirtualSwitch() {
			return (this.type == EthernetInterfaceType.EthernetInterfaceVLan && this.virtualSwitch != null);
		}
		
		@Override
		public String toString() {
			String className = this.getClass().getName();
			return className + "[Id=" + this.id + ", Type=" + this.type + ", VirtualSwitch=" + this.virtualSwitch + ", Addresses=" + this.addresses + "]";
		}
		
		public static final Creator<EthernetInterface> CREATOR = new Creator<EthernetInterface>() {
			@Override
			public EthernetInterface createFromParcel(Parcel in) {
				return new EthernetInterface(in);
			}
			
			@Override
			public EthernetInterface[] newArray(int size) {
				return new EthernetInterface[size];
			}
			
		};
		
		@Override
		public void writeToParcel(Parcel out, int flags) {
			// The order here is the parcel format that the private constructor reads back.
			out.writeInt(this.id);
			out.writeSerializable(this.type);
			out.writeParcelable(this.virtualSwitch, flags);
			out.writeTypedList(this.addresses);
		}
	}
	
	/**
	 * Represents a {@link License} object.
	 * 
	 */
	public static class License implements Parcelable {
		
		private String description;
		private boolean persistent;
		private int licenseMode;
		private int productId;
		private int quantity;
		private int resourceId;
		private int templateLicenseId;
		private int unit;
		
		/**
		 * Default ctor.
		 */
		public License() {
			// Every numeric field starts at -1 and description starts empty until the setters run.
			this.description = "";
			this.persistent = false;
			this.licenseMode = -1;
			this.productId = -1;
			this.quantity = -1;
			this.resourceId = -1;
			this.templateLicenseId = -1;
			this.unit = -1;
		}
		
		/**
		 * Associates this license to a template license item.
		 * 
		 * @param templateLicenseId
		 */
		public void setTemplateLicenseId(int templateLicenseId) {
			this.templateLicenseId = templateLicenseId;
		}
		
		/**
		 * Sets the license's unit.
		 * 
		 * @param unit
		 *            See description.
		 */
		public void setUnit(int unit) {
			this.unit = unit;
		}
		
		/**
		 * Reads follow the write order in writeToParcel field by field.
		 */
		private License(Parcel in) {
			this.description = in.readString();
			// Any nonzero int reads as true; writeToParcel writes 1 or 0.
			this.persistent = (in.readInt() == 0) ? false : true;
			this.licenseMode = in.readInt();
			this.productId = in.readInt();
			this.quantity = in.readInt();
			this.resourceId = in.readInt();
			this.templateLicenseId = in.readInt();
			this.unit = in.readInt();
		}
		
		/**
		 * Gets the license's description.
		 * 
		 * @return See description.
		 */
		public String getDescription() {
			return this.description;
		}
		
		@Override
		public int describeContents() {
			return 0;
		}
		
		/**
		 * Sets the license's mode info.
		 * 
		 * @param licenseMode
		 */
		public void setLicenseMode(int licenseMode) {
			this.licenseMode = licenseMode;
		}
		
		/**
		 * Sets the license's description.
		 * 
		 * @param description
		 *            See description.
		 */
		public void setDescription(String description) {
			this.description = description;
		}
		
		/**
		 * Sets truth to designate if the license instance is persistent.
		 * 
		 * @param persistent
		 *            See description.
		 */
		public void setPersistent(boolean persistent) {
			this.persistent = persistent;
		}
		
		/**
		 * Gets the license's product id.
		 * 
		 * @return See description.
		 */
		public int getProductId() {
			return this.productId;
		}
		
		/**
		 * Sets the license's product id.
		 * 
		 * @param productId
		 */
		public void setProductId(int productId) {
			this.productId = productId;
		}
		
		/**
		 * Gets the quantity of the license's product.
		 * 
		 * @return See description.
		 */
		public int getQuantity() {
			return this.quantity;
		}
		
		/**
		 * Sets the quantity of the license's product.
		 * 
		 * @param quantity
		 *            See description.
		 */
		public void setQuantity(int quantity) {
			this.quantity = quantity;
		}
		
		/**
		 * Sets the license's resource id.
		 * 
		 * @param resourceId
		 *            See description.
		 */
		public void setResourceId(int resourceId) {
			this.resourceId = resourceId;
		}
		
		@Override
		public String toString() {
			String className = this.getClass().getName();
			return className + "[Description=" + this.description + ", IsPersistent=" + this.persistent + ", LicenseMode=" + this.licenseMode + ", ProductID=" + this.productId + ", Quantity=" + this.quantity + ", ResourceID="
					+ this.resourceId + ", TemplateLicenseID=" + this.templateLicenseId + ", Unit=" + this.unit + "]";
		}
		
		public static final Creator<License> CREATOR = new Creator<License>() {
			@Override
			public License createFromParcel(Parcel in) {
				return new License(in);
			}
			
			@Override
			public License[] newArray(int size) {
				return new License[size];
			}
		};
		
		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeString(this.description);
			out.writeInt((this.persistent) ? 1 : 0);
			out.writeInt(this.licenseMode);
			out.writeInt(this.productId);
			out.writeInt(this.quantity);
			out.writeInt(this.resourceId);
			out.writeInt(this.templateLicenseId);
			out.writeInt(this.unit);
		}
	}
	
	private int id;
	private int templateId;
	private String name;
	private String templateDescription;
	private int templateProductId;
	private ServerStatus serverStatus;
	private HashMap<JobCommand, String> activeJobTypes;
	private Date snapshotCreationDate;
	private Date snapshotExpirationDate;
	private HypervisorType hypervisorType;
	private int cpuCount;
	private int ramCount;
	private HashMap<ResourceType, Integer> hdCounts;
	private ArrayList<EthernetInterface> ethernetConfiguration;
	private String adminPassword;
	private boolean controlToolInstalled;
	private boolean restartServerAfterApplyChanges;
	private int billingId;
	private CloudPackage easyCloudPackage;
	private ArrayList<License> licenses;
	
	/**
	 * Default ctor.
	 */
	public ServerDetails() {
		// The ids start at -1, while counts and billingId start at 0. The collections start empty
		// rather than null, which hasActiveJobs and the parcel writer rely on.
		this.id = -1;
		this.templateId = -1;
		this.name = "";
		this.templateDescription = "";
		this.templateProductId = -1;
		this.serverStatus = ServerStatus.ServerStatusUnknown;
		this.activeJobTypes = new HashMap<JobCommand, String>();
		this.snapshotCreationDate = null;
		this.snapshotExpirationDate = null;
		this.hypervisorType = HypervisorType.UnknownType;
		this.cpuCount = 0;
		this.ramCount = 0;
		this.hdCounts = new HashMap<ResourceType, Integer>();
		this.ethernetConfiguration = new ArrayList<ServerDetails.EthernetInterface>();
		this.adminPassword = "";
		this.controlToolInstalled = false;
		this.restartServerAfterApplyChanges = false;
		this.billingId = 0;
		this.easyCloudPackage = null;
		this.licenses = new ArrayList<License>();
	}
	
	/**
	 * Gets the server's id.
	 * 
	 * @return See description.
	 */
	public int getId() {
		return this.id;
	}
	
	/**
	 * Sets the server's id.
	 * 
	 * @param id
	 *            See description.
	 */
	public void setId(int id) {
		this.id = id;
	}
	
	/**
	 * Sets the cloud package.
	 * 
	 * @param easyCloudPackage
	 */
	public void setEasyCloudPackage(CloudPackage easyCloudPackage) {
		this.easyCloudPackage = easyCloudPackage;
	}
	
	/**
	 * Sets the server's hypervisor type.
	 * 
	 * @param hypervisorType
	 *            See description.
	 */
	public void setHypervisorType(HypervisorType hypervisorType) {
		this.hypervisorType = hypervisorType;
	}
	
	/**
	 * Sets the server's status.
	 * 
	 * @param serverStatus
	 *            See description.
	 */
	public void setServerStatus(ServerStatus serverStatus) {
		this.serverStatus = serverStatus;
	}
	
	/**
	 * Sets the server's name.
	 * 
	 * @param name
	 *            See description.
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Sets the licenses assigned to this server.
	 * 
	 * @param licenses
	 *            See description.
	 */
	public void setLicenses(ArrayList<License> licenses) {
		this.licenses = licenses;
	}
	
	/**
	 * Sets the creation date of the snapshot associated to this server, if the server has snapshots.
	 * 
	 * @param snapshotCreationDate
	 *            See description.
	 */
	public void setSnapshotCreationDate(Date snapshotCreationDate) {
		this.snapshotCreationDate = snapshotCreationDate;
	}
	
	/**
	 * Sets truth to express if the control tool feature has been installed on this server.
	 * 
	 * @param controlToolInstalled
	 *            See description.
	 */
	public void setControlToolInstalled(boolean controlToolInstalled) {
		this.controlToolInstalled = controlToolInstalled;
	}
	
	/**
	 * Gets the id of the template from which the server originated.
	 * 
	 * @return See description.
	 */
	public int getTemplateId() {
		return this.templateId;
	}
	
	/**
	 * Sets the expiration date of the snapshot associated to this server, if the server has snapshots.
	 * 
	 * @param snapshotExpirationDate
	 *            See description.
	 */
	public void setSnapshotExpirationDate(Date snapshotExpirationDate) {
		this.snapshotExpirationDate = snapshotExpirationDate;
	}
	
	/**
	 * Sets the description of the template from which the server originated.
	 * 
	 * @param templateDescription
	 *            See description.
	 */
	public void setTemplateDescription(String templateDescription) {
		this.templateDescription = templateDescription;
	}
	
	/**
	 * Sets truth to express if the server should be restarted after applying changes.
	 * 
	 * @param restartServerAfterApplyChanges
	 *            See description.
	 */
	public void setRestartServerAfterApplyChanges(boolean restartServerAfterApplyChanges) {
		this.restartServerAfterApplyChanges = restartServerAfterApplyChanges;
	}
	
	/**
	 * Sets the id of the template from which the server originated.
	 * 
	 * @param templateId
	 *            See description.
	 */
	public void setTemplateId(int templateId) {
		this.templateId = templateId;
	}
	
	/**
	 * Gets the server's name.
	 * 
	 * @return See description.
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * Sets the administrator's password.
	 * 
	 * @param adminPassword
	 */
	public void setAdminPassword(String adminPassword) {
		this.adminPassword = adminPassword;
	}
	
	/**
	 * Sets the id of the commercial product associated to the template.
	 * 
	 * @param templateProductId
	 */
	public void setTemplateProductId(int templateProductId) {
		this.templateProductId = templateProductId;
	}
	
	/**
	 * Gets the template's description.
	 * 
	 * @return See description.
	 */
	public String getTemplateDescription() {
		return this.templateDescription;
	}
	
	/**
	 * Sets the cpu count.
	 * 
	 * @param cpuCount
	 */
	public void setCpuCount(int cpuCount) {
		this.cpuCount = cpuCount;
	}
	
	/**
	 * Gets the id of the commercial product of the template.
	 * 
	 * @return See description.
	 */
	public int getTemplateProductId() {
		return this.templateProductId;
	}
	
	/**
	 * Sets the RAM count.
	 * 
	 * @param ramCount
	 */
	public void setRamCount(int ramCount) {
		this.ramCount = ramCount;
	}
	
	/**
	 * Gets the server's status.
	 * 
	 * @return See description.
	 */
	public ServerStatus getServerStatus() {
		return this.serverStatus;
	}
	
	/**
	 * Gets truth to express if the server is locked by an operation in progress (busy status).
	 * 
	 * @return See description.
	 */
	public boolean isLocked() {
		return this.serverStatus == ServerStatus.ServerStatusBusy;
	}
	
	/**
	 * Sets the billing id.
	 * 
	 * @param billingId
	 */
	public void setBillingId(int billingId) {
		this.billingId = billingId;
	}
	
	/**
	 * Gets a collection of active job types on the server.
	 * 
	 * @return See description.
	 */
	public HashMap<JobCommand, String> getActiveJobTypes() {
		return this.activeJobTypes;
	}
	
	/**
	 * Gets truth to express if the server has active jobs.
	 * 
	 * @return See description.
	 */
	public boolean hasActiveJobs() {
		// True when at least one job type is recorded, whatever its string value.
		return (this.activeJobTypes.size() > 0) ? true : false;
	}
	
	/**
	 * Gets truth to express if the server has associated a snapshot.
	 * 
	 * @return See description.
	 */
	public boolean hasSnapshot() {
		// Either date alone is enough; both null means no snapshot.
		return (this.snapshotCreationDate != null || this.snapshotExpirationDate != null) ? true : false;
	}
	
	/**
	 * Gets the creation date of the snapshot associated to the server.
	 * 
	 * @return See description.
	 */
	public Date getSnapshotCreationDate() {
		return this.snapshotCreationDate;
	}
	
	/**
	 * Gets the expiration date of the snapshot associated to the server.
	 * 
	 * @return See description.
	 */
	public Date getSnapshotExpirationDate() {
		return this.snapshotExpirationDate;
	}
	
	/**
	 * Gets the type of the hypervisor hosting this server.
	 * 
	 * @return See description.
	 */
	public HypervisorType getHypervisorType() {
		return this.hypervisorType;
	}
	
	/**
	 * Gets the actual CPU count allocated on this server.
	 * 
	 * @return See description.
	 */
	public int getCpuCount() {
		return this.cpuCount;
	}
	
	/**
	 * Gets the actual RAM count allocated on this server.
	 * 
	 * @return See description.
	 */
	public int getRamCount() {
		return this.ramCount;
	}
	
	/**
	 * Gets a collection of the actual HD counts and types allocated on this server.
	 * 
	 * @return See description.
	 */
	public HashMap<ResourceType, Integer> getHdCounts() {
		return this.hdCounts;
	}
	
	/**
	 * Gets a collection of EthernetInterface items which describe the list of 
	 * ethernet interfaces configured on the server.
	 * 
	 * @return See description.
	 */
	public ArrayList<EthernetInterface> getEthernetConfiguration() {
		return this.ethernetConfiguration;
	}
	
	/**
	 * Gets the maximum number of Ethernet interfaces of a server, always 3.
	 * @return
	 */
	public int getMaxEthernetInterfaces() {
		// A constant; it depends on no field and is not written to the parcel.
		return 3;
	}
	
	/**
	 * Gets the administrator password.
	 * @return
	 */
	public String getAdminPassword() {
		return this.adminPassword;
	}
	
	/**
	 * Gets a boolean value indicating if there's an installed control tool.
	 * @return
	 */
	public boolean isControlToolInstalled() {
		return this.controlToolInstalled;
	}
	
	/**
	 * Gets a boolean value indicating if the server has to be restarted after applying changes.
	 * @return
	 */
	public boolean isRestartServerAfterApplyChanges() {
		return this.restartServerAfterApplyChanges;
	}
	
	/**
	 * Gets the billing id.
	 * @return
	 */
	public int getBillingId() {
		return this.billingId;
	}
	
	/**
	 * Gets the easy cloud package.
	 * @return
	 */
	public CloudPackage getEasyCloudPackage() {
		return this.easyCloudPackage;
	}
	
	/**
	 * Gets a collection of licenses assigned to this server.
	 * 
	 * @return See description.
	 */
	public ArrayList<License> getLicenses() {
		return this.licenses;
	}
	
	/**
	 * Creates a copy of this ServerDetails item; the license list is shared.
	 * 
	 * @return See description.
	 */
	public ServerDetails copy() {
		// Scalars are copied, and the job type and HD count maps are copied into the new object's
		// own maps and lists. The EthernetInterface objects, the CloudPackage, the Dates and the
		// license list itself are shared, so changing one of them affects both objects.
		ServerDetails sd = new ServerDetails();
		sd.setId(this.id);
		sd.setTemplateId(this.templateId);
		sd.setName(this.name);
		sd.setTemplateDescription(this.templateDescription);
		sd.setTemplateProductId(this.templateProductId);
		sd.setServerStatus(this.serverStatus);
		sd.getActiveJobTypes().putAll(this.activeJobTypes);
		sd.setSnapshotCreationDate(this.snapshotCreationDate);
		sd.setSnapshotExpirationDate(this.snapshotExpirationDate);
		sd.setHypervisorType(this.hypervisorType);
		sd.setCpuCount(this.cpuCount);
		sd.setRamCount(this.ramCount);
		sd.getHdCounts().putAll(this.hdCounts);
		sd.getEthernetConfiguration().addAll(this.ethernetConfiguration);
		sd.setAdminPassword(this.adminPassword);
		sd.setControlToolInstalled(this.controlToolInstalled);
		sd.setRestartServerAfterApplyChanges(this.restartServerAfterApplyChanges);
		sd.setBillingId(this.billingId);
		sd.setEasyCloudPackage(this.easyCloudPackage);
		sd.setLicenses(this.licenses);
		return sd;
	}
	
	@Override
	public Object clone() {
		// Returns the same shallow copy as copy(); super.clone is never called.
		return this.copy();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	private ServerDetails(Parcel in) {
		// The collections are created first because readTypedList and the loops below fill
		// existing ones.
		this.ethernetConfiguration = new ArrayList<ServerDetails.EthernetInterface>();
		this.activeJobTypes = new HashMap<JobCommand, String>();
		this.hdCounts = new HashMap<ResourceType, Integer>();
		this.licenses = new ArrayList<License>();
		
		// The read order must match writeToParcel exactly; name comes before templateId on both
		// sides.
		this.id = in.readInt();
		this.name = in.readString();
		this.templateId = in.readInt();
		this.templateDescription = in.readString();
		this.templateProductId = in.readInt();
		this.serverStatus = (ServerStatus) in.readSerializable();
		// Dates travel as Serializables, so a missing snapshot date reads back as null.
		this.snapshotCreationDate = (Date) in.readSerializable();
		this.snapshotExpirationDate = (Date) in.readSerializable();
		this.hypervisorType = (HypervisorType) in.readSerializable();
		this.billingId = in.readInt();
		// The class loader lets the package class be found; a null package is written and read
		// back as null.
		this.easyCloudPackage = in.readParcelable(CloudPackage.class.getClassLoader());
		this.cpuCount = in.readInt();
		this.ramCount = in.readInt();
		in.readTypedList(this.ethernetConfiguration, EthernetInterface.CREATOR);
		this.adminPassword = in.readString();
		this.controlToolInstalled = (in.readInt() == 0) ? false : true;
		this.restartServerAfterApplyChanges = (in.readInt() == 0) ? false : true;
		
		// The count comes first, then a key and a value for each entry, in the order writeToParcel
		// wrote them.
		int activeJobTypesSize = in.readInt();
		for (int i = 0; i < activeJobTypesSize; i++) {
			this.activeJobTypes.put((JobCommand) in.readSerializable(), in.readString());
		}
		
		// Integer.MIN_VALUE marks a null count
		int hdCountsSize = in.readInt();
		for (int i = 0; i < hdCountsSize; i++) {
			ResourceType resourceType = (ResourceType) in.readSerializable();
			int resourceCount = in.readInt();
			// A real Integer.MIN_VALUE count cannot be told apart from null and also reads back as
			// null.
			if (resourceCount == Integer.MIN_VALUE) {
				this.hdCounts.put(resourceType, null);
			} else {
				this.hdCounts.put(resourceType, resourceCount);
			}
		}
		
		// Licenses come last, after both maps.
		in.readTypedList(this.licenses, License.CREATOR);
	}
	
	public static final Creator<ServerDetails> CREATOR = new Creator<ServerDetails>() {
		@Override
		public ServerDetails createFromParcel(Parcel in) {
			return new ServerDetails(in);
		}
		
		@Override
		public ServerDetails[] newArray(int size) {
			return new ServerDetails[size];
		}
	};
	
	@Override
	public String toString() {
		String className = this.getClass().getName();
		// serverStatus and hypervisorType are dereferenced here, so either one being null makes
		// this throw.
		return className + "[Id=" + this.id + ", Name=" + this.name + ", TemplateId=" + this.templateId + ", TemplateDescription=" + this.templateDescription + ", TemplateProductId=" + this.templateProductId + ", ServerStatus="
				+ this.serverStatus.toString() + ", ActiveJobTypes="
				+ this.activeJobTypes + ", HasActiveJobs=" + ((this.hasActiveJobs()) ? "true" : "false")
				+ ", HasSnapshot=" + ((this.hasSnapshot()) ? "true" : "false") + ", SnapshotCreationDate="
				+ this.snapshotCreationDate + ", SnapshotExpirationDate="
				+ this.snapshotExpirationDate + ", HypervisorType=" + this.hypervisorType.toString() + ", EasyCloudPackage=" + this.easyCloudPackage + ", CpuCount=" + this.cpuCount + ", RamCount=" + this.ramCount
				+ ", HdCount=" + this.hdCounts + ", EthernetConfiguration="
				+ this.ethernetConfiguration + ", AdminPassword=" + this.adminPassword + ", ControlToolInstalled=" + this.controlToolInstalled + ", RestartServerAfterApplyChanges=" + this.restartServerAfterApplyChanges
				+ ", License=" + this.licenses + "]";
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This order is the parcel format; every write must keep its place to match the private
		// constructor.
		out.writeInt(this.id);
		out.writeString(this.name);
		out.writeInt(this.templateId);
		out.writeString(this.templateDescription);
		out.writeInt(this.templateProductId);
		out.writeSerializable(this.serverStatus);
		out.writeSerializable(this.snapshotCreationDate);
		out.writeSerializable(this.snapshotExpirationDate);
		out.writeSerializable(this.hypervisorType);
		out.writeInt(this.billingId);
		out.writeParcelable(this.easyCloudPackage, flags);
		out.writeInt(this.cpuCount);
		out.writeInt(this.ramCount);
		out.writeTypedList(this.ethernetConfiguration);
		out.writeString(this.adminPassword);
		out.writeInt((this.controlToolInstalled) ? 1 : 0);
		out.writeInt((this.restartServerAfterApplyChanges) ? 1 : 0);
		
		// Each map is written as its size followed by its entries, in the map's iteration order.
		out.writeInt(this.activeJobTypes.size());
		for (Map.Entry<JobCommand, String> ajt : this.activeJobTypes.entrySet()) {
			out.writeSerializable(ajt.getKey());
			// Null values are written as "", so a job type never reads back with a null value.
			out.writeString((ajt.getValue() == null) ? "" : ajt.getValue());
		}
		
		out.writeInt(this.hdCounts.size());
		for (Map.Entry<ResourceType, Integer> hdCount : this.hdCounts.entrySet()) {
			out.writeSerializable(hdCount.getKey());
			// Null counts are written as Integer.MIN_VALUE, the sentinel the reader turns back
			// into null.
			out.writeInt((hdCount.getValue() == null) ? Integer.MIN_VALUE : hdCount.getValue());
		}
		out.writeTypedList(this.licenses);
	}
}
