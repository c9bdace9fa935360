/*
 * A plain mutable holder: each setter stores its argument and each getter returns it, with no
 * checks between fields. A command, a snapshot operation and an export type can therefore all be
 * set at once, and the caller decides which one applies.
 */
package it.aruba.cloud.model;

import it.aruba.cloud.api.AppConstants.ExportDiskType;
import it.aruba.cloud.api.AppConstants.ServerCommand;
import it.aruba.cloud.api.AppConstants.SnapshotOperation;

import java.io.Serializable;

/**
 * Describes one server action: the command, snapshot operation and disk export type to run, the
 * target resource, an untyped payload, and a result flag. Every enum field starts at its Unknown
 * value. The dialogs keep it in their arguments as a Serializable; the operations they show carry
 * no payload.
 */
public class ServerOperation implements Serializable {
	
	private int id = 0;
	/**
	 * Defaults to -1, not 0 as id does, so a caller testing for an unset resource must compare
	 * against -1.
	 */
	private int  resourceId = -1;
	private String resourceName = "";
	private ServerCommand command = ServerCommand.ServerCommandUnknown;
	private SnapshotOperation snapshotOperation = SnapshotOperation.SnapshotOperationUnknown;
	private ExportDiskType exportHD = ExportDiskType.ExportUnknownHD;
	private boolean useExtraControl = false;
	/**
	 * Because the class is Serializable, serializing an instance whose payload is not itself
	 * Serializable fails with NotSerializableException; a null payload serializes without trouble.
	 */
	private Object object = null;
	private boolean result = false;
	

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setExportHD(ExportDiskType exportHD) {
		this.exportHD = exportHD;
	}

	public void setCommand(ServerCommand command) {
		this.command = command;
	}

	public void setSnapshotOperation(SnapshotOperation snapshotOperation) {
		this.snapshotOperation = snapshotOperation;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}


	/**
	 * A stored flag only; nothing in this class sets it from the outcome of the operation.
	 */
	public void setResult(boolean result) {
		this.result = result;
	}

	public int getResourceId() {
		return resourceId;
	}

	public void setResourceId(int resourceId) {
		this.resourceId = resourceId;
	}

	public void setUseExtraControl(boolean useExtraControl) {
		this.useExtraControl = useExtraControl;
	}
	
	public String getResourceName() {
		return resourceName;
	}
	
	public ServerCommand getCommand() {
		return command;
	}
	
	public SnapshotOperation getSnapshotOperation() {
		return snapshotOperation;
	}
	
	public ExportDiskType getExportHD() {
		return exportHD;
	}
	
	public boolean getResult() {
		return result;
	}
	
	public Object getObject() {
		return object;
	}
	
	public boolean getUseExtraControl() {
		return useExtraControl;
	}
	
	@Override
	public String toString() {
		// The three enums are dereferenced with toString(), so a null command, snapshot operation
		// or export type makes this throw, while a null payload prints as "null".
		return this.getClass().getName() + 
			"[Id="+ this.id + 
			", Command="+ this.command.toString() + 
			", SnapshotOperation=" + this.snapshotOperation.toString() + 
			", ExportHD="+ this.exportHD.toString() + 
			", ResourceId="+ this.resourceId + 
			", ResourceName="+ this.resourceName + 
			", UseExtraControl="+ (this.useExtraControl? "true" : "false") + 
			", Object=" + this.object + 
			", Result="+ (this.result? "true" : "false") + "]";
	}
}
