/*
 * Carries one priced billing entry: a value, the product id, the resource and hypervisor types, a
 * time unit in hours and a billing period, all exposed through plain getters and setters.
 */
package it.aruba.cloud.model;

import it.aruba.cloud.api.AppConstants.BillingPeriod;
import it.aruba.cloud.api.AppConstants.HypervisorType;
import it.aruba.cloud.api.AppConstants.ResourceType;

public class BillingItem {

	/**
	 * A double with no unit attached; how it combines with timeUnitInHours is left to the caller.
	 */
	private double value = 0;
	private int productId = 0;
	private ResourceType resourceType = ResourceType.Unknown;
	private HypervisorType hypervisorType = HypervisorType.UnknownType;
	private int timeUnitInHours = 0;
	/**
	 * Unlike the other enum fields, this one has no Unknown default and stays null until
	 * setBillingType is called, so getBillingType can return null and toString then prints "null".
	 */
	private BillingPeriod billingType = null;
	
	
	public double getValue() {
		return value;
	}
	
	public void setBillingType(BillingPeriod billingType) {
		this.billingType = billingType;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public void setProductId(int itemId) {
		this.productId = itemId;
	}


	public void setHypervisorType(HypervisorType hypervisorType) {
		this.hypervisorType = hypervisorType;
	}

	public void setResourceType(ResourceType resourceType) {
		this.resourceType = resourceType;
	}
	
	public int getProductId() {
		return productId;
	}

	public void setTimeUnitInHours(int timeUnitInHours) {
		this.timeUnitInHours = timeUnitInHours;
	}

	public ResourceType getResourceType() {
		return resourceType;
	}


	public HypervisorType getHypervisorType() {
		return hypervisorType;
	}


	public int getTimeUnitInHours() {
		return timeUnitInHours;
	}
	
	public BillingPeriod getBillingType() {
		return billingType;
	}
	
	@Override
	public String toString() {
		return this.getClass().getName() + "[Value="+ this.value + 
		", ProductId="+ this.productId + 
		", ResourceType="+ this.resourceType + 
		", HypervisorType="+ this.hypervisorType +
		", TimeUnitInHours="+ this.timeUnitInHours +
		"BillingType="+ this.billingType + "]";
	}
}
