/*
 * Maps a numeric field onto a piecewise-linear scale. addLinearNorm takes parallel arrays of
 * original and normalized points, precomputes a slope and intercept for each segment, and stores
 * the first and last original points as the valid range. getValue reads the field at origVar's
 * index, accepts only non-null INT or REAL values, and passes them to computeNormValue. Inside the
 * range, the value goes through the segment that contains it. Outside the range, the configured
 * outlier method picks the result. A missing input is first replaced by mapMissingTo when that is
 * set.
 */
package com.qualara.ac.acpmml.transformations;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.score.OutlierTreatmentMethod;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

public class NormContinuous implements Expression {
	public String copyright() {
	    return "Copyright IBM Corp. 2011";
	}
	/**
	 * Both point arrays are expected to be the same length, with origValues ascending, so that the
	 * range check and the segment search agree.
	 */
	private double[] origValues = null;
	private double[] normValues = null;
	private double[] normSlopes = null;
	private double[] normIntercepts = null;
	
	private double minOrig = - Double.MAX_VALUE;
	private double maxOrig = Double.MAX_VALUE;
	private Variable origVar = null; 
	/**
	 * NaN means no replacement is set, so a missing input stays missing.
	 */
	private double mapMissingTo = Double.NaN;
	private OutlierTreatmentMethod outlierTreatmentMethod = OutlierTreatmentMethod.asIs;
	
	@Override
	public DataVal getValue(final Record rec) {
		if(null != origVar) {
			DataVal dataVal = rec.getField(origVar.getValueIndex());
			if(null == dataVal  || dataVal.isNull() 
					|| (DataVal.DataType.REAL != dataVal.getDataType() && DataVal.DataType.INT != dataVal.getDataType())) {
				return null;
			}
			else {
				// INT and REAL are the only types that reach this line, so the double conversion
				// applies only to numeric values.
				return new RealVal(computeNormValue(ACUtils.doubleValue(dataVal)));
			}
		}
		else return null;
	}
	
	/**
	 * Skips the record lookup and type checks and applies the same normalization to a raw double.
	 */
	public double getValue(double orig) {
		return computeNormValue(orig);
	}

	/**
	 * Evaluates P with Line first to get current record value [x0, y0]
	 * if x0 is out of range [x1, xn], then refer to
	 * 		-1- OutlierTreatmentMethod.asMissingValues: if mapMissingTo is NonNull, use mapMissingTo; else y0=NONLL
	 * 		-2- OutlierTreatmentMethod.asExtremeValues: [x1, xn], get the closer point and use its linear norm
	 * 		-3- OutlierTreatmentMethod.asIs, use nearest linear Norm, which is determined by slope, which is from points not the interpolation line
	 */
	private double computeNormValue(double origVal) {
		double normValue = MissingValue.getMissing();
		double dataVal = origVal;
		if(MissingValue.isMissing(dataVal)) {
			if(Double.isNaN(mapMissingTo)) {
				return normValue;
			}
			dataVal = mapMissingTo;
		}
		
		// Both bounds are inclusive, so the end points themselves use their segments and never
		// reach the outlier handling.
		if(dataVal >= minOrig && dataVal <= maxOrig) {
			int iPos = 0;
			// Picks the first segment whose closed interval holds the value, so a shared end point
			// belongs to the lower segment. With points 0,10,20 mapped to 0,1,3, x=15 gives
			// iPos=1, slope 0.2, intercept -1, and a result of 2.
			for(iPos = 0; iPos < origValues.length - 1; iPos++) {
				if(dataVal >= origValues[iPos] && dataVal <= origValues[iPos + 1]) {
					break;
				}
			}
			// If no segment matched, iPos ends at origValues.length - 1. That fails this check, so
			// the missing value is returned.
			if(iPos >= 0 && iPos < normSlopes.length) {
				normValue = dataVal * normSlopes[iPos] + normIntercepts[iPos]; 
			}
		}
		else {
			// Any other outlier method leaves normValue as the missing value.
			if(outlierTreatmentMethod == OutlierTreatmentMethod.asIs) {
				normValue = computeNormAsIs(dataVal);
			}
			else if(outlierTreatmentMethod == OutlierTreatmentMethod.asExtremeValues) {
				normValue = computeNormAsExtremeValue(dataVal);
			}
			else if(outlierTreatmentMethod == OutlierTreatmentMethod.asMissingValues) {
				normValue = computeNormAsMissingValue();
			}
		}
		
		return normValue;
	}

	@Override
	public ExpressionType getType() {
		return ExpressionType.NormContinuous;
	}
	
	/**
	 * Builds the slope and intercept of each linear segment between consecutive points.
	 */
	public void addLinearNorm(double[] pOrigValues, double[] pNormValues) {
		origValues = pOrigValues;
		normValues = pNormValues;
		
		// There is one slope and one intercept per segment, so a list of n points gives n-1
		// entries.
		normSlopes = new double[normValues.length - 1];
		normIntercepts = new double[normValues.length - 1];
		
		minOrig = origValues[0];
		maxOrig = origValues[origValues.length - 1];
		
		double a1 = 0.0;
		double a2 = 0.0;
		double b1 = 0.0;
		double b2 = 0.0;
		double slope = 0.0;
		double intercept = 0.0;
		int length = origValues.length;
		for(int i=0; i<length - 1; i++) {
			a1 = origValues[i];
			a2 = origValues[i+1];
			b1 = normValues[i];
			b2 = normValues[i+1];
			// A zero-width segment gets slope 1 and intercept 0, so the division by (a2 - a1) is
			// never made with zero.
			if(a1 != a2) {
				slope = (b2 - b1) / (a2 - a1);
				// Equivalent to b1 - slope*a1. For points (10,1) and (20,3): (1*20 - 3*10)/10 =
				// -1.
				intercept = (b1 * a2 - b2 * a1) / (a2 - a1);
				
				normSlopes[i] = slope;
				normIntercepts[i] = intercept;
			}
			else {
				normSlopes[i] = 1.0;
				normIntercepts[i] = 0;
			}
		}
	}

	/**
	 * @param origVar the origVar to set
	 */
	public void setOrigVar(Variable origVar) {
		this.origVar = origVar;
	}

	/**
	 * @param mapMissingTo the mapMissingTo to set
	 */
	public void setMapMissingTo(double mapMissingTo) {
		this.mapMissingTo = mapMissingTo;
	}

	/**
	 * @param outlierTreatmentMethod the outlierTreatmentMethod to set
	 */
	public void setOutlierTreatmentMethod(
			OutlierTreatmentMethod outlierTreatmentMethod) {
		this.outlierTreatmentMethod = outlierTreatmentMethod;
	}

	/**
	 * Yields mapMissingTo, which stays NaN if it was never set.
	 */
	private double computeNormAsMissingValue() {
		double norValue = Double.NaN;
		if(Double.NaN != mapMissingTo) {
			norValue = mapMissingTo;
		}
		return norValue;
	}

	private double computeNormAsExtremeValue(double origValue) {
		double norValue = origValue;
		
		// Ties go to the first point. With points 0..20 mapped to 0..3, x=-5 gives
		// normValues[0]=0, and x=25 gives the last value, 3.
		double diffMin = Math.abs(origValue - minOrig);
		double diffMax = Math.abs(origValue - maxOrig);

		if(diffMin > diffMax) {
			norValue = normValues[normValues.length - 1];
		}
		else {
			norValue = normValues[0];
		}
		
		return norValue;
	}

	/**
	 * Extends the line of the nearer end segment past the range. With the example points, x=-5
	 * uses slope 0.1 and gives -0.5, while x=25 uses slope 0.2 and intercept -1 and gives 4. With
	 * no segments, the input is returned unchanged.
	 */
	private double computeNormAsIs(double origValue) {
		double norValue = origValue;
		
		int normSlopsSize = normSlopes.length;
		
		if(normSlopsSize >= 1) {
			double diffMin = Math.abs(origValue - minOrig);
			double diffMax = Math.abs(origValue - maxOrig);
			
			if(diffMin > diffMax) {
				norValue = origValue * normSlopes[normSlopsSize - 1] + normIntercepts[normSlopsSize - 1];
			}
			else {
				norValue = origValue * normSlopes[0] + normIntercepts[0];
			}
		}
		
		return norValue;
	}
}
