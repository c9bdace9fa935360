/*
 * Maps the web service's numeric result codes and the app's enum values to display texts and
 * colours, with a fallback text or colour for null and unmatched values. Each name method is a
 * switch whose default gives an "Unknown"-style text. Each parse method walks its enum's values()
 * in declaration order, calls the matching name method, and returns the first constant whose text
 * equals the input, so spinner text maps back to its value. The colours are fixed ints built once
 * when the class loads, and both getStatusColor overloads return them.
 */
package it.aruba.cloud;

import android.content.Context;
import android.graphics.Color;

import it.aruba.cloud.api.AppConstants.FtpAccountStatus;
import it.aruba.cloud.api.AppConstants.HypervisorType;
import it.aruba.cloud.api.AppConstants.JobStatus;
import it.aruba.cloud.api.AppConstants.OsType;
import it.aruba.cloud.api.AppConstants.ServerCommand;
import it.aruba.cloud.api.AppConstants.ServerStatus;

/**
 * Texts and colours shown for the web service's result codes and enum values.
 * The parse methods are the exact inverses of the name methods (spinner text back to the value),
 * so every name must be distinct within its enum.
 */
public class ErrorMessages {

	/**
	 * Color.rgb gives opaque ARGB ints, so these can be used directly as text or background
	 * colours.
	 */
	private static final int COLOR_GREEN = Color.rgb(0x2e, 0x9e, 0x3e);
	private static final int COLOR_GREY = Color.rgb(0x80, 0x80, 0x80);
	private static final int COLOR_ORANGE = Color.rgb(0xf0, 0x8c, 0x00);
	private static final int COLOR_DARK_RED = Color.rgb(0x9e, 0x1b, 0x1b);

	// --------------------------------------------------------------------
	// Result codes
	// --------------------------------------------------------------------

	/**
	 * @param errorCode a result code of the web service (0 for no answer)
	 */
	public static String getMessage(int errorCode) {
		// Code 0 stands for no answer from the service. Codes without a case keep their number in
		// the text: 42 gives "An error occurred (code 42).".
		switch (errorCode) {
			case 0: return "Unable to reach the service. Check the connection and try again.";
			case 1: return "The operation could not be completed.";
			case 2: return "Your session has expired. Please log in again.";
			case 3: return "Wrong username or password.";
			case 4: return "Your credit is not enough for this operation.";
			case 5: return "The resource is in use.";
			case 6: return "The resource was not found.";
			case 7: return "Invalid parameters.";
			default: return "An error occurred (code " + errorCode + ").";
		}
	}

	// --------------------------------------------------------------------
	// Jobs
	// --------------------------------------------------------------------

	public static String getJobStatusName(JobStatus status) {
		if (status == null) {
			return "Unknown";
		}
		// Unknown and null both read "Unknown". Pause reads "Paused", so the text differs from the
		// constant name.
		switch (status) {
			case Waiting: return "Waiting";
			case Running: return "Running";
			case Completed: return "Completed";
			case Pause: return "Paused";
			case ReadyForCommit: return "Ready for commit";
			case Failed: return "Failed";
			default: return "Unknown";
		}
	}

	// --------------------------------------------------------------------
	// Servers
	// --------------------------------------------------------------------

	public static String getStatusLabel(ServerStatus status) {
		if (status == null) {
			return "Unknown";
		}
		// ServerStatusUnknown has no case and falls to the default.
		switch (status) {
			case ServerStatusOn: return "On";
			case ServerStatusOff: return "Off";
			case ServerStatusBusy: return "Busy";
			case ServerStatusArchived: return "Archived";
			default: return "Unknown";
		}
	}

	/**
	 * @return a colour: green on, grey off, orange busy, dark red archived or unknown
	 */
	public static int getStatusColor(Context context, ServerStatus status) {
		if (status == null) {
			return COLOR_DARK_RED;
		}
		// Archived, ServerStatusUnknown and null all give dark red. Busy is orange, to separate a
		// server in transition from one that is off.
		switch (status) {
			case ServerStatusOn: return COLOR_GREEN;
			case ServerStatusOff: return COLOR_GREY;
			case ServerStatusBusy: return COLOR_ORANGE;
			default: return COLOR_DARK_RED;
		}
	}

	// --------------------------------------------------------------------
	// FTP account
	// --------------------------------------------------------------------

	public static String getStatusText(FtpAccountStatus status) {
		if (status == null) {
			return "Unknown";
		}
		// FtpAccountStatusNotEnabled reaches the default and reads "Not enabled", while null reads
		// "Unknown". FtpAccountStatus.fromValue turns unmatched numbers into NotEnabled, so those
		// read "Not enabled" too.
		switch (status) {
			case FtpAccountStatusEnabled: return "Active";
			case FtpAccountStatusSuspended: return "Suspended";
			default: return "Not enabled";
		}
	}

	/**
	 * @return a colour: green active, dark red suspended, grey not enabled
	 */
	public static int getStatusColor(Context context, FtpAccountStatus status) {
		if (status == null) {
			return COLOR_GREY;
		}
		// Null is grey here even though its text is "Unknown", so it looks the same as a
		// not-enabled account.
		switch (status) {
			case FtpAccountStatusEnabled: return COLOR_GREEN;
			case FtpAccountStatusSuspended: return COLOR_DARK_RED;
			default: return COLOR_GREY;
		}
	}

	// --------------------------------------------------------------------
	// Commands
	// --------------------------------------------------------------------

	public static String getCommandName(ServerCommand command) {
		if (command == null) {
			return "Unknown command";
		}
		// ServerCommandUnknown falls to "Unknown command". getCommandByName maps that text back to
		// ServerCommandUnknown, which is also its fallback.
		switch (command) {
			case ServerTurnOn: return "Turn on";
			case ServerShutdown: return "Shut down";
			case ServerForceShutdown: return "Force shutdown";
			case ServerReset: return "Reset";
			case ServerSnapshotCreate: return "Create snapshot";
			case ServerSnapshotRestore: return "Restore snapshot";
			case ServerSnapshotDelete: return "Delete snapshot";
			case ServerExportVirtualDisk: return "Export virtual disk";
			case VirtualSwitchPurchase: return "Buy virtual switch";
			case VirtualSwitchRename: return "Rename virtual switch";
			case VirtualSwitchRemove: return "Remove virtual switch";
			case IpAddressPurchase: return "Buy IP address";
			case IpAddressRemove: return "Remove IP address";
			case HardwareUpgrade: return "Change resources";
			case Reconnect: return "Reconnect";
			default: return "Unknown command";
		}
	}

	/**
	 * The inverse of getCommandName; ServerCommandUnknown for any other text.
	 */
	public static ServerCommand getCommandByName(String name) {
		// The first constant in declaration order whose text equals name wins. A null name never
		// matches and ends at the fallback. The match is case-sensitive: "Shut down" gives
		// ServerShutdown, but "shut down" gives ServerCommandUnknown.
		for (ServerCommand command : ServerCommand.values()) {
			if (getCommandName(command).equals(name)) {
				return command;
			}
		}
		return ServerCommand.ServerCommandUnknown;
	}

	// --------------------------------------------------------------------
	// Hypervisors
	// --------------------------------------------------------------------

	public static String hypervisorTypeName(HypervisorType type) {
		if (type == null) {
			return "Unknown";
		}
		// Display texts differ from the constant names: HyperVLowPriority reads "Hyper-V Low
		// Cost", and VMWare reads "VMware".
		switch (type) {
			case HyperV: return "Hyper-V";
			case VMWare: return "VMware";
			case HyperVLowPriority: return "Hyper-V Low Cost";
			case VMWareSmart: return "VMware Smart";
			default: return "Unknown";
		}
	}

	/**
	 * The inverse of hypervisorTypeName; UnknownType for any other text.
	 */
	public static HypervisorType parseHypervisorType(String name) {
		// The comparison uses equals, not a prefix test, so "VMware" gives VMWare and not
		// VMWareSmart. The text "Unknown" matches UnknownType, the same value as the fallback.
		for (HypervisorType type : HypervisorType.values()) {
			if (hypervisorTypeName(type).equals(name)) {
				return type;
			}
		}
		return HypervisorType.UnknownType;
	}

	// --------------------------------------------------------------------
	// Operating systems
	// --------------------------------------------------------------------

	public static String osTypeName(OsType type) {
		if (type == null) {
			return "Unknown";
		}
		// Bsd reads "BSD", so parseOsType only accepts that exact upper-case spelling.
		switch (type) {
			case Windows: return "Windows";
			case Linux: return "Linux";
			case Bsd: return "BSD";
			default: return "Unknown";
		}
	}

	/**
	 * The inverse of osTypeName; UnknownType for any other text.
	 */
	public static OsType parseOsType(String name) {
		// Same scan as parseHypervisorType: "Linux" gives Linux, while "linux" or null give
		// UnknownType.
		for (OsType type : OsType.values()) {
			if (osTypeName(type).equals(name)) {
				return type;
			}
		}
		return OsType.UnknownType;
	}

	// --------------------------------------------------------------------
	// Account
	// --------------------------------------------------------------------

	/**
	 * @return the account name without surrounding spaces, "" for null
	 */
	public static String formatAccountName(String name) {
		// trim drops leading and trailing characters up to U+0020 and keeps inner spaces, so "  my
		// account " gives "my account".
		return name == null ? "" : name.trim();
	}
}
