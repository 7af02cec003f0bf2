package com.qualara.ac.output.common.data;

import com.ibm.json.java.JSONArray;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.DataVal.DataType;
import com.qualara.datarecord.DateVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.StringVal;
import com.qualara.datarecord.TimeVal;
import com.qualara.datarecord.TimestampVal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Functions to handle data and do conversions
 * 
 */
public class DataHelper
{
	// Default relative tolerance used when comparing numeric values
	public static final double TOL = 1.0E-16;

	/**
	 * Determine if two DataVal values are equal taking into account they could be of differing types or one could be missing
	 * 
	 * @param Value1
	 * @param Value2
	 * @return true if they are equal
	 */
	static public boolean dataValsEqual(DataVal Value1, DataVal Value2)
	{
		return dataValsEqual(Value1, Value2, TOL);
	}

	/**
	 * Determine if two DataVal values are equal taking into account they could be of differing types or one could be missing
	 * 
	 * @param Value1
	 * @param Value2
	 * @param relTol
	 * @return true if they are equal
	 */
	static public boolean dataValsEqual(DataVal Value1, DataVal Value2, double relTol)
	{
		// Starts true, so two null values count as equal; every branch below can only clear it.
		boolean isEqual = true;

		// if either has a null, then use the standard equals

		if (null == Value1) {
			if (null != Value2) {
				isEqual = false;
			}
		} else if (null == Value2) {
			isEqual = false;
		}

		// else then both are not null

		else if (!Value1.equals(Value2)) { // attempt a regular equals

			// if their original datatypes differ but are numeric, then try matching them on numeric alone, still with tolerance

			if (0 < relTol && isNumeric(Value1) && isNumeric(Value2) && !Value1.isNull() && !Value2.isNull()) {
				// Numeric fallback runs only when relTol is positive and both sides are
				// non-missing RealVal or IntVal, so IntVal 3 and RealVal 3.0 can match here even
				// though equals fails.
				Object aVal = toValue(Value1);
				Object bVal = toValue(Value2);

				if (null == aVal || null == bVal) {
					isEqual = false;
				} else {
					// Going through toString and parseDouble puts integer and real values on one
					// double scale before comparing.
					double ad = Double.parseDouble(aVal.toString());
					double bd = Double.parseDouble(bVal.toString());

					isEqual = doubleValsEqual(ad, bd, relTol);
				}
			} else {
				isEqual = false;
			}
		}

		return isEqual;
	}

	/**
	 * @param Value
	 * @return true if the value is a RealVal or an IntVal
	 */

	private static boolean isNumeric(DataVal Value)
	{
		if (Value instanceof RealVal || Value instanceof IntVal) {
			return true;
		}

		return false;
	}

	/**
	 * Apply a tolerance to a double comparison
	 * 
	 * @param Value1
	 * @param Value2
	 * @param relTol
	 * @return true if equal
	 */
	static public boolean doubleValsEqual(double Value1, double Value2, double relTol)
	{
		// The difference is divided by the larger magnitude: 100 vs 101 gives 1/101, about 0.0099.
		// When both are zero this is 0/0, NaN, and relTol < NaN is false, so the values count as
		// equal.
		if (relTol < Math.abs(Value1 - Value2) / Math.max(Math.abs(Value1), Math.abs(Value2))) {
			return false;
		}

		return true;
	}

	/**
	 * Apply the default tolerance to a double comparison
	 * 
	 * @param Value1
	 * @param Value2
	 * @return true if equal
	 */
	static public boolean doubleValsEqual(double Value1, double Value2)
	{
		// Same relative test as above, fixed to TOL.
		if (TOL < Math.abs(Value1 - Value2) / Math.max(Math.abs(Value1), Math.abs(Value2))) {
			return false;
		}

		return true;
	}

	/**
	 * Convert the opaque Data value to a Object value
	 * 
	 * @param Val
	 * @return a Object value
	 */
	static public Object toValue(DataVal Val)
	{
		// Missing STRING, INT and REAL values give null. List, opaque and time types, including
		// their missing forms, come back as the DataVal itself, so callers must check the type
		// before casting the result.
		switch (Val.getDataType()) {
		case STRING:
			return ((StringVal) Val).getVal();
		case INT:
			return ((IntVal) Val).getVal();
		case REAL:
			return ((RealVal) Val).getVal();

		case NULL_INT:
		case NULL_LIST:
		case NULL_OPAQUE:
		case NULL_STRING:
		case NULL_REAL:
			return null;

		case LIST:
		case OPAQUE:
		case NULL_DATE:
		case NULL_TIME:
		case NULL_TIMESTAMP:
		default:
			return Val;
		}
	}

	/**
	 * Convert an int[] to a List of DataVal values
	 * 
	 * @param values
	 *            to convert
	 * @return a list of DataVals
	 */
	static public List<DataVal> intsToDataVals(int[] values)
	{
		List<DataVal> ret = new ArrayList<DataVal>();

		for (int i = 0; i < values.length; ++i) {
			ret.add(new IntVal(values[i]));
		}

		return ret;
	}

	/**
	 * Convert a List<DataVal> to a List<Integer>, skipping missing values
	 * 
	 * @param dataValue
	 * @return an Integer List
	 */
	static public List<Integer> dataValsToInts(List<DataVal> dataValue)
	{
		List<Integer> ret = new ArrayList<Integer>();

		for (int i = 0; i < dataValue.size(); ++i) {
			// The cast expects INT entries; other types throw ClassCastException. Missing ints
			// give null and are skipped, and intValue keeps only the low 32 bits.
			Long lVal = (Long) toValue(dataValue.get(i));

			if (null != lVal) {
				ret.add(lVal.intValue());
			}
		}

		return ret;
	}

	/**
	 * Convert a List of DataVal contents to simple Object values
	 * 
	 * @param dataValue
	 *            to convert
	 * @return a List<Object> of values
	 */
	static public List<Object> dataValsToObjects(List<DataVal> dataValue)
	{
		List<Object> ret = new ArrayList<Object>();

		for (int i = 0; i < dataValue.size(); ++i) {
			ret.add(toValue(dataValue.get(i)));
		}

		return ret;
	}

	/**
	 * Convert an String[] of DataVal values
	 * 
	 * @param values
	 *            to convert
	 * @return a List of DataVals
	 */
	static public List<DataVal> stringsToDataVals(String[] values)
	{
		List<DataVal> ret = new ArrayList<DataVal>();

		for (int i = 0; i < values.length; ++i) {
			ret.add(new StringVal(values[i]));
		}

		return ret;
	}

	/**
	 * Convert an Double[] of DataVal values
	 * 
	 * @param values
	 *            to convert
	 * @return a List of DataVals
	 */
	static public List<DataVal> doublesToDataVals(Double[] values)
	{
		List<DataVal> ret = new ArrayList<DataVal>();

		for (int i = 0; i < values.length; ++i) {
			// Unboxing means a null element throws NullPointerException.
			ret.add(new RealVal(values[i].doubleValue()));
		}

		return ret;
	}

	/**
	 * Determines if the two Lists contain same DataVal values
	 * 
	 * @param valuesA
	 * @param valuesB
	 * @return true if both contain same values in same order
	 */
	static public boolean equals(List<DataVal> valuesA, List<DataVal> valuesB)
	{
		// Sizes are checked first so the two iterators always run out together.
		if (valuesA.size() != valuesB.size()) {
			return false;
		}

		Iterator<DataVal> it1 = valuesA.iterator();
		Iterator<DataVal> it2 = valuesB.iterator();

		while (it1.hasNext()) {
			DataVal e1 = it1.next();
			DataVal e2 = it2.next();

			// A null element matches only a null element. Others are compared with the default
			// tolerance.
			if (e1 == null ? e2 != null : !DataHelper.dataValsEqual(e1, e2)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Convert a Storage type to the respective DataType equivalent
	 * 
	 * @param storage
	 * @return a DataType
	 */
	public static DataType storageToDataType(Storage storage)
	{
		switch (storage) {
		case STRING:
			return DataType.STRING;
		case DATE:
			return DataType.DATE;
		case TIME:
			return DataType.TIME;
		case TIMESTAMP:
			return DataType.TIMESTAMP;
		case INT:
			return DataType.INT;
		case REAL:
			return DataType.REAL;
		// UNKNOWN, and any storage not listed, falls back to STRING.
		case UNKNOWN:
			return DataType.STRING;
		}

		return DataType.STRING;
	}

	/**
	 * Get the DataType of the named field as defined by the DataModel
	 * 
	 * @param dataModel
	 * @param value
	 * @return the associated DataType
	 */
	public static DataType getDataTypeFromDataModel(DataModel dataModel, String value)
	{
		Fields fields = dataModel.getFields();

		for (int fieldIndex = 0; fieldIndex < fields.getNumberOfFields(); ++fieldIndex) {
			Field field = fields.getField(fieldIndex);

			if (field.getName().equals(value)) {
				return storageToDataType(field.getStorage());
			}
		}

		// NULL_STRING means no field has that exact, case-sensitive name. The first matching field
		// wins.
		return DataType.NULL_STRING;
	}

	/**
	 * Generate a specific DataVal from a Double based on its DataType
	 * 
	 * @param val
	 * @param dataType
	 * @return a DataVal
	 */
	public static DataVal generateDataVal(Double val, DataType dataType)
	{
		// INT truncates toward zero, so 2.9 becomes 2. Date and time values are built straight
		// from the double. List, opaque and missing types give null.
		switch (dataType) {
		case INT:
			return new IntVal(val.longValue());
		case REAL:
			return new RealVal(val);
		case STRING:
			return new StringVal(val.toString());
		case DATE:
			return new DateVal(val);
		case TIME:
			return new TimeVal(val);
		case TIMESTAMP:
			return new TimestampVal(val);

		case NULL_INT:
		case NULL_LIST:
		case NULL_OPAQUE:
		case NULL_STRING:
		case NULL_REAL:
		case LIST:
		case OPAQUE:
		case NULL_DATE:
		case NULL_TIME:
		case NULL_TIMESTAMP:
		default:
			return null;
		}
	}

	/**
	 * Create a List of DataVals from a List of values based on a Datatype
	 * 
	 * @param values
	 * @param dataType
	 * @return List of DataVal items
	 */
	public static <T> List<DataVal> generateDataValList(List<String> values, DataType dataType)
	{
		List<DataVal> ret = new ArrayList<DataVal>();

		for (int i = 0; i < values.size(); ++i) {
			// Every entry must parse as a double; "abc" throws NumberFormatException.
			ret.add(generateDataVal(Double.parseDouble(values.get(i)), dataType));
		}

		return ret;
	}

	/**
	 * Determines if the datatype is a form of time
	 * 
	 * @param dataType
	 * @return true if Date, Time or Timestamp
	 */
	public static boolean isTimeType(DataType dataType)
	{
		switch (dataType) {
		case DATE:
		case TIME:
		case TIMESTAMP:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Maps a DataType to the easier TimeFormat counterpart
	 */
	public static TimeFormat toTimeFormat(DataType dataType)
	{
		switch (dataType) {
		case DATE:
			return TimeFormat.date;
		case TIME:
			return TimeFormat.time;
		case TIMESTAMP:
			return TimeFormat.timestamp;
		default:
			// Any non-time type maps to CYCLIC_PERIOD.
			return TimeFormat.CYCLIC_PERIOD;
		}
	}
	
	/**
	 * Converts an JSONArray to an String[], converting numeric entries to their string form
	 * 
	 * @param jsonValuesArray
	 * @return a String[] of values
	 */
	static public String[] jsonArrayToStringValuesArray(JSONArray jsonValuesArray)
	{
		if (null == jsonValuesArray) {
			return new String[0];
		}

		String[] stringValuesArray = new String[jsonValuesArray.size()];

		for (int i = 0; i < jsonValuesArray.size(); i++) {
			try {
				// Strings are kept as they are and null entries stay null. A number becomes its
				// toString form, e.g. 5 gives "5". Any other type throws ClassCastException from
				// the Number cast.
				stringValuesArray[i] = (String) jsonValuesArray.get(i);
			} catch (java.lang.ClassCastException jlc) // Serializer/deserilizer may make it a number
			{
				stringValuesArray[i] = ((Number) jsonValuesArray.get(i)).toString();
			}
		}

		return stringValuesArray;
	}

	/**
	 * Converts an JSONArray to an Integer[] taking into account there may be blanks and should be set to zero
	 * 
	 * @param jsonValuesArray
	 * @return an Integer[]
	 */
	static public Integer[] jsonArrayToIntegerValuesArray(JSONArray jsonValuesArray)
	{
		Integer[] integerValuesArray = new Integer[jsonValuesArray.size()];

		for (int i = 0; i < jsonValuesArray.size(); i++) {
			Object object = jsonValuesArray.get(i);

			// Null entries become 0, and fractional numbers are truncated, e.g. 2.7 gives 2.
			Integer integerValue = 0;
			if (null != object) {
				integerValue = ((Number) object).intValue();
			}

			integerValuesArray[i] = integerValue;
		}

		return integerValuesArray;
	}

	/**
	 * Converts an JSONArray to an Double[] taking into account there may be blanks and should be set to NaN,
	 * or kept as null when keepNULL is set
	 * 
	 * @param jsonValuesArray
	 * @param keepNULL
	 * @return a Double[] of values
	 */
	static public Double[] jsonArrayToDoubleValuesArray(JSONArray jsonValuesArray, boolean keepNULL)
	{
		if (null == jsonValuesArray) {
			return new Double[0];
		}

		Double[] doubleValuesArray = new Double[jsonValuesArray.size()];

		for (int i = 0; i < jsonValuesArray.size(); i++) {
			Object object = jsonValuesArray.get(i);

			// NaN stays for null entries unless keepNULL is set, and for entries that are neither
			// numbers nor an infinity string.
			Double doubleValue = Double.NaN;
			if (null != object) {
				// Checking toString matches infinity whether it arrives as a string or as a
				// Double.
				if (object.toString().equals("Infinity")) {
					doubleValue = Double.POSITIVE_INFINITY;
				} else if (object.toString().equals("-Infinity")) {
					doubleValue = Double.NEGATIVE_INFINITY;
				} else if (object instanceof Number) {
					Number num = (Number) object;
					if (null != num) {
						doubleValue = num.doubleValue();
					}
				}
			} else if (keepNULL) {
				doubleValue = null;
			}

			doubleValuesArray[i] = doubleValue;
		}

		return doubleValuesArray;
	}

	/**
	 * Converts an JSONArray to an Double[] taking into account there may be blanks and should be set to NaN
	 * 
	 * @param jsonValuesArray
	 * @return a Double[] of values
	 */
	static public Double[] jsonArrayToDoubleValuesArray(JSONArray jsonValuesArray)
	{
		return jsonArrayToDoubleValuesArray(jsonValuesArray, false);
	}

	static public Boolean[] jsonArrayToBooleanValuesArray(JSONArray jsonValuesArray)
	{
		Boolean[] booleanValuesArray = new Boolean[jsonValuesArray.size()];

		for (int i = 0; i < jsonValuesArray.size(); i++) {
			try {
				// Entries that are null or not Boolean stay null.
				booleanValuesArray[i] = (Boolean) jsonValuesArray.get(i);
			} catch (java.lang.ClassCastException jlc) {
			} // non-boolean entries are left null
		}

		return booleanValuesArray;
	}

	static public JSONArray stringArrayToJSONArray(String[] strArray)
	{
		JSONArray jsonA = new JSONArray();
		if (strArray != null) {
			for (String str : strArray) {
				jsonA.add(str);
			}
		}
		return jsonA;
	}

	static public JSONArray intArrayToJSONArray(Integer[] intArray)
	{
		JSONArray jsonA = new JSONArray();
		if (intArray != null) {
			// Unboxing to int means a null element throws NullPointerException.
			for (int intValue : intArray) {
				jsonA.add(intValue);
			}
		}
		return jsonA;
	}

	static public JSONArray doubleArrayToJSONArray(Double[] doubleArray)
	{
		JSONArray jsonA = new JSONArray();
		if (doubleArray != null) {
			// Unboxing to double means a null element throws NullPointerException.
			for (double doubleValue : doubleArray) {
				jsonA.add(doubleValue);
			}
		}
		return jsonA;
	}
}
