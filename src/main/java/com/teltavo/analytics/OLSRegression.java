package com.teltavo.analytics;

import au.com.bytecode.opencsv.CSVReader;

import com.teltavo.model.riskmodel.FactorRiskModelUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

/**
 * OLS Multivariate Regression. No constant is included. To include a constant add a column of 1's in your input
 * predictors matrix X. Computes R2 and the MSE.
 * 
 * The parameter pValueTol best illustrates how this class works, as this indicates
 * how to choose the number of variables to keep. If pValueTol is closer to 1 (max value), then
 * you will keep more candidate beta variables. If pValueTol is closer to 0 (min value) 
 * then you will reduce the list of candidate beta variables.
 *
 */
public final class OLSRegression {
    private static final Logger LOG = Logger.getLogger(OLSRegression.class);
	/*
	 * returns from the regression. Use a map so we can have string names
	 */
	private RealVector beta=null, t_stat=null, p_value=null, std_err=null;
	private List<String> names=null;
	private double mse=0, rsqr=0;
	
	/**
	 * xlist and names are parallel lists: entry i of xlist is the date-to-value column for
	 * names[i], and every removal or append must touch both at the same index.
	 */
	private List<Map<LocalDate, Double>> xlist;
	private Map<LocalDate, Double> y;
	
	/**
	 * When set, computeInitialSet skips backward elimination and stepwise selection starts from
	 * the caller's set.
	 */
	private boolean hasInitialSet=false;
	/**
	 * allNames and allStyles keep the full candidate set in matching order; they are never shrunk,
	 * so stepwise selection can re-add any predictor.
	 */
	private List<String> allNames=null;
	private List<Map<LocalDate, Double>> allStyles=null;
	
	/**
	 * Load the regression arguments from file. 
	 * @param filename
	 * @param yColName
	 */
	public OLSRegression(String filename, String yColName) {
		// The file holds the y column and the predictors together; init2 separates them.
		Map<LocalDate, Map<String, Double>> x = readCSVRows(filename);
		init2(x, yColName);
	}

	
	public OLSRegression(Map<LocalDate, Map<String, Double>> x, Map<LocalDate, Double> y) {
		init(x, y);
	}

	private void init2(Map<LocalDate, Map<String, Double>> data, String yColName) {
		// Each date's map is replaced below by a copy without the y column, so the caller's maps
		// are left unchanged.
		Map<LocalDate, Map<String, Double>> x= new HashMap<LocalDate, Map<String, Double>>(data);
		Map<LocalDate, Double> y= new HashMap<LocalDate, Double>();
		for(Entry<LocalDate, Map<String, Double>> e : data.entrySet()) {
			LocalDate date = e.getKey();
			
			Map<String, Double> map = new HashMap<String, Double>(e.getValue());
			Double yValue = map.remove(yColName);
			x.put(date, map);
			
			// A date with no y value still counts as an observation, with y = 0.
			if(yValue==null) yValue = 0.0;
			y.put(date, yValue);
		}
		init(x, y);
	}

	private void init(Map<LocalDate, Map<String, Double>> x, Map<LocalDate, Double> y){
		// Column order follows HashMap iteration over predictor names, so it is not guaranteed to
		// match the file order.
		Map<String, Map<LocalDate, Double>> data = transpose(x);
		
		this.y = new HashMap<LocalDate, Double>(y);

		xlist = new ArrayList<Map<LocalDate, Double>>(data.size());
		names = new ArrayList<String>(data.size());

		for(Entry<String, Map<LocalDate, Double>> e : data.entrySet()) {
			names.add(e.getKey());
			xlist.add(e.getValue());
		}
		
		// The full set is snapshotted before any selection removes predictors; allStyles refers to
		// the same column maps as xlist.
		allNames = new ArrayList<String>(names);
		allStyles= new ArrayList<Map<LocalDate, Double>>(xlist);
	}

	/*
	 * compute the regression
	 */
	public void runRegression() {
		// Observations are counted from y's dates; a predictor with no value on a date simply has
		// no entry there.
		final int numRow = y.size();
		final int numCol = names.size();
		// Result vectors are replaced before the df check, so if it throws, the old statistics are
		// already gone.
		std_err=new ArrayRealVector(numCol);
		p_value=new ArrayRealVector(numCol);
		t_stat=new ArrayRealVector(numCol);
		beta=new ArrayRealVector(numCol);
		// Residual degrees of freedom, e.g. 10 dates and 3 predictors give df = 7; fewer dates
		// than predictors plus one throws.
		final int df = numRow - numCol;
		if (df < 1) {
			throw new IllegalStateException("Very few observations ("+numRow+"), need more observations to estimate "+numCol+" beta values.");
		}
		// A pseudo-inverse is used, so collinear predictors do not fail the inversion.
		final RealMatrix xtxinv = Analytics.computePseudoInverse(FactorRiskModelUtils.computeXTX(xlist, null));
		
		final RealVector xty = Analytics.mMult(xlist, y);
		// This is xty' * (X'X)^+, which equals (X'X)^+ * X'y because X'X and its pseudo-inverse
		// are symmetric.
		beta = xtxinv.preMultiply(xty); 
		
		// to compute residuals
		final Map<LocalDate, Double> yhat = Analytics.mMult(xlist, beta, y.keySet());
		final Map<LocalDate, Double> residuals = Analytics.computeSubtraction(y, yhat);
		final double sse = Analytics.computeInnerProduct(residuals, residuals);
		mse = sse/df;
		TDistribution td = new TDistribution(numRow - numCol);
		for (int i=0; i<xtxinv.getRowDimension(); i++){
			// Standard error = sqrt(diag_i of (X'X)^+ * mse), e.g. 0.04 * 0.25 gives 0.1.
			final double se = StrictMath.sqrt(xtxinv.getEntry(i, i) * mse);
			final double tValue = beta.getEntry(i)/se;
			// Two-sided p-value from Student's t with df degrees of freedom.
			final double pv = 2*(1 - td.cumulativeProbability(StrictMath.abs(tValue)));
			t_stat.setEntry(i, tValue);
			std_err.setEntry(i, se);
			p_value.setEntry(i, pv);
		}
		
		// Uncentered R^2, yhat'yhat / y'y, consistent with the model having no intercept; an
		// all-zero y gives NaN.
		rsqr = Analytics.computeInnerProduct(yhat, yhat)/Analytics.computeInnerProduct(y, y);
	}
	
	/*
	 * transpose the matrix so to make each column into a row
	 */
	private Map<String, Map<LocalDate, Double>> transpose(Map<LocalDate, Map<String, Double>> x){
		Map<String, Map<LocalDate, Double>> xT = new HashMap<String, Map<LocalDate, Double>>();
		for(Entry<LocalDate, Map<String, Double>> e1 : x.entrySet()) {
			for(Entry<String, Double> e2 : e1.getValue().entrySet()) {
				Map<LocalDate, Double> m = xT.get(e2.getKey());
				if(m==null) {
					m = new HashMap<LocalDate, Double>();
					xT.put(e2.getKey(), m);
				}
				m.put(e1.getKey(), e2.getValue());
			}
		}
		return xT;
	}
	
	/*
	 * read in an input matrix from file. columns are predictors
	 */
	@SuppressWarnings("resource")
	private Map<LocalDate, Map<String, Double>> readCSVRows(String filename) {
		Map<LocalDate, Map<String, Double>> xMat = new HashMap<LocalDate, Map<String, Double>>();
		try(CSVReader reader = new CSVReader(new InputStreamReader(new FileInputStream(filename), StandardCharsets.UTF_8))){
			List<String[]> data = reader.readAll();
			
			// the first row is HEADER
			Map<Integer, String> nameMap= new HashMap<Integer, String>();	
			boolean header=true;
			// The first header cell sits over the date column and is skipped, so nameMap index 0
			// is the first predictor.
			for(String[] row : data) {
				int i=-1;
				if(header) {
					header=false;
					for(String s : row) {
						if(i>=0) nameMap.put(i, s);
						i++;
					}
				} else {
					LocalDate date=null;
					Map<String, Double> fields = new HashMap<String, Double>();
					
					boolean dateStr=true;
					double val;
					int index=0;
					for(String s : row) {
						if(dateStr) {
							// The first cell of each data row is parsed as the date; the remaining
							// cells are numbers in header order.
							date = new LocalDate(s);
							dateStr=false;
						} else {
							// A blank or non-numeric cell throws NumberFormatException.
							val=Double.parseDouble(s);
							fields.put(nameMap.get(index), val);
							index++;
						}
					}
					// A repeated date replaces the earlier row.
					xMat.put(date, fields);
				}
			}
			return xMat;
		} catch(IOException e) {
			throw new IllegalArgumentException(e);
		}
	}	
	
	/**
	 * Relies on vec having been computed for the current names list; before any regression the
	 * vectors are null.
	 */
	private Map<String, Double> getMap(RealVector vec){
		 Map<String, Double> map = new HashMap<String, Double>();
		 for(int i=0; i<vec.getDimension(); i++) {
			 map.put(names.get(i), vec.getEntry(i));
		 }
		 return map;
	}
	
	/*
	 * get the parameter estimate
	 */
	public Map<String, Double> getBeta(){
		return getMap(beta);
	}
	
	/*
	 * return a map of corresponding t-statitics for each parameter
	 */
	public Map<String, Double> getTStat(){
		return getMap(t_stat);
	}
	
	/*
	 * return a map of corresponding p-values for each parameter
	 */
	public Map<String, Double> getPValue(){
		return getMap(p_value);
	}
	
	/*
	 * return a map of corresponding std errors for each parameter
	 */
	public Map<String, Double> getStdErr(){
		return getMap(std_err);
	}	
	
	/*
	 * get this model's mean squared error, = residual_sum_of_squares/(number in sample - rank of X)
	 */
	public double getMSE() {
		return mse;
	}
	
	/*
	 *  get the R^2 value = innter product(yfit, yfit)/ inner product(y, y)
	 */
	public double getR2() {
		return rsqr;
	}
	
	/**
	 * Return the number of observations in this regression.
	 * @return
	 */
	public int getNumberOfObserversions() {
	    return y.size();
	}
	
	/**
	 * You can specify a specific initial set of independent variables for the full OLS regression. 
	 * @param initialSet
	 */
    public void setInitialSet(Set<String> initialSet) {
        hasInitialSet=true;
        // The loop walks a copy because names shrinks inside it; indexOf is needed since positions
        // shift after each removal.
        List<String> allNames = new ArrayList<String>(names);
        // Names in initialSet that are not predictors are ignored; allNames is left intact.
        for(String name : allNames) {
            if(initialSet.contains(name)) continue;
            int index = names.indexOf(name);
            names.remove(index);
            xlist.remove(index);
            if(names.isEmpty()) break;
        }
    }
    
    /*
     * use p-value to decide what should be in the initial set
     */
    private void computeInitialSet(double pValueTol) {
        // Backward elimination: repeatedly drop the predictor with the largest p-value until all
        // are within pValueTol.
        if(hasInitialSet) return;
    
        Map<String, Double> pvalue;
        String idxmax;
        int index;
        
        do{
            runRegression();
            
            pvalue = getPValue();
            idxmax = Analytics.getMaxIndex(pvalue);
            // The negated comparison also stops the loop when the largest p-value is NaN.
            if(idxmax==null || !(pvalue.get(idxmax)>pValueTol)) break;
            
            // if max p-value is greater than the tolerance, then kick this one out
            index = names.indexOf(idxmax);
            names.remove(index);
            xlist.remove(index);
            
            if(names.isEmpty()) break;
            
        } while(true);
    }
    
    /**
     * Stepwise regression based on pValueTol.
     * @param pValueTol
     */
    public void runRegression(double pValueTol) {
        // Forward step: each round tries every unused candidate alone on top of the current set
        // and keeps the one with the smallest p-value.
        computeInitialSet(pValueTol);
        
        Map<String,Double> pv = new HashMap<String, Double>();
        Map<LocalDate, Double> style;
        String name, idxmin;
        int i, index;
        do{
            pv.clear();
            // A trial candidate is appended at this index and removed from it again, so the
            // current set is restored after each trial.
            index = names.size();
            for(i=0; i<allNames.size(); i++){
                name = allNames.get(i);
                style = allStyles.get(i);
                if(names.contains(name)) continue;
                
                names.add(name);
                xlist.add(style);
                runRegression();
                pv.put(name, getPValue().get(name));
                
                names.remove(index);
                xlist.remove(index);
            }
            idxmin = Analytics.getMinIndex(pv);
            
            // A candidate whose p-value exactly equals pValueTol is still added.
            if(pv.isEmpty() || pv.get(idxmin)>pValueTol) break;
            
            index = allNames.indexOf(idxmin);
            names.add(idxmin);
            xlist.add(allStyles.get(index));

        } while(true);
        
        // run it one more time to get the return of statistics
        if(names.isEmpty()) {
            // With nothing selected, all statistics are zero-length vectors and mse and R^2 are 0.
            beta=new ArrayRealVector(names.size());
            p_value=new ArrayRealVector(names.size());
            std_err=new ArrayRealVector(names.size());
            t_stat=new ArrayRealVector(names.size());
            mse=0.0;
            rsqr=0.0;
            LOG.debug("All independent variables have been removed. Set beta zero in regression");
        } else {
            runRegression();
        }
    }
	
    /**
     * return an unmodifiable list of all independent variables.
     * @return
     */
    public List<String> getAllNames(){
        // This is a read-only view of the full candidate list; selection never changes it.
        return Collections.unmodifiableList(allNames);
    }
}
