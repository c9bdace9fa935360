package it.aruba.cloud.model;

import java.util.ArrayList;

/**
 * Represents a {@link CostEstimate} object.
 * 
 */
public class CostEstimate {
	
	/**
	 * Represents a {@link CostItem} object.
	 * 
	 */
	public static class CostItem {
		
		/**
		 * The cost item's total hourly cost.
		 */
		private double totalHourlyCost;
		
		/**
		 * The cost item's hourly cost.
		 */
		private double hourlyCost;
		
		/**
		 * The cost item's product id.
		 */
		private int productId;
		
		/**
		 * The cost item's quantity.
		 */
		private int quantity;
		
		/**
		 * The cost item's resource type.
		 */
		private int resourceType;
		
		/**
		 * Default ctor.
		 */
		public CostItem() {
			// The costs and quantity start at zero; productId and resourceType start at -1.
			this.totalHourlyCost = 0.0;
			this.hourlyCost = 0.0;
			this.productId = -1;
			this.quantity = 0;
			this.resourceType = -1;
		}
		
		/**
		 * Gets the cost item's total hourly cost.
		 * 
		 * @return See description.
		 */
		public double getTotalHourlyCost() {
			return this.totalHourlyCost;
		}
		
		/**
		 * Sets the cost item's total hourly cost.
		 * 
		 * @param totalHourlyCost
		 *            See description.
		 */
		public void setTotalHourlyCost(double totalHourlyCost) {
			// Stored as given; it is not derived from hourlyCost and quantity.
			this.totalHourlyCost = totalHourlyCost;
		}
		
		/**
		 * Sets the cost item's productId.
		 * 
		 * @param productId
		 */
		public void setProductId(int productId) {
			this.productId = productId;
		}
		
		/**
		 * Gets the cost item's product id.
		 * 
		 * @return See description.
		 */
		public int getProductId() {
			return this.productId;
		}
		
		/**
		 * Sets the cost item's hourly cost.
		 * 
		 * @param hourlyCost
		 */
		public void setHourlyCost(double hourlyCost) {
			// hourlyCost, quantity and resourceType have no getters; toString is their only
			// reader.
			this.hourlyCost = hourlyCost;
		}
		
		/**
		 * Sets the cost item's quantity.
		 * 
		 * @param quantity
		 */
		public void setQuantity(int quantity) {
			this.quantity = quantity;
		}
		
		/**
		 * Sets the cost item's resource type.
		 * 
		 * @param resourceType
		 */
		public void setResourceType(int resourceType) {
			this.resourceType = resourceType;
		}
		
		/**
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			String className = this.getClass().getName();
			return className + "[TotalHourlyCost=" + this.totalHourlyCost + ", HourlyCost=" + this.hourlyCost + ", ProductId=" + this.productId + ", Quantity=" + this.quantity + ", ResourceType=" + this.resourceType + "]";
		}
	}
	
	/**
	 * The cost estimate's total hourly consumption.
	 */
	private double totalHourlyConsumption;
	
	/**
	 * The cost estimate's total monthly projection.
	 */
	private double totalMonthlyProjection;
	
	/**
	 * The cost estimate's cpu total hourly cost.
	 */
	private double cpuTotalHourlyCost;
	
	/**
	 * The cost estimate's cpu quantity.
	 */
	private int cpuQuantity;
	
	/**
	 * The cost estimate's ram total hourly cost.
	 */
	private double ramTotalHourlyCost;
	
	/**
	 * The cost estimate's ram quantity.
	 */
	private int ramQuantity;
	
	/**
	 * The cost estimate's hd total hourly cost.
	 */
	private double hdTotalHourlyCost;
	
	/**
	 * The cost estimate's hd quantity.
	 */
	private int hdQuantity;
	
	/**
	 * The cost estimate's os template cost.
	 */
	private double osTemplateCost;
	
	/**
	 * The cost estimate's virtual switch hourly cost.
	 */
	private double virtualSwitchHourlyCost;
	
	/**
	 * The cost estimate's virtual switch monthly projection.
	 */
	private double virtualSwitchMonthlyProjectionCost;
	
	/**
	 * The cost estimate's ip address hourly cost.
	 */
	private double ipAddressHourlyCost;
	
	/**
	 * The cost estimate's ip address monthly projection.
	 */
	private double ipAddressMonthlyProjectionCost;
	
	/**
	 * The cost estimate's os template licenses costs.
	 */
	private ArrayList<CostItem> osTemplateLicensesCosts;
	
	/**
	 * Default ctor.
	 */
	public CostEstimate() {
		// All amounts start at zero and the license cost list starts empty.
		this.totalHourlyConsumption = 0.0;
		this.totalMonthlyProjection = 0.0;
		this.cpuTotalHourlyCost = 0.0;
		this.cpuQuantity = 0;
		this.ramTotalHourlyCost = 0.0;
		this.ramQuantity = 0;
		this.hdTotalHourlyCost = 0.0;
		this.hdQuantity = 0;
		this.osTemplateCost = 0.0;
		this.virtualSwitchHourlyCost = 0.0;
		this.virtualSwitchMonthlyProjectionCost = 0.0;
		this.ipAddressHourlyCost = 0.0;
		this.ipAddressMonthlyProjectionCost = 0.0;
		this.osTemplateLicensesCosts = new ArrayList<CostEstimate.CostItem>();
	}
	
	/**
	 * Gets the cost estimate's total hourly consumption.
	 * 
	 * @return See description.
	 */
	public double getTotalHourlyConsumption() {
		return this.totalHourlyConsumption;
	}
	
	/**
	 * Sets the cost estimate's total hourly consumption and recompute the
	 * monthly projection (720 hours).
	 * 
	 * @param totalHourlyConsumption
	 *            See description.
	 */
	public void setTotalHourlyConsumption(double totalHourlyConsumption) {
		this.totalHourlyConsumption = totalHourlyConsumption;
		// The projection is recomputed on every call at 24 × 30 = 720 hours, e.g. 0.05 per hour
		// gives 36 per month. It has no setter of its own, so it always follows the last hourly
		// value.
		this.totalMonthlyProjection = this.totalHourlyConsumption * (24 * 30);
	}
	
	/**
	 * Sets the cost estimate's cpu quantity.
	 * 
	 * @param cpuQuantity
	 */
	public void setCpuQuantity(int cpuQuantity) {
		this.cpuQuantity = cpuQuantity;
	}
	
	/**
	 * Gets the cost estimate's total monthly projection.
	 * 
	 * @return See description.
	 */
	public double getTotalMonthlyProjection() {
		return this.totalMonthlyProjection;
	}
	
	/**
	 * Sets the cost estimate's cpu total hourly cost.
	 * 
	 * @param cpuTotalHourlyCost
	 *            See description.
	 */
	public void setCpuTotalHourlyCost(double cpuTotalHourlyCost) {
		// No monthly projection is derived for CPU, RAM or HD; only the total, virtual switch and
		// IP address costs have one.
		this.cpuTotalHourlyCost = cpuTotalHourlyCost;
	}
	
	/**
	 * Sets the cost estimate's ram quantity.
	 * 
	 * @param ramQuantity
	 */
	public void setRamQuantity(int ramQuantity) {
		this.ramQuantity = ramQuantity;
	}
	
	/**
	 * Gets the cost estimate's cpu total hourly cost.
	 * 
	 * @return See description.
	 */
	public double getCpuTotalHourlyCost() {
		return this.cpuTotalHourlyCost;
	}
	
	/**
	 * Sets the cost estimate's ram total hourly cost.
	 * 
	 * @param ramTotalHourlyCost
	 *            See description.
	 */
	public void setRamTotalHourlyCost(double ramTotalHourlyCost) {
		this.ramTotalHourlyCost = ramTotalHourlyCost;
	}
	
	/**
	 * Sets the cost estimate's hd quantity.
	 * 
	 * @param hdQuantity
	 */
	public void setHdQuantity(int hdQuantity) {
		this.hdQuantity = hdQuantity;
	}
	
	/**
	 * Gets the cost estimate's cpu quantity.
	 * 
	 * @return See description.
	 */
	public int getCpuQuantity() {
		return this.cpuQuantity;
	}
	
	/**
	 * Sets the cost estimate's hd total hourly cost.
	 * 
	 * @param hdTotalHourlyCost
	 *            See description.
	 */
	public void setHdTotalHourlyCost(double hdTotalHourlyCost) {
		this.hdTotalHourlyCost = hdTotalHourlyCost;
	}
	
	/**
	 * Gets the cost estimate's ram total hourly cost.
	 * 
	 * @return See description.
	 */
	public double getRamTotalHourlyCost() {
		return this.ramTotalHourlyCost;
	}
	
	/**
	 * Sets the cost estimate's os template cost.
	 * 
	 * @param osTemplateCost
	 *            See description.
	 */
	public void setOsTemplateCost(double osTemplateCost) {
		// Stored as given, with no hourly or monthly conversion.
		this.osTemplateCost = osTemplateCost;
	}
	
	/**
	 * Gets the cost estimate's ram quantity.
	 * 
	 * @return See description.
	 */
	public int getRamQuantity() {
		return this.ramQuantity;
	}
	
	/**
	 * Sets the cost estimate's virtual switch hourly cost and its monthly projection.
	 * 
	 * @param virtualSwitchHourlyCost
	 *            See description.
	 */
	public void setVirtualSwitchHourlyCost(double virtualSwitchHourlyCost) {
		this.virtualSwitchHourlyCost = virtualSwitchHourlyCost;
		// Same 720-hour rule, e.g. 0.01 per hour gives 7.2 per month.
		this.virtualSwitchMonthlyProjectionCost = this.virtualSwitchHourlyCost * (24 * 30);
	}
	
	/**
	 * Gets the cost estimate's hd total hourly cost.
	 * 
	 * @return See description.
	 */
	public double getHdTotalHourlyCost() {
		return this.hdTotalHourlyCost;
	}
	
	/**
	 * Sets the cost estimate's ip address hourly cost and its monthly projection.
	 * 
	 * @param ipAddressHourlyCost
	 *            See description.
	 */
	public void setIpAddressHourlyCost(double ipAddressHourlyCost) {
		this.ipAddressHourlyCost = ipAddressHourlyCost;
		// Same 720-hour rule; the monthly value changes only through this setter.
		this.ipAddressMonthlyProjectionCost = this.ipAddressHourlyCost * (24 * 30);
	}
	
	/**
	 * Gets the cost estimate's hd quantity.
	 * 
	 * @return See description.
	 */
	public int getHdQuantity() {
		return this.hdQuantity;
	}
	
	/**
	 * Gets the cost estimate's os template cost.
	 * 
	 * @return See description.
	 */
	public double getOsTemplateCost() {
		return this.osTemplateCost;
	}
	
	/**
	 * Gets the cost estimate's virtual switch hourly cost.
	 * 
	 * @return See description.
	 */
	public double getVirtualSwitchHourlyCost() {
		return this.virtualSwitchHourlyCost;
	}
	
	/**
	 * Gets the cost estimate's virtual switch monthly projection.
	 * 
	 * @return See description.
	 */
	public double getVirtualSwitchMonthlyProjectionCost() {
		return this.virtualSwitchMonthlyProjectionCost;
	}
	
	/**
	 * Gets the cost estimate's ip address hourly cost.
	 * 
	 * @return See description.
	 */
	public double getIpAddressHourlyCost() {
		return this.ipAddressHourlyCost;
	}
	
	/**
	 * Gets the cost estimate's ip address monthly projection.
	 * 
	 * @return See description.
	 */
	public double getIpAddressMonthlyProjectionCost() {
		return this.ipAddressMonthlyProjectionCost;
	}
	
	/**
	 * Gets the cost estimate's os template licenses costs.
	 * 
	 * @return See description.
	 */
	public ArrayList<CostItem> getOsTemplateLicensesCosts() {
		// Returns the list itself, not a copy, and there is no setter, so this reference is the
		// only way to change it.
		return this.osTemplateLicensesCosts;
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		String className = this.getClass().getName();
		// The license items print through ArrayList.toString, which calls each CostItem's
		// toString.
		return className + "[TotalHourlyConsumption=" + this.totalHourlyConsumption + ", TotalMonthlyProjection=" + this.totalMonthlyProjection + ", CpuTotalHourlyCost=" + this.cpuTotalHourlyCost + ", CpuQuantity=" + this.cpuQuantity
				+ ", RamTotalHourlyCost=" + this.ramTotalHourlyCost + ", RamQuantity=" + this.ramQuantity + ", HdTotalHourlyCost=" + this.hdTotalHourlyCost
				+ ", HdQuantity="
				+ this.hdQuantity + ", OSTemplateCost=" + this.osTemplateCost + ", VirtualSwitchHourlyCost=" + this.virtualSwitchHourlyCost + ", VirtualSwitchMonthlyProjectionCost=" + this.virtualSwitchMonthlyProjectionCost + ", IpAddressHourlyCost="
				+ this.ipAddressHourlyCost + ", IpAddressMonthlyProjectionCost=" + this.ipAddressMonthlyProjectionCost + "OSTemplateLicensesCost=" + this.osTemplateLicensesCosts + "]";
	}
}
