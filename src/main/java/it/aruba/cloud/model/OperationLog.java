/*
 * Records one logged operation with its id, name, context, username, start and end dates and job
 * status, and is Serializable so it can be stored or passed as a whole.
 */
package it.aruba.cloud.model;

import it.aruba.cloud.api.AppConstants.JobStatus;

import java.io.Serializable;
import java.util.Date;

public class OperationLog implements Serializable {

	private long id = 0;
	private String operationName = "";
	private String context = "";
	private String username = "";
	/**
	 * Both dates default to the moment of construction rather than null, so a log that is never
	 * filled reports a zero-length span.
	 */
	private Date dateFrom = new Date();
	private Date dateTo = new Date();
	private JobStatus status = JobStatus.Unknown;
	
	public String getOperationName() {
		return operationName;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public void setStatus(JobStatus status) {
		this.status = status;
	}
	
	public void setOperationName(String name) {
		this.operationName = name;
	}
	public void setDateFrom(Date dateFrom) {
		this.dateFrom = dateFrom;
	}
	public String getContext() {
		return context;
	}
	public void setDateTo(Date dateTo) {
		this.dateTo = dateTo;
	}
	public void setContext(String context) {
		this.context = context;
	}

	public String getUsername() {
		return username;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	public Date getDateFrom() {
		return dateFrom;
	}

	public Date getDateTo() {
		return dateTo;
	}
	
	public JobStatus getStatus() {
		return status;
	}
	
	@Override
	public String toString() {
		// dateFrom, dateTo and status are dereferenced here, so setting any of them to null makes
		// toString throw NullPointerException.
		return this.getClass().getName() + "[Id="+ this.id + ", OperationName="+ this.operationName + ", Context="+ this.context + 
				", Username="+ this.username + ", DateFrom="+ this.dateFrom.toString() + ", DateTo="+ this.dateTo.toString() + 
				", Status="+ this.status.toString()+ "]";
	}
}
