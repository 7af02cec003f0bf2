/*
 * Accumulates summary counts over data rows for a regression model: per-category counts of each
 * factor and of a categorical dependent, running min, max, weighted mean and weighted mean of
 * squares for each covariate and for a continuous dependent, and case and weight totals. The
 * constructor sizes the arrays from the chosen column indexes. update is then called once per row,
 * and mergeObject folds a second accumulator built for the same model into this one. writeObject
 * and readObject carry the state through a binary stream in one fixed field order, and clone gives
 * a copy with its own arrays.
 */
package com.qualara.ac.acregres;

import com.qualara.ac.acbase.annotation.FromCppClass;
import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class FactorCounts
 * It holds:
 * - the counts of the dependent vars per categories
 * - the counts of the factors per categories
 * - the min/max/mean... of the covariates
 * It is a helper class for the regression algorithms.
 */
@FromCppClass("MCMATH_NAMESPACE::MCFactorCounts")
public class FactorCounts implements ACSerializable, Cloneable
{
	private static final long serialVersionUID = 6249367333003846561L;

	//
    //  Members
    //
    //     Following arrays contain the index of the variables in original table
    //
    protected int[] factors;
    /**
     * Length of factors and vnFactorCats, and the number of per-factor count arrays.
     */
    protected int nFactors;
    /**
     * Category count of each factor, parallel to factors; each factor's count arrays have this
     * length, and update skips values at or above it.
     */
    protected int[] vnFactorCats;
    /**
     * Column indexes of the covariates in the data row passed to update.
     */
    protected int[] covariates;
    /**
     * Columns whose stats are kept: the covariates in order, then the dependent when it is
     * continuous; position k here is position k in the min, max and mean arrays.
     */
    protected int[] covarDep;
    protected int nCovars;
    protected int dependent;          // index of depend var
    /**
     * -1 marks a continuous dependent, which the constructor then tracks among the covariate stats
     * rather than with category counts.
     */
    protected int nDepCats;           // number of categories in depend var

    /**
     * Column holding a per-row offset, or -1 when the constant offsetValue is used instead.
     */
    protected int offsetVar;
    protected double offsetValue;     // constant offset
    /**
     * Column holding the frequency weight of a row, or -1 when every row weighs 1; the weighted
     * count arrays are allocated only when this is set.
     */
    protected int freqWeightVar;
    /**
     * Column whose value multiplies the frequency weight into totalWRCount, or -1 when there is
     * none.
     */
    protected int regWeightVar;
	//
	//  Index of values in data array, by factor or covariate
	//
    protected int[] localFactorIndices;
    /**
     * Maps a column index to its position in the covariate stats arrays, with a continuous
     * dependent mapped to nCovars; unused slots hold -1. The constructor builds it only when at
     * least one covariate is given.
     */
    protected int[] localCovarIndices;

    //
	//  counts of factor(s) per categories, weighted and unweighted
	//
	protected ArrayList<double[]> vaFactorCategCounts;
	/**
	 * Same shape, summing frequency weights instead of 1; null when freqWeightVar is -1.
	 */
	protected ArrayList<double[]> vaWFactorCategCounts;
	//
	//  Counts of dependent per categories, weighted and unweighted
	//
	protected double[]      depCatCounts;
	protected double[]      depCatWCounts;
	/**
	 * Per dependent category, the sum of offset times frequency weight; the constructor allocates
	 * it only when offsetVar is set and the dependent is categorical.
	 */
	protected double[]		depCatOffsetCounts;
	//
	//  min/max/mean of covariates, plus dependent var if scale (interval, ratio)
	//
	protected double[] minCovarValues;
	protected double[] maxCovarValues;
	protected double[] meanCovarValues;
	/**
	 * Weighted mean of the squared values for each covarDep column, updated the same way as
	 * meanCovarValues.
	 */
	protected double[] mean2CovarValues;
	/**
	 * Allocated by the constructor with the other stats arrays; update and mergeObject do not
	 * change it, and writeObject does not write it.
	 */
	protected double[] stdErrCovarValues;

	//
    //  Totals
    //
    protected double totalWCount;     // 'global' weight (where casewise is freq weight, if not -1)
    protected double totalWRCount;    // 'regres' weight (where casewise is freq weight * reg weight)
    /**
     * Unweighted number of rows accepted by update; a row with a missing covariate is not counted.
     */
    protected double totalCases;

	//
	//  CONSTRUCTORS
	//
	public FactorCounts()
	{
	    factors = null;
	    nFactors = 0;
	    vnFactorCats = null;
	    covariates	 = null;
	    covarDep = null;
	    nCovars = 0;
	    dependent = -1;
	    nDepCats = -1;
	    offsetVar = -1;
	    offsetValue = 0;
	    freqWeightVar = -1;
	    regWeightVar = -1;
	    localFactorIndices = null;
	    localCovarIndices = null;
	    vaFactorCategCounts = null;
	    vaWFactorCategCounts = null;
	    minCovarValues = null;
	    maxCovarValues = null;
	    meanCovarValues = null;

	    depCatCounts = null;
	    depCatWCounts = null;
	    depCatOffsetCounts = null;
	    totalWCount = 0;
	    totalWRCount = 0;
	    totalCases = 0;
	}

	/**
	 * Builds an accumulator for the given column indexes; vFactors and vnFactorCats must have the
	 * same length, or an ACException is thrown. An nDepCats of -1 makes the dependent continuous,
	 * so it joins the covariate stats instead of getting category counts.
	 */
	public FactorCounts(List<Integer> vFactors, List<Integer> vnFactorCats, List<Integer> vCovars, 
			int depVar, int nDepCats, int freqWeightVar, int regrWeightVar, int offsetVar, double offsetVal)
	{
		int maxFactor, maxCovariate;

		this.dependent = depVar;
		this.nDepCats = nDepCats;
		this.freqWeightVar = freqWeightVar;
		this.regWeightVar = regrWeightVar;
		this.offsetVar = offsetVar;
		this.offsetValue = offsetVal;
		// Covariates
		if (vCovars != null)
		{
			this.nCovars = vCovars.size();
			if (nCovars > 0)
			{
				this.covariates = new int[nCovars];
				// Seeding the max with the last element lets the loop cover only the first
				// nCovars-1 entries, and stores that last index, which the loop does not reach.
				maxCovariate = vCovars.get(nCovars - 1);
				this.covariates[nCovars - 1] = maxCovariate;
				for (int m = 0; m < nCovars - 1; m++)
				{
					this.covariates[m] = vCovars.get(m);
					if (vCovars.get(m) > maxCovariate)
						maxCovariate = vCovars.get(m);
				}
				//
				//  Set indices of covariates if present
				//
				if ((nDepCats == -1) && (dependent > maxCovariate))
				{
					// A continuous dependent shares localCovarIndices, so the map must reach its
					// column too. Example: covariates 2 and 5 with dependent 7 give a map of
					// length 8, with entry 7 set to nCovars, here 2.
					maxCovariate = dependent; //use same index for dependent var
				}
				this.localCovarIndices = new int[maxCovariate + 1];
				// Entries stay -1 for columns that are neither covariates nor a continuous
				// dependent.
				Arrays.fill(this.localCovarIndices, -1);
				for (int i = 0; i < this.nCovars; i++)
					this.localCovarIndices[vCovars.get(i)] = i;
				if (this.nDepCats == -1) // Dependent is continuous
					this.localCovarIndices[dependent] = this.nCovars;
			}
		}
		//
		//  Add place for covariates and dependent (if continuous) in stats arrays
		//
		int depIsCont = this.nDepCats == -1 ? 1 : 0;
		// The stats arrays get one slot per covariate plus one for a continuous dependent.
		// Example: 2 covariates and nDepCats -1 give length 3, and covarDep ends with the
		// dependent column.
		if (depIsCont + this.nCovars > 0)
		{
			this.minCovarValues = new double[depIsCont + this.nCovars];
			// Min starts at the largest double and max at its negative, so the first non-missing
			// value replaces both.
			Arrays.fill(this.minCovarValues, Double.MAX_VALUE);
			this.maxCovarValues = new double[depIsCont + this.nCovars];
			Arrays.fill(this.maxCovarValues, -Double.MAX_VALUE);
			this.meanCovarValues = new double[depIsCont + this.nCovars];
			Arrays.fill(this.meanCovarValues, 0.0);
			this.stdErrCovarValues = new double[depIsCont + this.nCovars];
			Arrays.fill(this.stdErrCovarValues, 0.0);
			this.mean2CovarValues = new double[depIsCont + this.nCovars];
			Arrays.fill(this.mean2CovarValues, 0.0);
			this.covarDep = new int[depIsCont + this.nCovars];
			for (int k = 0; k < this.nCovars; k++)
				this.covarDep[k] = this.covariates[k];
			if (depIsCont == 1)
				this.covarDep[this.nCovars] = this.dependent;
		}
		//
		//  Depend per categ
		//
		if (nDepCats > 0)
		{
			// Categorical dependent: one counter per category, plus a weighted array only when a
			// frequency weight column is set.
			this.depCatCounts = new double[nDepCats];

			if (this.freqWeightVar >= 0)
				this.depCatWCounts = new double[nDepCats];
		}
		//
		//  Factors
		//
		if (vFactors != null)
		{
			if ((vnFactorCats == null) || (vnFactorCats.size() != vFactors.size()))
				throw new ACException(ACMessages.INTERNAL_ERROR);
			this.factors = new int[vFactors.size()];
			this.vnFactorCats = new int[vFactors.size()];
			this.nFactors = vFactors.size();
			if (this.nFactors > 0)
			{
				// Largest factor column, used to size localFactorIndices.
				maxFactor = vFactors.get(nFactors - 1);
				for (int m = 0; m < this.nFactors - 1; m++)
					if (vFactors.get(m) > maxFactor)
					{
						maxFactor = vFactors.get(m);
					}

				this.vaFactorCategCounts = new ArrayList<double[]>(nFactors);
				if (this.freqWeightVar >= 0)
					this.vaWFactorCategCounts = new ArrayList<double[]>(nFactors);
				this.localFactorIndices = new int[maxFactor + 1];
				Arrays.fill(this.localFactorIndices, -1);
				for (int i = 0; i < this.nFactors; i++)
				{
					this.factors[i] = vFactors.get(i);
					this.vnFactorCats[i] = vnFactorCats.get(i);
					this.localFactorIndices[factors[i]] = i;      
					this.vaFactorCategCounts.add(new double[this.vnFactorCats[i]]);
					if (this.freqWeightVar >= 0)
						this.vaWFactorCategCounts.add(new double[this.vnFactorCats[i]]);
				}
			}
		}

		// Offset counts need both a per-row offset column and a categorical dependent; a constant
		// offset alone leaves this array null here.
		if (offsetVar >= 0 && nDepCats>0)
		{
			this.depCatOffsetCounts = new double[nDepCats];
		}
	}
	
    
    /**
     * Get/set depend var index
     */
    public void setDepVar(int depIndex){
    	// Only the field changes; covarDep and localCovarIndices keep the dependent column given
    	// at construction.
    	this.dependent = depIndex;
    }
    public int getDepVar(){
    	return this.dependent;
    }

	public void setNDepCats(int nDepCats)
	{
    	// Only the field changes; the arrays keep the sizes chosen at construction, while update,
    	// mergeObject and writeObject read this value for range checks, loop bounds and which
    	// arrays to write.
    	this.nDepCats = nDepCats;
	}

	public int GetNDepCats()
	{
    	return nDepCats;
	}

	public int getOffsetVar()
	{
		return this.offsetVar;
	}
	
	public void setOffsetVar(int fOffsetVar)
	{
		// Only the field changes; depCatOffsetCounts is neither allocated nor dropped here.
		this.offsetVar = fOffsetVar;
	}
	
	public double getOffsetValue()
	{
		return this.offsetValue;
	}

	public void setOffsetValue(double offsetValue)
	{
		this.offsetValue = offsetValue;
	}
	
	/**
     * Get freq weight var
     *
     * @return weight var index
     */
    public int getFreqWeightVar(){
    	return this.freqWeightVar;
    }

	public void setFreqWeightVar(int freqWeightVar)
	{
		// Only the field changes; the weighted count arrays are sized by the constructor, so
		// setting this later leaves them as they were.
		this.freqWeightVar = freqWeightVar;
	}

	/**
     * Get reg weight var
     *
     * @return regression weight var index
     */
    public int getRegWeightVar(){
    	return this.regWeightVar;
    }

	public void setRegWeightVar(int regWeightVar)
	{
    	this.regWeightVar = regWeightVar;
	}
   
    /**
     * Get number of factors
     * @return nFactors
     */
    public int getNFactors(){
        return this.nFactors;
    }
    /**
	 * Get number of covariates
	 * @return nCovariates
	 */
	public int getNCovariates(){
	    return this.nCovars;
	}

    /**
     * Get factors array
     * @return array of variable indexes for factors
     */
    public int[] getFactors(){
        // Returns the internal array rather than a copy, as do the other array getters here, so a
        // caller's changes alter this object.
        return this.factors;
    }

    /**
     * Get covariates array
     * @return array of variable indexes for covariates
     */
    public int[] getCovariates(){
    	return this.covariates;
    }

    /**
     * Get factor counters
     *
     * @return factor category counts
     */
    public ArrayList<double[]> getFactorCategCounts()
	{
		return this.vaFactorCategCounts;
	}
    

	/**
     * Get factor weighted counters
     *
     * @return factor category weighted counts
     */
    public ArrayList<double[]> getWFactorCategCounts()
    {
    	// Without a frequency weight every row weighs 1, so the unweighted counts equal the
    	// weighted ones and are returned in their place.
    	if(this.freqWeightVar >= 0)
			return this.vaWFactorCategCounts;
		else
			return this.vaFactorCategCounts;
    }
    
    /**
     * Get dependent counters
     *
     * @return depend category counts
     */
    public double[] getDepCatCounts()
	{
		return this.depCatCounts;
	}
    /**
     * Get dependent weighted counters
     *
     * @return depend category weighted counts
     */
    public double[] getDepCatWCounts()
	{
    	// Same rule as getWFactorCategCounts: the unweighted counts stand in when there is no
    	// frequency weight.
    	if(this.freqWeightVar >= 0)
    		return this.depCatWCounts;
    	else
    		return this.depCatCounts;
	}
    
    public double[] getDepCatOffsetCounts()
	{
		// May be null; the constructor allocates it only for an offset column with a categorical
		// dependent.
		return this.depCatOffsetCounts;
	}
    
    /**
     * Get minCovar counters
     *
     * @return minCovar array
     */
    public double[] getMinCovarValues()
	{
    	return this.minCovarValues;
	}
    
    /**
     * Get maxCovar counters
     *
     * @return maxCovar array
     */
    public double[] getMaxCovarValues()
	{
    	return this.maxCovarValues;
	}
    
    public void setMeanCovarValues(double[] meanCovarVal)
   	{
       	// Stores the caller's array as it is; update and mergeObject index it by covarDep
       	// position.
       	this.meanCovarValues = meanCovarVal;
   	}
    
    /**
     * Get meanCovar counters
     *
     * @return meanCovar array
     */
    public double[] getMeanCovarValues()
	{
    	return this.meanCovarValues;
	}
    
    public double getTotalWCount()
    {
    	// Sum of frequency weights of accepted rows; it equals totalCases when there is no weight
    	// column.
    	return this.totalWCount;
	}
    
    public double getTotalCases()
    {
    	return this.totalCases;
	}

    /**
     * Update list of counters with new record
     *
     * @param dDataArr: data array, with original case structure (no factor list involved)
     * The method extracts the values corresponding to factors (possibly both weight and reg weight)
     * and to the depend var (values and weight) and update the counters
     */
    public boolean update(double[] dDataArr)
    {
		// The row is indexed by original column numbers, so it must reach every factor, covariate,
		// dependent, weight and offset column. Returns false without changing anything when a
		// covariate is missing, and throws an ACException when a categorical dependent is present
		// but negative or at least nDepCats.
		boolean result = true;
    	// Every row weighs 1 unless a frequency weight column is set.
    	double weight = 1.0;

		// A case missing a covariate is left out before any counter changes. A missing dependent
		// value (callers leave unused columns NaN) skips only the dependent's own counters.
		for (int c = 0; c < this.nCovars; ++c)
			if (MissingValue.isMissing(dDataArr[this.covariates[c]]))
				return false;
		// Example: with nDepCats 3, the values 0, 1, 2 and fractions such as 2.7 (truncated to 2
		// later) pass, while 3 or -0.5 throw.
		if (nDepCats > 0)
		{
			double depVal = dDataArr[this.dependent];
			if (!MissingValue.isMissing(depVal) && (depVal < 0 || (int)depVal >= nDepCats))
				throw new ACException(ACMessages.INTERNAL_ERROR);
		}

    	if(this.freqWeightVar >= 0)
    		weight = dDataArr[this.freqWeightVar];

		// The weight total before this row is kept for the running-mean update below.
		double oldCount = totalWCount;
    	this.totalWCount += weight;
    	this.totalCases += 1.0;

		// The regression weight is the frequency weight times the regression weight column; weight
		// 2 with a regression weight of 0.5 adds 1 to totalWRCount.
		double regWeight = weight;
    	if(this.regWeightVar >=0 )
		{
    		regWeight *= dDataArr[this.regWeightVar];
		}
		this.totalWRCount += regWeight;

    	// A factor value that is missing or outside [0, nCats) is skipped for that factor only,
    	// and the row stays in the totals. A fractional value such as 1.6 counts as category 1.
    	for(int f=0; f< this.nFactors; f++)
    	{
    		int factor  = this.factors[f];
			int nCats = this.vnFactorCats[f];
			double val = dDataArr[factor];
			if (MissingValue.isMissing(val) || !(val >= 0 && val < nCats))
				continue;
			int categ = (int)val;
    		
    		// Update unweighted counts
        	vaFactorCategCounts.get(f)[categ] += 1;
        	        		
        	// Update weighted counts
        	if(vaWFactorCategCounts != null)
        	{
        		vaWFactorCategCounts.get(f)[categ] += weight;
        	}
        }
    	
    	if (this.covarDep != null)
    	{
    		for (int c = 0; c < this.covarDep.length; ++c)
    		{
    			int cov = this.covarDep[c];
    			double value = dDataArr[cov];
    			// Only the continuous dependent can be missing here, since a row with a missing
    			// covariate has already returned.
    			if (MissingValue.isMissing(value))
    				continue;
    			if(value<this.minCovarValues[c])
    				this.minCovarValues[c] = value;
    			if(value>this.maxCovarValues[c])
    				this.maxCovarValues[c] = value;
    			// Running weighted mean: the old mean is rescaled by oldCount/totalWCount and the
    			// new value added with weight/totalWCount. Example: mean 2 over weight 3, then
    			// value 6 with weight 1, gives 2*3/4 + 6*1/4 = 3. The check avoids dividing by
    			// zero while every weight so far is 0.
    			if (totalWCount != 0)
    			{
    				this.meanCovarValues[c] = this.meanCovarValues[c] * oldCount/totalWCount +
						value * weight/totalWCount;
    				this.mean2CovarValues[c] = this.mean2CovarValues[c] * oldCount/totalWCount +
						value * value * weight/totalWCount;
    			}
			}
		}
    	
    	// Categorical dependent counts; a missing dependent skips only this block.
    	if(nDepCats>0 && !MissingValue.isMissing(dDataArr[this.dependent]))
    	{
			double val = dDataArr[this.dependent];
			int categ = (int)val;
			// Out-of-range dependent values were already rejected on entry, before any counter
			// changed.
			this.depCatCounts[categ] = this.depCatCounts[categ] + 1;
			if (this.depCatWCounts != null)
				this.depCatWCounts[categ] = this.depCatWCounts[categ] + weight;
			if (this.depCatOffsetCounts != null)
			{
				// A per-row offset column overrides the constant offsetValue. Example: offset 0.5
				// with weight 2 adds 1 to that category's sum.
				double offset = this.offsetValue;
				if (offsetVar >= 0)
					offset = dDataArr[offsetVar];
				this.depCatOffsetCounts[categ] += offset*weight; //always weighted
			}
    	}
		// True here; a case left out for a missing covariate returned false earlier.
		return result;
    }
    
    /**
     * Both accumulators must share one model layout (factors, category counts, covariates and
     * dependent), because arrays are combined position by position without any size check. The
     * other object is only read; when this one takes its data, it copies the arrays instead of
     * keeping references.
     */
    public void mergeObject(FactorCounts other)
    {
    	double[] cnts, cnts2;
    	//
    	//  The 'other' object may have no data, especially no factors and/or covars.
    	//  If local data is empty, and other not, use other
    	//
    	if (other.totalCases == 0.0)        // other has no data
    		return;
    	if (this.totalCases == 0.0 && other.totalCases > 0.0)   // this object has no data
    	{
    		this.totalCases = other.totalCases;
    		this.totalWCount = other.totalWCount;
    		this.totalWRCount = other.totalWRCount;
    		// Each layout part is taken from other only when other has it; otherwise this object's
    		// own fields for that part stay as they were.
    		if (other.factors != null && other.factors.length > 0)
    		{
    			this.factors = other.factors.clone();
    			this.nFactors = other.nFactors;
    			this.vnFactorCats = other.vnFactorCats.clone();
    			this.localFactorIndices = other.localFactorIndices.clone();
    			// The per-factor double[] arrays are copied, so this object does not share them
    			// with other.
    			this.vaFactorCategCounts = copyCounts(other.vaFactorCategCounts);
        		if (other.vaWFactorCategCounts != null)
        			this.vaWFactorCategCounts = copyCounts(other.vaWFactorCategCounts);
    		}
    		if (other.covariates != null)
    		{
    			this.covariates = other.covariates.clone();
    			this.nCovars = other.nCovars;
    			this.localCovarIndices = other.localCovarIndices.clone();
    		}
    		if (other.covarDep != null)
    		{
    			this.covarDep = other.covarDep.clone();
    			this.minCovarValues = other.minCovarValues.clone();
    			this.maxCovarValues = other.maxCovarValues.clone();
    			this.meanCovarValues = other.meanCovarValues.clone();
    			this.mean2CovarValues = other.mean2CovarValues.clone();
    		}
    		if (other.nDepCats > 0)
    		{
        		this.depCatCounts = other.depCatCounts.clone();
        		if (other.depCatWCounts != null)
        			this.depCatWCounts = other.depCatWCounts.clone();
    			if (other.depCatOffsetCounts != null)
    				this.depCatOffsetCounts = other.depCatOffsetCounts.clone();
			}
    		// In this branch the dependent, weight and offset settings always follow other.
    		this.dependent = other.dependent;
    		this.nDepCats = other.nDepCats;
    		this.freqWeightVar = other.freqWeightVar;
    		this.regWeightVar = other.regWeightVar;
			this.offsetVar = other.offsetVar;
			this.offsetValue = other.offsetValue;
			return;
    	}
    	// Case and weight totals add directly; the old weight total is kept to weight this side's
    	// means below.
    	this.totalCases += other.totalCases;
		double oldCount = this.totalWCount;
    	this.totalWCount += other.totalWCount;
		this.totalWRCount += other.totalWRCount;

    	//
    	//  Merge  factor counts
    	//
    	if (this.vaFactorCategCounts != null)
    	{
    		// Each factor's category counts add slot by slot, so other needs at least as many
    		// factors and categories as this object.
    		for(int i=0; i<this.nFactors; i++)
    		{
				cnts = this.vaFactorCategCounts.get(i);
				cnts2 = other.vaFactorCategCounts.get(i);
				for(int j=0; j<cnts.length; j++)
				{
					cnts[j] = cnts[j]+cnts2[j];
				}
    		}    
    		if (this.vaWFactorCategCounts != null)
    		{
        		for(int i=0; i<this.nFactors; i++)
        		{
    				cnts = this.vaWFactorCategCounts.get(i);
    				cnts2 = other.vaWFactorCategCounts.get(i);
    				for(int j=0; j<cnts.length; j++)
    				{
    					cnts[j] = cnts[j]+cnts2[j];
    				}
        		}    
        	}
    	}
    	//
    	//  Merge dependent var counter
    	//
    	if (this.depCatCounts != null)
    	{
    		// Dependent counts add per category, with this object's nDepCats bounding both sides.
    		for(int i=0; i<this.nDepCats; i++)
    		{
      			this.depCatCounts[i] += other.depCatCounts[i];
    		}
    		if (this.depCatWCounts != null)
    		{
        		for(int i=0; i<this.nDepCats; i++)
        			this.depCatWCounts[i] += other.depCatWCounts[i];
        	}
			if (this.depCatOffsetCounts != null)
			{
				for(int i=0; i<this.nDepCats; i++)
					this.depCatOffsetCounts[i] += other.depCatOffsetCounts[i];
			}
    	}
    	//
    	//  Merge covariates (min, max, mean, mean of squares, either as covar or dep)
    	//
    	if (this.minCovarValues != null)
    	{
    		// Each side's means are weighted by its share of the frequency-weight total. Example:
    		// this 30 and other 10 give factor1 = 0.75 and factor2 = 0.25.
    		double factor1 = oldCount/this.totalWCount;
    		double factor2 = other.totalWCount/this.totalWCount;
    		for(int i=0; i<this.minCovarValues.length; i++)
			{
				// Min and max keep the more extreme value of the two sides; the means combine as
				// weighted averages, which gives the mean over the rows of both sides together.
				if (other.minCovarValues[i] < this.minCovarValues[i])
					this.minCovarValues[i] = other.minCovarValues[i];
				if (other.maxCovarValues[i] > this.maxCovarValues[i])
					this.maxCovarValues[i] = other.maxCovarValues[i];

				this.meanCovarValues[i] =
						this.meanCovarValues[i] * factor1 +
						other.meanCovarValues[i] * factor2;
				this.mean2CovarValues[i] =
						this.mean2CovarValues[i] * factor1 +
						other.mean2CovarValues[i] * factor2;
			}
    	}
    }

    /**
     * Writes the state in the fixed order that readObject reads back: six int arrays, the
     * dependent, weight and offset settings, then optional sections, each led by a count or chosen
     * by fields already written, and the three totals last. Any change to the order or to a
     * condition here needs the same change in readObject.
     */
    public void writeObject(DataOutput dataOutput) throws IOException
    {
        ACSerializationUtils.writeIntArray(this.factors, dataOutput);
        ACSerializationUtils.writeIntArray(this.vnFactorCats, dataOutput);
        ACSerializationUtils.writeIntArray(this.covariates, dataOutput);
        ACSerializationUtils.writeIntArray(this.covarDep, dataOutput);
        ACSerializationUtils.writeIntArray(this.localFactorIndices, dataOutput);
        ACSerializationUtils.writeIntArray(this.localCovarIndices, dataOutput);
        dataOutput.writeInt(this.dependent);
		dataOutput.writeInt(this.nDepCats);
        dataOutput.writeInt(this.freqWeightVar);
        dataOutput.writeInt(this.regWeightVar);
		dataOutput.writeInt(this.offsetVar);
		dataOutput.writeDouble(this.offsetValue);

        // Factor section: the number of factor arrays and each array, then the number of weighted
        // arrays (0 when absent) and each of those; with no factors a single 0 is written and
        // nothing else for this section.
        if (this.vaFactorCategCounts != null)
        {
			dataOutput.writeInt(this.vaFactorCategCounts.size());
			for(int i=0; i<this.vaFactorCategCounts.size(); i++)
				ACSerializationUtils.writeDoubleArray(this.vaFactorCategCounts.get(i), dataOutput);

			if (this.vaWFactorCategCounts == null)
				dataOutput.writeInt(0);
			else
			{
				dataOutput.writeInt(this.vaWFactorCategCounts.size());
				for(int i=0; i<this.vaWFactorCategCounts.size(); i++)
					ACSerializationUtils.writeDoubleArray(this.vaWFactorCategCounts.get(i), dataOutput);
			}
		}
		else
		{
			dataOutput.writeInt(0);
		}
		if (this.minCovarValues != null)
		{
			// The marker 4 tells readObject that the four stats arrays follow.
			dataOutput.writeInt(4); // number of covariate stats arrays
			ACSerializationUtils.writeDoubleArray(this.minCovarValues, dataOutput);
			ACSerializationUtils.writeDoubleArray(this.maxCovarValues, dataOutput);
			ACSerializationUtils.writeDoubleArray(this.meanCovarValues, dataOutput);
			ACSerializationUtils.writeDoubleArray(this.mean2CovarValues, dataOutput);
		}
		else
		{
			dataOutput.writeInt(0);
		}
		// Which dependent arrays follow depends on nDepCats, freqWeightVar and the offset
		// settings, all written above, so readObject can repeat the same tests.
		if (this.nDepCats > 0)
		{
			ACSerializationUtils.writeDoubleArray(this.depCatCounts, dataOutput);
			if (this.freqWeightVar >= 0)
				ACSerializationUtils.writeDoubleArray(this.depCatWCounts, dataOutput);
			if (this.offsetVar >= 0 || this.offsetValue != 0)
				ACSerializationUtils.writeDoubleArray(this.depCatOffsetCounts, dataOutput);
		}

        dataOutput.writeDouble(this.totalCases);
        dataOutput.writeDouble(this.totalWCount);
        dataOutput.writeDouble(this.totalWRCount);
    }

    /**
     * Reads the fields in writeObject's order into this object and returns it. Fields that are not
     * written, nFactors and nCovars, are rebuilt from the stream.
     */
    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        this.factors = ACSerializationUtils.readIntArray(dataInput);
        this.vnFactorCats = ACSerializationUtils.readIntArray(dataInput);
        this.covariates = ACSerializationUtils.readIntArray(dataInput);
        this.covarDep = ACSerializationUtils.readIntArray(dataInput);
        this.localFactorIndices = ACSerializationUtils.readIntArray(dataInput);
        this.localCovarIndices = ACSerializationUtils.readIntArray(dataInput);
        this.dependent = dataInput.readInt();
		this.nDepCats = dataInput.readInt();
        this.freqWeightVar = dataInput.readInt();
        this.regWeightVar = dataInput.readInt();
		this.offsetVar = dataInput.readInt();
		this.offsetValue = dataInput.readDouble();
		if(this.covariates!=null)
		{
			// It stays as it was when covariates is null.
			this.nCovars = this.covariates.length;
		}
		// The factor section count doubles as nFactors; when it is 0, no weighted count follows.
		this.nFactors = dataInput.readInt();
		if(this.nFactors>0)
		{
			this.vaFactorCategCounts = new ArrayList<double[]>(this.nFactors);

			for(int i=0; i<this.nFactors; i++)
				this.vaFactorCategCounts.add(ACSerializationUtils.readDoubleArray(dataInput));
			int nf = dataInput.readInt();

			// A weighted count of 0 marks the weighted arrays as absent; otherwise exactly
			// nFactors arrays are read.
			if (nf > 0)
			{
				this.vaWFactorCategCounts = new ArrayList<double[]>(this.nFactors);

				for (int i = 0; i < this.nFactors; i++)
					this.vaWFactorCategCounts.add(ACSerializationUtils.readDoubleArray(dataInput));
			}
		}

		int nc = dataInput.readInt();

		if (nc > 0)
		{
			this.minCovarValues = ACSerializationUtils.readDoubleArray(dataInput);
			this.maxCovarValues = ACSerializationUtils.readDoubleArray(dataInput);
			this.meanCovarValues = ACSerializationUtils.readDoubleArray(dataInput);
			this.mean2CovarValues = ACSerializationUtils.readDoubleArray(dataInput);
		}
		if (this.nDepCats > 0)
		{
			this.depCatCounts = ACSerializationUtils.readDoubleArray(dataInput);
			if (this.freqWeightVar >= 0)
				this.depCatWCounts = ACSerializationUtils.readDoubleArray(dataInput);
			// Same test as in writeObject, so the reader takes the offset array exactly when the
			// writer wrote it.
			if(offsetVar >=0 ||offsetValue!=0)
				this.depCatOffsetCounts = ACSerializationUtils.readDoubleArray(dataInput);
		}

        this.totalCases = dataInput.readDouble();
        this.totalWCount = dataInput.readDouble();
        this.totalWRCount = dataInput.readDouble();

        return this;
    }

    /**
     * Builds a multi-line summary: the settings, the model's factors and covariates, the totals,
     * then each non-null count and stats array. Squared means and offset counts are not shown.
     */
    public String toString()
    {
        String result = new String("FactorCounts: ");

		result += "dependent var index = " + dependent;
		if (offsetVar >= 0)
			result += ", offsetVar = " + offsetVar;
		else if (offsetValue != 0)
			result += ", offsetValue = " + offsetValue;
		if (freqWeightVar >= 0)
			result += ", freqWeightVar = " + freqWeightVar;
		if (regWeightVar >= 0)
			result += ", regWeightVar = " + regWeightVar;
        
		result += ", the model:\n";
        // With neither factors nor covariates the text stops here, before totals and counts.
        if(this.factors == null && this.covariates == null) {
            result += "No predictors\n";
            return result;
        }
        if(this.factors != null)
        {
        	result += "Factors: \n";		
			for(int i=0; i<factors.length; i++)
				result += " factor = " + this.factors[i] + ", nCategs = " + this.vnFactorCats[i] + "\n";
        }
        
        if(this.covariates != null)
        {
        	result += "Covariates: \n";
			for(int j=0; j<covariates.length; j++)
				result += " covariate = " + this.covariates[j] + "\n";
		}
       
        result += "Total number of cases = " + this.totalCases +"\n";
        result += "Total frequency weight = " + this.totalWCount + "\n";
        result += "Total regression weight = " + this.totalWRCount + "\n";
     
        // factor counting
        if (this.vaFactorCategCounts != null)
		{
        	for(int f=0; f< this.nFactors; f++)
        		result += ACUtils.displayDArray(vaFactorCategCounts.get(f),
        				"Category counts for factor " + f);
		}
        
        //weighted factor counting
        if (this.vaWFactorCategCounts != null)
		{
        	for(int f=0; f< this.nFactors; f++)
        		result += ACUtils.displayDArray(vaWFactorCategCounts.get(f), "Weighted category counts for factor " + f);
		}

        // dependent var counting
        if(depCatCounts!=null)
		result += ACUtils.displayDArray(depCatCounts, "Dependent category counts");
        if(depCatWCounts!=null)
		result += ACUtils.displayDArray(depCatWCounts, "Dependent category weighted counts");


        // covariates counting
        if(minCovarValues!=null)
        {
        	result += ACUtils.displayDArray(minCovarValues, "Min covariate values");
        	result += ACUtils.displayDArray(maxCovarValues, "Max covariate values");
            result += ACUtils.displayDArray(meanCovarValues, "Mean covariate values");
        }
        return result;
    }
    
    public Object clone()
    {
        try
        {
        	// super.clone copies every reference. The arrays are then cloned so the copy does not
        	// share them.
        	FactorCounts newObj = (FactorCounts) super.clone();
			// Each group of arrays is cloned only when its key field is set: factors, covariates,
			// covarDep, and the dependent counts when nDepCats is positive.
			if (this.factors != null)
			{
				newObj.factors = this.factors != null ? this.factors.clone() : null;
				newObj.nFactors = this.nFactors;
				newObj.vnFactorCats = this.vnFactorCats != null ? this.vnFactorCats.clone() : null;
				newObj.localFactorIndices = this.localFactorIndices != null ? this.localFactorIndices.clone() : null;
				// As in mergeObject, the per-factor double[] arrays are copied.
				newObj.vaFactorCategCounts = copyCounts(this.vaFactorCategCounts);
				// copyCounts returns null for null, so the weighted list stays null when there is
				// no frequency weight.
				newObj.vaWFactorCategCounts = copyCounts(this.vaWFactorCategCounts);
			}
			if (this.covariates != null)
			{
				newObj.covariates = this.covariates != null ? this.covariates.clone() : null;
				newObj.nCovars = this.nCovars;
				newObj.localCovarIndices = this.localCovarIndices != null ? this.localCovarIndices.clone() : null;
			}
			if (this.covarDep != null)
			{
				newObj.covarDep = this.covarDep != null ? this.covarDep.clone() : null;
				newObj.minCovarValues = this.minCovarValues != null ? this.minCovarValues.clone() : null;
				newObj.maxCovarValues = this.maxCovarValues != null ? this.maxCovarValues.clone() : null;
				newObj.meanCovarValues = this.meanCovarValues != null ? this.meanCovarValues.clone() : null;
				newObj.mean2CovarValues = this.mean2CovarValues != null ? this.mean2CovarValues.clone() : null;
			}
			if (this.nDepCats > 0)
			{
				newObj.depCatCounts = this.depCatCounts != null ? this.depCatCounts.clone() : null;
				newObj.depCatWCounts = this.depCatWCounts != null ? this.depCatWCounts.clone() : null;
				newObj.depCatOffsetCounts = this.depCatOffsetCounts != null ? this.depCatOffsetCounts.clone() : null;
			}

			// super.clone has already copied these scalar fields; the assignments repeat them.
			newObj.dependent = this.dependent;
			newObj.nDepCats = this.nDepCats;
			newObj.freqWeightVar = this.freqWeightVar;
			newObj.regWeightVar = this.regWeightVar;
			newObj.offsetVar = this.offsetVar;
			newObj.offsetValue = this.offsetValue;

			newObj.totalCases = this.totalCases;
			newObj.totalWCount = this.totalWCount;
			newObj.totalWRCount = this.totalWRCount;
        	return newObj;
        }
        catch (CloneNotSupportedException ex)
        {
            // A CloneNotSupportedException is wrapped in an ACException.
            throw new ACException(ex,ACMessages.INTERNAL_ERROR);
        }
    }

	/**
	 * Copies a list of count arrays one level deep: each double[] is cloned, and null entries or a
	 * null list stay null.
	 */
	private static ArrayList<double[]> copyCounts(ArrayList<double[]> src)
	{
		if (src == null)
			return null;
		ArrayList<double[]> copy = new ArrayList<double[]>(src.size());
		for (double[] counts : src)
			copy.add(counts != null ? counts.clone() : null);
		return copy;
	}

	public int[] getCovarDep()
	{
		// Returns the internal array, in the same order as the min, max and mean arrays.
		return covarDep;
	}

	public double[] getMean2CovarValues()
	{
		return mean2CovarValues;
	}

	public void setMean2CovarValues(double[] mean2CovarValues)
	{
		// Stores the caller's array as it is; it is indexed like meanCovarValues.
		this.mean2CovarValues = mean2CovarValues;
	}

}
