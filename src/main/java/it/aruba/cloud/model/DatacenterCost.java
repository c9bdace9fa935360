/*
 * Stores the hourly costs of the whole datacenter and of one server, and derives a monthly
 * projection for each as the hourly figure times 720. It also keeps a server monthly cost and an
 * OS template cost, which are stored exactly as given.
 */
package it.aruba.cloud.model;

/**
 * Cost figures of the virtual datacenter and of one of its servers. Each monthly projection is
 * derived from its hourly cost and is refreshed only by that hourly setter.
 */
public class DatacenterCost {

	/**
	 * Starts at -1 until setServerId is called.
	 */
	private int serverId = -1;
	private double totalHourlyCost = 0;
	private double totalMonthlyProjection = 0;
	private double serverHourlyCost = 0;
	private double serverMonthlyProjection = 0;
	private double serverMonthlyCost = 0;
	private double osTemplateCost = 0;
	
	
	public double getTotalHourlyCost() {
		return totalHourlyCost;
	}

	public void setTotalHourlyCost(double totalHourlyCost) {
		this.totalHourlyCost = totalHourlyCost;
		// Worked example: setTotalHourlyCost(0.05) stores 0.05 and a projection of 0.05 * 720 =
		// 36.0. The projection has no setter of its own.
		this.totalMonthlyProjection = 	this.totalHourlyCost * 720;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}


	public double getTotalMonthlyProjection() {
		return totalMonthlyProjection;
	}

	public void setServerHourlyCost(double serverHourlyCost) {
		this.serverHourlyCost = serverHourlyCost;
		this.serverMonthlyProjection = this.serverHourlyCost * 720;
	}


	public double getServerHourlyCost() {
		return serverHourlyCost;
	}

	/**
	 * Kept apart from serverMonthlyProjection; setting one never changes the other.
	 */
	public void setServerMonthlyCost(double serverMonthlyCost) {
		this.serverMonthlyCost = serverMonthlyCost;
	}

	public double getServerMonthlyProjection() {
		return serverMonthlyProjection;
	}


	public void setOsTemplateCost(double osTemplateCost) {
		this.osTemplateCost = osTemplateCost;
	}

	public double getServerMonthlyCost() {
		return serverMonthlyCost;
	}
	
	@Override
	public String toString() {
		return this.getClass().getName() + 
		"[ServerId="+ this.serverId + 
		", TotalHourlyCost="+ this.totalHourlyCost +
		", TotalMonthlyProjection="+ this.totalMonthlyProjection +
		", ServerHourlyCost="+ this.serverHourlyCost +
		", ServerMonthlyProjection="+ this.serverMonthlyProjection +
		", ServerMonthlyCost"+ this.serverMonthlyCost +
		", OSTemplateCost="+ this.osTemplateCost + "]";
	}
}
