package com.qualara.ac.acpmml.transformations;

import com.qualara.ac.acbase.ACUtils;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.score.OutlierTreatmentMethod;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

/**
 * Represents for NormContinuous elements
 * To normalize score value.
 */
public class NormContinuous implements Expression {
	/**
	 * @return the copyright
	 */
	public String copyright() {
		return "Copyright Example Corp. 2011";
	}
	
	/**
	 * Breakpoints pair origValues[i] with normValues[i]. origValues is expected in ascending
	 * order, since the range is taken from its first and last entries.
	 */
	private double[] origValues = null;
	private double[] normValues = null;
	private double[] normSlopes = null;
	private double[] normIntercepts = null;
	/**
	 * These defaults accept every finite value until addLinearNorm sets the real range.
	 */
	private double minOrig = -Double.MAX_VALUE;
	private double maxOrig = Double.MAX_VALUE;
	
	private Variable origVar = null;
	private double mapMissingTo = Double.NaN;
	private OutlierTreatmentMethod outlierTreatmentMethod = OutlierTreatmentMethod.asIs;
	
	
	/**
	 * Get normalized value
	 */
	@Override
	public DataVal getValue(Record record) {
		if( null != origVar ){
			DataVal dataVal = record.getField(origVar.getValueIndex());
			
			if( null == dataVal || dataVal.isNull() ){
				return null;
			}else if ( DataVal.DataType.REAL == dataVal.getDataType() 
					|| DataVal.DataType.INT == dataVal.getDataType() )
			{
				return new RealVal(computeNormValue(ACUtils.doubleValue(dataVal)));
			}else{
				//TODO: to support the other data type.
				return null;
			}
		}
		return null;
	}

	public double getValue(double orig){
		return computeNormValue(orig);
	}
	
	/**
	 * Compute normalized score value from orginal value
	 * @param origVal
	 * @return the normalized value
	 */
	private double computeNormValue(double origVal){
		double normValue = MissingValue.getMissing();
		double dataVal = origVal;
		
		if( MissingValue.isMissing(dataVal) ){
			if( Double.isNaN(mapMissingTo) ){
				return normValue;
			}
			dataVal = mapMissingTo;
		}
		if( dataVal >= minOrig && dataVal <= maxOrig ){
			int iPos = 0;
			// On a shared breakpoint the lower segment is chosen. If no segment matches, iPos ends
			// one past the last slope and the result stays missing.
			for( iPos = 0; iPos < origValues.length - 1; iPos++ ){
				if( dataVal >= origValues[iPos] 
				 && dataVal <= origValues[iPos+1] ){
					break;
				}
			}
			if( iPos >= 0 && iPos < normSlopes.length ){
				normValue = dataVal * normSlopes[iPos] + normIntercepts[iPos];
			}
		}else{
			if( outlierTreatmentMethod == OutlierTreatmentMethod.asIs){
				normValue = computeNormAsIs(dataVal);
			}else if( outlierTreatmentMethod == OutlierTreatmentMethod.asExtremeValues){
				normValue = computeNormAsExtremeValue(dataVal);
			}else if( outlierTreatmentMethod == OutlierTreatmentMethod.asMissingValues){
				normValue = computeNormAsMissingValue();
			}
		}
		
		return normValue;
	}
	
	/**
	 * @return the expressionType
	 */
	@Override
	public ExpressionType getType() {
		return ExpressionType.NormContinuous;
	}

	/**
	 * Add Linear Norm to this NormContinuous
	 * @param pOrigValues
	 * @param pNormValues
	 */
	public void addLinearNorm(double[] pOrigValues, double[] pNormValues){
		this.origValues = pOrigValues;
		this.normValues = pNormValues;
		
		// n breakpoints give n-1 segments. With a single breakpoint both arrays are empty.
		this.normSlopes = new double[normValues.length - 1];
		this.normIntercepts = new double[normValues.length - 1];
		
		minOrig = origValues[0];
		maxOrig = origValues[origValues.length-1];
		
		int length = origValues.length;
		for( int i = 0; i < length - 1; i++ ){
			double a1 = origValues[i];
			double a2 = origValues[i+1];
			double b1 = normValues[i];
			double b2 = normValues[i+1];
			double slope;
			double intercept;
			
			if( a1 != a2 ){
				// For points (0,0) and (10,100), slope = 100/10 = 10 and intercept = (0*10 -
				// 100*0)/10 = 0, so 5 maps to 50.
				slope = (b2 - b1) / (a2 - a1);
				intercept = (b1*a2 - b2*a1) / (a2 - a1);
				
				normSlopes[i] = slope;
				normIntercepts[i] = intercept;
			}else{
				// A zero-width segment gets the identity line, which avoids dividing by zero.
				normSlopes[i] = 1.0;
				normIntercepts[i] = 0.0;
			}
		}
	}
	
	/**
	 * Set original Variable to this NormContinuous
	 * @param origVar
	 */
	public void setOrigVar(Variable origVar) {
		this.origVar = origVar;
	}
	/**
	 * @return the field that is normalized
	 */
	public Variable getOrigVar() {
		return this.origVar;
	}

	/**
	 * Maps a normalized value back to the original scale by inverting the piecewise linear
	 * normalization; a value outside the normalized range is extended along the nearest segment
	 * (e.g. with points (0,0) and (10,1) the value 0.5 gives 5 and 1.2 gives 12).
	 * 
	 * @param normValue the normalized value
	 * @return the original value, missing when normValue is missing or no points are set
	 */
	public double computeDeNormValue(double normValue) {
		if (MissingValue.isMissing(normValue) || normValues == null || normValues.length < 2) {
			return MissingValue.getMissing();
		}
		int n = normValues.length;
		// Segment whose normalized range holds the value; the first or last one outside it.
		int seg = -1;
		for (int i = 0; i < n - 1; i++) {
			double lo = Math.min(normValues[i], normValues[i + 1]);
			double hi = Math.max(normValues[i], normValues[i + 1]);
			if (normValue >= lo && normValue <= hi) {
				seg = i;
				break;
			}
		}
		if (seg == -1) {
			boolean ascending = normValues[n - 1] >= normValues[0];
			boolean below = ascending ? normValue < normValues[0] : normValue > normValues[0];
			seg = below ? 0 : n - 2;
		}
		double b1 = normValues[seg];
		double b2 = normValues[seg + 1];
		double a1 = origValues[seg];
		double a2 = origValues[seg + 1];
		if (b1 == b2) {
			return a1;
		}
		return a1 + (normValue - b1) * (a2 - a1) / (b2 - b1);
	}

	/**
	 * Set Map Missing To to this NormContinuous
	 * @param number
	 */
	public void setMapMissingTo(double number) {
		this.mapMissingTo = number;
	}
	
	public void setOutlierTreatmentMethod(OutlierTreatmentMethod outlierTreatmentMethod){
		this.outlierTreatmentMethod = outlierTreatmentMethod;
	}
	
	private double computeNormAsMissingValue(){
		double norValue = Double.NaN;
		
		if( Double.NaN != mapMissingTo ){
			norValue = mapMissingTo;
		}
		
		return norValue;
	}
	
	private double computeNormAsExtremeValue(double origValue){
		double norValue = origValue;
	
		// The nearer end's normalized value is used, and a tie goes to the first one.
		double diffMin = Math.abs(origValue - minOrig);
		double diffMax = Math.abs(origValue - maxOrig);
		if( diffMin > diffMax ){
			norValue = normValues[normValues.length - 1];
		}else{
			//equal & less
			norValue = normValues[0];
		}
		
		return norValue;
	}
	
	private double computeNormAsIs(double origValue){
		double norValue = origValue; 
	
		int normSlopsSize = normSlopes.length;
		
		// Extends the line of the segment nearest to the value beyond the range. With no segments,
		// the value passes through unchanged.
		if( normSlopsSize >= 1 ){
			double diffMin = Math.abs(origValue - minOrig);
			double diffMax = Math.abs(origValue - maxOrig);
			if( diffMin > diffMax ){
				norValue = origValue * normSlopes[normSlopsSize - 1] 
						+ normIntercepts[normSlopsSize - 1];
			}else{
				norValue = origValue * normSlopes[0] 
						+ normIntercepts[0];
			}
		}
		
		return norValue;
	}
}
