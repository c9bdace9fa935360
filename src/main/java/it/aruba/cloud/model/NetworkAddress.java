/*
 * Models one network address resource: its id, the owning server id, the gateway, the subnet mask,
 * the address value, an optional linked Server and a self-assigned flag. Identity rests on the id
 * alone, which both equals and hashCode use. Instances cross Android component boundaries as
 * Parcelables, and the linked Server is written and read as a nested Parcelable.
 */
package it.aruba.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

public class NetworkAddress implements Parcelable {

	private int id = 0;
	private int serverId = 0;
	private String gateway = "";
	private String subnetMask = "";
	private String value = "";
	private Server cloudServer = null;
	private boolean selfAssigned = false;
	
	public NetworkAddress() {
		
	}
	
	private NetworkAddress(Parcel in) {
		this.id = in.readInt();
		this.serverId = in.readInt();
		this.gateway = in.readString();
		this.subnetMask = in.readString();
		this.value = in.readString();
		this.cloudServer = in.readParcelable(Server.class.getClassLoader());
		// The boolean is stored as an int: 0 reads back as false and any other value as true,
		// which matches the 1 or 0 that writeToParcel writes.
		this.selfAssigned = in.readInt()==0? false : true;
		
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

/**
	 * 
	 * Sets the IP/MAC address pointed server
	 * 
	 * @param cloudServer The server whose this NetworkAddress refers to.
	 */
	public void setCloudServer(Server cloudServer) {
		this.cloudServer = cloudServer;
	}


	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public void setSelfAssigned(boolean selfAssigned) {
		this.selfAssigned = selfAssigned;
	}
	
	public int getServerId() {
		return serverId;
	}


	public void setSubnetMask(String subnetMask) {
		this.subnetMask = subnetMask;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}


	public String getGateway() {
		return gateway;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	public String getSubnetMask() {
		return subnetMask;
	}

	public String getValue() {
		return value;
	}
	
	
	
	/**
	 * @return The server to which this resource is asigned to
	 */
	public Server getCloudServer() {
		return cloudServer;
	}
	
	/**
	 * Returns an empty string rather than null when no server is linked, so callers can display
	 * the result directly.
	 */
	public String getCloudServerName() {
		if(cloudServer == null)
			return "";
		
		return cloudServer.getName();
	}
	
	
	public boolean isSelfAssigned() {
		return selfAssigned;
	}
	
		
	// Object methods
	
	@Override
	public boolean equals(Object o) {
		
		if(this == o)
			return true;
		
		if (!(o instanceof NetworkAddress))
			return false;
		
		NetworkAddress ip = (NetworkAddress)o;
		
		// Worked example: two addresses with id 7 but different gateways are equal and share hash
		// 7, so a HashSet keeps only the first. Two fresh instances with the default id 0 are also
		// equal.
		return this.id == ip.id;
		
	}
	
	@Override
	public int hashCode() {
		return this.id;
	}
	
	@Override
	public String toString() {
		return this.getClass().getName() + "[ResourceId="+ this.id + 
				", ServerId="+ this.serverId + 
				", Gateway="+ this.gateway + 
				", SubnetMask="+ this.subnetMask + 
				", Value="+ this.value + 
				", CloudServer=" + this.cloudServer + 
				", SelfAssigned="+ this.selfAssigned + "]";
	}
	
	// -------------------------------------------------------------
	// Parcelerable Methods and constants
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flag) {
		out.writeInt(this.id);
		out.writeInt(this.serverId);
		out.writeString(this.gateway);
		out.writeString(this.subnetMask);
		out.writeString(this.value);
		// Must stay at the same position as readParcelable in the Parcel constructor. A null
		// server is written as a null marker and read back as null.
		out.writeParcelable(this.cloudServer, flag);
		out.writeInt(this.selfAssigned?1:0);
	}
	
    public static final Parcelable.Creator<NetworkAddress> CREATOR =
	        new Parcelable.Creator<NetworkAddress>() {
	        public NetworkAddress createFromParcel(Parcel in) {
	            return new NetworkAddress(in);
	    }
	
	    public NetworkAddress[] newArray(int size) {
	        return new NetworkAddress[size];
	    }
    };

}
