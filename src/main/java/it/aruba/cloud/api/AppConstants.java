package it.aruba.cloud.api;

/**
 * Constants of the web service: paths, timers, input patterns and the numeric values of its enums.
 */
public class AppConstants {

	/** Refresh period of the logs list, in ms. */
	public static int logsRefreshPeriodMs = 60000;
	/** Refresh period of the jobs list, in ms. */
	public static int jobsRefreshPeriodMs = 15000;

	public static String getWsCommonPath() { return "common"; }
	public static String getWsEndUserPath() { return "enduser"; }
	public static String getWsMonitoringPath() { return "monitoring"; }

	/** Page opened in the browser to recharge the credit. */
	public static String getRechargeUrl() { return "https://www.nimbushost.example/recharge"; }

	/** The recharge page for an amount. */
	public static String getRechargeUrl(double amount) { return getRechargeUrl() + "?amount=" + amount; }

	/** Result code of an expired session (a failed re-login keeps it): the screens log out on it. */
	public static int getSessionExpiredCode() { return 2; }

	/** Id of the monitoring datacenter. */
	public static int getMonitoringDatacenterId() { return 100; }

	/** Name shown for the monitoring datacenter. */
	public static String getMonitoringDatacenterName() { return "Monitoring"; }

	/** Virtual switch name: 1 to 50 letters, digits, spaces, '-' and '_' (an emptied field is reported, not matched). */
	public static String getVirtualSwitchNamePattern() { return "^[A-Za-z0-9 _\\-]{1,50}$"; }

	/** Server name: letters, digits, '-' and '_', 1 to 50 (an empty name is refused). */
	public static String getServerNamePattern() { return "^[A-Za-z0-9_\\-]{1,50}$"; }

	/** Admin password: 7 to 20 characters, with a letter and a digit, no spaces. */
	public static String getPasswordPattern() { return "^(?=.*[A-Za-z])(?=.*[0-9])\\S{7,20}$"; }

	public enum ServerStatus {
		ServerStatusUnknown(0), ServerStatusBusy(1), ServerStatusOff(2), ServerStatusOn(3), ServerStatusArchived(4);
		private final int value;
		ServerStatus(int value) { this.value = value; }
		public int getValue() { return value; }
		public static ServerStatus fromValue(int value) {
			for (ServerStatus s : values()) if (s.value == value) return s;
			return ServerStatusUnknown;
		}
	}

	public enum DatacenterStatus {
		DatacenterUnknown(0), DatacenterEnabled(1), DatacenterDisabled(2);
		private final int value;
		DatacenterStatus(int value) { this.value = value; }
		public int getValue() { return value; }
		public static DatacenterStatus fromValue(int value) {
			for (DatacenterStatus s : values()) if (s.value == value) return s;
			return DatacenterUnknown;
		}
	}

	public enum ServerCommand {
		ServerCommandUnknown, ServerTurnOn, ServerShutdown, ServerForceShutdown, ServerReset,
		ServerSnapshotCreate, ServerSnapshotRestore, ServerSnapshotDelete, ServerExportVirtualDisk,
		VirtualSwitchPurchase, VirtualSwitchRename, VirtualSwitchRemove, IpAddressPurchase, IpAddressRemove,
		HardwareUpgrade, Reconnect
	}

	public enum SnapshotOperation {
		SnapshotOperationUnknown(0), SnapshotOperationCreate(1), SnapshotOperationRestore(2), SnapshotOperationDelete(3);
		private final int value;
		SnapshotOperation(int value) { this.value = value; }
		public int getValue() { return value; }
	}

	public enum ExportDiskType {
		ExportUnknownHD(-1), ExportHD(0), ExportHD1(1), ExportHD2(2), ExportHD3(3);
		private final int id;
		ExportDiskType(int id) { this.id = id; }
		public int getId() { return id; }
	}

	public enum BillingPeriod {
		Hourly(1), Monthly(2), CalendarMonth(3);
		private final int value;
		BillingPeriod(int value) { this.value = value; }
		public int getValue() { return value; }
		public static BillingPeriod fromValue(int value) {
			for (BillingPeriod p : values()) if (p.value == value) return p;
			return null;
		}
	}

	public enum HypervisorType {
		UnknownType(0), HyperV(1), VMWare(2), HyperVLowPriority(3), VMWareSmart(4);
		private final int value;
		HypervisorType(int value) { this.value = value; }
		public int getValue() { return value; }
		public static HypervisorType fromValue(int value) {
			for (HypervisorType h : values()) if (h.value == value) return h;
			return UnknownType;
		}
	}

	public enum OsType {
		UnknownType(0), Windows(1), Linux(2), Bsd(3);
		private final int value;
		OsType(int value) { this.value = value; }
		public int getValue() { return value; }
		public static OsType fromValue(int value) {
			for (OsType o : values()) if (o.value == value) return o;
			return UnknownType;
		}
	}

	public enum DiskType {
		Disk0(0), Disk1(1), Disk2(2), Disk3(3);
		private final int value;
		DiskType(int value) { this.value = value; }
		public int getValue() { return value; }
	}

	public enum ResourceType {
		Unknown(0), Cpu(1), Ram(2), HD(3), HD1(4), HD2(5), HD3(6), IpAddress(7), VirtualSwitch(8), License(9);
		private final int value;
		ResourceType(int value) { this.value = value; }
		public int getValue() { return value; }
		public static ResourceType fromValue(int value) {
			for (ResourceType r : values()) if (r.value == value) return r;
			return Unknown;
		}
		/** The virtual disk slot of a disk resource (HD is the main disk). */
		public DiskType toDiskType() {
			switch (this) {
				case HD1: return DiskType.Disk1;
				case HD2: return DiskType.Disk2;
				case HD3: return DiskType.Disk3;
				default: return DiskType.Disk0;
			}
		}
	}

	public enum DiskOperation {
		Unknown(0), Create(1), Delete(2), Resize(3);
		private final int value;
		DiskOperation(int value) { this.value = value; }
		public int getValue() { return value; }
	}

	public enum EthernetInterfaceType {
		EthernetInterfaceUnknown, EthernetInterfacePublicIp, EthernetInterfaceVLan
	}

	public enum FtpAccountStatus {
		FtpAccountStatusNotEnabled(0), FtpAccountStatusEnabled(1), FtpAccountStatusSuspended(2);
		private final int value;
		FtpAccountStatus(int value) { this.value = value; }
		public int getValue() { return value; }
		public static FtpAccountStatus fromValue(int value) {
			for (FtpAccountStatus f : values()) if (f.value == value) return f;
			return FtpAccountStatusNotEnabled;
		}
	}

	public enum JobStatus {
		Unknown(0), Waiting(1), Running(2), Completed(3), Pause(4), ReadyForCommit(5), Failed(6);
		private final int value;
		JobStatus(int value) { this.value = value; }
		public int getValue() { return value; }
		public static JobStatus fromValue(int value) {
			for (JobStatus j : values()) if (j.value == value) return j;
			return Unknown;
		}
	}

	/** The operation names of jobs, as the service writes them in OperationName. */
	public enum JobCommand {
		Unknown, StartVirtualMachine, StopVirtualMachine, PowerOffVirtualMachine, ResetVirtualMachine,
		CreateSnapshot, RestoreSnapshot, DeleteSnapshot, ExportVirtualDisk, UpdateVirtualMachine,
		CreateVirtualMachine, AssociateIpAddress, DeassociateIpAddress, AssociateVLan, DeassociateVLan, RenameVirtualMachine;
		public static JobCommand fromCommand(String command) {
			for (JobCommand c : values()) if (c.name().equals(command)) return c;
			return Unknown;
		}
	}

	/** How a licence's quantity follows the server: fixed, by CPU or by RAM. */
	public enum ScalingMode {
		Fixed(0), PerCpu(1), PerRam(2);
		private final int value;
		ScalingMode(int value) { this.value = value; }
		public int getValue() { return value; }
		public static ScalingMode fromValue(int value) {
			for (ScalingMode m : values()) if (m.value == value) return m;
			return Fixed;
		}
	}
}
