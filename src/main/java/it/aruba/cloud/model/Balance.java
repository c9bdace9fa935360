package it.aruba.cloud.model;

/**
 * Represents a {@link Balance} object.
 * 
 */
public class Balance {
	
	/**
	 * The balance's amount.
	 */
	private double value;
	
	/**
	 * The possible overdraft over the balance limit.
	 */
	private double overdraftLimit;
	
	/**
	 * Default ctor
	 */
	public Balance() {
		// Both amounts start at zero, and the setters accept any double, including negative ones.
		this.value = 0.0;
		this.overdraftLimit = 0.0;
	}
	
	/**
	 * Gets the balance's amount.
	 * 
	 * @return See description.
	 */
	public double getValue() {
		return this.value;
	}
	
	/**
	 * Sets the balance's amount.
	 * 
	 * @param value
	 *            See description.
	 */
	public void setValue(double value) {
		this.value = value;
	}
	
	/**
	 * Gets the balance's possible overdraft over the balance limit.
	 * 
	 * @return See description.
	 */
	public double getOverdraftLimit() {
		return this.overdraftLimit;
	}
	
	/**
	 * Sets the balance's possible overdraft over the balance limit.
	 * 
	 * @param overdraftLimit
	 *            See description.
	 */
	public void setOverdraftLimit(double overdraftLimit) {
		this.overdraftLimit = overdraftLimit;
	}
	
	/**
	 * Prints the runtime class name, so a subclass shows its own name rather than Balance.
	 */
	@Override
	public String toString() {
		String className = this.getClass().getName();
		return className + "[Value=" + this.value + ", OverdraftLimit=" + this.overdraftLimit + "]";
	}
}
