package com.qualara.ac.sdp.stat.corr;

import com.qualara.ac.sdp.stat.InputUniStatDeriver;
import com.qualara.ac.sdp.stat.SDPBivStat;
import com.qualara.ac.sdp.stat.UniStat;
import com.qualara.ac.sdp.stat.core.CatUniStat;
import com.qualara.ac.sdp.stat.core.VarianceStat;
import com.qualara.ac.sdp.stat.uni.DataQualityResults;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * This class provides statistics for categorical-continuous correlation.
 */
public class CatConBivStat implements SDPBivStat, InputUniStatDeriver {

	private static final long serialVersionUID = 6852082678289498500L;
	
	public String copyright() {
		return "Copyright IBM Corp. 2011";  //$NON-NLS-1$
	}

	/**
	 * All work is delegated to a ConCatBivStat, which takes the continuous value first and the
	 * category second.
	 */
	protected ConCatBivStat bivStat;

	/**
	 * Constructor.
	 */
	public CatConBivStat() {
		this(0);
	}

	/**
	 * Constructor.
	 * 
	 * @param numCat
	 *            The number of categories of the categorical variable.
	 */
	public CatConBivStat(int numCat) {
		this.bivStat = new ConCatBivStat(numCat);
	}

	/**
	 * This method is to accumulate data for one case.
	 * 
	 * @param catInVal
	 *            The value of the categorical variable to compute statistics
	 *            with.
	 * @param conTagVal
	 *            The other continuous variable to compute correlation.
	 * @param frqWgt
	 *            The frequency or weight.
	 */
	@Override
	public void update(double catInVal, double conTagVal, double frqWgt) {
		// Arguments are swapped because ConCatBivStat expects the continuous value before the
		// category code.
		bivStat.update(conTagVal, catInVal, frqWgt);

	}

	/**
	 * This method merges statistics.
	 * 
	 * @param result
	 *            The reduced statistics object
	 */
	@Override
	public void merge(SDPBivStat result) {
		// A different statistics type fails the cast. Only the inner statistics are merged, so the
		// merge count lives there.
		CatConBivStat other = (CatConBivStat) result;
		this.bivStat.merge(other.bivStat);
	}

	public int getNMerged() {
		return bivStat.getNMerged();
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
		// Produces exactly the same bytes as a ConCatBivStat, so the two types share one wire
		// format.
		bivStat.writeObject(dataOutput);
	}

	/**
	 * Reads object data from {@link DataInput}
	 * 
	 * @param dataInput
	 *            A {@link DataInput} object
	 * @throws IOException
	 *             If any I/O exception occurs
	 */
	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		// A fresh inner instance is created, so nothing from the previous contents survives and
		// its transient merge count starts at zero.
		bivStat = new ConCatBivStat();
		bivStat.readObject(dataInput);
		return this;
	}

	/**
	 * This method returns a correlation statistics object. The correlation used
	 * in this method is eta, and its p-value is tested based on F distribution.
	 * 
	 * @return The calculated correlation statistics object.
	 */
	@Override
	public CorrStat getCorrStat() {
		CorrStat stat = bivStat.getCorrStat();
		// Carries the inner eta and p-value over unchanged in a new MIXED result.
		return new CorrStat(CorrStat.CorrType.MIXED, stat.getCorrelation(), stat.getpValue());
	}

	/**
	 * This method retrieves the weight of total input.
	 * 
	 * @return The total weight of the variable.
	 */
	@Override
	public double getTotalCount() {
		return this.bivStat.getTotalCount();
	}

	/**
	 * This method returns the weight of valid entries in this variable.
	 * 
	 * @return The sum of weights of valid entries of this variable.
	 */
	@Override
	public double getValidCount() {
		return this.bivStat.getValidCount();
	}

	/**
	 * This method retrieves the pairwised statistics of the continuous part of
	 * the categorical-continuous variable combination.
	 * 
	 * @return The statistics object contains descriptive statistics of the
	 *         continuous variable.
	 */
	public VarianceStat getPairwisedConStat() {
		return bivStat.getPairwisedConStat();
	}

	/**
	 * This method returns the number of categories of the categorical variable
	 * to compute statistics with
	 * 
	 * @return The number of categories of the categorical variable.
	 */
	public int getNumOfCats() {
		return this.bivStat.getNumOfCats();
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
		return this.bivStat.getVarStatAt(i);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Equality and hash depend only on the inner statistics.
		result = prime * result + ((bivStat == null) ? 0 : bivStat.hashCode());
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
		CatConBivStat other = (CatConBivStat) obj;
		if (bivStat == null) {
			if (other.bivStat != null) {
				return false;
			}
		} else if (!bivStat.equals(other.bivStat)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "CatConBivStat [bivStat=" + bivStat + "]";
	}
	
	@Override
	public UniStat deriveUniStat() {
		// Category weight is the weight of that category's continuous statistics. getVarStatAt
		// fills null slots, so this call adds empty entries to the inner list.
		UniStat catUniStat = new CatUniStat(bivStat.getNumOfCats());

		for (int i = 0; i < bivStat.getNumOfCats(); ++i) {
			catUniStat.update(i, bivStat.getVarStatAt(i).getWeight());
		}

		return catUniStat;
	}

	@Override
	public DataQualityResults getDataQualityInfo() {
		// Variance is reported as missing here, while ConCatBivStat reports the continuous
		// variance over valid pairs.
		DataQualityResults dqInfo = new DataQualityResults(getValidCount(), getTotalCount(), MissingValue.getMissing());
		return dqInfo;
	}

	public static int getByteLength(int numCats) {
		// Same formula as ConCatBivStat.getByteLength. For example, 5 categories give 17 + 100 =
		// 117.
		int byteLen = 17 + numCats * 20;
		return byteLen;
	}
}
