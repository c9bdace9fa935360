/*
 * Holds a snapshot of account-wide figures: counts of active and archived servers, CPU, RAM,
 * disks, virtual switches and public IPs, plus the FTP status and the used and total FTP space.
 * Every count starts at zero and the status at not enabled, so an instance that is built with the
 * no-argument constructor and never filled reads as an empty account. The setters only store
 * values, and nothing keeps the figures consistent with one another.
 */
package it.aruba.cloud.model;

import it.aruba.cloud.api.AppConstants.FtpAccountStatus;

public class AccountStatistics {

	private int activeServerCount = 0;
	private int archivedServerCount = 0;
	private int cpuCount = 0;
	private int ramCount = 0;
	private int hdCount = 0;
	private int virtualSwitchCount = 0;
	private int publicIpCount = 0;
	
	/**
	 * The default is the not-enabled status rather than null, so toString can call
	 * ftpStatus.toString() on a fresh instance; passing null to setFtpStatus makes toString throw
	 * NullPointerException.
	 */
	private FtpAccountStatus ftpStatus = FtpAccountStatus.FtpAccountStatusNotEnabled;
	/**
	 * Used and total FTP space are independent ints, and nothing checks that the used space stays
	 * at or below the total.
	 */
	private int ftpUsedSpace = 0;
	private int ftpTotalSpace = 0;
	
	
	public AccountStatistics() {
	}
	
	
	public int getActiveServerCount() {
		return activeServerCount;
	}


	public void setActiveServerCount(int activeServerCount) {
		this.activeServerCount = activeServerCount;
	}


	public void setFtpStatus(FtpAccountStatus ftpStatus) {
		this.ftpStatus = ftpStatus;
	}


	public int getArchivedServerCount() {
		return archivedServerCount;
	}

	public void setArchivedServerCount(int archivedServerCount) {
		this.archivedServerCount = archivedServerCount;
	}
	
	public int getCpuCount() {
		return cpuCount;
	}
	
	
	public void setCpuCount(int cpu) {
		this.cpuCount = cpu;
	}


	public int getRamCount() {
		return ramCount;
	}


	public void setRamCount(int ramCount) {
		this.ramCount = ramCount;
	}


	public int getHdCount() {
		return hdCount;
	}


	public void setHdCount(int hdCount) {
		this.hdCount = hdCount;
	}


	public int getVirtualSwitchCount() {
		return virtualSwitchCount;
	}


	public void setVirtualSwitchCount(int virtualSwitchCount) {
		this.virtualSwitchCount = virtualSwitchCount;
	}


	public int getPublicIpCount() {
		return publicIpCount;
	}


	public void setPublicIpCount(int publicIpCount) {
		this.publicIpCount = publicIpCount;
	}


	public int getFtpUsedSpace() {
		return ftpUsedSpace;
	}

	public void setFtpUsedSpace(int ftpUsedSpace) {
		this.ftpUsedSpace = ftpUsedSpace;
	}


	public int getFtpTotalSpace() {
		return ftpTotalSpace;
	}


	public void setFtpTotalSpace(int ftpTotalSpace) {
		this.ftpTotalSpace = ftpTotalSpace;
	}


	public FtpAccountStatus getFtpStatus() {
		return ftpStatus;
	}
	
	@Override
	public String toString() {
	
		// Builds a one-line dump: the runtime class name followed by every field in brackets.
		return this.getClass().getName() + 
				"[ActiveServerCount=" + this.activeServerCount +
				", ArchivedServerCount=" + this.archivedServerCount +
				", CpuCount=" + this.cpuCount + 
				", RamCount=" + this.ramCount + 
				", HdCount=" + this.hdCount + 
				", VirtualSwitchCount=" + this.virtualSwitchCount + 
				", PublicIpCount=" + this.publicIpCount +
				", FtpUsedSpace="+ this.ftpUsedSpace +
				", FtpTotaleSpace="+ this.ftpTotalSpace +				
				", FtpStatus="+ this.ftpStatus.toString() + "]";
	}
}
