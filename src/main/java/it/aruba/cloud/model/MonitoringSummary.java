/*
 * Collects monitoring checks and counts them by status as they are added. addEntry skips null,
 * increments the OK, warning or error counter that matches the check's status, and then appends
 * the check to the list. The counters and the list stay in step only as long as callers never add
 * to the list returned by getEntries. MonitoringCheck is a Parcelable record of one check, and
 * MonitoringCheckStatus gives its four states.
 */
package it.aruba.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

public class MonitoringSummary {
	
	private int okCount = 0;
	private int warningCount = 0;
	private int errorCount = 0;
	private ArrayList<MonitoringCheck> entries = new ArrayList<MonitoringCheck>();
	
	public int getOkCount() {
		return okCount;
	}
	
	/**
	 * Worked example: adding an OK check, a warning check and a check left at its default Unknown
	 * status gives okCount 1, warningCount 1, errorCount 0 and three entries. Unknown matches no
	 * case, yet the check is still stored.
	 */
	public void addEntry(MonitoringCheck check) {
		
		if(check == null) {
			return;
		}
		
		// If a check's status was set to null, this switch throws NullPointerException before the
		// check is stored.
		switch(check.getStatus()) {
		case MonitoringOK:
			this.okCount++;
			break;
			
		case MonitoringWarning:
			this.warningCount++;
			break;
			
		case MonitoringError:
			this.errorCount++;
			break;
			
		}
		
		this.entries.add(check);
	}
	
	public int getWarningCount() {
		return warningCount;
	}
	

	public int getErrorCount() {
		return errorCount;
	}
	

	/**
	 * Returns the live list, not a copy, so adding to it directly bypasses the counters.
	 */
	public ArrayList<MonitoringCheck> getEntries() {
		return entries;
	}
	

	@Override
	public String toString() {
		return this.getClass().getName() + "[OKCount="+ this.okCount + 
				", WarningCount="+ this.warningCount +
				", ErrorCount="+ this.errorCount +
				", MonitoringEntries="+ this.entries + "]";
	}
	
	// NESTED CLASS AND ENUMS
	
	public static class MonitoringCheck implements Parcelable {

		private MonitoringCheckStatus status = MonitoringCheckStatus.MonitoringUnknown;
		private String name = "";
		private String checkType = "";
		/**
		 * Starts as null (toString then prints "null") until setDate is called.
		 */
		private Date date = null;
		private int checkId = 0;
		private String plan = "";
		private int frequency = 0;
		private int timeout = 0;
		private String url = "";
		private int port = 0;
		private int notificationConsecutiveFailures = 0;
		
		public MonitoringCheck() {
		}
		
		/**
		 * Reads the fields in exactly the order writeToParcel writes them; changing one side
		 * without the other shifts every later field.
		 */
		private MonitoringCheck(Parcel in) {
			this.status = (MonitoringCheckStatus)in.readSerializable();
			this.name = in.readString();
			this.checkType = in.readString();
			// The Date and the status enum travel as Serializable, so a null date that
			// writeToParcel wrote comes back as null.
			this.date = (Date)in.readSerializable();
			this.checkId = in.readInt();
			this.plan = in.readString();
			this.frequency = in.readInt();
			this.timeout = in.readInt();
			this.url = in.readString();
			this.port = in.readInt();
			this.notificationConsecutiveFailures = in.readInt();
		}
		
		
		public MonitoringCheckStatus getStatus() {
			return status;
		}
		
		public void setCheckId(int checkId) {
			this.checkId = checkId;
		}
		
		public void setStatus(MonitoringCheckStatus status) {
			this.status = status;
		}


		public void setName(String name) {
			this.name = name;
		}


		public void setDate(Date date) {
			this.date = date;
		}


		public String getName() {
			return name;
		}

		public void setCheckType(String checkType) {
			this.checkType = checkType;
		}

		public void setFrequency(int frequency) {
			this.frequency = frequency;
		}
		
		public String getCheckType() {
			return checkType;
		}

		public void setPlan(String plan) {
			this.plan = plan;
		}

		public void setTimeout(int timeout) {
			this.timeout = timeout;
		}
		
		public Date getDate() {
			return date;
		}


		public void setUrl(String url) {
			this.url = url;
		}
		
		public void setPort(int port) {
			this.port = port;
		}

		public int getCheckId() {
			return checkId;
		}

		public void setNotificationConsecutiveFailures(int notificationConsecutiveFailures) {
			this.notificationConsecutiveFailures = notificationConsecutiveFailures;
		}

		public String getPlan() {
			return plan;
		}
	
		
		public int getFrequency() {
			return frequency;
		}

		public int getTimeout() {
			return timeout;
		}

		public int getPort() {
			return port;
		}

		public String getUrl() {
			return url;
		}

		public int getNotificationConsecutiveFailures() {
			return notificationConsecutiveFailures;
		}

		
		//	Parcelerable methods
		
		@Override
		public int describeContents() {
			return 0;
		}
		
		@Override
		public String toString() {
			// status.toString() is called explicitly, so a null status throws here, while a null
			// date or null strings print as "null" through concatenation.
			return this.getClass().getName() + "[Status="+ this.status.toString() + 
					", Name="+ this.name + 
					", CheckType="+ this.checkType +
					", Date="+ this.date +
					"CheckId="+ this.checkId +
					"Plan="+ this.plan +
					"Frequency="+ this.frequency + 
					"Timeout="+ this.timeout +
					"URL/IP="+ this.url + 
					"Port="+ this.port + 
					"NotificationConsecutiveFailures="+ this.notificationConsecutiveFailures + 
					"]";
		}
		
		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeSerializable(this.status);
			out.writeString(this.name);
			out.writeString(this.checkType);
			out.writeSerializable(this.date);
			out.writeInt(this.checkId);
			out.writeString(this.plan);
			out.writeInt(this.frequency);
			out.writeInt(this.timeout);
			out.writeString(this.url);
			out.writeInt(this.port);
			out.writeInt(this.notificationConsecutiveFailures);
		}
		
	    /**
	     * Required by the Parcelable contract; createFromParcel delegates to the private Parcel
	     * constructor.
	     */
	    public static final Parcelable.Creator<MonitoringCheck> CREATOR =
		        new Parcelable.Creator<MonitoringCheck>() {
		        public MonitoringCheck createFromParcel(Parcel in) {
		            return new MonitoringCheck(in);
		    }
		
		    public MonitoringCheck[] newArray(int size) {
		        return new MonitoringCheck[size];
		    }
	    };
	}
	
	// Monitoring Status Enum
	public enum MonitoringCheckStatus {
		
		MonitoringOK,
		MonitoringWarning,
		MonitoringError,
		MonitoringUnknown
	
	}
	
}
