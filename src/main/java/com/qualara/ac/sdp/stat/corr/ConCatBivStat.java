package com.qualara.ac.sdp.stat.corr;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.sdp.stat.InputUniStatDeriver;
import com.qualara.ac.sdp.stat.SDPBivStat;
import com.qualara.ac.sdp.stat.UniStat;
import com.qualara.ac.sdp.stat.core.VarianceStat;
import com.qualara.ac.sdp.stat.uni.DataQualityResults;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.DistributionFunctions;
import com.qualara.math.statistics.Power;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class provides statistics for cross-tabulation between a categorical
 * variable and a continuous variable.
 */
public class ConCatBivStat implements SDPBivStat, InputUniStatDeriver {

	private static final long serialVersionUID = -3113913985393715344L;
	
	public String copyright() {
		return "Copyright IBM Corp. 2011";  //$NON-NLS-1$
	}
	
	/**
	 * Holds one VarianceStat per category, with the list index equal to the encoded category. A
	 * slot may be null until getVarStatAt first creates it.
	 */
	protected List<VarianceStat> varStatEachCat;
	protected double totalCount;
	protected transient int numOfMerged;

	/**
	 * Constructor.
	 */
	public ConCatBivStat() {
		this(0);
	}

	/**
	 * Constructor.
	 * 
	 * @param numCat
	 *            The number of categories of the categorical variable.
	 */
	public ConCatBivStat(int numCat) {
		// getVarStatAt indexes the list directly, so it needs numCat entries and not just
		// capacity.
		this.varStatEachCat = new ArrayList<VarianceStat>(numCat);
		ACUtils.resize(varStatEachCat, numCat);
		totalCount = 0;
	}

	/**
	 * This method is to accumulate data for one case.
	 * 
	 * @param conInVal
	 *            The value of the continuous variable to compute statistics
	 *            with.
	 * @param catTagVal
	 *            The encoded category value of the categorical variable.
	 * @param frqWgt
	 *            The frequency or weight.
	 */
	@Override
	public void update(double conInVal, double catTagVal, double frqWgt) {
		// Weights below 1, including fractional ones, are dropped and not counted in totalCount.
		if (frqWgt < 1) {
			return;
		}
		// Counted before the missing check, so missing pairs are in totalCount but in no category.
		totalCount += frqWgt;

		if (MissingValue.isMissing(conInVal) || MissingValue.isMissing(catTagVal)) {
			return;
		}

		// The category is truncated to an int. An index outside the list throws from List.get
		// after totalCount has already been increased.
		VarianceStat stat = getVarStatAt((int) catTagVal);
		stat.update(conInVal, frqWgt);
	}

	/**
	 * This method merges the input statistics of block
	 * 
	 * @param other
	 *            The reduced statistics object
	 */
	@Override
	public void merge(SDPBivStat other) {
		ConCatBivStat mapStat = (ConCatBivStat) other;

		int i = 0;
		for (VarianceStat stat : mapStat.varStatEachCat) {
			// Merges by list position with no size check. Categories of the other object with
			// weight below 1 are skipped.
			if (stat != null && stat.getWeight() >= 1) {
				VarianceStat redStat = getVarStatAt(i);
				redStat.merge(stat);
			}
			++i;
		}

		this.totalCount += mapStat.totalCount;
		// Transient and not serialized. It counts merges into this instance only.
		numOfMerged++;
	}

	public final int getNMerged() {
		return numOfMerged;
	}

	/**
	 * Writes self onto {@link DataOutput}
	 * 
	 * @param dataOutput
	 *            A {@link DataOutput} object
	 * @throws IOException
	 *             If any I/O exception occurs
	 */
	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		// Layout is the category list, then the total. numOfMerged is not written.
		ACSerializationUtils.writeObjectList(VarianceStat.class, this.varStatEachCat, dataOutput);
		dataOutput.writeDouble(this.totalCount);

	}

	/**
	 * Reads object data from {@link DataInput}
	 * 
	 * @param dataInput
	 *            A {@link DataInput} object
	 * @return Self object
	 * @throws IOException
	 *             If any I/O exception occurs
	 */
	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		// The category count comes from the stream and replaces the size set by the constructor.
		this.varStatEachCat = ACSerializationUtils.readObjectArrayList(VarianceStat.class, dataInput);
		this.totalCount = dataInput.readDouble();

		return this;
	}

	/**
	 * This method returns a correlation statistics object. The correlation used
	 * in this method is eta, and its p-value is tested based on F distribution.
	 * 
	 * @return The calculated correlation statistics object.
	 */
	@Override
	public final CorrStat getCorrStat() {
		// eta = sqrt(1 - within SS / total SS). The p-value comes from an F test of
		// between-category against within-category mean squares.
		VarianceStat totalStat = getPairwisedConStat(this.varStatEachCat);
		double eta = getEta(this.varStatEachCat, totalStat);
		double pVal = getFTestPValue(this.varStatEachCat, totalStat);
		return new CorrStat(CorrStat.CorrType.MIXED, eta, pVal);
	}

	/**
	 * This method retrieves the weight of total input.
	 * 
	 * @return The total weight of the variable.
	 */
	@Override
	public double getTotalCount() {
		return totalCount;
	}

	/**
	 * This method returns the weight of valid entries in this variable.
	 * 
	 * @return The sum of weights of valid entries of this variable.
	 */
	@Override
	public double getValidCount() {
		double result = 0;

		for (VarianceStat stat : varStatEachCat) {
			if (stat != null) {
				result += stat.getWeight();
			}
		}

		return result;
	}

	/**
	 * This method retrieves the pairwised statistics of the continuous part of
	 * the categorical-continuous variable combination.
	 * 
	 * @return The statistics object contains descriptive statistics of the
	 *         continuous variable.
	 */
	public VarianceStat getPairwisedConStat() {
		return getPairwisedConStat(this.varStatEachCat);
	}

	/**
	 * This method returns the number of categories of the categorical variable
	 * to compute statistics with
	 * 
	 * @return The number of categories of the categorical variable.
	 */
	public int getNumOfCats() {
		return this.varStatEachCat.size();
	}

	/**
	 * This method returns the descriptive statistics of the continuous variable
	 * for a given category of the categorical variable.
	 * 
	 * @param i
	 *            The given category index.
	 * @return The output descriptive statistics of the continuous variable for
	 *         a given category of the categorical variable.
	 */
	public VarianceStat getVarStatAt(int i) {
		VarianceStat stat = varStatEachCat.get(i);
		// Slots are created lazily, so read-style callers such as deriveUniStat also fill null
		// entries.
		if (stat == null) {
			stat = new VarianceStat();
			varStatEachCat.set(i, stat);
		}

		return stat;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(totalCount);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((varStatEachCat == null) ? 0 : varStatEachCat.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ConCatBivStat other = (ConCatBivStat) obj;
		if (Double.doubleToLongBits(totalCount) != Double.doubleToLongBits(other.totalCount)) {
			return false;
		}
		if (varStatEachCat == null) {
			if (other.varStatEachCat != null) {
				return false;
			}
		} else if (!varStatEachCat.equals(other.varStatEachCat)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "ConCatBivStat [varStatEachCat=" + varStatEachCat + ", totalCount=" + totalCount + "]";
	}

	/**
	 * Pools all categories with positive weight into one statistic for the continuous variable
	 * over valid pairs.
	 */
	private static VarianceStat getPairwisedConStat(List<VarianceStat> varStatEachCat) {
		VarianceStat totalStat = new VarianceStat();
		for (VarianceStat stat : varStatEachCat) {
			if (stat != null && stat.getWeight() > 1e-14) {
				totalStat.merge(stat);
			}
		}
		return totalStat;
	}
	
	private static double getEta(List<VarianceStat> varStatEachCat, VarianceStat totalStat){
		double eta = 0;
		// pooled within-category sum of squares
		for (VarianceStat stat : varStatEachCat) {
			// Only categories with weight above 1 contribute. (weight - 1) * variance is used as
			// that category's sum of squares.
			if (stat != null && stat.getWeight() - 1 > 1e-14 &&	!MissingValue.isMissing(stat.getVariance())) {
				eta += (stat.getWeight() - 1) * stat.getVariance();
			}
		}
		
		// Requires total weight above 1 and positive total variance, otherwise eta is missing.
		// Within SS 30, weight 11 and variance 5 give total SS 50 and eta = sqrt(0.4), about
		// 0.632.
		if(totalStat.getWeight() - 1 > 1e-14 && !MissingValue.isMissing(totalStat.getVariance())
				&& totalStat.getVariance() > 1e-14){
			eta = Math.sqrt(1 - eta / (totalStat.getWeight() - 1) / totalStat.getVariance());
		}
		else{
			eta = MissingValue.getMissing();
		}
		
		return eta;
	}
	
	private static double getFTestPValue(List<VarianceStat> varStatEachCat, VarianceStat totalStat){
		double pValue = MissingValue.getMissing();
		
		double W = totalStat.getWeight();
        if (W - 1 < 1e-14) {
            return MissingValue.getMissing();
        }

        double SSR = 0;
        double SSE = 0;
        double R = 0;
        
        for (VarianceStat stat : varStatEachCat) {
            if (stat != null && stat.getWeight() > 1e-14) {
                // Between-category sum of squares, weighted by category weight.
                SSR += stat.getWeight() * Power.pow(stat.getMean() - totalStat.getMean(), 2);
                if (!MissingValue.isMissing(stat.getVariance())) {
                    SSE += (stat.getWeight() - 1) * stat.getVariance();
                }
                R++;
            }
        }
        
        // Needs at least two non-empty categories and more total weight than categories, so that
        // both degrees of freedom are positive.
        if (R - 1 < 1e-14 || W - R < 1e-14) {
            return MissingValue.getMissing();
        }

        double MSSR = SSR / (R - 1);
        double MSSE = SSE / (W - R);

        // When both mean squares are near zero there is no variation and the result is missing.
        // When only the within term is near zero the categories separate perfectly and p is 0.
        if (MSSR < 1e-14 && MSSE < 1e-14) {
            return MissingValue.getMissing();
        } else if (MSSE < 1e-14) {
            return 0;
        }

        // For example R = 3, W = 30, SSR = 40 and SSE = 54 give 20 / 2 = 10 with 2 and 27 degrees
        // of freedom.
        double value = MSSR / MSSE;
        double freedom1 = R - 1;
        double freedom2 = W - R;
        double cdf = DistributionFunctions.cdfF(value, freedom1, freedom2);
        if (!MissingValue.isMissing(cdf)) {
            pValue = 1 - cdf;
        }

        return pValue;
	}
	
	@Override
	public UniStat deriveUniStat() {
		UniStat conUniStat = new VarianceStat();

		for (int i = 0; i < varStatEachCat.size(); ++i) {
			// Merges every category, including the empty ones getVarStatAt creates. Unlike
			// getPairwisedConStat, no weight filter is applied.
			conUniStat.merge(getVarStatAt(i));
		}

		return conUniStat;
	}

	@Override
	public DataQualityResults getDataQualityInfo() {
		VarianceStat totalStat = getPairwisedConStat();
		// Variance is that of the continuous variable over valid pairs.
		DataQualityResults dqInfo = new DataQualityResults(getValidCount(), getTotalCount(), totalStat.getVariance());
		return dqInfo;
	}

	public static int getByteLength(int numCats) {
		int byteLen = 17 + numCats * 20;
		return byteLen;
	}
	

}
