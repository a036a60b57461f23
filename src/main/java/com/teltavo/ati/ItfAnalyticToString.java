package com.teltavo.ati;

/**
 * Interface used by analytics which can convert themselves to a string within a given context. 
 * Clients are expected to first check for functional support.
 */
public interface ItfAnalyticToString
{
	/**
	 * Render the analytic as a string.  Can use information from the provided context to make the string cleaner for the user.
	 * @param context is the context within which this analytic is being rendered.
	 * @return the string version of this analytic.
	 */
	public String toString(BaseContext context);
}
