package com.teltavo.analytics;

import com.teltavo.model.utils.FuzzyDoubleComparator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

/**
 * This is a linker that computes weights according to the Carino algorithm. 
 * It computes the weight for each linking date. 
 */
public class CarinoLogLinker
{
	private static final Logger LOG = Logger.getLogger(CarinoLogLinker.class);

    private final Map<LocalDate, Double> periodPortfolioWeights;  
    private Map<LocalDate, Double> periodBenchmarkWeights = null; //benchmark weights
    private Map<LocalDate, Double> periodActiveWeights = null;   //active weights
    private final double scaleBackPortfolioWeight;
    private final double scaleBackBenchmarkWeight;
    private final double scaleBackActiveWeight;
    private final double linkingPeriodBMReturns;
    private final double linkingPeriodPFReturns;
    
    private final Map<LocalDate, Double> portfolioReturns;
    private final Map<LocalDate, Double> benchmarkReturns;

    /**
     * Returns are simple per-date returns, each of which must be above -1. With benchmark returns,
     * both maps must cover exactly the same dates. The size check plus the per-date lookup below
     * enforces that, so portfolio dates alone define coverage.
     */
    public CarinoLogLinker(Map<LocalDate, Double> portfolioReturns,
    		Map<LocalDate, Double> benchmarkReturns)
    {
    	Preconditions.checkNotNull(portfolioReturns,
    			"portfolio returns cannot be null");
    	if (benchmarkReturns != null) {	//sanity check on input
        	if (portfolioReturns.size()!=benchmarkReturns.size()) {
        		// Logs the dates present in only one of the two maps, that is, the union minus the
        		// intersection.
        		Set<LocalDate> returnDates = Sets.newHashSet(portfolioReturns.keySet());
        		Set<LocalDate> bhDates = Sets.newHashSet(benchmarkReturns.keySet());
        		Set<LocalDate> allDates = Sets.newHashSet(returnDates);
        		allDates.addAll(bhDates);
        		returnDates.retainAll(bhDates);
        		allDates.removeAll(returnDates);
        		LOG.debug("Dates of portfolio return and benchmark return differs" + allDates + "\npfReturn: " + portfolioReturns + "\nbhReturn: " + benchmarkReturns);
        		throw new IllegalArgumentException("sizes of portfolio return and benchmark return do not match, cannot instantiate linker");
        	}
            // These maps stay null without benchmark returns; checkValidity relies on that to
            // reject BENCHMARK and ACTIVE requests.
            this.periodBenchmarkWeights = new HashMap<>();
            this.periodActiveWeights = new HashMap<>();
    		this.benchmarkReturns = ImmutableMap.copyOf(benchmarkReturns);
    	} else {
    		this.benchmarkReturns = null;
    	}

        this.periodPortfolioWeights = new HashMap<>();

        //compute period weight for each return
        double cumulativePeriodPFReturns = 1.0;
        // Without benchmark returns this stays 1.0, so the total benchmark return is 0, its
        // scale-back weight is 1 and the active one is computeActiveCarinoFactor(total portfolio
        // return, 0).
        double cumulativePeriodBMReturns = 1.0;
        
        this.portfolioReturns = ImmutableMap.copyOf(portfolioReturns);
        for (Map.Entry<LocalDate, Double> e:portfolioReturns.entrySet()) {
        	LocalDate date = e.getKey();
			double pReturns = e.getValue();

            // Log portfolio returns below -1
            if (pReturns < -1.0) {
            	// Only logged here; the factor computations below throw for any return at or below
            	// -1.
            	LOG.debug("See negative portflio return " + pReturns + " on " + Analytics.getDateString(date));
            }
            
            
            if (benchmarkReturns != null) {
            	Double bReturns = benchmarkReturns.get(date);
            	Preconditions.checkArgument(bReturns!=null, "Benchmark Returns not found for date: " + date.toString() + ", cannot compute active period linking weight");
            	
            	// Log benchmark returns below -1
            	if (bReturns < -1.0) {
            		LOG.debug("See negative benchmark return " + bReturns + " on " + Analytics.getDateString(date));
            	}

            	periodActiveWeights.put(date, computeActiveCarinoFactor(pReturns, bReturns));
            	periodBenchmarkWeights.put(date, computeCarinoFactor(bReturns));
            	cumulativePeriodBMReturns *= 1.0 + bReturns;
            }
            // Compounds the returns: 0.10 and 0.05 give 1.10 * 1.05 = 1.155, a total of 0.155. An
            // empty map gives totals of 0 and scale-back weights of 1.
            cumulativePeriodPFReturns *= 1.0 + pReturns;
            periodPortfolioWeights.put(date, computeCarinoFactor(pReturns));
        }
        linkingPeriodBMReturns = cumulativePeriodBMReturns - 1.0;
        linkingPeriodPFReturns = cumulativePeriodPFReturns - 1.0;

        //compute the scaling weight
        scaleBackPortfolioWeight = computeCarinoFactor(linkingPeriodPFReturns);
        scaleBackBenchmarkWeight = computeCarinoFactor(linkingPeriodBMReturns);
        scaleBackActiveWeight = computeActiveCarinoFactor(linkingPeriodPFReturns, linkingPeriodBMReturns);
    }
    /**
     * Scales the given values by the linking weight of either benchmark, portfolio or active attributed values
     * @param date requested date.  Must be a date covered by the linker.
     * @param type PortfolioType.MANAGED for portfolio linking, PortfolioType.BENCHMARK for benchmark 
     * linking or PortfolioType.ACTIVE for active linking
     * @param values values to be link at the requested date and type
     * @return the linked values
     */
    public  Map<String, Double> linkPeriodValues(LocalDate date, PortfolioType type, Map<String, Double> values)
    {
    	// Returns before the type and date are checked, so an empty map never throws, even for an
    	// uncovered date.
    	if (values.isEmpty()) return new HashMap<String, Double>();
    	
    	// Must run before getScalingFactor, which would hit a null map for BENCHMARK or ACTIVE
    	// when there are no benchmark returns.
    	checkValidity(type);
    	Double scaleFactor = getScalingFactor(date, type);
        if (scaleFactor == null)
            throw new IllegalArgumentException(String.format("Linker does not cover %s", Analytics.getDateString(date)));
         
        return Analytics.scale(values, scaleFactor);
    }
    
    //same as above except it takes a single double instead of a map 
    public  double linkPeriodValue(LocalDate date, PortfolioType type, double value)
    {    	
    	checkValidity(type);
    	Double scaleFactor = getScalingFactor(date, type);
        if (scaleFactor == null)
            throw new IllegalArgumentException(String.format("Linker does not cover %s", Analytics.getDateString(date)));
         
        return scaleFactor * value;
    }
    /**
     * 
     * @param type the portfolio type for which the scaling weight is desired
     * @return	the scale back weight for the requested portfolio
     */
    public double getScaledBackWeight(PortfolioType type)
    {
    	// Does not call checkValidity, so without benchmark returns BENCHMARK yields 1 rather than
    	// an exception.
    	double scaleFactor = 0;

        switch (type)
        {
            case MANAGED:
                scaleFactor = scaleBackPortfolioWeight;
                break;
            case BENCHMARK:
                scaleFactor = scaleBackBenchmarkWeight;
                break;
            case ACTIVE:
                scaleFactor = scaleBackActiveWeight;
                break;
            default:
                throw new IllegalArgumentException("Unsupported PortfolioType "+type);
        }
        
        return scaleFactor;
    }

    /**
     * Period weight divided by the scale-back weight, or null if the date is not covered. In the
     * example, 0.10 gives 0.9531/0.9297 ≈ 1.025 and 0.05 gives 0.9758/0.9297 ≈ 1.050. Scaling each
     * return by these sums back to 0.155.
     */
    private Double getScalingFactor(LocalDate date, PortfolioType type)
    {
    	Double scaleFactor = null;

        switch (type)
        {
            case MANAGED:
            	scaleFactor = periodPortfolioWeights.containsKey(date) ? 
            			periodPortfolioWeights.get(date) / scaleBackPortfolioWeight:null;  				
            	break;
            case BENCHMARK:
            	scaleFactor = periodBenchmarkWeights.containsKey(date) ? 
            			periodBenchmarkWeights.get(date) / scaleBackBenchmarkWeight:null;
            	break;
            case ACTIVE:
            	scaleFactor = periodActiveWeights.containsKey(date) ?
            			periodActiveWeights.get(date) / scaleBackActiveWeight:null;
            	break;
            default:
                throw new IllegalArgumentException("Unsupported PortfolioType "+type);
        }
        
        return scaleFactor;
    }
    
    private void checkValidity(PortfolioType type)
    {
    	// type.equals throws NullPointerException on a null type, so a null type is rejected here
    	// too.
    	if ((type.equals(PortfolioType.BENCHMARK) && periodBenchmarkWeights==null))
    		throw new IllegalArgumentException(String.format("Linker does not have Benchmark Linking factors"));
    	if ((type.equals(PortfolioType.ACTIVE) && periodActiveWeights==null))
    		throw new IllegalArgumentException(String.format("Linker does not have Active Linking factors"));
    }
    
    /**
     * Builds a fresh linker whose scale-back weights come from the subperiod's own total return.
     * Duplicate dates collapse into one entry, and any date outside this linker throws.
     */
    public CarinoLogLinker getSubperiodLinker(Collection<LocalDate> subperiodDates) {
    	Map<LocalDate, Double> portfolioReturns = new HashMap<>();
    	Map<LocalDate, Double> benchmarkReturns = null;
    	
    	for (LocalDate date:subperiodDates) {
			Double pReturns = this.portfolioReturns.get(date);
			if (pReturns==null) throw new IllegalArgumentException("Requested subperiod dates is not available for portfolio returns");
			portfolioReturns.put(date, pReturns);
    	}
    	
    	if (this.benchmarkReturns!=null) {
	    	benchmarkReturns = new HashMap<>();
	    	for (LocalDate date:subperiodDates) {
	    		Double bReturns = this.benchmarkReturns.get(date);
				if (bReturns==null) throw new IllegalArgumentException("Requested subperiod dates is not available for benchmark returns");
				benchmarkReturns.put(date, bReturns);
	    	}
    	}
    	return new CarinoLogLinker(portfolioReturns, benchmarkReturns);
    }
    
    public boolean isDatesCovered(Collection<LocalDate> subperiodDates) {
    	// This is enough for benchmark coverage too, since the constructor forces both maps onto
    	// the same dates.
    	return portfolioReturns.keySet().containsAll(subperiodDates);
    }

    public boolean isDateCovered(LocalDate date) {
    	return portfolioReturns.containsKey(date);
    }
    
    /**
     * This method takes in the attribution effects and the period linking date for the dates of the 
     * attribution period; this method computes the set-level for a single asset or factor
     * @param attrEffect Map with dates as keys and corresponding attribution effect
     * @param type the period linking type - PortfolioType.MANAGED for portfolio linking, PortfolioType.BENCHMARK for benchmark linking or PortfolioType.ACTIVE for active linking
     * @return the value computed using the set-level weights and period linking leveled weights
     */
    public double linkAttributionEffect(Map<LocalDate, Double> attrEffect, PortfolioType type) {
    	// For each date, adds the period weight times the effect, then divides the sum by the
    	// scale-back weight, the same scaling as linkPeriodValues. An empty map gives 0; a date
    	// without a weight throws.
    	checkValidity(type);
    	double effect = 0;
    	for (Map.Entry<LocalDate, Double> e:attrEffect.entrySet()) {
    		LocalDate date = e.getKey();
    		double periodEffect = e.getValue();
    		Double weight = null;
    		
    		switch(type) {
    			case MANAGED:
    				weight = periodPortfolioWeights.get(date);
    				break;
    			case BENCHMARK:
    				weight = periodBenchmarkWeights.get(date);
    				break;
    			case ACTIVE:
    				weight = periodActiveWeights.get(date);
    				break;
    		}
    		
    		Preconditions.checkArgument(weight!=null, "Period Linking Weight not found for date: " + date.toString() + ", cannot link effect");

    		effect += weight * periodEffect;
    	}

		switch(type) {
			case MANAGED:
				return effect / scaleBackPortfolioWeight;
			case BENCHMARK:
				return effect / scaleBackBenchmarkWeight;
			case ACTIVE:
				return effect / scaleBackActiveWeight;
		}
		// Reached only for a PortfolioType other than the three handled, which checkValidity lets
		// through.
		throw new IllegalArgumentException("Unexpected error: Cannot link attribution effect");
    }
    
    public double getTotalBenchmarkReturns() {
    	return linkingPeriodBMReturns;
    }
    
    public double getTotalPortfolioReturns() {
    	return linkingPeriodPFReturns;
    }

	/**
	 * @return the portfolioReturns
	 */
	public Map<LocalDate, Double> getPortfolioReturns() {
		// The immutable copy made in the constructor.
		return portfolioReturns;
	}

	/**
	 * @return the benchmarkReturns
	 */
	public Map<LocalDate, Double> getBenchmarkReturns() {
		// Null when the linker was built without benchmark returns.
		return benchmarkReturns;
	}
	
	public double getLinkingPeriodPFReturns() {
		return linkingPeriodPFReturns;
	}
	
    public double getLinkingPeriodBMReturns() {
		return linkingPeriodBMReturns;
	}

    /**
     * Computes the linking coefficient for active portfolios.
     *  
     * @param portfolioReturn must be greater than -1 otherwise IllegalArgumentException is thrown
     * @param benchmarkReturn must be greater than -1 otherwise IllegalArgumentException is thrown
     * @return the coefficient for active portfolio, k0: 1/(1+x) if x == y; else (ln(1+x)-ln(1+y))/(x-y)
     */
	public static double computeActiveCarinoFactor(double portfolioReturn, double benchmarkReturn)
    {
        if (portfolioReturn <= -1.0d || benchmarkReturn <= -1.0d) {
            throw new IllegalArgumentException("Cannot compute Carino linking factor for negative returns below -1.0!");
        }

        // When the comparator deems the returns equal, the general formula would approach 0/0, so
        // its limit 1/(1+x) is used. For 0.10 and 0.05 the general formula gives (0.0953 -
        // 0.0488)/0.05 ≈ 0.930.
        if (FuzzyDoubleComparator.DOUBLE_COMPARATOR_TOL12.compare(portfolioReturn, benchmarkReturn) == 0d) {
            return 1.0d / (1.0d + portfolioReturn);
        }
        
        // StrictMath gives bit-identical logarithms on every platform, so linked results are
        // reproducible.
        return (StrictMath.log(1.0d + portfolioReturn) - StrictMath.log(1.0d + benchmarkReturn)) / (portfolioReturn - benchmarkReturn);
    }
    
    /**
     * This method transforms the portfolio or benchmark return using the coefficient of return.
     * 
     * @param returns must be greater than -1, otherwise IllegalArgumentException is thrown.
     * @return the coeffient for portfolio/benchmark return, k: 1 if x==0; else ln(1+x)/x
     */
    public static double computeCarinoFactor(double returns)
    {
        if (returns <= -1.0d) {
            throw new IllegalArgumentException("Cannot compute Carino linking factor for negative returns below -1.0!");
        }

        // ln(1+x)/x tends to 1 as x tends to 0; returning 1 avoids dividing by a near-zero return.
        if (FuzzyDoubleComparator.DOUBLE_COMPARATOR_TOL12.compare(returns, 0) == 0) {
            return 1;
        }

        return StrictMath.log(1d + returns) / returns;
    }
}
