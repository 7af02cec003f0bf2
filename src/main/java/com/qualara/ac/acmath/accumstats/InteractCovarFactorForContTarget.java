/*
 * Accumulates one-pass weighted statistics for testing whether the slope of a continuous target on
 * a covariate differs across the levels of a factor. Records enter through the update methods,
 * which keep running means, squared deviations and cross products for each level, plus running
 * totals for the target. Partial accumulators built on separate data slices are combined through
 * merge. computeStatistics then drops empty levels, fits a separate-slopes model and a
 * common-slope model from those sums, and turns the gap between their residual sums of squares
 * into an F statistic and p-value that the getters expose. writeObject and readObject carry the
 * full state in a fixed field order.
 */
package com.qualara.ac.acmath.accumstats;

import com.qualara.ac.acbase.annotation.FromCppClass;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmath.output.HistogramData;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.DistributionFunctions;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Level positions 0..nLevels-1 index every per-level array, and all six arrays share length
 * nLevels; the constructor, setNLevels, removeEmpty and readObject each reallocate all six
 * together to keep that.
 */
@FromCppClass("MCMATH_NAMESPACE::MCInteractCovariateFactor")
public class InteractCovarFactorForContTarget implements AccumTestStats4ContTarget, ACSerializable {

	private static final long serialVersionUID = -6978663001727675893L;

	/**
	 * Zero marks an accumulator with no layout yet; merge then adopts the other side's level count
	 * and column indices.
	 */
	private int    nLevels = 0;								// number of categories of factor
	private boolean isCheckEmpty = true;	// remove empty categories before computing statistics
	
	/**
	 * Column positions read by update(double[], boolean); -1 means unset, and for the weight
	 * column it means every record gets weight 1.
	 */
	private int       covarX = -1;
	private int      factorX = -1;
	private int      targetX = -1;
	private int      weightX = -1;
	
	// information on each level
	private double[]  nRecs = null;			// weighted number of records for each category
	private double[]  covarMeans = null;				// mean covariate values
	private double[]  targetMeans = null;			// mean target values
	private double[]  sSqCovar = null;				// sum of squared deviations of covariate from category mean
	private double[]  sSqTarget = null;				// sum of squared deviations of targets from category mean
	/**
	 * Weighted sum of products of covariate and target deviations from the level means; divided by
	 * sSqCovar it gives the level's least-squares slope.
	 */
	private double[]  xProds = null;				// cross products
	
	// information on the target as a whole
	private double    validNRecs = 0.0;				// excluding records with missing values
	/**
	 * Grows on valid records, on rejected records whose weight is positive, and through
	 * addMissingCounts.
	 */
	private double    totalNRecs = 0.0; // weighted number of records (incl. those with missing values)
	private double    targetMean = 0.0;				// for target
	private double    totalSSqTarget = 0.0; // sum of (weighted) squared deviations from mean for target
	private double    totalSSqTargetDF = MissingValue.getMissing(); // df for target
    private double    sSeFull = MissingValue.getMissing();  // Full SSE
    private double    sSeFullDF = MissingValue.getMissing(); // Full SSE df
    private double    mSeFull = MissingValue.getMissing();  // Full MSE
    /**
     * Set by computeStatistics as the common-slope residual SS minus the separate-slopes residual
     * SS.
     */
    private double    ssInteract = MissingValue.getMissing();  // Interaction SS
    private double    ssInteractDF = MissingValue.getMissing();            // Interaction SS df
    private double    msInteract = MissingValue.getMissing();             // Interaction MS
	
	private int       validUpdCnt = 0;              // number of valid records
	private int       invalidUpdCnt = 0;            // number of invalid records

	// measures that will be used for ranking categorical predictors
	private boolean   isPerfectFit = false;
	private double    fStat = MissingValue.getMissing();
	private double    pValue = MissingValue.getMissing();
	/**
	 * Ranking key read by compareTo and getFitMeasure.
	 */
	private double    fitMeasure = MissingValue.getMissing();
	private double    interestingness = MissingValue.getMissing(); 
	
	private boolean isIncludeTarHist = false;
	/**
	 * Built only when isIncludeTarHist is set, otherwise null; merge and writeObject touch it only
	 * behind that flag.
	 */
	private HistogramData targetHist = null;
	
	/**
	 * Allocates zeroed per-level arrays of length nLevels and, when requested, a 400-bin histogram
	 * with uniform bins spanning targetMin to targetMax.
	 */
	public InteractCovarFactorForContTarget(int nLevels, int covarX, int factorX, int targetX, int weightX,
			boolean isIncludeTarHist, double targetMin, double targetMax) {
		
		this.nLevels = nLevels;
		this.covarX = covarX;
		this.factorX = factorX;
		this.targetX = targetX;
		this.weightX = weightX;
		
		isCheckEmpty = true;

		nRecs          = new double[nLevels]; 
		covarMeans          = new double[nLevels]; 
		targetMeans    = new double[nLevels];
		sSqCovar       = new double[nLevels];
		sSqTarget      = new double[nLevels];
		xProds         = new double[nLevels];
		
		this.isIncludeTarHist=isIncludeTarHist;
		if (isIncludeTarHist) {
			int nBins = 400;
			targetHist= new HistogramData(nBins, targetMin, targetMax, true); //uniform bin width
		}
	}
		
	/**
	 * Produces an accumulator with no levels, no column indices and no histogram, ready to be a
	 * merge target or to be filled by readObject.
	 */
	public InteractCovarFactorForContTarget () {
		this(0,-1,-1,-1,-1, 
				false, -Double.MAX_VALUE, Double.MAX_VALUE);
	}
	
	
	/**
	 * Replaces all six per-level arrays with fresh zeroed ones, so accumulated per-level sums are
	 * discarded while global totals and counters are kept.
	 */
	public void setNLevels(int nLevels) {
		this.nLevels = nLevels;

		nRecs          = new double[nLevels]; 
		covarMeans          = new double[nLevels]; 
		targetMeans    = new double[nLevels];
		sSqCovar       = new double[nLevels];
		sSqTarget      = new double[nLevels];
		xProds         = new double[nLevels];
	}
	
	public int getNLevels() {
		return this.nLevels;
	}

	/**
	 * Same value as getNLevels; after computeStatistics with empty-level removal this is the
	 * number of non-empty levels.
	 */
	public int getNFactorCategs() {
		return this.nLevels;
	}

	
	public void setCovarIndex(int covarX) {this.covarX=covarX;}
	public int getCovarIndex() {return this.covarX;}
	public void setFactorIndex(int factorX) {this.factorX=factorX;}
	public int getFactorIndex() {return this.factorX;}
	public void setTargetIndex(int targetX) {this.targetX=targetX;}
	public int getTargetIndex() {return this.targetX;}
	public void setWeightIndex(int weightX) {this.weightX=weightX;}
	public int getWeightIndex(){return this.weightX;}
	
	public double getFStat() {return fStat; }
	public double[] getNRecs() {return nRecs; }
	public double[] getCovarMeans() {return covarMeans; }
	public double[] getCovarSSqDiffs() {return sSqCovar; }
	public double[] getTargetMeans() {return targetMeans; }
	public double[] getTargetSSqDiffs() {return sSqTarget; }
	public double[] getXProds() {return xProds;}
	public double   getTotalNRecs() {return totalNRecs;} // Incl weights for invalid records
	public double   getValidNRecs() {return validNRecs; } // Excl weights for invalid records
	public int      getUnweightedNRecs() {return validUpdCnt;}
	public double getTotalTargetMean() {return targetMean;}
    public double getTotalSumOfSquares() {return totalSSqTarget;}
	public double getTotalDegreesOfFreedom() {return totalSSqTargetDF;}
	public double getErrorSumOfSquares() {return sSeFull;}
    public double getErrorDegreesOfFreedom() {return sSeFullDF;}
    public double getErrorMeanSquares() {return mSeFull;}
    public double getModelSumOfSquares() {return ssInteract;}
    public double getModelDegreesOfFreedom() {return ssInteractDF;}
    public double getModelMeanSquares() {return msInteract;} 
	
	/**
	 * Share of the total target sum of squares attributed to the interaction, missing when no
	 * target spread was seen. Example: ssInteract 10 over totalSSqTarget 80 gives 0.125. It
	 * depends on ssInteract, which is set only by computeStatistics.
	 */
	public double   getInteractMeasure() 
	{ 
		double result = MissingValue.getMissing();
		if (totalSSqTarget > 0.0)
		{
			result = ssInteract / totalSSqTarget;
		}
		return result;
	}
	
	/**
	 * Returns the unexplained share SSE/SST of the separate-slopes model. Example: sSeFull 20 with
	 * totalSSqTarget 80 gives 0.25.
	 */
	public double   getAccuracy() 
	{
		double result = MissingValue.getMissing();
		if (totalSSqTarget > 0.0)
		{
			result = sSeFull / totalSSqTarget;
		}
		return result;
	}

	/**
	 * Complement of getAccuracy, so the example above gives 0.75; missing under the same
	 * zero-spread condition.
	 */
	public double    getRelativeError() 
	{ 
		double result = MissingValue.getMissing();
		if (totalSSqTarget > 0.0)
		{
			result = 1.0 - (sSeFull / totalSSqTarget);
		}
		return result;
	}
		
	public int        getValidUpdCnt() {return validUpdCnt;}
	public int        getInvalidUpdCnt() {return invalidUpdCnt;}
	
	public boolean      isPerfectFit() {return isPerfectFit;}
	
	/**
	 * Adds one weighted record with Welford-style running updates, so means and squared deviations
	 * stay accurate without storing records. With checkArgs false nothing is validated: the caller
	 * must pass a level in range, or an ArrayIndexOutOfBoundsException follows, and a positive
	 * weight. Returns true when the record was counted.
	 */
	public boolean update(double covar, int level, double target, double weight, boolean checkArgs) 
	{
		if (checkArgs) {
			boolean isValid = !MissingValue.isMissing(covar) && 
					level >= 0 && level < nLevels &&
					!MissingValue.isMissing(target) &&
					!MissingValue.isMissing(weight) && weight > 0.0;
			
			// Rejected records bump only the invalid counter and, if their weight is usable,
			// totalNRecs; no per-level or target sums change.
			if (!isValid) {
				invalidUpdCnt++;
				// book the weight of invalid cases
				if (!MissingValue.isMissing(weight) && weight > 0.0) {
					totalNRecs += weight;
				}
				return false;
			}
		}
		// for the level of the factor
		double oldW,newW,oldMean,oldMeanC,oldMeanT,diffC,diff; // temp storage of old values
		// The mean moves by weight/newW of its distance to the new value, and each deviation sum
		// grows by weight*oldW/newW times the product of distances to the old means. Example: a
		// level holding targets 2 and 4 (oldW 2, mean 3, sSq 2) plus target 6 at weight 1 gives
		// newW 3, mean 4 and sSq 2 + 1*2/3*9 = 8.
		oldW    = nRecs[level];
		newW = oldW+weight;
		nRecs[level] = newW;
		oldMeanC = covarMeans[level]; // covar mean
		covarMeans[level]   += (weight/newW)*(covar-oldMeanC);
		oldMeanT = targetMeans[level]; // target mean
		targetMeans[level]   += (weight/newW)*(target-oldMeanT);
		// Both diffs must use the means from before this record, which is why the old means were
		// saved before the in-place updates above.
		diffC = covar-oldMeanC;
		sSqCovar[level] += weight*oldW/newW*diffC*diffC;
		diff = target-oldMeanT;
		sSqTarget[level] += weight*oldW/newW*diff*diff;
		xProds[level] += weight*oldW/newW*diffC*diff;
		
		// for the entire target data
		oldW    = validNRecs;
		newW = oldW+weight;
		totalNRecs += weight;
		oldMean = targetMean; // target mean
		targetMean   += (weight/newW)*(target-oldMean);
		diff = target-oldMean;
		totalSSqTarget += weight*oldW/newW*diff*diff;
		
		// update counts
		validUpdCnt++;
		validNRecs += weight;	
		return 	true;
	}

	// unweighted update
	public boolean update(double covar, int level, double target, boolean checkArgs) {		
		return update(covar, level, target, 1.0, checkArgs);
	}
	
	/**
	 * Pulls covariate, factor, target and optional weight out of a record by the stored column
	 * indices. Returns false without counting anything when any of the first three indices is
	 * unset. The int cast truncates the factor value, so 2.0 gives level 2.
	 */
	public boolean      update(double[] record, boolean checkArgs) {
		
		boolean result = this.covarX >= 0 && this.factorX >= 0 && this.targetX >= 0;
		if (!result) {
			return result;
		}
		
		double covar = record[this.covarX];
		int level = (int)record[factorX];
		double target = record[this.targetX];
		double weight = this.weightX >=0? record[this.weightX] : 1.0;
		result = update(covar, level, target, weight, checkArgs);
		return result;
	}

	/**
	 * Folds another accumulator of this class into this one. An argument without levels is a no-op
	 * returning true, and an empty receiver first takes over the other's level count and column
	 * indices. A level-count mismatch returns false and changes nothing. Any other argument type
	 * makes the cast throw ClassCastException.
	 */
	@Override
	public boolean merge(AccumStats4InteractTests other) {
	
		boolean result = true;
		InteractCovarFactorForContTarget otherObj = (InteractCovarFactorForContTarget) other;
		if (otherObj.nLevels == 0) {
			return result;
		}
		
		result = nLevels == otherObj.nLevels || nLevels==0;
		if (nLevels == 0) {
			setNLevels(otherObj.nLevels);
			this.setCovarIndex(otherObj.covarX);
			this.setFactorIndex(otherObj.factorX);
			this.setTargetIndex(otherObj.targetX);
			this.setWeightIndex(otherObj.weightX);
			result = true;
		}
		
		if (result) {
			// merge the results of the current sample with another
			double oldW, newW, oldMeanC, oldMeanT, otherOldMeanC, otherOldMeanT, newMeanC, newMeanT;
			//for each level
			for (int i1 = 0; i1 < nLevels; i1++) {	
				oldW    = nRecs[i1];
				double otherOldW    = otherObj.nRecs[i1]; 
				// Levels the other side never saw are left as they are, which also avoids dividing
				// by a zero newW.
				if (otherOldW>0) {
					newW    = oldW + otherOldW;
					nRecs[i1] = newW;
					oldMeanC = covarMeans[i1];
					otherOldMeanC =otherObj.covarMeans[i1] ;
					newMeanC = ((oldMeanC*oldW) + (otherOldMeanC*otherOldW))/newW;
					covarMeans[i1] = newMeanC;
					oldMeanT = targetMeans[i1];
					otherOldMeanT =otherObj.targetMeans[i1] ;
					newMeanT = ((oldMeanT*oldW) + (otherOldMeanT*otherOldW))/newW;
					targetMeans[i1] = newMeanT;
					// Pooled deviation sums follow S = S1 + S2 + w1*m1^2 + w2*m2^2 - w*m^2.
					// Example: S1 2 (w1 2, m1 3) and S2 0 (w2 1, m2 6) give w 3, m 4 and S = 2 + 0
					// + 18 + 36 - 48 = 8, the same as feeding all three records to update.
					sSqCovar[i1] = sSqCovar[i1] + otherObj.sSqCovar[i1] + oldW*oldMeanC*oldMeanC
							+ otherOldW*otherOldMeanC*otherOldMeanC
							- newW*newMeanC*newMeanC;
					sSqTarget[i1] = sSqTarget[i1] + otherObj.sSqTarget[i1] + oldW*oldMeanT*oldMeanT
							+ otherOldW*otherOldMeanT*otherOldMeanT
							- newW*newMeanT*newMeanT;
					xProds[i1] = xProds[i1] + otherObj.xProds[i1] + oldW*oldMeanC*oldMeanT
							+ otherOldW*otherOldMeanC*otherOldMeanT
							- newW*newMeanC*newMeanT;
				}
			}
			// now merge totals for the target variable
			oldW = validNRecs;
			double otherOldW    = otherObj.validNRecs;
			// The other side's rejected weight is added even when it holds no valid records.
			totalNRecs += otherObj.totalNRecs;
			if (otherOldW>0) {
				newW    = oldW + otherOldW;
				validNRecs = newW;
				oldMeanC = targetMean;
				otherOldMeanC =otherObj.targetMean ;
				newMeanC = ((oldMeanC*oldW) + (otherOldMeanC*otherOldW))/newW;
				targetMean = newMeanC;
				totalSSqTarget = totalSSqTarget + otherObj.totalSSqTarget + oldW*oldMeanC*oldMeanC
						+ otherOldW*otherOldMeanC*otherOldMeanC
						- newW*newMeanC*newMeanC;		
			}
			if (this.isIncludeTarHist){
				List<HistogramData> insList = new ArrayList<HistogramData>();
				// The other histogram is wrapped in a one-element list for addObjects; only this
				// side's flag decides whether histograms are merged.
				insList.add(otherObj.getTargetHistogram());
				this.targetHist.addObjects(insList);

			}
			
			this.validUpdCnt += otherObj.validUpdCnt;
			this.invalidUpdCnt += otherObj.invalidUpdCnt;
		}
		return result;
	}
	
	// merge a list of other instances into this
	@Override
	public boolean merge(List<? extends AccumStats4InteractTests> other) {
		boolean result = true;

		// Stops at the first failed merge and leaves earlier merges applied; null entries are
		// skipped, and an empty list returns true.
		for (int i = 0; result && i < other.size(); i++) {
			InteractCovarFactorForContTarget stats = (InteractCovarFactorForContTarget) other.get(i);
			if (stats != null) {
				result = merge(stats);
			}
		}
			
		return result;
	}
	

	/**
	 * Must be called before computeStatistics to keep zero-weight levels; such a level has
	 * sSqCovar 0, so computeResidSSqFull returns missing and no F statistic is computed.
	 */
	public void doNotCheckForEmpty(){
		this.isCheckEmpty = false;
	}
	
	/**
	 * Derives the interaction test from the accumulated sums and returns its p-value. removeEmpty
	 * may shrink nLevels and the arrays here, after which level codes passed to update map onto
	 * the compacted slots. The p-value is reset first, so any path that skips the test leaves it
	 * missing.
	 */
	public double computeStatistics() {
		// reset pValue to missing
		this.pValue=MissingValue.getMissing();
		// df is the sum of positive weights used minus 1
		totalSSqTargetDF = validNRecs-1.0;
		if (isCheckEmpty) {
			removeEmpty();
		}
		sSeFull = computeResidSSqFull();
		double sSqMain = computeResidSSqMain();
		ssInteract = sSqMain-sSeFull;
		
		// The model is considered perfect fit if the full model residuals are 0
		// (tolerance based on the machine epsilon)
		double criterion = 2.220446049250313e-16 * totalSSqTarget * (2 * nLevels - 1); 
		// When the full-model SS is missing, isPerfectFit keeps its earlier value.
		if (!MissingValue.isMissing(sSeFull)) {
			this.isPerfectFit = sSeFull <= criterion && sSeFull <= 1.0E-8;
		} 
		// otherwise, compute F-test
		if (!this.isPerfectFit) {
			// nSample sums the per-level weights after compaction, so it covers valid weight only.
			double nSample = 0;
			for (int i = 0; i < this.nLevels; i++)
				{ nSample += this.nRecs[i]; }
			double df1 = this.nLevels-1;
			// The full model fits an intercept and slope per level, hence 2*nLevels parameters,
			// and the interaction adds nLevels-1 slopes. Example: 3 levels and 20 weighted records
			// give df1 2 and df2 14; sSqMain 30 with sSeFull 20 then give F = (10/2)/(20/14) =
			// 3.5.
			double df2 = nSample - 2*this.nLevels;
			sSeFullDF = df2;
			// A positive full-model SS is required so the F ratio has a nonzero denominator;
			// otherwise pValue stays missing.
			if(!MissingValue.isMissing(sSeFull) && !MissingValue.isMissing(sSqMain) &&
					df1 > 0 && df2 >= 0 && sSeFull > 0)
			{	
				fStat = (sSqMain-sSeFull)/df1/sSeFull*df2;
				double cdf = DistributionFunctions.cdfF(fStat,df1,df2);
				if (!MissingValue.isMissing(cdf)){
					pValue = 1.0-cdf;		
				}
			}
		} else {
			// if both models reach perfect fit simultaneously, there is no 
			// interaction effect, we should return a missing p-value.
			double diff = Math.abs(sSqMain-sSeFull);
			// When the separate slopes fit perfectly but the common slope does not, pValue 0 marks
			// the slopes as differing with no error variance left to test against.
			if (diff <= criterion && diff<=1.0E-8) {
				pValue = MissingValue.getMissing();
			}
			else {
				pValue = 0.0;
			}
		} 
		return this.pValue;
	}


	public double   getPValue() { return pValue; }
	
	// when there are empty classes, resize data.
	private void removeEmpty() {
		// go through the set of counts, and determine if any are zero.
		int i = 0;
		int iNE = 0;
		int iFirst =-1;

		// find the first zero value if such a value exists
		for (i = 0; i < nLevels; i++)
		{
			// Only an exact zero weight counts as empty; when none is found, the arrays and
			// nLevels are left untouched.
			if (nRecs[i]==0.0) {
				iFirst = i;
				break;
			}	
		}

		if (iFirst==-1) {
			return;
		}

		double [] nRecsTemp = new  double[nLevels];
		double [] covarMeansTemp = new  double[nLevels];
		double [] targetMeansTemp = new  double[nLevels];
		double [] sSqCovarTemp = new  double[nLevels];
		double [] sSqTargetTemp = new  double[nLevels];
		double []  xProdsTemp = new  double[nLevels];

		// Copies non-empty levels forward in their original order. Example: nRecs [3, 0, 5]
		// becomes [3, 5] with nLevels 2, so positions no longer match the original factor codes.
		for (i = 0; i < nLevels; i++)
		{
			if (nRecs[i]!=0.0) {
				nRecsTemp[iNE] = nRecs[i];
				covarMeansTemp[iNE] = covarMeans[i];
				targetMeansTemp[iNE] = targetMeans[i];
				sSqCovarTemp[iNE] = sSqCovar[i];
				sSqTargetTemp[iNE] = sSqTarget[i];
				xProdsTemp[iNE] = xProds[i];		
				iNE++;
			}	
		}
		nLevels = iNE;
		nRecs          = new double[nLevels]; 
		covarMeans          = new double[nLevels]; 
		targetMeans    = new double[nLevels];
		sSqCovar       = new double[nLevels];
		sSqTarget      = new double[nLevels];
		xProds     = new double[nLevels];

		System.arraycopy(nRecsTemp, 0, nRecs, 0, nLevels); 
		System.arraycopy(covarMeansTemp, 0, covarMeans, 0, nLevels); 
		System.arraycopy(targetMeansTemp, 0, targetMeans, 0, nLevels);
		System.arraycopy(sSqCovarTemp, 0, sSqCovar, 0, nLevels);
		System.arraycopy(sSqTargetTemp, 0, sSqTarget, 0, nLevels);
		System.arraycopy(xProdsTemp, 0, xProds, 0, nLevels);

		return;
	}
	
	/** 
	 *	Residual sum of squares of the full model, i.e. a separate
	 *	regression of the target on the covariate for each level.
	 *	Missing if any level has no covariate variation.
	*/
	public double computeResidSSqFull() {
		double sumxx, sumxy, resd;      
		double sSqFull =0.0;

        for (int i = 0; i < nLevels; i++)
        {
            if (sSqCovar[i] > 0.0)
            {
            	sumxx = sSqCovar[i];
            	sumxy = xProds[i];
                // Residual SS of the within-level least-squares line is Syy - Sxy^2/Sxx. Example:
                // Syy 10, Sxy 6 and Sxx 4 leave 10 - 9 = 1.
                resd = sSqTarget[i] - (sumxy*sumxy/sumxx);
                sSqFull = sSqFull + (resd); 
            }
            else
            {
                // One level without covariate spread leaves its slope undefined, so the whole sum
                // becomes missing at once.
                sSqFull = MissingValue.getMissing();
                break;
            }
        }
		return(sSqFull);
	}

	
	// residual sum of squares of the main-effects model (common slope for all levels)
	public double computeResidSSqMain() {
		double  sumxx, sumxy, sumyy, resd;      
		double  sSqMain;

		sumxx= 0.0;sumxy = 0.0;sumyy=0.0;

		// Pooling the within-level sums fits one slope shared by all levels while each level keeps
		// its own mean, so differences between level means never enter the residual.
		for (int i = 0; i < nLevels; i++) {

			sumxx = sumxx + sSqCovar[i];
			sumxy = sumxy + xProds[i];
			sumyy = sumyy + sSqTarget[i];
		}

		// Missing only when no level has any covariate spread, whereas the full model needs spread
		// in every level.
		if (sumxx > 0.0)
		{
			resd = sumyy - ((sumxy*sumxy)/sumxx);
			sSqMain = resd;
		}
		else {
			sSqMain = MissingValue.getMissing();
		}
		return(sSqMain);
	}
	
	/**
	 * These return the same values as getTotalNRecs, getTotalTargetMean and getTotalSumOfSquares;
	 * the record count includes the weight of rejected records.
	 */
	public double getGlobalNRecs() {return this.totalNRecs;}
	public double getGlobalMean() {return this.targetMean;}
	public double getGlobalSSq() {return this.totalSSqTarget;}
	

	/**
	 * Field order here is the wire format and must match readObject exactly. nLevels goes first
	 * because it sets how many doubles each of the six per-level blocks holds.
	 */
	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(this.nLevels);
		dataOutput.writeBoolean(this.isCheckEmpty);
		dataOutput.writeInt(this.covarX) ;
		dataOutput.writeInt(this.factorX);
		dataOutput.writeInt(this.targetX);
		dataOutput.writeInt(this.weightX);
		
		// information on each level
		for (int i=0;i<this.nLevels;i++) {
			dataOutput.writeDouble(this.nRecs[i]);
		}
		for (int i=0;i<this.nLevels;i++) {
			dataOutput.writeDouble(this.covarMeans[i]);
		}
		for (int i=0;i<this.nLevels;i++) {
			dataOutput.writeDouble(this.targetMeans[i]);
		}
		for (int i=0;i<this.nLevels;i++) {
			dataOutput.writeDouble(this.sSqCovar[i]);
		}
		for (int i=0;i<this.nLevels;i++) {
			dataOutput.writeDouble(this.sSqTarget[i]);
		}
		for (int i=0;i<this.nLevels;i++) {
			dataOutput.writeDouble(this.xProds[i]);
		}
		// information on the target as a whole
		dataOutput.writeDouble(this.validNRecs) ;
		dataOutput.writeDouble(this.totalNRecs) ;
		dataOutput.writeDouble(this.targetMean) ;
		dataOutput.writeDouble(this.totalSSqTarget) ;
		dataOutput.writeDouble(this.totalSSqTargetDF);
		dataOutput.writeDouble(this.sSeFull);
		dataOutput.writeDouble(this.sSeFullDF);
		dataOutput.writeDouble(this.mSeFull);
		dataOutput.writeDouble(this.ssInteract);
		dataOutput.writeDouble(this.ssInteractDF);
		dataOutput.writeDouble(this.msInteract);
		
		dataOutput.writeInt(this.validUpdCnt);
		dataOutput.writeInt(this.invalidUpdCnt);

		// measures that will be used for ranking categorical predictors
		dataOutput.writeBoolean(this.isPerfectFit);
		dataOutput.writeDouble(this.fStat);
		dataOutput.writeDouble(this.pValue);
		dataOutput.writeDouble(this.fitMeasure);
		dataOutput.writeDouble(this.interestingness);
		// The flag precedes the histogram so the reader knows whether histogram data follows.
		dataOutput.writeBoolean(this.isIncludeTarHist);
		if (this.isIncludeTarHist) {
			this.targetHist.writeObject(dataOutput);
		}
	}


	/**
	 * Restores state in the order writeObject wrote it, allocating the per-level arrays from the
	 * nLevels just read before filling them. Returns this same instance.
	 */
	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		this.nLevels=dataInput.readInt();
		this.isCheckEmpty=dataInput.readBoolean();
		this.covarX=dataInput.readInt();
		this.factorX=dataInput.readInt() ;
		this.targetX=dataInput.readInt();
		this.weightX=dataInput.readInt();
		
		// information on each level
		this.nRecs          = new double[nLevels]; 
		this.covarMeans          = new double[nLevels]; 
		this.targetMeans    = new double[nLevels];
		this.sSqCovar       = new double[nLevels];
		this.sSqTarget      = new double[nLevels];
		this.xProds         = new double[nLevels];
		
		for (int i=0;i<this.nLevels;i++) {
			this.nRecs[i]=dataInput.readDouble();
		}
		for (int i=0;i<this.nLevels;i++) {
			this.covarMeans[i]=dataInput.readDouble();
		}
		for (int i=0;i<this.nLevels;i++) {
			this.targetMeans[i]=dataInput.readDouble();
		}
		for (int i=0;i<this.nLevels;i++) {
			this.sSqCovar[i]=dataInput.readDouble();
		}
		for (int i=0;i<this.nLevels;i++) {
			this.sSqTarget[i]=dataInput.readDouble();
		}
		for (int i=0;i<this.nLevels;i++) {
			this.xProds[i]=dataInput.readDouble();
		}
		
		// information on the target as a whole
		this.validNRecs=dataInput.readDouble();
		this.totalNRecs=dataInput.readDouble();
		this.targetMean=dataInput.readDouble();
		this.totalSSqTarget=dataInput.readDouble();
		this.totalSSqTargetDF=dataInput.readDouble();
		this.sSeFull=dataInput.readDouble();
		this.sSeFullDF=dataInput.readDouble();
		this.mSeFull=dataInput.readDouble();
		this.ssInteract=dataInput.readDouble();
		this.ssInteractDF=dataInput.readDouble();
		this.msInteract=dataInput.readDouble();
		
		this.validUpdCnt=dataInput.readInt();
		this.invalidUpdCnt=dataInput.readInt();

		// measures that will be used for ranking categorical predictors
		this.isPerfectFit=dataInput.readBoolean();
		this.fStat=dataInput.readDouble();
		this.pValue=dataInput.readDouble();
		this.fitMeasure=dataInput.readDouble();
		this.interestingness=dataInput.readDouble();
		this.isIncludeTarHist=dataInput.readBoolean();
		if (this.isIncludeTarHist) {
			this.targetHist= new HistogramData();
			this.targetHist.readObject(dataInput);
		}
		else {
			// Without the flag, any histogram held before is dropped so the object matches the
			// stream.
			this.targetHist= null;
		}
		return this;
	}


	/**
	 * Orders accumulators by fitMeasure in ascending order; equal values give 0.
	 */
	@Override
	public int compareTo(AccumStats4InteractTests o) {
		int ret=0;
	
		if (this.fitMeasure>o.getFitMeasure()) {
			ret=1;
		} else if (this.fitMeasure<o.getFitMeasure()) {
			ret=-1;
		}
		return ret;
	}


	@Override
	public double getFitMeasure() {return this.fitMeasure;}


	/**
	 * Single-element arrays, since this test involves one factor column and one covariate column.
	 */
	@Override
	public int[] getFactorIndices() {
		int[] result = new int[1];
		result[0] = this.factorX;
		return result;
	}

	@Override
	public int[] getCovariateIndices() {
		int[] result = new int[1];
		result[0] = this.covarX;
		return result;
	}


	@Override
	public HistogramData getTargetHistogram() {
		return this.targetHist;
	}


	/**
	 * Same ratio ssInteract/totalSSqTarget as getInteractMeasure, computed directly.
	 */
	@Override
	public double getEffectSize() {
		return ssInteract/totalSSqTarget;
	}


	@Override
	public double getInterestingness() {
		return interestingness;
	}


	@Override
	public void setInterestingness(double val) {
		this.interestingness=val;
		
	}


	/**
	 * Books missing records counted elsewhere: the unweighted count is truncated to int for
	 * invalidUpdCnt, and the weighted count goes into totalNRecs only, leaving all fit sums
	 * unchanged.
	 */
	@Override
	public void addMissingCounts(double unweightedMissCount, double weightedMissCount) {
		this.invalidUpdCnt+=(int)unweightedMissCount;
		this.totalNRecs+=weightedMissCount;		
	}


	/**
	 * Dumps every instance field, rendering the per-level arrays through Arrays.toString and the
	 * histogram through its own toString.
	 */
	@Override
	public String toString() {
		return "InteractCovarFactorForContTarget [covarMeans=" + Arrays.toString(covarMeans) + ", covarX=" + covarX
				+ ", fStat=" + fStat + ", factorX=" + factorX + ", fitMeasure=" + fitMeasure + ", interestingness="
				+ interestingness + ", invalidUpdCnt=" + invalidUpdCnt + ", isCheckEmpty=" + isCheckEmpty
				+ ", isIncludeTarHist=" + isIncludeTarHist + ", isPerfectFit=" + isPerfectFit + ", mSeFull=" + mSeFull
				+ ", msInteract=" + msInteract + ", nLevels=" + nLevels + ", nRecs=" + Arrays.toString(nRecs)
				+ ", pValue=" + pValue + ", sSeFull=" + sSeFull + ", sSeFullDF=" + sSeFullDF + ", sSqCovar="
				+ Arrays.toString(sSqCovar) + ", sSqTarget=" + Arrays.toString(sSqTarget) + ", ssInteract="
				+ ssInteract + ", ssInteractDF=" + ssInteractDF + ", targetHist=" + targetHist + ", targetMean="
				+ targetMean + ", targetMeans=" + Arrays.toString(targetMeans) + ", targetX=" + targetX
				+ ", totalNRecs=" + totalNRecs + ", totalSSqTarget=" + totalSSqTarget + ", totalSSqTargetDF="
				+ totalSSqTargetDF + ", validNRecs=" + validNRecs + ", validUpdCnt=" + validUpdCnt + ", weightX="
				+ weightX + ", xProds=" + Arrays.toString(xProds) + "]";
	}


}
