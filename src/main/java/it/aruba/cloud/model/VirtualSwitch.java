/*
 * Models a virtual switch that can be passed between Android components in a Parcel, with equality
 * and hashing keyed on resourceId. writeToParcel and the Parcel constructor must keep the same
 * field order. serverIds is parcelled as a generic list and cloudServers as a typed list of
 * Server. getServerCount reports the size of the id list and treats a null list as zero.
 */
package it.aruba.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Parcelable virtual switch: its name, the servers connected to it and its private network address
 * and mask.
 */
public class VirtualSwitch implements Parcelable {

  private String name = "";
  private int resourceId = 0;
  /**
   * setServerIds replaces this reference with the caller's list, which may be null; getServerCount
   * guards against that.
   */
  private ArrayList<Integer> serverIds = new ArrayList<>();
  private String privateIp = "";
  private String subnetMask = "";
  private ArrayList<Server> cloudServers = new ArrayList<>();
  /**
   * Package-private, unlike the other fields; parcelled as 1 or 0.
   */
  boolean extraControlRequested = false;
    
    public String getName() {
        return name;
    }

  public void setResourceId(int resourceId) {
    this.resourceId = resourceId;
  }
    public void setName(String value) {
        this.name = value;
    }
    
  public void setServerIds(ArrayList<Integer> serverIds) {
    this.serverIds = serverIds;
  }

  public void setExtraControlRequested(boolean extraControlRequested) {
    this.extraControlRequested = extraControlRequested;
  }

    public VirtualSwitch() {
    }

    /**
     * Reads fields in writeToParcel's order. readList and readTypedList fill the empty lists made
     * by the field initializers, so each rebuilt switch holds exactly the written elements.
     */
    private VirtualSwitch(Parcel in) {
        this.name = in.readString();
        this.resourceId = in.readInt();
        this.privateIp = in.readString();
        this.subnetMask = in.readString();
        in.readList(this.serverIds, Integer.class.getClassLoader());
        in.readTypedList(this.cloudServers, Server.CREATOR);
        this.extraControlRequested = in.readInt() != 0;
    }
    public int getResourceId() {
        return resourceId;
    }

  public void setPrivateIp(String privateIp) {
    this.privateIp = privateIp;
  }
    public ArrayList<Integer> getServerIds() {
        return serverIds;
    }
    public void setSubnetMask(String value) {
    this.subnetMask = value;
    }
    /**
     * Returns the live list, so callers' changes alter this switch.
     */
    public ArrayList<Server> getCloudServers() {
        return cloudServers;
    }
    

    public static final Parcelable.Creator<VirtualSwitch> CREATOR = new Parcelable.Creator<VirtualSwitch>() {
        public VirtualSwitch createFromParcel(Parcel in) {
            return new VirtualSwitch(in);
        }

        public VirtualSwitch[] newArray(int size) {
            return new VirtualSwitch[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

  public boolean isExtraControlRequested() {
    return extraControlRequested;
  }

  /**
   * Equality rests on resourceId alone, so two switches still at the default 0 compare equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof VirtualSwitch)) return false;
    return this.resourceId == ((VirtualSwitch) obj).resourceId;
  }

  /**
   * Returns resourceId, so switches that are equal under equals always share a hash code.
   */
  @Override
  public int hashCode() {
    return this.resourceId;
  }

    /**
     * Counts serverIds, not cloudServers; the two lists are kept separately and can differ in
     * size.
     */
    public int getServerCount() {
        return serverIds == null ? 0: serverIds.size();
    }
    
    public String getPrivateIp() {
        return privateIp;
    }
    
    public String getSubnetMask() {
        return subnetMask;
    }
    
    /**
     * This field order is the contract the private Parcel constructor reads back. serverIds goes
     * through writeList, which tags each Integer with its type, while cloudServers uses each
     * Server's own writeToParcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeInt(this.resourceId);
        dest.writeString(this.privateIp);
        dest.writeString(this.subnetMask);
        dest.writeList(this.serverIds);
        dest.writeTypedList(this.cloudServers);
        dest.writeInt(this.extraControlRequested ? 1 : 0);
    }

    @Override
    public String toString() {
        return getClass().getName() + "[" +
               "Name=" + name +
               ", ResourceId=" + resourceId +
               ", ServerIds=" + serverIds +
               ", PrivateIp=" + privateIp +
               ", SubnetMask=" + subnetMask +
               ", CloudServers=" + cloudServers +
               ", ExtraControlRequested=" + extraControlRequested +
               "]";
    }


}
