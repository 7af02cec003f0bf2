package com.qualara.ac.cluster.twostep.model;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acbase.ACUtils;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * CF entry class.
 */
public class CFEntry implements Cloneable, ACSerializable, Mergeable<CFEntry> {
	/**
	 * Number of cases summarised by this entry. Zero means the entry is empty.
	 */
	protected long nCases;
	
	/**
	 * Holds one count per variable, continuous variables first and then categorical ones. setValue
	 * and center depend on this order.
	 */
	protected long[] nonMissing;
	
	protected double[] sums;
	protected double[] sumSquareds;
	/**
	 * Category counts for all categorical variables laid end to end. catVarCntIndex holds
	 * cumulative end offsets. For example, 3 and 2 categories give {3, 5}, so variable 0 uses
	 * slots 0..2 and variable 1 uses slots 3..4.
	 */
	protected double[] nb;
	
	private CFNode child;
	
	/**
	 * NaN means not yet computed. Every change to the statistics resets it to NaN.
	 */
	private double zta = Double.NaN;
	
	/**
	 * Constructor.
	 */
	public CFEntry() { }
	
	/**
	 * CFEntry constructor.
	 */
	public CFEntry(VarList varList) {
		
		// sums and sumSquareds stay null when there are no continuous variables, and nb stays null
		// when there are no categorical ones. Code that reads them checks for null.
		int n = varList.getNumOfContVars() + varList.getNumOfCatVars();
		nonMissing = new long[n];
		
		n = varList.getNumOfContVars();
		if (n > 0) {
			sums = new double[n];
			sumSquareds = new double[n];
		}
		
		n = varList.getNumOfCatVars();
		if (n > 0) {
			int len = 0;
			for (Variable var: varList) {
				if (var.isCategorical())
					len += var.getEncoder().getNumOfCategories();
			}
			nb = new double[len];
		}
	}
	
	/**
	 * CFEntry constructor.
	 */
	public CFEntry(int[] contVarIndex, int[] catVarIndex,
					   		 		   int[] catVarCntIndex) {
		
		int n = contVarIndex.length + catVarIndex.length;
		nonMissing = new long[n];
		
		n = contVarIndex.length;
		if (n > 0) {
			sums = new double[n];
			sumSquareds = new double[n];
		}
		
		n = catVarIndex.length;
		if (n > 0) {
			// The last cumulative offset equals the total number of categories.
			nb = new double[catVarCntIndex[catVarCntIndex.length - 1]];
		}
	}
	
	/**
	 * Sets the value from a data record.
	 *  
	 * @param record the data array.
	 * @param contVarIndex the continuous variable index.
	 * @param catVarIndex the categorical variable index.
	 * @param catVarCntIndex the categorical count index.
	 */
	public void setValue(double[] record, int[] contVarIndex, int[] catVarIndex,
														  int[] catVarCntIndex) {
		double v;
		for (int i = 0; i < contVarIndex.length; i++) {
			// Position i in the statistic arrays matches contVarIndex[i], not the column in the
			// record.
			v = record[contVarIndex[i]];
			if (MissingValue.isMissing(v)) {
				nonMissing[i] = 0;
				sums[i] = 0.0;
				sumSquareds[i] = 0.0;
			} else {
				nonMissing[i] = 1;
				sums[i] = v;
				sumSquareds[i] = v * v;
			}
		}
		int start = 0, end = 0;
		boolean missing;
		for (int i = 0; i < catVarIndex.length; i++) {
			v = record[catVarIndex[i]];
			missing = MissingValue.isMissing(v);
			nonMissing[i + contVarIndex.length] = missing ? 0 : 1;
			start = i > 0 ? catVarCntIndex[i - 1] : 0;
			end = catVarCntIndex[i];
			for (int j = start; j < end; j++) {
				// One-hot encoding of the category code, truncated to int. With start 3 and v =
				// 2.0, only nb[5] is 1. A missing value, or a code outside the variable's range,
				// leaves every slot 0.
				nb[j] = missing || ((j - start) != ((int) v)) ? 0.0 : 1.0;
			}
		}
		// Overwrites the entry with a single case. It does not accumulate.
		nCases = 1;
		zta = Double.NaN;
	}
	
	/**
	 * Updates the value of the current entry with another entry.
	 * 
	 * @param entry another entry.
	 */
	public void setValue(CFEntry entry) {
		nCases = entry.nCases;
		// Copies into this entry's existing arrays, so both entries must have the same layout. The
		// lengths come from this entry.
		System.arraycopy(entry.nonMissing, 0, nonMissing, 0, nonMissing.length);
		if (sums != null) {
			System.arraycopy(entry.sums, 0, sums, 0, sums.length);
			System.arraycopy(entry.sumSquareds, 0, sumSquareds, 0, sumSquareds.length);
		}
		if (nb != null) {
			System.arraycopy(entry.nb, 0, nb, 0, nb.length);
		}
		// The child node is shared, not copied.
		child = entry.child;
		zta = entry.zta;
	}
	
	/**
	 * Returns the number of cases in the entry.
	 * 
	 * @return the number of cases in the entry.
	 */
	public long getN() {
		return nCases;
	}
	
	/**
	 * Tests if the entry is empty.
	 * 
	 * @return <code>true</code> if empty, <code>false</code> otherwise.
	 */
	public boolean isEmpty() {
		return nCases == 0;
	}
	
	/**
	 * Returns the number of non-missing cases for continuous and
	 * categorical variables.
	 * 
	 * @return the number of non-missing cases for continous and categorical variables.
	 */
	public long[] getNonMissing() {
		return nonMissing;
	}
	
	/**
	 * Returns the unweighted sums on continuous variables.
	 * 
	 * @return the unweighted sums on continuous variables.
	 */
	public double[] getSums() {
		return sums;
	}
	
	/**
	 * Returns the unweighted sum of squares on continuous variables.
	 * 
	 * @return the unweighted sum of squares on continuous variables.
	 */
	public double[] getSumSquareds() {
		return sumSquareds;
	}
	
	
	/**
	 * Returns the N*B array for categorical variables.
	 * 
	 * @return the N*B array for categorical variables.
	 */
	public double[] getNB() {
		return nb;
	}
	
	/**
	 * Returns a child node that this entry points to.
	 * 
	 * @return a child node that this entry points to.
	 */
	public CFNode getChild() {
		return child;
	}
	
	/**
	 * Set child node.
	 * 
	 * @param child a child node to be set for this entry.
	 */
	public void setChild(CFNode child) {
		this.child = child;
	}
	
	/**
	 * Returns Zta value for this entry.
	 * 
	 * @return Zta value for this entry.
	 */
	public double getZta() {
		return zta;
	}

	/**
	 * Sets Zta value for this entry.
	 * 
	 * @param zta Zta value to be set for this entry.
	 */
	public void setZta(double zta) {
		this.zta = zta;
	}
	
	/**
	 * Reset all internal statistics to initialized states.
	 */
	public void reset() {
		nCases = 0;
		if (nonMissing != null)
			Arrays.fill(nonMissing, 0L);
		if (sums != null)
			Arrays.fill(sums, 0.0);
		if (sumSquareds != null)
			Arrays.fill(sumSquareds, 0.0);
		if (nb != null)
			Arrays.fill(nb, 0.0);
		zta = Double.NaN;
	}
	
	/**
	 * Extracts the values of another entry from the current entry.
	 * 
	 * @param entry the entry to be extracted.
	 */
	public void extract(CFEntry entry) {
		// Inverse of merge. It subtracts another entry's counts and sums, which that entry must
		// have contributed.
		nCases -= entry.nCases;
		if (entry.nonMissing != null)
			ACUtils.extract(nonMissing, entry.nonMissing);
		if (entry.sums != null)
			ACUtils.extract(sums, entry.sums);
		if (entry.sumSquareds != null)
			ACUtils.extract(sumSquareds, entry.sumSquareds);
		if (entry.nb != null)
			ACUtils.extract(nb, entry.nb);
		zta = Double.NaN;
	}
	
	/**
	 * Centroid of the current CF entry.
	 * 
	 * @param catVarCntIndex the categorical variable count index.
	 * @return the centroid of the CF entry.
	 */
	public CFEntry center(int[] catVarCntIndex) {
		CFEntry result = clone();
		result.zta = Double.NaN;
		// A centroid counts as one case. Each present variable gets nonMissing 1.
		result.nCases = 1;
		for (int i = 0; i < nonMissing.length; i++) {
			result.nonMissing[i] = nonMissing[i] > 0 ? 1 : 0;
		}
		if (sums != null) {
			for (int i = 0; i < sums.length; i++) {
				// Index i works for both arrays because continuous variables come first in
				// nonMissing. A variable with no values gets mean 0.
				result.sums[i] = nonMissing[i] != 0 ? sums[i] / nonMissing[i] : 0.0;
				// The sum of squares becomes the square of the mean, so the centroid has zero
				// spread.
				result.sumSquareds[i] = result.sums[i] * result.sums[i];
			}
		}
		if (catVarCntIndex != null && nb != null) {
			Arrays.fill(result.nb, 0.0);
			int start = 0, end = 0, mod = -1;
			double modN = 0.0;
			for (int i = 0; i < catVarCntIndex.length; i++) {
				start = i > 0 ? catVarCntIndex[i - 1] : 0;
				end = catVarCntIndex[i];
				mod = -1;
				modN = 0.0;
				for (int j = start; j < end; j++) {
					// The strict comparison keeps the first of tied modes. Counts {2, 5, 5} mark
					// slot 1. If all counts are 0, no slot is marked.
					if (nb[j] > modN) {
						modN = nb[j];
						mod = j;
					}
				}
				if (mod >= 0) {
					result.nb[mod] = 1.0;
				}
			}
		}
		return result;
	}
	
	public int getNMerged(){
		return 0;
	}
	
	/**
	 * Merge with another CFEntry.
	 * 
	 * @param result another entry to be merged.
	 */
	@Override
	public void merge(CFEntry result) {
		nCases += result.nCases;
		if (result.nonMissing != null)
			ACUtils.merge(nonMissing, result.nonMissing);
		if (result.sums != null)
			ACUtils.merge(sums, result.sums);
		if (result.sumSquareds != null)
			ACUtils.merge(sumSquareds, result.sumSquareds);
		if (result.nb != null)
			ACUtils.merge(nb, result.nb);
		zta = Double.NaN;
	}
	
	@Override
	public CFEntry clone() {
		try {
			// The class implements Cloneable, so super.clone does not throw here.
			CFEntry result = (CFEntry) super.clone();
			// Arrays are copied deeply. The child reference and zta are shared with the original.
			if (nonMissing != null)
				result.nonMissing = nonMissing.clone();
			if (sums != null)
				result.sums = sums.clone();
			if (sumSquareds != null)
				result.sumSquareds = sumSquareds.clone();
			if (nb != null)
				result.nb = nb.clone();

			return result;
		} catch (CloneNotSupportedException e) {
			//ignored
		}
		return null;
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		// The read order must match writeObject. zta is not part of the stream.
		nCases = dataInput.readLong();
		nonMissing = ACSerializationUtils.readLongArray(dataInput);
		sums = ACSerializationUtils.readDoubleArray(dataInput);
		sumSquareds = ACSerializationUtils.readDoubleArray(dataInput);
		nb = ACSerializationUtils.readDoubleArray(dataInput);
		// Reads the child subtree recursively.
		child = com.qualara.ac.acbase.ACSerializationUtils.readObject(CFNode.class, dataInput);
		return this;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeLong(nCases);
		ACSerializationUtils.writeLongArray(nonMissing, dataOutput);
		ACSerializationUtils.writeDoubleArray(sums, dataOutput);
		ACSerializationUtils.writeDoubleArray(sumSquareds, dataOutput);
		ACSerializationUtils.writeDoubleArray(nb, dataOutput);
		com.qualara.ac.acbase.ACSerializationUtils.writeObject(CFNode.class, child, dataOutput);
	}

	public String copyright() {
		return "Copyright Example Corp. 2011";
	}

	@Override
	public String toString() {
		return "CFEntry [nCases=" + nCases + ", nonMissing="
				+ Arrays.toString(nonMissing) + ", sums=" + Arrays.toString(sums)
				+ ", sumSquareds=" + Arrays.toString(sumSquareds) + ", nb="
				+ Arrays.toString(nb) + ", zta=" + zta + ", child=" + child + "]";
	}

	
}
