package com.qualara.ac.acmetadata.encoder;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * <code>BinningEncoder</code> is an implementation of the {@link com.qualara.ac.acmetadata.encoder.Encoder} interface for binning (i.e., discretizing continuous data).
 * </p>
 */
public class BinningEncoder extends AbstractEncoder implements Encoder, Cloneable {
	
	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 1108527192976108296L;	
		
	
	/**
	 * Bin cutpoints; the ith bin covers values above cutpoints[i-1] up to and including cutpoints[i]. The leftmost bin has no minimum cutpoint, and the rightmost bin has no maximum cutpoint
	 */
	protected double cutpoints[];
	
	
	/**
	 * Flag indicating whether bins all have the same width.
	 */
	protected boolean bEqualLength = false;
	
	
	/**
	 * Bin width, valid only if all bins have equal widths.
	 */
	protected double binWidth = 1.0 ;
	
	
	/**
	 * Creates new {@link BinningEncoder} instance.
	 * <p>
	 * Default tag values used:
	 * <ul>
	 * <li><code>equalLength</code> => <code>false</code></li>
	 * <li><code>binWidth</code> => <code>1</code></li>
	 * </ul>
	 * </p>
	 */
	public BinningEncoder() { }
	
	/**
	 * Creates new {@link BinningEncoder} instance.
	 * @param cutpoints array of cutpoints
	 */
	public BinningEncoder(double[] cutpoints) {
		setBinningCutpoints(cutpoints);
	}
	
	/**
	 * Creates new {@link BinningEncoder} instance.
	 * @param min minimum data value
	 * @param max maximum data value
	 * @param nBins number of bins to use
	 */
	public BinningEncoder(double min, double max, int nBins) {
		if (min >= max) {
			throw new IllegalArgumentException("min >= max");
		}
		if (nBins < 2) {
			throw new IllegalArgumentException("nBins < 2");
		}
		// Example: min 0, max 10, nBins 4 gives binWidth 2.5 and cutpoints {2.5, 5, 7.5}; the
		// guards ensure at least one cutpoint.
		binWidth = (max - min) / nBins; 
		cutpoints = new double[nBins - 1];
		bEqualLength = true;
		for (int i = 1; i < nBins; i++) {
			cutpoints[i - 1] = min + (binWidth * i);
		}
	}
	
	
	/**
	 * Gets encoder type.
	 * @return {@link EncoderType}
	 */
	@Override
	public EncoderType getEncoderType() {
		return EncoderType.Binning;
	}
	
	/**
	 * Gets number of bins to use.
	 * @return number of bins to use
	 */
	@Override
	public int getNumOfCategories() {
		if (cutpoints != null) {
			return cutpoints.length + 1;
		} else {
			return 0;
		}
	}
	
	
	/**
	 * Sets the maximum number of categories to use. Not supported by this encoder.
	 * @param nMax unused
	 */
	@Override
	public void setMaxNumOfCategories(int nMax) {
		throw new UnsupportedOperationException();
	}
	
	
	/**
	 * Encodes a value into its bin index; same as {@link #encodeConst(DataVal)}.
	 * @param val value to be encoded
	 * @return encoded index
	 */
	@Override
	public double encode(DataVal val) {
		return encodeConst(val);
	}
	
	@Override
	public double encodeConst(DataVal val) {
		double result = MissingValue.getMissing();
		// Only null and system-missing values yield the missing code; user-defined missing values
		// and intervals from the base class are not applied here. Cutpoints must be set before
		// encoding.
		boolean isMissing = val == null || val.isNull() || (ACUtils.isRealVal(val) && MissingValue.isMissing(((RealVal)val).getVal()));
		if (!isMissing) {
			double inp = ACUtils.doubleValue(val);
			if (!bEqualLength) {
				// binary search of the bins
				int first = 0;
				int last = cutpoints.length - 1;
				int middle = 0;
				double aMiddle = 0;
				// A hit returns that cutpoint's index, so a value equal to cutpoints[i] lands in
				// bin i, the bin that cutpoint closes.
				while (first <= last) {
					middle = (first + last) / 2;
					aMiddle = cutpoints[middle];
					if (inp == aMiddle) {
						result = middle;
						break;
					} else if (inp < aMiddle) {
						last = middle - 1;
					} else {
						first = middle + 1;
					}
				}
				// result still missing means no exact hit; middle is the last probe. Example with
				// cutpoints {1, 3, 5}: input 4 probes 3 then 5 and ends with middle 2 and 4 < 5,
				// giving bin 2; input 6 gives 3; input 0 gives 0.
				if (MissingValue.isMissing(result)) {
					if (inp < aMiddle) {
						result = middle;
					} else {
						result = middle + 1;
					}
				}
			} else {
				result = 0;
				if (inp >= cutpoints[0]) {
					// Rounding a fractional quotient up keeps cutpoints in the lower bin. Example
					// with cutpoints {2.5, 5, 7.5} and width 2.5: input 5 gives 1.0 and bin 1,
					// input 6 gives 1.4 and bin 2, input 100 gives 39, clamped to the last bin 3;
					// inputs up to 2.5 stay in bin 0.
					result = (inp - cutpoints[0]) / binWidth;	
					if (result != Math.floor(result)) {
						result = Math.floor(result) + 1;
					}
					if (result > cutpoints.length) {
						result = cutpoints.length;
					}
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Decodes numeric index into its real value. Not supported by this encoder, so will throw an exception.
	 * @param code  index to be decoded
	 * @return nothing--throws an exception
	 */
	@Override
	public DataVal decode(int code) {
		throw new UnsupportedOperationException();
	}	
	
	
	/**
	 * Gets array of cutpoints currently defining bins.
	 * @return the cutpoint array
	 */
	public double[] getBinningCutpoints() {
		// Returns a copy, so callers cannot change the bins through it.
		return cutpoints != null ? cutpoints.clone() : null;
	}
	
	/**
	 * Sets bin cutpoints for this encoder's bins, and, as a side effect, updates the bEqualLength and binWidth tags
	 * @param cutpoints array of cutpoints to set
	 */
	public void setBinningCutpoints(double[] cutpoints) {
		if (cutpoints == null) {
			throw new NullPointerException();
		}
		if (cutpoints.length == 0) {
			throw new IllegalArgumentException();
		}
		// The array is copied, so later changes to the caller's array do not alter the bins.
		// Ordering is not checked, yet the binary search assumes ascending cutpoints.
		this.cutpoints = cutpoints.clone();
		bEqualLength = true;
		// Equal width is checked only with three or more cutpoints and by exact comparison, so
		// {0.1, 0.2, 0.3} counts as unequal because 0.2 - 0.1 and 0.3 - 0.2 differ in double
		// arithmetic; unequal cutpoints fall back to binary search. With one or two cutpoints
		// binWidth keeps its previous value.
		if (cutpoints.length > 2) {
			binWidth = cutpoints[1] - cutpoints[0];
			for (int i = 2; i < cutpoints.length; i++) {
				if (binWidth != (cutpoints[i] - cutpoints[i - 1])) {
					bEqualLength = false;
					break;
				}
			}
		} else {
			bEqualLength = false;
		}
	}
	
	/**
	 * Returns new BinningEncoder with new cutpoints based on data cases per bin provided in parameter totalCounts
	 * 
	 * @param totalCounts cases per bin
	 * @return BinningEncoder with adjusted cutpoints or this current binning encoder, when totalCounts parameter is not accepted
	 */
	public BinningEncoder createRebinned(double[] totalCounts) {
		BinningEncoder result = null;
		double cutpoints[] =  this.cutpoints.clone();
		// When the counts call for no change, this encoder itself is returned rather than a copy.
		if (computeCutpoints(totalCounts, cutpoints)) {
			// recreate encoder
			result = new BinningEncoder(cutpoints);
		} else {
			// can't rebin - return current encoder
			result = this;
		}	
		return result;	
	}
	

	/**
	 * Adjust binning based on count of cases per category
	 * @param totalCounts data cases per each category
	 */
	public void adjustBinning(double[] totalCounts) {
		// totalCounts needs one entry per bin, cutpoints.length + 1. Cutpoints are rewritten in
		// place and then compacted; bEqualLength and binWidth are recomputed from the result.
		if (computeCutpoints(totalCounts, cutpoints)) {			
			int pos1 = 0;
			int pos2 = 0;			
			// skip leading -Double.MAX_VALUE cutpoints
			for (pos2++; this.cutpoints[pos1] == -Double.MAX_VALUE && pos2 != this.cutpoints.length; pos1++, pos2++) {
			}
			this.cutpoints[0] = this.cutpoints[pos1];
			pos1 = 0;
			
			// compact strictly increasing cutpoints, stopping at Double.MAX_VALUE
			while (pos2 != this.cutpoints.length && this.cutpoints[pos2] < Double.MAX_VALUE) {
				// A cutpoint is kept only when strictly above the last kept one, which drops the
				// repeats left by collapsed empty bins.
				if (this.cutpoints[pos1] < this.cutpoints[pos2]) {
					this.cutpoints[++pos1] = this.cutpoints[pos2];
				} 
				pos2++;
			}

			// Entries from the first Double.MAX_VALUE on are dropped with the repeats; the array
			// shrinks to the kept count.
			setBinningCutpoints(Arrays.copyOf(this.cutpoints, pos1 + 1));
		}
	}
	
	
	/**
	 * Calculate cutpoints for empty categories, but only if some categories are empty and more than one is non-empty:
	 * - empty bins between two bins with cases data get a cutpoint in the middle between the surrounding current cutpoints
	 * - empty bins located only on the left or right side get -/+Double.MAX_VALUE cutpoints, their count data are included into bin with cases 
	 * 
	 * @param totalCounts - count of cases per category
	 * @param cutpoints - cutpoints (existing or modified)
	 * @return flag, whether cutpoints were modified or not
	 */
	private boolean computeCutpoints(double[] totalCounts, double[] cutpoints) {
		boolean result = false;
		int numCats = totalCounts.length;
		int numNonemptyCats = 0;
		int i;
		
		// compute number of non empty cats
		for (i = 0; i< numCats; i++) {
			if (totalCounts[i] > 0) {
				numNonemptyCats++;
			}
		} 
		
		// Nothing changes unless at least one bin is empty and at least two are non-empty.
		// Example: cutpoints {1, 2, 3, 4} with counts {0, 5, 0, 4, 0} become {-Double.MAX_VALUE,
		// 2.5, 2.5, Double.MAX_VALUE}.
		if ((numNonemptyCats < numCats) && (numNonemptyCats > 1)) {
			int leftNonemptyBin = 0;
			i = 0;			
			// leading empty bins
			if (totalCounts[0] == 0) {
				for (i = 1; i < numCats; i++) {
					if (totalCounts[i] > 0) {
						leftNonemptyBin = i;
						break;
					}
				}
				// Leading empty bins get -Double.MAX_VALUE, so the first non-empty bin reaches
				// down over them.
				for (int j = 0 ;j < i; j++) {
					cutpoints[j] = -Double.MAX_VALUE;
				}
			}
			
			for (i = leftNonemptyBin+1; i < numCats - 1; i++) {
				if (totalCounts[i] > 0) {
					leftNonemptyBin = i;
				} else {
					// look for the next non-empty bin
					boolean found = false;
					while (++i < numCats) {
						if (totalCounts[i] > 0) {									
							found = true;
							break;
						} 
					}
					if (found) {
						// The gap between the upper cutpoint of the left non-empty bin and the
						// lower cutpoint of the next one is split at its midpoint, and every
						// cutpoint in between takes that value, collapsing the empty bins.
						double newLeftCutpoint = (this.cutpoints[leftNonemptyBin]+ this.cutpoints[i-1])*0.5;
						for (int j=leftNonemptyBin;j < i; j++) {
							cutpoints[j] = newLeftCutpoint;
						}			
						// i now indexes the next non-empty bin; the loop's own increment then
						// skips it, so it is recorded here as the left bin.
						if (i < numCats-1) {
							leftNonemptyBin = i;
						}			
					} else {
						// all remaining categories are empty
						for (int j=leftNonemptyBin;j < numCats-1; j++) {
							// With no later non-empty bin, the last non-empty bin's upper cutpoint
							// and all after it become Double.MAX_VALUE, so that bin absorbs the
							// trailing empties.
							cutpoints[j] = Double.MAX_VALUE;
						}
					}
				}
			}
			
			// empty last category
			if (totalCounts[numCats-1] == 0) {
				// The loop stops before the last bin, so an empty last bin gets its lower cutpoint
				// raised here.
				cutpoints[numCats-2] = Double.MAX_VALUE;
			}
			result = true;
		}	
		return result;
	}


	@Override
	public boolean setTrueValue(DataVal value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public DataVal getTrueValue() {
		throw new UnsupportedOperationException();
	}


	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		super.writeObject(dataOutput);
		// Base-class fields come first, then the binning fields; readObject must read in the same
		// order.
		ACSerializationUtils.writeDoubleArray(cutpoints, dataOutput);
		dataOutput.writeBoolean(bEqualLength);
		dataOutput.writeDouble(binWidth);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		super.readObject(dataInput);
		cutpoints = ACSerializationUtils.readDoubleArray(dataInput);
		bEqualLength = dataInput.readBoolean();
		binWidth = dataInput.readDouble();
		return this;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		BinningEncoder result = (BinningEncoder)super.clone();
		result.cutpoints = cutpoints != null ? cutpoints.clone() : null;
		return result;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("BinningEncoder {encoderType=");
		sb.append(getEncoderType());
		sb.append(", cutpoints=");
		sb.append(Arrays.toString(cutpoints));
		sb.append(", bEqualLength=");
		sb.append(bEqualLength);
		sb.append(", binWidth=");
		sb.append(binWidth);
		sb.append(", ");
		sb.append(super.toString());
		sb.append("}");
		return sb.toString();
	}
	
}
