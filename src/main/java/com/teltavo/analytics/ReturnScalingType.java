package com.teltavo.analytics;

/**
 * An enumeration class for the different type of return scaling used for performance
 * calculations.  There are 4 options: cumulative, geometric, linear, and time dependent.
 *
 */
public enum ReturnScalingType {
	CUMULATIVE("Cumulative"), 
	GEOMETRIC("Annualized (Geometric)"), 
	LINEAR("Annualized (Linear)"),
    TIMEDEPENDENT("Cumulative <= 1 year and Annualize(Geom) > 1 year");
	
	/**
	 * Built once under the class lock; every call returns this same array, so a caller that writes
	 * into it changes it for all later callers.
	 */
	private static String[] namesArray;
	private final String name;
	
	// The array of names is built lazily in names().
	static {
		namesArray = null;
	}
	
	ReturnScalingType(String name) {
		this.name = name;
	}
	
	/**
	 * Get the requested return scaling type.
	 * 
	 * @param nameKey Possible the name or toString values of a return scaling type
	 * @return The return scaling type
	 */
	public static ReturnScalingType fromName(String nameKey) {
		for (ReturnScalingType rst : values()) {
			// Matches either the display name or the constant name, ignoring case, e.g.
			// "geometric" and "Annualized (Geometric)" both give GEOMETRIC; null or unknown input
			// throws.
			if (rst.name.equalsIgnoreCase(nameKey) || rst.toString().equalsIgnoreCase(nameKey)) {
				return rst;
			}
		}
		throw new IllegalArgumentException(nameKey + " not allowed for return scaling");
	}
	
	/**
	 * Determine the return scaling type for a run. If the requested scaling type is time dependent then 
	 * CUMULATIVE will be applied if the time range is <= 1 year.  If > 1 year, then GEOMETRIC.
	 * 
	 * @param type Maybe TIMEDEPENDENT then we'll have special handling.  Otherwise just return the type.
	 * @param timeWindowInYears The time window in years  
	 */
	public static ReturnScalingType getTimeDependentReturnScaling(ReturnScalingType type, double timeWindowInYears ) {
	    // A window of exactly 1.0 year stays CUMULATIVE; a null type is returned unchanged.
	    if (TIMEDEPENDENT.equals(type)) {
	        // Tie returns to time window if time window <= 1y, otherwise annualize (geometric)
	        if (timeWindowInYears <= 1.0) {
	            return CUMULATIVE;
	        } else {
                return GEOMETRIC;
	        }
	    } else {
	        return type;
	    }
	}

	/**
	 * Provides a list of the different names of return types.  Useful for GUI usage.
	 * 
	 * @return names of the allowable return types for the enumeration.
	 */
	public static String[] names() {
		synchronized (ReturnScalingType.class) {
			if (namesArray == null) {
				namesArray = new String[values().length];
				int i = 0;
				for (ReturnScalingType rt : values()) {
					namesArray[i++] = rt.name;
				}
			}
		}
		return namesArray;
	}
	
	/**
	 * Return the name/description of this enum type.
	 */
	public String toName() {
	    // Returns the display text, whereas toString() returns the constant name.
	    return name;
	}
}
