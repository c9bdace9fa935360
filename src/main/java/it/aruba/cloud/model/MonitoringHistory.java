package it.aruba.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

/**
 * Keeps two views of the same entries. The entries list holds every entry, newest first, including
 * several with the same time. entriesByTime holds one entry per timestamp, the most severe one.
 */
public class MonitoringHistory {
	
	private ArrayList<MonitoringEntry> entries = new ArrayList<MonitoringEntry>();
	private TreeMap<Long, MonitoringEntry> entriesByTime = new TreeMap<Long, MonitoringEntry>();
	
	public ArrayList<MonitoringEntry> getEntries() {
		return entries;
	}
	
	public void addEntry(MonitoringEntry entry, int type) {
		
		// Walks back from the tail while the previous entry is older than the new one, and stops
		// on an equal time, so an entry with the same time goes after existing ones. For example,
		// with times [30,20,10], adding 20 inserts at index 2, giving [30,20,20,10].
		int pos = entries.size();
		if(pos > 0) {
			// Find insert index, entries are sorted by date desc
			while(pos > 0 &&  entries.get(pos-1).getEventDateTime().getTime() < entry.getEventDateTime().getTime()) {
				pos--;
			}
		}
		
		entries.add(pos, entry);
		
		// Breaking out of the switch reaches the put below and replaces the stored entry.
		// Returning keeps the stored entry.
		if(entriesByTime.containsKey(entry.getEventDateTime().getTime())) {
			// Maybe this already contains an entry
			// An existing entry for the same time is only replaced by a more severe status
			
			switch(entriesByTime.get(entry.getEventDateTime().getTime()).getEventStatus()) {
			
			case MonitoringError:
				return;
				
			case MonitoringWarning:
				
				if(entry.getEventStatus() == MonitoringEventStatus.MonitoringError) {
					// Error must be shown on the graph
					break;
				}
				
				// New status is the same or of minor importance => keep the older value inside the entries map
				return;
				
			case MonitoringOK: 

				if(entry.getEventStatus() != MonitoringEventStatus.MonitoringOK) {
					// Warning and error must be shown on the graph
					break;
				}
				
				// New status is the same or of minor importance => keep the older value inside the entries map
				return;
				
			// An existing Unknown entry is kept whatever status arrives.
			default:
				return;
			}
		}
		
		entriesByTime.put(entry.getEventDateTime().getTime(), entry);
	}
	
	
	public TreeMap<Long, MonitoringEntry> getEntriesByTime() {
		return entriesByTime;
	}
		
	@Override
	public String toString() {
		
		// An empty history prints as the class name followed by "[]".
		String s = this.getClass().getName() + "[";
		if(entries.size() > 0)
			s += entries.get(0).toString();
		
		for(int i = 1; i < entries.size(); i++) {
			s += ", " + entries.get(i).toString();
		}
		s += "]";
		
		return s;
	}
	
	
	// NESTED CLASS AND ENUMS
	
	public static class MonitoringEntry implements Parcelable {

		private Date eventDateTime = null;
		private MonitoringEventStatus eventStatus = MonitoringEventStatus.MonitoringUnknown;
		private int regionId = 0;
		private int responseTime = 0;

		
		public MonitoringEntry() {
		}
		
		private MonitoringEntry(Parcel in) {
			this.eventDateTime = (Date)in.readSerializable();
			this.eventStatus = (MonitoringEventStatus)in.readSerializable();
			this.regionId = in.readInt();
			this.responseTime = in.readInt();
		}
		
		public Date getEventDateTime() {
			return eventDateTime;
		}
		
		/**
		 * Maps code 0 to OK, 1 to Error and 2 to Warning. Any other code becomes Unknown.
		 */
		public void setEventStatusCode(int code) {
			
			MonitoringEventStatus status = MonitoringEventStatus.MonitoringUnknown;
			
			
			switch(code) {
			case 0: 
				status = MonitoringEventStatus.MonitoringOK;
				break;

			case 1:
				status = MonitoringEventStatus.MonitoringError;
				break;

			case 2:
				status = MonitoringEventStatus.MonitoringWarning;
				break;
			default:
				status = MonitoringEventStatus.MonitoringUnknown;
				break;
			}

			setEventStatus(status);
		}
		
		
		public void setEventStatus(MonitoringEventStatus eventStatus) {
			this.eventStatus = eventStatus;
		}


		public void setEventDateTime(Date eventDateTime) {
			this.eventDateTime = eventDateTime;
		}


		public MonitoringEventStatus getEventStatus() {
			return eventStatus;
		}


		public void setRegionId(int regionId) {
			this.regionId = regionId;
		}


		public int getRegionId() {
			return regionId;
		}

		
		public void setResponseTime(int responseTime) {
			this.responseTime = responseTime;
		}

		// 	Parcelerable methods
		
		@Override
		public int describeContents() {
			return 0;
		}
		
		@Override
		public String toString() {
			// Throws NullPointerException until setEventDateTime is called, because eventDateTime
			// starts as null.
			return this.getClass().getName() + "[EventDateTime="+ this.eventDateTime.toString() + 
					", EventStatus="+ this.eventStatus + 
					", RegionID="+ this.regionId +
					", ResponseTime="+ this.responseTime + "]";
		}
		
		@Override
		public void writeToParcel(Parcel out, int flags) {
			// The write order must match the private Parcel constructor.
			out.writeSerializable(this.eventDateTime);
			out.writeSerializable(this.eventStatus);
			out.writeInt(this.regionId);
			out.writeInt(this.responseTime);
		}
		
	    public static final Parcelable.Creator<MonitoringEntry> CREATOR =
		        new Parcelable.Creator<MonitoringEntry>() {
		        public MonitoringEntry createFromParcel(Parcel in) {
		            return new MonitoringEntry(in);
		    }
		
		    public MonitoringEntry[] newArray(int size) {
		        return new MonitoringEntry[size];
		    }
	    };
	}
	
	// Monitoring Status Enum
	// 0 = Ok; 1 = Error; 2 = Warning; -999 = Unknown
	public enum MonitoringEventStatus {
		
		MonitoringOK(0),
		MonitoringError(1),
		MonitoringWarning(2),
		MonitoringUnknown(-999);
	
		private int code;

		private MonitoringEventStatus(int code) {
			this.code = code;
		}
	}
	
}
