package com.qualara.ac.acpmml.transformations;

import com.qualara.ac.acmetadata.Interval;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.math.MissingValue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Represents for Discretizer elements
 */
public class Discretizer implements Expression {
	/**
	 * @return the copyright
	 */
	public String copyright() {
		return "Copyright Example Corp. 2011";
	}

	private static final Logger log = Logger.getLogger(Discretizer.class);
	
	private Variable originalVariable = null;
	private String mapMissingTo = null;
	private String defaultValue = null;
	private String dataType = null;
	/**
	 * Maps each interval to the bin label returned for values inside it.
	 */
	private Map<Interval, String> intervalTobinValMap = null;
	
	/**
	 * @return Returns the originalVariable.
	 */
	public Variable getOriginalVariable(){
		return originalVariable;
	}

	/**
	 * @param originalVariable the originalVariable to set.
	 */
	public void setOriginalVariable(Variable originalVariable) {
		this.originalVariable = originalVariable;
	}

	/**
	 * @return Returns the mapMissingTo.
	 */
	public String getMapMissingTo() {
		return mapMissingTo;
	}

	/**
	 * @param mapMissingTo The mapMissingTo to set.
	 */
	public void setMapMissingTo(String mapMissingTo) {
		this.mapMissingTo = mapMissingTo;
	}

	/**
	 * @return Returns the defaultValue.
	 */
	public String getDefaultValue() {
		return defaultValue;
	}

	/**
	 * @param defaultValue The defaultValue to set.
	 */
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * @return Returns the dataType.
	 */
	public String getDataType() {
		return dataType;
	}

	/**
	 * @param dataType The dataType to set.
	 */
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	/**
	 * @return Returns the interval to bin value map.
	 */
	public Map<Interval, String> getIntervalTobinValMap() {
		return intervalTobinValMap;
	}

	/**
	 * @param intervalTobinVal The interval to bin value map to set.
	 */
	public void setIntervalTobinValMap(Map<Interval, String> intervalTobinVal) {
		this.intervalTobinValMap = intervalTobinVal;
	}
	
	/**
	 * Constructor.  Take the fields to construct
	 * @param originalVariable
	 * @param mapMissingTo
	 * @param defaultVal
	 * @param dataType
	 */
	public Discretizer(Variable originalVariable, String mapMissingTo, String defaultVal, String dataType){
		this.originalVariable = originalVariable;
		this.mapMissingTo = mapMissingTo;
		this.defaultValue = defaultVal;
		this.dataType = dataType;
		// Starts empty. With no intervals added, every non-missing value maps to defaultValue.
		this.intervalTobinValMap = new LinkedHashMap<Interval, String> ();
	}

	/**
	 * Add interval to binValue pair to the interval to bin value map
	 * @param interval
	 * @param binVal
	 */
	public void addIntervalToBinValue(Interval interval, String binVal){
		
		this.intervalTobinValMap.put(interval, binVal);
	}
	
	
	/**
	 * Use binVal to describe the value of data, it will show the range of data.
	 * @param dataVal
	 */
	private String getBinValue(DataVal dataVal){
		// Only IntVal and RealVal are converted to a double. Any other type logs an error and
		// yields null.
		double value = Double.NaN;
		if( dataVal instanceof IntVal ){
			IntVal intVal = (IntVal)dataVal;
			value = intVal.getVal();
		}else if( dataVal instanceof RealVal ){
			RealVal realVal = (RealVal)dataVal;
			value = realVal.getVal();
		}else{
			//TODO: support other type of value
			//e.g., BooleanVal
			if (log.isEnabledFor(Level.ERROR))
				log.error("Discretizer:getBinValue():Add more code!");
			return null;
		}
		
		// A missing input never reaches the interval scan. It maps to mapMissingTo, or to null
		// when that is unset.
		if( MissingValue.isMissing(value) ){
			if( null != mapMissingTo ){
				return mapMissingTo;
			}else{
				if (log.isEnabledFor(Level.ERROR))
					log.error("Error:Attribute mapMissingTo is not specified!");
				return null;
			}
		}else{
			// The first containing interval wins, in the map's iteration order (the order the
			// intervals were added, for the map built by the constructor).
			for(Map.Entry<Interval, String> entry : intervalTobinValMap.entrySet()){
				Interval interval = entry.getKey();
				if( interval.contains(value) ){
					return entry.getValue();
				}
			}
			
			// No interval contained the value. defaultValue may itself be null.
			return defaultValue; 
		}
	}

	

	public DataVal getValue(Record record) {
		DataVal dataVal;
		// Stays null when originalVariable is null, and the typed conversion below then receives
		// null.
		String value = null;
		
		if( null != originalVariable ){
			dataVal = record.getField(originalVariable.getValueIndex());
			value = getBinValue(dataVal);
		}
		
		// dataType must be non-null. The match is exact and case-sensitive, and an unrecognised
		// type logs and returns null.
		if( 0 == dataType.compareTo("string") ){
			return new StringVal(value);
		}else if( 0 == dataType.compareTo("integer") ){
			// The bin label must parse as an integer, or Integer.valueOf throws
			// NumberFormatException. A null bin value yields null.
			if( null == value ) return null;
			return new IntVal(Integer.valueOf(value));
		}else if(   0 == dataType.compareTo("float") 
				 || 0 == dataType.compareTo("double")){
			if( null == value ) return null;
			return new RealVal(Double.valueOf(value));
		}else{
			//TODO: Parse data Type
			if (log.isEnabledFor(Level.ERROR))
				log.error("Discretizer:getValue():Add more code!");
			return null;
		}
	}

	public ExpressionType getType() {
		return ExpressionType.Discretize;
	}

	/**
	 * @return the discretizer string
	 */
	@Override
	public String toString() {
		return "Discretizer [originalVariable=" + originalVariable
				+ ", mapMissingTo=" + mapMissingTo + ", defaultValue="
				+ defaultValue + ", dataType=" + dataType
				+ ", intervalToString=" + intervalTobinValMap + "]";
	}
	
	

}
