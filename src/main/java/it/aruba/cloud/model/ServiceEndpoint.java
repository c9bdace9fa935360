/*
 * Describes a web service endpoint (id, priority, name, url and datacenter status) and converts it
 * to and from JSON and Android Parcels. parseList turns a JSON array string into a list of
 * endpoints, while toJson and the array helpers go the other way, using the same keys plus
 * statusString. Equality and hashing use only the id, and compareTo uses only the priority, so two
 * endpoints can compare as 0 without being equal.
 */
package it.aruba.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import it.aruba.cloud.api.AppConstants.DatacenterStatus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import org.mivaza.microutils.util.StringUtils;

public class ServiceEndpoint implements Parcelable, Comparable {

	private int id;
	private int priority;
	private String name;
	private String url;
	private DatacenterStatus status;

	public ServiceEndpoint() {
		this(0);
	}
	
	public ServiceEndpoint(int id) {
		this.id = id;
		this.priority = 0;
		this.name = "";
		this.url = "";
		this.status = DatacenterStatus.DatacenterUnknown;
	}
	

	private ServiceEndpoint(Parcel in) {
		this.id = in.readInt();
		this.priority = in.readInt();
		this.name = in.readString();
		this.url = in.readString();
		this.status = (DatacenterStatus)in.readSerializable();
	}

	/**
	 * Throws NullPointerException on a null list; an empty list gives an empty array.
	 */
	public static JSONArray toJsonArray(ArrayList<ServiceEndpoint> endpoints) {
	
		JSONArray json = new JSONArray();
		JSONObject bookedServer;
		
		for (ServiceEndpoint se : endpoints) {
			
			bookedServer = se.toJson();
			if(bookedServer == null) {
				// Cannot create Json...
				continue;
			}
			
			json.put(bookedServer);
		}
		
		return json;
		
	}
	
	
	public static String toJsonArrayString(ArrayList<ServiceEndpoint> endpoints) {
		
		JSONArray json = toJsonArray(endpoints);
		
		return json.toString();
	}
	
	
	/**
	 * 
	 * This method creates a ServiceEndpoint list from a jsonArrayStringObject
	 * 
	 * @param jsonArrayString A json array of json objects representing services endpoints
	 * @return The ServiceEndpoint array or null if the jsonArrayString is not valid or not pointing to a jsonArray
	 */
	public static ArrayList<ServiceEndpoint> parseList(String jsonArrayString) {
		
		if(jsonArrayString == null) {
			return null;
		}
		
		
		ArrayList<ServiceEndpoint> list = new ArrayList<ServiceEndpoint>();
		
		JSONArray ja;
		JSONObject jo;
		ServiceEndpoint se;
		
		try {
			
			// nextValue parses only the first value in the string. If that value is not an array,
			// the cast throws ClassCastException, and an empty string makes the tokenizer throw;
			// the catch below turns both into a null result.
			ja = (JSONArray) (new JSONTokener(jsonArrayString)).nextValue();
			if(ja == null) {
				return null;
			}
			
			int len = ja.length();
			
			for (int i = 0; i < len; i++)  {
				
				jo = ja.getJSONObject(i);
				if(jo == null) {
					return null;
				}
				
				se = new ServiceEndpoint();
				
				// Every key is required: a missing or non-numeric id, priority or status, or a
				// missing name or url, throws, and the whole list is discarded as null, not just
				// this element.
				se.setId(jo.getInt("id"));
				se.setPriority(jo.getInt("priority"));
				se.setName(jo.getString("name"));
				se.setUrl(jo.getString("url"));
				se.setStatus(DatacenterStatus.fromValue(jo.getInt("status")));
				
				list.add(se);
			}

		}
		catch (Exception e) {
			return null;
		}
		
		return list;
	}
	

	public int getId() {
		return id;
	}

	/**
	 * Orders by ascending priority: priorities 2 and 5 give -1, so sorting a list puts the
	 * priority-2 endpoint first.
	 */
	public int comparePriority(ServiceEndpoint se) {
		
		if(this.priority < se.priority)
			return -1;
		
		if(this.priority == se.priority)
			return 0;

		if(this.priority > se.priority)
			return 1;
		
		return 0;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setStatus(DatacenterStatus status) {
		this.status = status;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}



	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public int compareTo(Object another) {
		// Because the class implements raw Comparable, the cast runs at call time, and comparing
		// with anything that is not a ServiceEndpoint throws ClassCastException.
		return comparePriority((ServiceEndpoint) another);
	}

	/**
	 * @return false when the id is 0, name and url are both empty, the priority is 0
	 * or the status is unknown
	 */
	public boolean isValid() {

		if(id == 0)
			return false;
		if(StringUtils.isEmpty(name) && StringUtils.isEmpty(url))
			return false;
		if(this.priority == 0)
			return false;
		
		return status != DatacenterStatus.DatacenterUnknown;
	}

	/** The bare host name of the web service (the url field holds no scheme or path). */
	public String getHost() {
		return url;
	}
	
	
	// Parcelable methods

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Any exception from put is swallowed and the partly filled object is returned. A null status,
	 * for example, throws inside the try and leaves out both status and statusString.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		
		try {
			json.put("id", this.id);
			json.put("priority", this.priority);
			json.put("name", this.name);
			json.put("url", this.url);
			json.put("status", this.status.getValue());
			json.put("statusString", this.status.toString());
		}
		catch (Exception e) {
		}
		
		return json;
	}
	
	@Override
	public boolean equals(Object o) {
		
		if(this == o)
			return true;
		if (!(o instanceof ServiceEndpoint))
			return false;
		
		ServiceEndpoint se = (ServiceEndpoint)o;
		
		// The same id means equal regardless of priority, name or url, which is consistent with
		// hashCode returning the id.
		return this.id == se.id;
		
	}
	
	@Override
	public int hashCode() {
		return this.id;
	}

	public String toJsonString() {
	
		return this.toJson().toString();
	}

	@Override
	public String toString() {
		return this.getClass().getName() + ' ' + this.toJsonString();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The field order here must match the reads in the Parcel constructor.
		out.writeInt(this.id);
		out.writeInt(this.priority);
		out.writeString(this.name);
		out.writeString(this.url);
		out.writeSerializable(this.status);
	}
	
    public static final Parcelable.Creator<ServiceEndpoint> CREATOR =
	        new Parcelable.Creator<ServiceEndpoint>() {
	        public ServiceEndpoint createFromParcel(Parcel in) {
	            return new ServiceEndpoint(in);
	    }
	
	    public ServiceEndpoint[] newArray(int size) {
	        return new ServiceEndpoint[size];
	    }
    };

}
