package it.aruba.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import it.aruba.cloud.api.AppConstants.ServerStatus;

/**
 * Represents a {@link Server} object.
 * 
 */
public class Server implements Parcelable {
	
	/**
	 * The server's id.
	 */
	private int id;
	
	/**
	 * The server's status.
	 */
	private ServerStatus status;
	
	/**
	 * The server's name.
	 */
	private String name;
	
	/**
	 * The server's cpu count.
	 */
	private int cpuCount;
	
	/**
	 * The server's ram count.
	 */
	private int ramCount;
	
	/**
	 * The server's hd count.
	 */
	private int hdCount;
	
	/**
	 * The server's busy status.
	 */
	private boolean busy;
	
	/**
	 * The server's hypervisor type info.
	 */
	private int hypervisorType;
	
	/**
	 * Default ctor.
	 */
	public Server() {
		this.id = 0;
		// Status starts as ServerStatusUnknown rather than null, which toString relies on.
		this.status = ServerStatus.ServerStatusUnknown;
		this.name = "";
		this.cpuCount = 0;
		this.ramCount = 0;
		this.hdCount = 0;
		this.busy = false;
		this.hypervisorType = 0;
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
	 * Sets the server's status.
	 * 
	 * @param status
	 *            See description.
	 */
	public void setStatus(ServerStatus status) {
		this.status = status;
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
	 * Sets the server's busy status.
	 * 
	 * @param busy
	 *            See description.
	 */
	public void setBusy(boolean busy) {
		this.busy = busy;
	}
	
	/**
	 * Gets the server's status, or ServerStatusBusy if the server is busy.
	 * 
	 * @return See description.
	 */
	public ServerStatus getStatus() {
		// While busy is true, ServerStatusBusy is returned whatever status is stored. toString and
		// writeToParcel use the stored status, so it survives a parcel round trip.
		return (this.busy) ? ServerStatus.ServerStatusBusy : this.status;
	}
	
	/**
	 * Sets the server's cpu count
	 * 
	 * @param cpuCount
	 */
	public void setCpuCount(int cpuCount) {
		this.cpuCount = cpuCount;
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
	 * Sets the server's ram count.
	 * 
	 * @param ramCount
	 */
	public void setRamCount(int ramCount) {
		this.ramCount = ramCount;
	}
	
	/**
	 * Gets the server's cpu count.
	 * 
	 * @return See description.
	 */
	public int getCpuCount() {
		return this.cpuCount;
	}
	
	/**
	 * Sets the server's hd count.
	 * 
	 * @param hdCount
	 */
	public void setHdCount(int hdCount) {
		this.hdCount = hdCount;
	}
	
	/**
	 * Gets the server's ram count.
	 * 
	 * @return See description.
	 */
	public int getRamCount() {
		return this.ramCount;
	}
	
	/**
	 * Sets the server's hypervisor type info.
	 * 
	 * @param hypervisorType
	 */
	public void setHypervisorType(int hypervisorType) {
		this.hypervisorType = hypervisorType;
	}
	
	/**
	 * Gets the server's hd count.
	 * 
	 * @return See description.
	 */
	public int getHdCount() {
		return this.hdCount;
	}
	
	public int getHypervisorType() {
		return this.hypervisorType;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	private Server(Parcel in) {
		// Reads follow the exact order of writeToParcel; changing one side alone misaligns every
		// later field.
		this.id = in.readInt();
		// status travels as a Serializable, so a null status comes back as null.
		this.status = (ServerStatus) in.readSerializable();
		this.name = in.readString();
		this.cpuCount = in.readInt();
		this.ramCount = in.readInt();
		this.hdCount = in.readInt();
		// Any nonzero int reads as true; writeToParcel writes only 1 or 0.
		this.busy = (in.readInt() == 0) ? false : true;
		this.hypervisorType = in.readInt();
	}
	
	public static final Creator<Server> CREATOR = new Creator<Server>() {
		@Override
		public Server createFromParcel(Parcel in) {
			return new Server(in);
		}
		
		@Override
		public Server[] newArray(int size) {
			return new Server[size];
		}
		
	};
	
	@Override
	public String toString() {
		String className = this.getClass().getName();
		// status is dereferenced here, so a null status makes this throw.
		return className + "[ServerId=" + this.id + ", ServerStatus=" + this.status.toString() + ", ServerName=" + this.name + ", ServerCpuCount=" + this.cpuCount + ", ServerRamCount=" + this.ramCount + ", ServerHdCount="
				+ this.hdCount + ", ServerBusy=" + ((this.busy) ? "true" : "false") + ", HypervisorType=" + this.hypervisorType + "]";
	}
	
	@Override
	public void writeToParcel(Parcel out, int arg1) {
		// The field order here is the parcel format; the private constructor reads it back in the
		// same order.
		out.writeInt(this.id);
		out.writeSerializable(this.status);
		out.writeString(this.name);
		out.writeInt(this.cpuCount);
		out.writeInt(this.ramCount);
		out.writeInt(this.hdCount);
		out.writeInt((this.busy) ? 1 : 0);
		out.writeInt(this.hypervisorType);
	}
}
