/*
 * Static helpers shared by the SDP computations. They validate strings and statistic containers,
 * compute a one-sample chi-square test and an effect size built on it, and parse field lists and
 * field pairs out of framework parameters. They also merge partial bivariate results into one.
 * Several helpers serialize ACSerializable objects to bytes, either plainly for shared data or
 * zipped into one opaque field per record, and readZipObject undoes what
 * ZipRecordIterator.buildValue writes. The rest build output data models and check detection and
 * summary results, which relies on each result list being parallel to its index list. The class
 * holds no fields.
 */
package com.qualara.ac.sdp.base;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.acbase.tuple.Tuple3;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.descriptives.base.IndexPair;
import com.qualara.ac.descriptives.base.MatrixType;
import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.UniqueNameGenerator;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.sdp.computation.BivariateComputationRedResult;
import com.qualara.ac.sdp.datadetection.DataDetectionResult;
import com.qualara.ac.sdp.datasummary.BasicUniStats;
import com.qualara.ac.sdp.datasummary.DataSummaryResult;
import com.qualara.ac.sdp.i18n.Messages;
import com.qualara.ac.sdp.settings.DataSummarySettings;
import com.qualara.ac.sdp.settings.SDPSettings;
import com.qualara.ac.sdp.stat.SDPBivStat;
import com.qualara.ac.sdp.stat.core.CatUniStat;
import com.qualara.ac.sdp.stat.test.ChiSquareTest;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.CustomRecordChannel;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.KeyedRecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.DistributionFunctions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

public class SDPUtils {

	public String copyright() {
		return "Copyright Example Vendor 2011";
	}
	/**
	 * To check if a String is valid
	 * @param str: input string
	 * @return (true: str is a valid string) (false: str is invalid)
	 */
	public static boolean isValidString(String str) {
		// Null and empty strings are invalid, while a whitespace-only string such as " " counts as
		// valid.
		return (str != null && !str.isEmpty() && str != "");
	}
	/**
	 * To remove the empty string from a list of string
	 * @param strList
	 */
	public static void removeEmptyString(List<String> strList) {
		// Removal goes through the iterator so the list can change during the walk without a
		// ConcurrentModificationException; null entries are removed as well.
		Iterator<String> it = strList.iterator();
		while(it.hasNext()) {
			String str = it.next();
			if (str == null || str.isEmpty() || str == "")
				it.remove();
		}
	}
	/**
	 * To check whether a SDPMatrix has true value
	 * @param flagMatrix: input SDPMatrix of boolean values
	 * @return (true: has true values in the SDPMatrix) (false: no true values in the SDPMatrix)
	 */
	public static boolean hasTrueValue(SDPMatrix<Boolean> flagMatrix) {
		// A null matrix counts as having no true value, and null cells are skipped rather than
		// unboxed; the scan stops at the first true cell.
		boolean result = false;
		if ( flagMatrix == null )
			return result;
		// go through the list to search for true values
		for(Tuple3<Integer, Integer, Boolean> tup3 : flagMatrix) {
			if (tup3.third != null && tup3.third == true) {
				result = true;
				break;
			}
		}
		return result;
	}
	/**
	 * To check whether a list of Boolean objects has true value
	 * @param list: input list of Boolean objects
	 * @return (true: has true values in the list) (false: no true values in the list)
	 */
	public static boolean hasTrueValue(List<Boolean> list) {
		// A null list gives false, and the scan stops at the first true element.
		boolean result = false;
		if ( list == null )
			return result;
		// go through the list to search for true values
		for(Boolean b : list) {
			if (b) {
				result = true;
				break;
			}
		}
		return result;
	}
	/**
	 *  To check if the VarList has structured data (list/mapped)
	 * @param varList
	 * @return (true: has structured data) (false: no structured data)
	 */
	public static boolean hasStructuredData(VarList varList) {
		// Only isList is checked; the first list variable returns true, and an empty VarList gives
		// false.
		int numOfFields = varList.size();
		for (int i = 0 ; i < numOfFields; i++) {
			Variable var = varList.getVar(i);
			if (var.isList())
				return true;
		}
		return false;
	}
	/**
	 * Compute ChiSquareTest for one sample
	 * @param distributions: input
	 * @param totalWeight: total weight value
	 * @return one sample chi-square test result
	 */
	public static ChiSquareTest getOneSampleChiSquareTest(List<Double> distributions, double totalWeight) {
		// Stays null with fewer than two categories or no positive weight, because there would be
		// no degrees of freedom or no expected count.
		ChiSquareTest chiTest = null;
		int size = distributions.size();
		if (size > 1 && totalWeight > 0) {
			// Each category is expected to hold totalWeight/size, and scaling the summed squared
			// deviations by size/totalWeight divides them by that expected count. Example: counts
			// 30 and 10 with weight 40 expect 20 each, sum to 100+100=200, and 200*2/40 gives 10
			// with 1 degree of freedom.
			double chiValue = 0;
			for (double dist : distributions)
				chiValue += Math.pow(dist - totalWeight/size, 2);
			chiValue = chiValue * size / totalWeight;
			double freedom = size - 1;
			// The p-value stays missing when the chi-square CDF cannot be evaluated; otherwise it
			// is the upper tail, 1 - cdf.
			double pval = MissingValue.getMissing();
			double cdf = DistributionFunctions.cdfChi(chiValue, freedom);
			if (!MissingValue.isMissing(cdf))
				pval = 1 - cdf;
			chiTest = new ChiSquareTest(chiValue, freedom, pval);
		}
		return chiTest;
	}
	/**
	 * Compute the absolute coefficient of variation
	 * @param variance
	 * @param mean
	 * @return coefficient of variation
	 */
	public static double getAbsoluteCoefVariation(double variance, double mean) 
	{
		// Missing when either input is missing or the mean is zero; the absolute value keeps
		// negative means positive, so variance 4 and mean -2 give 1.
		double result = MissingValue.getMissing();
		if (!MissingValue.isMissing(variance) && !MissingValue.isMissing(mean)) 
		{
			if (mean != 0)
				result = Math.abs(Math.sqrt(variance) / mean);
		}
		return result;
	}
	/**
	 * Compute the effect size
	 * @param uniStat
	 * @param totalWeight: total weight value
	 * @return the effect size value
	 */
	public static double getEffectSize(CatUniStat uniStat, double totalWeight)
	{
		double result = MissingValue.getMissing();
		// Category weights are collected in category order so that the one-sample chi-square can
		// be reused on them.
		List<Double> distribution = new ArrayList<Double>();
		for (int i=0; i<uniStat.getNumOfCats(); i++)
			distribution.add(uniStat.get(i));
		ChiSquareTest chiTest = getOneSampleChiSquareTest(distribution, totalWeight);
		// The result is sqrt(chi / df / totalWeight): chi 10, df 1 and weight 40 give sqrt(0.25) =
		// 0.5. It stays missing when the test cannot be formed.
		if (chiTest != null && totalWeight > 0)
			result = Math.sqrt(chiTest.getChiValue() / chiTest.getFreedom() / totalWeight); 
		return result;
	}
	
	/**
	 * Sort the tuple2 list by the second value in tuple2
	 * @param fieldCorrStat
	 * @return
	 */
	public static List<Tuple2<String, Double>> sort(List<Tuple2<String, Double>> fieldCorrStat)
	{
		// Sorts the caller's list in place, ascending by the second element, and returns that same
		// list; Double.compare places NaN after every number.
		Collections.sort(fieldCorrStat, new Comparator<Tuple2<String, Double>>(){
			@Override
			public int compare(Tuple2<String, Double> o1, Tuple2<String, Double> o2)
			{
				return Double.compare(o1.second, o2.second);
			}
		});
		return fieldCorrStat;
	}
	
	/**
	 * Sort the tuple3 list by the third value in tuple3
	 * @param fieldCorrStat
	 * @return
	 */
	public static List<Tuple3<String, String, Double>> sort3(List<Tuple3<String, String, Double>> fieldCorrStat)
	{
		// Sorts in place, ascending by the third element, and returns the argument itself.
		Collections.sort(fieldCorrStat, new Comparator<Tuple3<String, String, Double>>(){
			@Override
			public int compare(Tuple3<String, String, Double> o1, Tuple3<String, String, Double> o2)
			{
				return Double.compare(o1.third, o2.third);
			}
		});
		return fieldCorrStat;
	}
	/**
	 * convert to Numerical double value
	 * @param s
	 * @return
	 */
	public static double convertToDouble(String s) {
		// Any string that fails the character filter, or that Double.parseDouble rejects, yields
		// missing; no exception escapes.
		double value = MissingValue.getMissing();
		// omit the exception here, return Missing 
		boolean isNumeric = true;
		// A cheap pre-filter allows only digits, '.', 'e', 'E', signs, commas, spaces and tabs, so
		// text such as "abc" or "NaN" returns missing without a parse attempt.
		for( int i = 0, len = s.length() ; i < len ; i++) {
			// May have a character in a numerically convertible string
			// E (exponent) or - (negative) or + (positive)
			char c = s.charAt( i);
			if ( (c != '.') && (c !='e') && (c != 'E') && (c != '-') && (c != '+') &&  (c != ',') 
					&&  (c != ' ') &&  (c != '\t') && ( c > '9' || c < '0' )) {
				isNumeric = false;
				break;
			}
		}
		if (isNumeric) {
			try {
				// Some strings pass the filter but are rejected by parseDouble, such as "1,5" or
				// "--1", and they stay missing through the empty catch. Surrounding blanks are
				// trimmed, so " 3.5 " gives 3.5.
				value = Double.parseDouble(s);
			} catch (Exception e) {}
		}
		return value;
	}

	/**
	 * Check if the statistics list is valid or not
	 * @param statList: input list of statistics
	 * @param expectSize: expect size for the statistics
	 * @return (true: valid) (false: invalid)
	 */
	public static boolean isValidStatistics(List<?> statList, int expectSize) {
		// A null list is valid only when expectSize is 0. A non-null list must have exactly
		// expectSize elements and no null element, so [a, null] with expectSize 2 is invalid.
		boolean result = true;
		if (statList != null) {
			if (statList.size() == expectSize) {
				for (Object obj : statList) {
					if (obj == null) {
						result = false;
						break;
					}
				}
			}
			else 
				result = false;
		}
		else {
			if (expectSize != 0)
				result = false;
		}
		return result;
	}
	/**
	 * Check if the statistics matrix is valid or not
	 * @param statMatrix: input symmetric matrix of statistics
	 * @param flagMatrix: input symmetric matrix of boolean flag
	 * @return (true: valid) (false: invalid)
	 */
	public static boolean isValidStatistics(SDPSymMatrix<?> statMatrix, SDPSymMatrix<Boolean> flagMatrix) {
		// Only cells flagged true must hold a statistic, and unflagged cells may be null. A null
		// statMatrix is valid only when no cell is flagged, and the dimensions must agree.
		boolean result = true;
		if (statMatrix != null) {
			if (statMatrix.getDim() == flagMatrix.getDim()) {
				for (Tuple3<Integer, Integer, Boolean> tup3 : flagMatrix) {
					if (tup3.third != null && tup3.third == true) {
						if (statMatrix.get(tup3.first, tup3.second) == null) {
							result = false;
							break;
						}	
					}
				}
			}
			else 
				result = false;
		}
		else {
			if (hasTrueValue(flagMatrix))
				result = false;
		}
		return result;
	}
	/**
	 * Check if the statistics matrix is valid or not
	 * @param statMatrix: input rectangular matrix of statistics
	 * @param flagMatrix: input rectangular matrix of boolean flag
	 * @return (true: valid) (false: invalid)
	 */
	public static boolean isValidStatistics(SDPRectMatrix<?> statMatrix, SDPRectMatrix<Boolean> flagMatrix) {
		// The rule is the same as the symmetric version, except that both the row and the column
		// counts must match.
		boolean result = true;
		if (statMatrix != null) {
			if (statMatrix.getNumRows() == flagMatrix.getNumRows() &&
					statMatrix.getNumCols() == flagMatrix.getNumCols()) {
				for (Tuple3<Integer, Integer, Boolean> tup3 : flagMatrix) {
					if (tup3.third != null && tup3.third == true) {
						if (statMatrix.get(tup3.first, tup3.second) == null) {
							result = false;
							break;
						}	
					}
				}
			}
			else 
				result = false;
		}
		else {
			if (hasTrueValue(flagMatrix))
				result = false;
		}
		return result;
	}
	/**
	 * To parse double value from a given DataVal
	 * @param dataVal
	 * @return Double
	 */
	public static double parseNumericValue(DataVal dataVal) {
		// Null inputs or null values give missing. DATE, TIME and TIMESTAMP values are read
		// through RealVal as their stored real value, strings go through convertToDouble, and any
		// other type throws INTERNAL_ERROR.
		double result = MissingValue.getMissing();

		if (dataVal != null && !dataVal.isNull()) {
			DataVal.DataType type = dataVal.getDataType();

			if (type == DataVal.DataType.INT)
				result = ((IntVal)dataVal).getVal();
			else if (type == DataVal.DataType.REAL ||
					(type == DataVal.DataType.DATE ||
							type == DataVal.DataType.TIME ||
							type == DataVal.DataType.TIMESTAMP))
				result = ((RealVal)dataVal).getVal();
			else if (type == DataVal.DataType.STRING) 
				result = convertToDouble(((StringVal)dataVal).getVal());
			else
				throw new ACException("Invalid storage of Data Value", ACMessages.INTERNAL_ERROR);
		}
		return result;
	}
	public static boolean contains(List<Tuple2<String, String>> list, Tuple2<String, String> object){
		// The match ignores order: (a, b) is found whether the list holds (a, b) or (b, a).
		boolean result = false;
		for(Tuple2<String, String> tup2 : list) {
			if((tup2.first.equals(object.first) && tup2.second.equals(object.second)) ||
			   (tup2.first.equals(object.second) && tup2.second.equals(object.first))){
				result = true;
				break;
			}
		}
		return result;
	}
	/**
	 * Get the field index from VariableList by given FieldName
	 * @param fieldName
	 * @param varList
	 * @return Integer
	 */
	public static Integer getFieldIndex(String fieldName, VarList varList) {
		// Never returns a negative index, because a name absent from the VarList throws
		// METADATA_VAR_IS_MISSING with the name as its argument.
		int index = varList.indexOf(fieldName);
		if (index < 0)
			throw new ACException(ACMessages.METADATA_VAR_IS_MISSING,
					new Object[] { fieldName });
		return index;
	}
	/**
	 * Get the parent field of mapped field from the subField name
	 * @param fieldName
	 * @return parent field name
	 */
	public static String getParentField(String fieldName) {
		// Drops the first character and everything from the last underscore on, so "#age_3" gives
		// "age" and "#my_var_10" gives "my_var". The scan stops at index 2, so with no underscore
		// past the first two characters the result is an empty string.
		String subStr = "";
		int lastIndex = -1;
		for(int i = fieldName.length() - 1; i >= 2; --i) {
			if(fieldName.charAt(i) == '_') {
				lastIndex = i;
				break;
			}
		}
		if(lastIndex != -1)
			subStr = fieldName.substring(1,lastIndex);
		return subStr;
	}
	/**
	 * Get the index of subField from subField name
	 * @param field
	 * @return
	 */
	public static int getIndexOfSubField(String field) {
		// Parses the text after the last underscore, so "#age_3" gives 3. With no underscore past
		// index 1, lastIndex stays -1 and the whole name is parsed, which throws
		// NumberFormatException for a non-numeric name, as a non-numeric suffix does.
		int index = -1;
		int lastIndex = -1;
		for(int i = field.length() - 1; i >= 2; --i) {
			if(field.charAt(i) == '_') {
				lastIndex = i;
				break;
			}
		}
		index = Integer.valueOf(field.substring(lastIndex+1, field.length()));
		return index;
	}
	/**
	 * parse the mapping from each target field to its input fields from the given parameters and varList
	 * @param params
	 * @param varList
	 * @return Map<String, List<String>>
	 */
	public static Map<String, List<String>> parseInputForTargetList( Parameters params, VarList varList)
	{
		// Returns null rather than an empty map when the parameter is absent or no entry names a
		// usable target.
		Map<String, List<String>> inputForTargetList = null;
		int tIndex =-1;
		Parameter inputFieldsParam = params.getParameter("inputFieldListForTarget");
		// The parameter is optional; not given, no target has inputs of its own.
		if (inputFieldsParam == null || inputFieldsParam.getValue() == null)
			return null;
		ListParamValue inputFieldsList = (ListParamValue) inputFieldsParam.getValue();
		Iterator<ParamValue> iter = inputFieldsList.iterator();
		StructParamValue fieldsForTarget = null;
		StringParamValue targetNameParam = null;
		String targetName = null;
		while(iter.hasNext()){
			fieldsForTarget = (StructParamValue) iter.next();
			// Each list element is a struct with a "targetName" string and an "inputFieldList"
			// list; an empty target name skips its entry.
			targetNameParam = (StringParamValue) fieldsForTarget.get("targetName").getValue();
			targetName = targetNameParam.getValue();
			if (isValidString(targetName))
			{
				// getFieldIndex throws for names not in varList, so an unknown target or input
				// aborts the whole parse instead of being skipped.
				tIndex = getFieldIndex(targetName, varList);
				if (tIndex != -1) 
				{
					ListParamValue inputs = (ListParamValue) (fieldsForTarget.get("inputFieldList")).getValue();
					Iterator<ParamValue> inputFieldsIter = inputs.iterator();
					List<String> inputsList = new ArrayList<String>();
					String field = null;
					while (inputFieldsIter.hasNext())
					{
						ParamValue fieldName = inputFieldsIter.next();
						// stop at the first entry without a value
						if (fieldName.getRawValue() == null)
							break;
						field = fieldName.getRawValue().toString();
						if (isValidString(field))
						{
							// parse for invalid results
							if(field.equals(targetName))
								throw new ACException(ACMessages.METADATA_VAR_WRONG_ROLE,
										new Object[] { field } );
							int fIndex = getFieldIndex(field, varList);
							if (fIndex != -1)
							{
								// Duplicate inputs are dropped, and the first-seen order is kept.
								boolean contains = inputsList.contains(field);
								if(!contains){
									inputsList.add(field);
								}
							}
						}
					}
					if (inputForTargetList == null)
						inputForTargetList = new HashMap<String, List<String>>();
					// A target listed twice keeps only its last input list, since put replaces the
					// earlier one.
					inputForTargetList.put(targetName, inputsList);
				}
			}
		}
		return inputForTargetList;
	}	

	/**
	 * To parse field pair map from given parameters
	 * @param parameters
	 * @param paramName
	 * @return List<Tuple2<String, String>>
	 */
	public static List<Tuple2<String, String>> parseFieldPairList(Parameters parameters, String paramName) {
		// Always returns a list, possibly empty, and never null.
		List<Tuple2<String, String>> fieldPairList = new ArrayList<Tuple2<String, String>>();
		Parameter param = parameters.getParameter(paramName);
		// An optional pair list that was not given has no value: no pairs.
		if (param == null || param.getValue() == null)
			return fieldPairList;
		ListParamValue listValues = (ListParamValue) param.getValue();

		for (ParamValue paramValue : listValues) {
			StructParamValue structValue = (StructParamValue) paramValue;
			// Each struct holds the two field names under the keys "0" and "1".
			Parameter firstVarParam = structValue.get("0");
			String firstVarName = ((StringParamValue) firstVarParam.getValue()).getValue();
			Parameter secondVarParam = structValue.get("1");
			String secondVarName = ((StringParamValue) secondVarParam.getValue()).getValue();
			// Pairs with an empty name, or a field paired with itself, are dropped without any
			// message.
			if (firstVarName != null && !firstVarName.isEmpty() && secondVarName != null && !secondVarName.isEmpty() 
					&& !firstVarName.equals(secondVarName)) {
				Tuple2<String, String> pair1 = new Tuple2<String, String>(firstVarName,secondVarName);
				Tuple2<String, String> pair2 = new Tuple2<String, String>(secondVarName,firstVarName);
				// contains matches either order, so (a, b) followed by (b, a) keeps only the first
				// and sends one DUPLICATE_FIELD_PAIRS warning.
				if(!contains(fieldPairList,pair1) && !contains(fieldPairList,pair2))
					fieldPairList.add(pair1);
				else//duplicated field pairs
					SDPMessageService.getIntance().sendWarningMessage(Messages.DUPLICATE_FIELD_PAIRS);
			}
		}
		
		return fieldPairList;
	}
	
	/**
	 * This will create a container list
	 * 
	 * @param containerList
	 * @param channelName
	 * @return
	 */
	public static ContainerChannel createContainerChannel(
			List<ReadableContainer> containerList, final String channelName) 
	{
		// The iterator is created once, here, and shared by every ContainerIterator the channel
		// hands out. The containers can therefore be walked only once in total, and a second
		// getContainerIterator call continues where the first stopped.
		final Iterator<ReadableContainer> itc = containerList.iterator();
		return new ContainerChannel()
		{
			@Override
			public ContainerIterator getContainerIterator()
			{
				return new ContainerIterator()
				{
					public float getProgress()
					{
						// Progress is reported as complete from the start.
						return 1.0f;
					}

					@Override
					public ReadableContainer next()
					{
						return itc.next();
					}

					@Override
					public boolean hasNext()
					{
						return itc.hasNext();
					}
				};
			}

			public String getName()
			{
				return channelName;
			}
		};
	}
	
	public static ACSerializable readObject(Class<? extends ACSerializable> theClass, DataInput di)
	{
		ACSerializable result = null;
		try {
			// Requires an accessible no-argument constructor. Instantiation, access and I/O
			// failures are each rethrown as SERIALIZATION_ERROR with the cause attached.
			result = theClass.newInstance();
			result.readObject(di);
		} catch (IOException e) {
			throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
		} catch (InstantiationException e) {
			throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
		} catch (IllegalAccessException e) {
			throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
		}
		return result;
	}
	
	public static <T extends ACSerializable> T readZipObject(Class<T> theClass, Record record)
	{
		T result = null;
		//Normally we have only one element in the record for this case.
		DataVal val = record.getField(0);
		// Expects the opaque field written by ZipRecordIterator.buildValue: a zip stream whose
		// first entry holds the serialized object.
		if (DataVal.DataType.OPAQUE == val.getDataType())
		{
			ByteBuffer byteBuff = ((OpaqueVal)val).getVal();
			ByteArrayInputStream inStream = new ByteArrayInputStream(byteBuff.array());
			ZipInputStream zis = new ZipInputStream(inStream);
			try {
				// Positions the stream at the first entry's data, and the entry name is not
				// checked.
				zis.getNextEntry();
			} catch (IOException e) {
				throw new ACException(ACMessages.SERIALIZATION_ERROR);
			}
			DataInput input = new DataInputStream(zis);
			// readObject creates and fills a new instance from the unzipped bytes, and the cast
			// only checks the returned type.
			result = theClass.cast(readObject(theClass, input));
		}
		else
		{
			// A field of any other type is rejected as a serialization error.
			throw new ACException(ACMessages.SERIALIZATION_ERROR);
		}
		return result;
	}
	
	public static ACSerializable getKeyedResult(Map<String, ACSerializable> map) {
		ACSerializable result = null;
		// Returns the value only when the map has exactly one entry; an empty or larger map gives
		// null.
		if (map.size() == 1) {
			for (Map.Entry<String, ACSerializable> entry : map.entrySet())
				result = entry.getValue();
		}
		return result;
	}

	public static CustomRecordChannel generateZipCustomRecordChannel(final String channelName, 
			final Map<String, ACSerializable> vals)
	{	
		// A ZipRecordIterator built over such a channel emits one zipped record per map entry, and
		// readZipObject decodes such a record.
		return new ZipRecordChannel(channelName, vals);
	}
	public static DataInput prepareSharedData(ACSerializable object) {
		// Serializes the whole object into memory, then returns a DataInput over those bytes for a
		// reader's readObject; a null object gives null.
		DataInput result = null;
		if(object != null)
		{
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutput dataOutput = new DataOutputStream(os);
			try {
				object.writeObject(dataOutput);
			} catch (IOException e) {
				throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
			}
			InputStream is = new ByteArrayInputStream(os.toByteArray());
			result = new DataInputStream(is);
		}
		return result;
	}

	public static <T extends SDPBivStat> void mergeSymMatrix(SDPSymMatrix<T> desMatrix, SDPSymMatrix<T> srcMatrix)
	{
		// Merges src into des in place, and a null destination does nothing. Null cells in des are
		// skipped, while src cells are passed to merge as found, possibly null. A matrix that is
		// neither dense nor sparse is left unchanged.
		if (desMatrix == null)
			return;
		if ((desMatrix.getMatrixType() == MatrixType.DENSE)) 
		{
			// Only the strict lower triangle (j < i) is visited, so diagonal cells are not merged.
			int dim = desMatrix.getDim();
			for (int i = 0; i < dim; i++) 
			{
				for (int j = 0; j < i; j++) 
				{
					T bivStat = desMatrix.get(i, j);
					if (null != bivStat)
						bivStat.merge(srcMatrix.get(i, j));
				}
			}
		} 
		else if ((desMatrix.getMatrixType() == MatrixType.SPARSE))
		{
			// A sparse matrix merges only its stored entries, each looked up in src by the same
			// row and column.
			SDPSparseSymMatrix<T> sparseMatrix = (SDPSparseSymMatrix<T>) desMatrix;
			for(Map.Entry<IndexPair, T> entry : sparseMatrix.getContainer().entrySet())
			{
				entry.getValue().merge(srcMatrix.get(entry.getKey().getRowIdx(), entry.getKey().getColIdx()));
			}
		}	
	}
	
	public static <T extends SDPBivStat> void mergeRectMatrix(SDPRectMatrix<T> desMatrix, SDPRectMatrix<T> srcMatrix)
	{
		// The merge works like mergeSymMatrix, except that a dense rectangular matrix has every
		// cell visited, row by row.
		if (desMatrix == null)
			return;
		if ((desMatrix.getMatrixType() == MatrixType.DENSE)) 
		{
			int numRows = desMatrix.getNumRows();
			int numCols = desMatrix.getNumCols();
			for (int i = 0; i < numRows; i++) 
			{
				for (int j = 0; j < numCols; j++) 
				{
					T bivStat = desMatrix.get(i, j);
					if (null != bivStat)
						bivStat.merge(srcMatrix.get(i, j));
				}
			}
		} 
		else if ((desMatrix.getMatrixType() == MatrixType.SPARSE))
		{
			SDPSparseRectMatrix<T> sparseMatrix = (SDPSparseRectMatrix<T>) desMatrix;
			for(Map.Entry<IndexPair, T> entry : sparseMatrix.getContainer().entrySet())
			{
				entry.getValue().merge(srcMatrix.get(entry.getKey().getRowIdx(), entry.getKey().getColIdx()));
			}
		}	
	}
	
	public static <T extends SDPBivStat> void mergeBivStatNestList(List<List<T>> desList, List<List<T>> srcList)
	{
		// Either list being null does nothing, and different outer sizes throw INTERNAL_ERROR.
		// Inner lengths come from des, so each src sublist must be at least as long.
		if (desList == null || srcList == null)
			return;
		if (desList.size() != srcList.size())
			throw new ACException(ACMessages.INTERNAL_ERROR);
		for (int i = 0; i < desList.size(); i++) {
			List<T> subList = desList.get(i);
			// A null destination sublist is skipped together with all of its positions.
			if (subList != null)
			{
				for (int j = 0; j < subList.size(); j++)
				{
					T bivStat = subList.get(j);
					if (null != bivStat)				
						bivStat.merge(srcList.get(i).get(j));
				}
			}
		}
	}
	
	public static void addToMap(Map<String, ACSerializable> map, String key, ACSerializable value)
	{
		// The new value is already stored when the duplicate is detected, so the map holds it even
		// though INTERNAL_ERROR is thrown.
		ACSerializable prevValue = map.put(key, value);
		if (prevValue != null)
			throw new ACException(ACMessages.INTERNAL_ERROR, "Duplicated key is found");
	}
	
	public static BivariateComputationRedResult mergeFinalResult(BivariateComputationRedResult finalResult, BivariateComputationRedResult result)
	{
		// The first call, with a null accumulator, adopts result itself, so later merges mutate
		// that object. After that, the three matrices and four nested lists are merged into it in
		// place.
		if (finalResult == null)
			finalResult = result;
		else
		{
			SDPUtils.mergeSymMatrix(finalResult.getScaBivStatMatrix(), result.getScaBivStatMatrix());
			SDPUtils.mergeRectMatrix(finalResult.getScaByCatBivStatMatrix(), result.getScaByCatBivStatMatrix());
			SDPUtils.mergeSymMatrix(finalResult.getCatBivStatMatrix(), result.getCatBivStatMatrix());
			SDPUtils.mergeBivStatNestList(finalResult.getScaListByScaBivStatList(), result.getScaListByScaBivStatList());
			SDPUtils.mergeBivStatNestList(finalResult.getScaListByCatBivStatList(), result.getScaListByCatBivStatList());
			SDPUtils.mergeBivStatNestList(finalResult.getCatListByScaBivStatList(), result.getCatListByScaBivStatList());
			SDPUtils.mergeBivStatNestList(finalResult.getCatListByCatBivStatList(), result.getCatListByCatBivStatList());
		}
		return finalResult;
	}
	
	public static int getFieldIndex(SDPSettings settings, String FieldName) {
		// Looks in the input list first and then the target list, and maps the position to the
		// data index held in the parallel index list. Inputs [x, y] with input indices [4, 7] give
		// 7 for y. A name in neither list throws INTERNAL_ERROR.
		List<String> inputFieldsList = settings.getInputFieldList();
		List<String> targetFieldsList = settings.getTargetFieldList();
		int fieldIndex = -1;
		if(inputFieldsList.contains(FieldName)) {
			int fIndex = inputFieldsList.indexOf(FieldName);
			fieldIndex = settings.getInputIndexList().get(fIndex);
		}
		else if(targetFieldsList.contains(FieldName)) {
			int fIndex = targetFieldsList.indexOf(FieldName);
			fieldIndex = settings.getTargetIndexList().get(fIndex);
		} 
		else
			throw new ACException(ACMessages.INTERNAL_ERROR);
		return fieldIndex;
	}
	
	public static void updateRedResult(BivariateComputationRedResult red1, BivariateComputationRedResult red2) {
		// Copies each non-null part of red2 into red1 by reference, so the two results then share
		// those objects; null parts of red2 leave red1's values as they were.
		if(red1 == null || red2 == null)
			throw new ACException(ACMessages.INTERNAL_ERROR);
		if (red2.getCatBivStatMatrix() != null)
			red1.setCatBivStatMatrix(red2.getCatBivStatMatrix());
		if (red2.getScaBivStatMatrix() != null)
			red1.setScaBivStatMatrix(red2.getScaBivStatMatrix());
		if (red2.getScaByCatBivStatMatrix() != null)
			red1.setScaByCatBivStatMatrix(red2.getScaByCatBivStatMatrix());
		
		if (red2.getScaListByScaBivStatList() != null)
			red1.setScaListByScaBivStatList(red2.getScaListByScaBivStatList());
		if (red2.getScaListByCatBivStatList() != null)
			red1.setScaListByCatBivStatList(red2.getScaListByCatBivStatList());
		if (red2.getCatListByScaBivStatList() != null)
			red1.setCatListByScaBivStatList(red2.getCatListByScaBivStatList());
		if (red2.getCatListByCatBivStatList() != null)
			red1.setCatListByCatBivStatList(red2.getCatListByCatBivStatList());
		
		if (red2.getMapScaByScaBivStatList() != null)
			red1.setMapScaByScaBivStatList(red2.getMapScaByScaBivStatList());
		if (red2.getMapScaByCatBivStatList() != null)
			red1.setMapScaByCatBivStatList(red2.getMapScaByCatBivStatList());
	}
	
	public static DataModel createMapOutputDataModel(SDPSettings settings, final VarList varList,final DataDetectionResult ddResult, final List<Integer> allFieldIndexList,
			final Map<Integer, List<Integer>> subIndexList) {
		final UniqueNameGenerator nameGenerator = new UniqueNameGenerator();
		// Fields follow the order of allFieldIndexList. A non-list variable is copied as it is,
		// and a list variable contributes one field per sub-index selected in subIndexList, or no
		// field when it has no entry there.
		return new DataModel(){{
			fields = new Fields(){{
				for(int index : allFieldIndexList)// go through all the fields
				{
					Variable var = varList.getVar(index);
					if (var.isList()) // for list
					{ 			
						List<Integer> mapIndexList = ddResult.getMapIndexList();
						List<List<String>> subFieldsPerMap = ddResult.getSubFieldsPerMapField();
						if (subIndexList != null && subIndexList.containsKey(index)) {
							List<Integer> subList = subIndexList.get(index);
							String varName = var.getName();
							// Map fields take their sub-field names from the detection result's
							// list at the map's position, and they are typed continuous integer.
							if (mapIndexList.contains(index)) {
								List<String> subFields = subFieldsPerMap.get(mapIndexList.indexOf(index));
								for (int i = 0; i < subList.size(); i++) {
									int subIndex = subList.get(i);
									String subName = subFields.get(subIndex);
									addField(new Field(nameGenerator.getUniqueName(subName), 
											Measure.CONTINUOUS, Storage.INT, Role.NONE));
								}
							}
							else
							{
								for (int i = 0; i < subList.size(); i++) {
									// Other lists are named "#<name>_<i>", such as "#scores_2",
									// the form getParentField and getIndexOfSubField take apart.
									// Categorical lists become nominal strings, and the rest
									// become continuous reals.
									String subName = "#" + varName + "_" + subList.get(i);
									if (var.isCategorical()) {
										addField(new Field(nameGenerator.getUniqueName(subName), 
												Measure.NOMINAL, Storage.STRING, Role.NONE));
									}
									else {
										addField(new Field(nameGenerator.getUniqueName(subName), 
												Measure.CONTINUOUS, Storage.REAL, Role.NONE));
									}
								}
							}
						}
							
					}
					else
						addField(VarListHelper.createField(var));
				}
				
			}};
		}};
	}
	
	public static DataModel createOutputDataModel(SDPSettings settings,
			 final VarList varList, final DataDetectionResult ddResult, 
			 final List<Integer> allFieldIndexList,final Map<Integer, List<Integer>> subIndexList)
	{
		// For new map fields
		VarList newVarList = new VarList();
		// Applies the same expansion as createMapOutputDataModel, but builds Variables that keep
		// the source variable's role, and then turns the VarList into a model.
		for(int index:allFieldIndexList)// go through all the fields, no order
		{
			Variable var = varList.getVar(index);
				if (var.isList()) // for list
				{ 			
					List<Integer> mapIndexList = ddResult.getMapIndexList();
					List<List<String>> subFieldsPerMap = ddResult.getSubFieldsPerMapField();
					if (subIndexList != null && subIndexList.containsKey(index)) {
						List<Integer> subList = subIndexList.get(index);
						String varName = var.getName();
						// Map sub-fields become continuous integer variables, named as the
						// detection result lists them.
						if (mapIndexList.contains(index)) {
							List<String> subFields = subFieldsPerMap.get(mapIndexList.indexOf(index));
							for (int i = 0; i < subList.size(); i++) {
								int subIndex = subList.get(i);
								String subName = subFields.get(subIndex);
								Variable newVar = new Variable(subName, subName, MeasureLevel.Continuous);
								newVar.setRole(var.getRole());
								newVar.setStorage(VariableStorage.Integer);
								newVarList.addVar(newVar);
							}
						}
						else
						{
							// Non-map list sub-variables inherit the measure level and storage. A
							// categorical one also gets the list's detected encoder, found at the
							// list's position in catListIndexList, so the two detection lists must
							// stay parallel.
							List<Integer> catListIndexList = ddResult.getCatListIndexList();
							List<CategoricalEncoder> encoderList = ddResult.getValuesPerCatList();
							for (int i = 0; i < subList.size(); i++) {
								String subName = "#" + varName + "_" + subList.get(i);
								Variable newVar = new Variable(subName, subName, var.getMeasureLevel());
								newVar.setRole(var.getRole());
								newVar.setStorage(var.getStorage());
								if (var.isCategorical()) {
									int curIndex = catListIndexList.indexOf(index);
									CategoricalEncoder subEncoder = encoderList.get(curIndex);
									newVar.setEncoder(subEncoder);
								}
								newVarList.addVar(newVar);
							}
						}
					}
				}
				else
					newVarList.addVar(var);
		}
		return VarListHelper.createDataModel(newVarList);
	}
	
	/**
	 * Get the index tuple from subField name and subFieldsPerMap encoder 
	 * This function return tuple <I1, I2>, representing the index of subField in the original metadata
	 * I1 is the index of map field in mapFieldIndexList; I2 is the index of subField in subFieldPerMap
	 * If the subField is not in subFieldsPerMap, then return tuple <-1, -1>
	 * @param subField
	 * @param subFieldsPerMap
	 * @return
	 */
	public static Tuple2<Integer, Integer> getIndexOfSubFieldInMap(String subField, List<List<String>> subFieldsPerMap) {
		// Returns the first map whose sub-field list holds the name: with lists [[a, b], [c, d]],
		// "d" gives (1, 1). A new tuple is made on each call.
		Tuple2<Integer, Integer> tup = new Tuple2<Integer, Integer>(-1,-1);
		if(subFieldsPerMap!=null){
			for(int i = 0;i < subFieldsPerMap.size();++i)
			{
				List<String> subFieldsList = subFieldsPerMap.get(i);
				if(subFieldsList.contains(subField)){
					tup.first = i;
					tup.second = subFieldsList.indexOf(subField);
					return tup;
				}
			}
		}
		return tup;
	}
	
	public static CustomRecordChannel createNullCustomRecordChannel(final SDPSettings settings,final VarList varList, final String channelName){
		// The model lists every variable unchanged, and the iterator's hasMore starts false, so
		// the channel yields no records.
		return new CustomRecordChannel() {
			
			@Override
			public DataModel getDataModel() {
				return createMapOutputNullDataModel(settings, varList);
			}
			
			@Override
			public String getName() {
				return channelName;
			}
			
			@Override
			public KeyedRecordIterator getRecordIterator() {
				return new KeyedRecordIterator(){
					private boolean hasMore=false;
					
					@Override
					public boolean hasNext() {
						return hasMore;
					}

					@Override
					public KeyedRecord next() {
						// If next is called anyway, it returns null and hasMore stays false.
						hasMore = false;
						return null;
					}

					@Override
					public float getProgress() {
						return 0;
					}
				};
			}
		};
	}
	
	public static DataModel createMapOutputNullDataModel(final SDPSettings settings,final VarList varList){
		// Produces one field per variable, in varList order, with no list expansion.
		return new DataModel(){{
			fields = new Fields(){{
				for(int index=0; index<varList.size(); ++index){
					Variable var = varList.getVar(index);
					addField(VarListHelper.createField(var));
				}
			}};
		}};
	}
	
	public static void verifyDataDetectionResult(DataSummarySettings dsSettings, VarList varList, DataDetectionResult dtResult) {
		// The detection lists are parallel: position i of maxLenPerConList belongs to
		// scaListIndexList[i], and the categorical and map lists pair up the same way. The first
		// failing field throws with its name.
		List<Integer> scaListIndexList = dtResult.getScaListIndexList();
		List<Integer> catListIndexList = dtResult.getCatListIndexList();
		List<Integer> mapIndexList = dtResult.getMapIndexList();
		List<Integer> maxLenPerConList = dtResult.getMaxLenPerConList();
		List<Integer> maxLenPerCatList = dtResult.getMaxLenPerCatList();
		List<CategoricalEncoder> valuesPerCatList = dtResult.getValuesPerCatList();
		List<List<String>> subFieldsPerMapField = dtResult.getSubFieldsPerMapField();
		String fieldName;
		
		for(int i = 0; i < scaListIndexList.size(); ++i) {
			// A scalar list whose maximum length is 0 fails.
			if(maxLenPerConList.get(i) == 0) {
				int index = scaListIndexList.get(i);
				fieldName = varList.getVar(index).getName();
				throw new ACException(Messages.LIST_LENGTH_NOT_AVAILABLE, new Object[] {fieldName});
			}
		}
		
		for(int i = 0; i < catListIndexList.size(); ++i) {
			int index = catListIndexList.get(i);
			fieldName = varList.getVar(index).getName();
			if(maxLenPerCatList.get(i) == 0)
				throw new ACException(Messages.LIST_LENGTH_NOT_AVAILABLE, new Object[] {fieldName});
			// A categorical list also needs an encoder with at least one category.
			CategoricalEncoder encoder = valuesPerCatList.get(i);
			if(encoder == null || encoder.getNumOfCategories() == 0)
				throw new ACException(Messages.FIELD_VALUE_NOT_AVAILABLE, new Object[] {fieldName});
		}
		
		for(int i = 0; i < mapIndexList.size(); ++i) {
			int index = mapIndexList.get(i);
			fieldName = varList.getVar(index).getName();
			List<String> subFieldsList = subFieldsPerMapField.get(i);
			// A map field must have at least one detected sub-field.
			if(subFieldsList.size() == 0)
				throw new ACException(Messages.SUBFIELD_NOT_AVAILABLE, new Object[] {fieldName});
		}
	}
	
	public static void verifyDataSummaryResult(DataSummarySettings dsSettings, VarList varList, DataSummaryResult dsResult){
		// uniStats is indexed by position in scaIndexList, not by field index, so the two must
		// stay aligned. Only scalar fields that are also inputs are checked.
		List<Integer> scaIndexList = dsSettings.getScaIndexList();
		List<Integer> inputIndexList = dsSettings.getInputIndexList();
		List<BasicUniStats> uniStats = dsResult.getScaUniStatList();
		
		for(int i = 0; i < scaIndexList.size(); ++i) {
			int index = scaIndexList.get(i);
			if(!inputIndexList.contains(index))
				continue;
			BasicUniStats stat = uniStats.get(i);
			String fieldName = varList.getVar(index).getName();
			if(stat == null)
				throw new ACException(Messages.MEAN_OR_STDDEV_MISSING, new Object[] {fieldName});
			double mean = stat.getMean();
			double stdDev = stat.getStdDev();
			// Both the mean and the standard deviation must be present for each checked field.
			if(MissingValue.isMissing(mean) ||
					MissingValue.isMissing(stdDev))
				throw new ACException(Messages.MEAN_OR_STDDEV_MISSING, new Object[] {fieldName});
		}
	}
}
