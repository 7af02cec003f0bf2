package com.qualara.ac.sdp.stat.corr;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.sdp.stat.InputUniStatDeriver;
import com.qualara.ac.sdp.stat.SDPBivStat;
import com.qualara.ac.sdp.stat.UniStat;
import com.qualara.ac.sdp.stat.core.CatUniStat;
import com.qualara.ac.sdp.stat.uni.DataQualityResults;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.DistributionFunctions;
import com.qualara.math.statistics.Power;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * This class provides statistics for categorical-categorical cross-tabulation.
 */
public class CatCatBivStat implements SDPBivStat, InputUniStatDeriver {

	private static final long serialVersionUID = 7309483232762594502L;

	public String copyright() {
		return "Copyright IBM Corp. 2011";  //$NON-NLS-1$
	}

	protected int numRows;
	protected int numCols;
	/**
	 * Row-major cell weights of length numRows * numCols. Cell (i, j) sits at i * numCols + j, so
	 * in a 3 x 4 table cell (1, 2) is at index 6.
	 */
	protected double[] container;
	/**
	 * Includes cases with a missing value. getValidCount sums only the table, so the difference
	 * between the two is the missing weight.
	 */
	protected double totalCount;

	/**
	 * Not written by writeObject. It counts only merges into this instance.
	 */
	private transient int numOfMerged = 0;

	/**
	 * Constructor.
	 */
	public CatCatBivStat() {
		this(0, 0);
	}

	/**
	 * Constructor.
	 * 
	 * @param numRows
	 *            The number of categories.
	 * @param numCols
	 *            The number of categories.
	 */
	public CatCatBivStat(int numRows, int numCols) {
		this.numRows = numRows;
		this.numCols = numCols;
		this.container = new double[numRows * numCols];
		this.totalCount = 0;
	}

	/**
	 * This method is to accumulate data for one case.
	 * 
	 * @param inVal
	 *            The given categorical value.
	 * @param tagVal
	 *            It serves as the value of the other variable.
	 * @param frqWgt
	 *            The frequency or weight.
	 */
	@Override
	public void update(double inVal, double tagVal, double frqWgt) {
		// Weights below 1, including 0, negative and fractional weights such as 0.5, are dropped
		// entirely and are not added to totalCount either.
		if (frqWgt < 1) {
			return;
		}

		// Added before the missing check, so missing pairs count toward totalCount but never reach
		// the table.
		totalCount += frqWgt;
		if (MissingValue.isMissing(inVal) || MissingValue.isMissing(tagVal)) {
			return;
		}

		// Codes are truncated toward zero, so 2.7 lands in category 2.
		int catVal1 = (int) inVal;
		int catVal2 = (int) tagVal;

		// An out-of-range code is an error rather than being ignored. totalCount has already been
		// increased when this throws.
		if (catVal1 < 0 || catVal1 >= this.numRows || catVal2 < 0 || catVal2 >= this.numCols) {
			throw new ACException("Encoded categorical value is out of range", ACMessages.INTERNAL_ERROR);
		}

		container[getArrayIndex(catVal1, catVal2)] += frqWgt;
	}

	/**
	 * This method merges statistics.
	 * 
	 * @param other
	 *            The reduced statistics object
	 */
	@Override
	public void merge(SDPBivStat other) {
		// A different statistics type fails the cast. Dimensions must match exactly.
		CatCatBivStat stat = (CatCatBivStat) other;
		if (stat.numRows != this.numRows || stat.numCols != this.numCols) {
			throw new ACException("merge crosstabulation failed", ACMessages.INTERNAL_ERROR);
		}

		for (int i = 0; i < this.numRows; ++i) {
			for (int j = 0; j < this.numCols; ++j) {
				int index = getArrayIndex(i, j);
				this.container[index] += stat.container[index];
			}
		}

		// Merged on its own because it also carries the missing weight that the cells lack.
		this.totalCount += stat.totalCount;
		numOfMerged++;
	}

	public int getNMerged() {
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
		// Layout is rows, columns, cells, then total. readObject must read in the same order.
		dataOutput.writeInt(this.numRows);
		dataOutput.writeInt(this.numCols);
		ACSerializationUtils.writeDoubleArray(container, dataOutput);
		dataOutput.writeDouble(totalCount);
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
	public CatCatBivStat readObject(DataInput dataInput) throws IOException {
		// Overwrites this instance with dimensions from the stream. The cell array read next is
		// indexed with these dimensions.
		this.numRows = dataInput.readInt();
		this.numCols = dataInput.readInt();
		this.container = ACSerializationUtils.readDoubleArray(dataInput);
		this.totalCount = dataInput.readDouble();
		return this;
	}

	/**
	 * This method returns a correlation statistics object. The correlation used
	 * in this method is Cramer's weighted V, and its p-value is tested based on
	 * Chi-square distribution.
	 * 
	 * @return The calculated correlation statistics object.
	 */
	@Override
	public CorrStat getCorrStat() {
		// Runs a chi-square independence test on the table. V = sqrt(chi2 / (W * (q - 1))), for
		// example chi2 = 12, W = 100, q = 3 gives sqrt(0.06), about 0.245.
		double weight = 0;

        double[] catDist1 = new double[numRows];
        double[] catDist2 = new double[numCols];
        
        for (int i = 0; i < numRows; i++) {
        	for (int j = 0; j < numCols; j++) {
        		double w = getAt(i, j);
        		catDist1[i] += w;
        		catDist2[j] += w;
        		weight += w;
        	}
        }
        
        // R and S count only non-empty rows and columns, so empty categories do not inflate the
        // degrees of freedom or q. A 3 x 4 table with one empty row gives R = 2, S = 4 and df = 3.
        int R = 0;
        int S = 0;
        
        for (double dist : catDist1) {
            if (dist > 1e-14) {
                R++;
            }
        }
        
        for (double dist : catDist2) {
            if (dist > 1e-14) {
                S++;
            }
        }
		
		double chiValue = MissingValue.getMissing();
		double pValue = MissingValue.getMissing();

        int numCats1 = this.numRows;
        int numCats2 = this.numCols;
        double[][] ECat1Cat2 = new double[numCats1][numCats2];
        for (int i = 0; i < numCats1; ++i) {
            for (int j = 0; j < numCats2; ++j) {
                // With zero total weight the expected counts stay 0, so chiValue stays 0.
                if (weight > 1e-14) {
                    ECat1Cat2[i][j] = catDist1[i] * catDist2[j] / weight;
                }
            }
        }

        chiValue = 0;

        for (int i = 0; i < numCats1; i++) {
            for (int j = 0; j < numCats2; j++) {
                // Cells with zero expected count are skipped to avoid dividing by zero. Such cells
                // lie in an empty row or column, so their observed weight is also 0.
                if (ECat1Cat2[i][j] > 1e-14) {
                    chiValue += Power.pow(getAt(i, j) - ECat1Cat2[i][j], 2) / ECat1Cat2[i][j];
                }
            }
        }

        // pValue stays missing whenever cdfChi returns missing.
        double freedom = (R - 1) * (S - 1);
        double cdf = DistributionFunctions.cdfChi(chiValue, freedom);
        if (!MissingValue.isMissing(cdf)) {
            pValue = 1.0 - cdf;
        }
				
		double cramerV = MissingValue.getMissing();
		
		if (!MissingValue.isMissing(chiValue)) {
			int q = Math.min(R, S);
			// At least two non-empty rows and two non-empty columns are required, which also
			// ensures weight is positive. Otherwise V stays missing.
			if( q > 1 ){
				cramerV = Math.sqrt(chiValue / weight / (q-1));
			}
		}
		
		return new CorrStat(CorrStat.CorrType.CAT_CAT, cramerV, pValue);
	}

	/**
	 * Throws IndexOutOfBoundsException through getArrayIndex for any cell outside the table.
	 */
	public double getAt(int i, int j) {
		return container[getArrayIndex(i, j)];
	}

	/**
	 * This method returns the number of categories of the first variable to
	 * cross tabulate.
	 * 
	 * @return The number of categories of the first variable to cross
	 *         tabulate.
	 */
	public int getNumRows() {
		return numRows;
	}

	/**
	 * This method returns the number of categories of the second variable to
	 * cross tabulate.
	 * 
	 * @return The number of categories of the second variable to cross
	 *         tabulate.
	 */
	public int getNumCols() {
		return numCols;
	}

	/**
	 * This method retrieves the weight of total input.
	 * 
	 * @return The total weight of input.
	 */
	@Override
	public double getTotalCount() {
		return totalCount;
	}

	/**
	 * This method returns the weight of valid entries in the cross-tabulation
	 * table.
	 * 
	 * @return The sum of weights of valid rows of this variable.
	 */
	@Override
	public double getValidCount() {
		double result = 0;
		for (double d : container) {
			result += d;
		}

		return result;
	}

	/**
	 * Covers cells, dimensions and totalCount, but not the merge counter, matching equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(container);
		result = prime * result + numCols;
		result = prime * result + numRows;
		long temp;
		temp = Double.doubleToLongBits(totalCount);
		result = prime * result + (int) (temp ^ (temp >>> 32));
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
		CatCatBivStat other = (CatCatBivStat) obj;
		if (!Arrays.equals(container, other.container)) {
			return false;
		}
		if (numCols != other.numCols) {
			return false;
		}
		if (numRows != other.numRows) {
			return false;
		}
		// Compares bit patterns, so NaN equals NaN while 0.0 differs from -0.0.
		if (Double.doubleToLongBits(totalCount) != Double.doubleToLongBits(other.totalCount)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "CatCatBivStat [numRows=" + numRows + ", numCols=" + numCols + ", container="
				+ Arrays.toString(container) + ", totalCount=" + totalCount + "]";
	}

	private int getArrayIndex(int i, int j) {
		if (i < 0 || i >= this.numRows || j < 0 || j >= this.numCols) {
			throw new IndexOutOfBoundsException();
		}
		return i * this.numCols + j;
	}
	
	@Override
	public UniStat deriveUniStat() {
		// Builds the marginal distribution of the first variable over valid pairs only. Every cell
		// in row i adds its weight to category i.
		UniStat catUniStat = new CatUniStat(numRows);

		for (int i = 0; i < numRows; ++i) {
			for (int j = 0; j < numCols; ++j) {
				catUniStat.update(i, container[i * numCols + j]);
			}
		}

		return catUniStat;
	}

	@Override
	public DataQualityResults getDataQualityInfo() {
		// Variance is missing because both variables are categorical.
		DataQualityResults dqInfo = new DataQualityResults(getValidCount(), getTotalCount(), MissingValue.getMissing());
		return dqInfo;
	}

	public static int getByteLength(int numRowCats, int numColCats) {
		// Grows with the product of category counts. For example, 3 x 4 gives 17 + 48 + 2 = 67.
		int byteLen = 17 + numRowCats * numColCats * 4 + 2;
		return byteLen;
	}
}
