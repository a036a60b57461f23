package com.teltavo.ati;

import com.teltavo.ati.analytics.Analytic;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

/**
 * Class that represents a single evaluation context for a given analytic, with a memoization-style cache for 
 * terms that have been evaluated in the context.  Optionally keeps a tally of how many "test clock" ticks the analytic
 * has taken to evaluate.
 * 
 * This class is not thread-safe. 
 */
public class EvaluationContext {
	
	/**
	 * Special object to indicate a clip
	 */
	private static final Object CACHE_CLIP = new Object();
	
	/**
	 * Internal class to hold the cache values. 
	 */
	@SuppressWarnings("hiding")
	private class CacheValue<V> {
		final V value;  
	    final Object helper;  
	    public CacheValue(V v, Object helper) {  
	        this.value = v;  
	        this.helper = helper;  
	    }  
	} 
	
    /**
     * Keyed by analytic equals and hashCode, so equivalent analytics share one entry.
     */
    private final Map<Analytic<?, ?>, CacheValue<?>> cache = Maps.newHashMap();
    private final AnalyticsContext baseContext;
    private final PriceChecker pricer;
    
    /**
     * Create a new evaluation context.
     * @param baseContext provides the parameter context for this evaluation.
     * @param pricer is used to check cost and keep track of the time spent.
     */
    public EvaluationContext(AnalyticsContext baseContext, PriceChecker pricer) {
    	this.baseContext = Preconditions.checkNotNull(baseContext);
    	this.pricer = Preconditions.checkNotNull(pricer);
    }
    
    /**
     * Create a new context with no test clock cost.
     * @param baseContext  provides the parameter context for this evaluation.
     */
    public EvaluationContext(AnalyticsContext baseContext) {
    	this(baseContext, new PriceChecker(AnalyticPricer.NO_COST));
    }

    /**
     * Get the base context for analytic evaluation.
     * @return the backing context for this evaluation.
     */
	public AnalyticsContext getBaseContext() {
		return baseContext;
	}
	
	/**
	 * Get the price checker for analytic evaluation.
	 * @return the price checker for this evaluation.
	 */
	public PriceChecker getPriceChecker() {
		return pricer;
	}

    /**
     * Stores a value for the given analytic in the cache. Later calls to evaluate() with an
     * equivalent analytic return this value, whatever helper they pass.
     * @param a the analytic.
     * @param value the value to store for the analytic.
     */
    public <V, C> void addToCache(Analytic<V, C> a, V value) {
        // The CACHE_CLIP helper makes every later lookup hit, whether its helper is a Set or not.
        cache.put(a, new CacheValue<>(value, CACHE_CLIP));
    }
    
    /**
     * Evaluates or recalls the results of a given analytic, and returns them.
     * 
     * A given analytic is determined to have already been evaluated if there was a previous
     * call to evaluate() or addToCache() with an equivalent analytic.
     * @param a the analytic to evaluate.
     * @param helper is casted to the specific analytic class where it can be used as a primitive.
     * @return the value of the analytic.
     */
    public <V, C> V evaluate(Analytic<V, C> a, C helper) {
    	
        // Null means miss. A null result can never be recalled, so such an analytic is priced and
        // evaluated on every call.
        V result = getResultFromCache(a, helper);
        if (result != null) {
        	return result;
        }
        
        // Charged only on a miss and before evaluation. If this throws, nothing is evaluated or
        // cached.
        pricer.checkPrice(a, baseContext);
        
        // The cache doesn't appear to contain a usable result for the analytic, so perform the evaluation.
        V val = a.evaluate(this, helper);
        // Replaces any entry for an equal analytic. After evaluating with {A,B} and then {C}, a
        // later {A} call misses.
        cache.put(a, new CacheValue<V>(val, helper));
        return val;
    }

    @SuppressWarnings("unchecked")
	private <V, C> V getResultFromCache(Analytic<V, C> a, C helper) {
        // Fast out for new analytics
    	if (!cache.containsKey(a)) { 
    		return null;
    	}
    	
    	// Set helpers match by containment; any other helper matches by equality, with two nulls
    	// counting as equal.
    	if (helper instanceof Set) { 
    		return getResultFromCacheWithRestrictedSet(a, (Set<?>) helper);
    	}
    	
        CacheValue<V> cacheValue = (CacheValue<V>) cache.get(a);
        V cachedResult = null;
        
        Object cachedHelper = cacheValue.helper;  
        // Identity check against the sentinel, not equals.
        boolean isClippedToCached = cachedHelper == CACHE_CLIP;
        boolean isBothNull = helper == null && cachedHelper == null;
        boolean isEqual = isBothNull || (helper != null && helper.equals(cachedHelper));
        if (isClippedToCached || isEqual) { 
            cachedResult = cacheValue.value;
        }
        return cachedResult;
    }
    
    @SuppressWarnings("unchecked")
	private <V, C> V getResultFromCacheWithRestrictedSet(Analytic<V, C> a, Set<?> helper) {
        CacheValue<V> cachedValue = (CacheValue<V>) cache.get(a);
        V cachedResult = cachedValue.value;
        Set<?> cachedHelper = cachedValue.helper instanceof Set ? 
        		(Set<?>) cachedValue.helper : null;
    	// A cached Set helper covering the request hits. With cached {A,B,C}, {A,B} hits but {A,D}
    	// misses, and the hit returns the {A,B,C} result unnarrowed. A cached non-Set helper or
    	// CACHE_CLIP counts as unrestricted. A null request misses against a cached Set.
    	if (cachedHelper == null || (helper != null && cachedHelper.containsAll(helper))) {
    		return cachedResult;
    	}
        return null;
    }
}
