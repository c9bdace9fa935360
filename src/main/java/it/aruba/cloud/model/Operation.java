package it.aruba.cloud.model;

import it.aruba.cloud.api.AppConstants.JobStatus;

import java.io.Serializable;
import java.util.Date;

/**
 * Represents a {@link Operation} object.
 * 
 */
public class Operation implements Serializable {
	
	/**
	 * The operation's id.
	 */
	private long id;
	
	/**
	 * The operation's progress.
	 */
	private int progress;
	
	/**
	 * The operation's name.
	 */
	private String operationName;
	
	/**
	 * The operation's context.
	 */
	private String context;
	
	/**
	 * The operation's last update date.
	 */
	private Date lastUpdateDate;
	
	/**
	 * The operation's status.
	 */
	private JobStatus status;
	
	/**
	 * Default ctor.
	 */
	public Operation() {
		// Only lastUpdateDate starts as null; the strings start empty and status starts as
		// Unknown, so toString works on a fresh instance.
		this.id = 0L;
		this.progress = 0;
		this.operationName = "";
		this.context = "";
		this.lastUpdateDate = null;
		this.status = JobStatus.Unknown;
	}
	
	/**
	 * Gets the operation's progress.
	 * 
	 * @return See description.
	 */
	public int getProgress() {
		return this.progress;
	}
	
	/**
	 * Sets the operation's progress.
	 * 
	 * @param progress
	 *            See description.
	 */
	public void setProgress(int progress) {
		this.progress = progress;
	}
	
	/**
	 * Sets the operation's id.
	 * 
	 * @param id
	 *            See description.
	 */
	public void setId(long id) {
		// id has no getter; only toString reads it.
		this.id = id;
	}
	
	/**
	 * Sets the operation's job status.
	 * 
	 * @param status
	 *            See description.
	 */
	public void setStatus(JobStatus status) {
		this.status = status;
	}
	
	/**
	 * Sets the operation's name.
	 * 
	 * @param operationName
	 *            See description.
	 */
	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}
	
	/**
	 * Sets the operation's last update date.
	 * 
	 * @param lastUpdateDate
	 *            See description.
	 */
	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}
	
	/**
	 * Gets the operation's name.
	 * 
	 * @return See description.
	 */
	public String getOperationName() {
		return this.operationName;
	}
	
	/**
	 * Sets the operation's context.
	 * 
	 * @param context
	 *            See description.
	 */
	public void setContext(String context) {
		this.context = context;
	}
	
	/**
	 * Gets the operation's Context.
	 * 
	 * @return See description.
	 */
	public String getContext() {
		return this.context;
	}
	
	/**
	 * Gets the operation's last update date.
	 * 
	 * @return See description.
	 */
	public Date getLastUpdateDate() {
		return this.lastUpdateDate;
	}
	
	/**
	 * Get the operation's job status.
	 * 
	 * @return See description.
	 */
	public JobStatus getStatus() {
		return this.status;
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		String className = this.getClass().getName();
		// lastUpdateDate prints as "null" until it is set. status is dereferenced here, so after
		// setStatus(null) this call throws NullPointerException.
		return className + "[Id=" + this.id + ", Progress=" + this.progress + ", OperationName=" + this.operationName + ", Context=" + this.context + ", LastUpdateDate=" + this.lastUpdateDate
				+ "Status=" + this.status.toString() + "]";
	}
}
