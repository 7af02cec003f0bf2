/*
 * Turns the aggregation parameters into lookups keyed by field index and builds the output data
 * model, checking both against an input data model. The constructor reads an optional frequency
 * field and the size limits, then walks each entry of the "output" list. For each entry it checks
 * the function, works out the output name and records two parallel tuples. It also groups the
 * aggregation functions by input field and gathers the key, mode and percentile indexes.
 * buildDataModel then adds one output field per recorded tuple, in the same order, so
 * funcIndexList position i describes output field i.
 */
package com.qualara.ac.aggregate.common.settings;

import com.qualara.ac.aggregate.common.AggregationFunction;
import com.qualara.ac.aggregate.common.FunctionType;
import com.qualara.ac.aggregate.i18n.AggregateMessages;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.datamodel.BaseFieldContent;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datamodel.Structure;
import com.qualara.utilities.functional.Tuple3;
import com.qualara.utilities.i18n.LocMsg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("unchecked")
public class AggregateSettings {
	public static final Logger log = LogManager.getLogger(AggregateSettings.class);

	private Field frequencyField = null;
	/**
	 * Stays -1 when there is no frequencyField parameter; hasFequencyField tests frequencyField
	 * rather than this index.
	 */
	private int frequencyFieldIndex = -1;
	/**
	 * One tuple per output entry, holding input name, function and output name; the input name is
	 * null only when the entry gave none, which buildDataModel accepts for COUNT alone.
	 */
	private List<Tuple3<String, FunctionType, String>> funcNameAggrOutNameList = new ArrayList<>();
	/**
	 * Runs parallel to funcNameAggrOutNameList: input field index (null when the entry has no
	 * input or the name is not in the model), function, and centile as a fraction or null.
	 */
	private List<Tuple3<Integer, FunctionType, Double>> funcIndexList = new ArrayList<>();
	/**
	 * The TreeMap makes iteration run in ascending input field index, each with the set of
	 * aggregation functions that field needs.
	 */
	private SortedMap<Integer, EnumSet<AggregationFunction>> fieldsAggrFunctions = new TreeMap<>();
	private List<String> keysList = new ArrayList<>();
	/**
	 * Stays null when there is no "output" parameter; otherwise it holds one index per KEY entry,
	 * in entry order.
	 */
	private int[] keysIndexes = null;
	private int poolSize = 20000;
	private DataModel outputDataModel = null;
	/**
	 * Filled in entry order, one index per MODE entry.
	 */
	private List<Integer> modeFieldIndexes = new ArrayList<>();
	private Integer maxCategories = 250;
	private Long maxListSize = 1000000L;
	/**
	 * One field may hold several fractions, one for each PERCENTILE entry on it.
	 */
	private Map<Integer, List<Double>> percentileByFieldIndex = new HashMap<>();
	private final Parameters params;
	private DataModel inputDataModel;
	/**
	 * Read from the "orderStatisticsNrBins" parameter.
	 */
	private long maximumNumberOfBins = 10000;

	/**
	 * All checks run here, so a bad parameter set fails with ComponentException before any getter
	 * can be used.
	 */
	public AggregateSettings(Parameters params, DataModel dataModel) {
		this.params = params;
		this.inputDataModel = dataModel;
		final Parameter frequencyParam = params.getParameter("frequencyField");
		final List<Integer> keysListIndexes = new ArrayList<>();
		final Fields dmFields = dataModel.getFields();
		if (frequencyParam != null) {
			String freqStr = frequencyParam.getValueAs(StringParamValue.class).getValue();
			// getFieldPos gives null for a name not in the model, which is treated as a bad
			// frequency field name.
			Integer fieldPos = dmFields.getFieldPos(freqStr);
			if (fieldPos == null)
				throw new ComponentException(new LocMsg(AggregateMessages.INVALID_FREQUENCY_FIELD_NAME, freqStr));
			frequencyField = dmFields.getField(freqStr);
			frequencyFieldIndex = fieldPos.intValue();
		}

		Parameter poolSizeParam = params.getParameter("poolSize");
		if (poolSizeParam != null)
			poolSize = poolSizeParam.getValueAs(IntParamValue.class).getValue().intValue();

		Parameter maxCategoriesParam = params.getParameter("maxCategories");
		// The value is applied only when it reads as an int; otherwise the default of 250 stays.
		if (maxCategoriesParam != null)
			if (maxCategoriesParam.getValueAs(IntParamValue.class) != null)
				maxCategories = maxCategoriesParam.getValueAs(IntParamValue.class).getValue()
						.intValue();

		Parameter maxListSizeParam = params.getParameter("maxListSize");
		// Applied only when the value reads as an int, widened to long; otherwise the default of
		// 1000000 stays.
		if (maxListSizeParam != null)
			if (maxListSizeParam.getValueAs(IntParamValue.class) != null)
				maxListSize = maxListSizeParam.getValueAs(IntParamValue.class).getValue().longValue();

		Parameter maximumNumberOfBinsParam = params.getParameter("orderStatisticsNrBins");
		if (maximumNumberOfBinsParam != null)
			// avoid NullPointerException
			if (maximumNumberOfBinsParam.getValueAs(IntParamValue.class) != null)
				maximumNumberOfBins = maximumNumberOfBinsParam.getValueAs(IntParamValue.class)
						.getValue();

		Parameter output = params.getParameter("output");
		if (output != null) {
			// Each element is cast to StructParamValue and read by the keys "input", "function",
			// "outName" and "centile".
			for (ParamValue param : output.getValueAs(ListParamValue.class)) {
				StructParamValue spv = (StructParamValue) param;
				String inputFieldName = null;
				FunctionType aggrFuncType = null;
				String outputFieldName = null;
				Parameter inputFieldNameParam = spv.get("input"), functionParam = spv.get("function"),
						outputFieldNameParam = spv.get("outName");

				String funcNameStr = null;
				// funcNameStr is assigned inside the condition, so when "function" is absent the
				// error message carries null; an unknown name carries the given text.
				if ((functionParam == null)
						|| (null == (aggrFuncType = FunctionType.getFunction(funcNameStr = functionParam
								.getValueAs(StringParamValue.class).getValue()))))
					throw new ComponentException(new LocMsg(AggregateMessages.INVALID_FUNCTION_NAME,
							funcNameStr));

				if (inputFieldNameParam != null)
					inputFieldName = inputFieldNameParam.getValueAs(StringParamValue.class).getValue();

				// The output name is chosen in this order: explicit outName, else "Record_Count"
				// for COUNT, else input name followed by the function's getSufix(), else an error,
				// since a name cannot be built without an input.
				if (outputFieldNameParam != null)
					outputFieldName = outputFieldNameParam.getValueAs(StringParamValue.class)
							.getValue();
				else
					if (aggrFuncType == FunctionType.COUNT)
						outputFieldName = "Record_Count";
					else if (inputFieldName == null)
						throw new ComponentException(new LocMsg(
								AggregateMessages.INVALID_INPUT_FIELD_NAME_FOR_FUNCTION, funcNameStr));
					else
						outputFieldName = inputFieldName + aggrFuncType.getSufix();

				// Null both when no input was given and when the name is not found; here an
				// unknown name is not rejected, but later KEY checks and buildDataModel reject it.
				Integer fieldIndex = (inputFieldName != null) ? dmFields.getFieldPos(inputFieldName)
						: null;

				funcNameAggrOutNameList
						.add(new Tuple3<String, FunctionType, String>(
								inputFieldName, aggrFuncType, outputFieldName));

				// specific attribute to percentile function
				Parameter centileParam = spv.get("centile");
				// The centile is given in percent, so 90 becomes 0.9.
				Double centile = ((centileParam == null) || (centileParam
						.getValueAs(RealParamValue.class) == null)) ? null : centileParam.getValueAs(
						RealParamValue.class).getValue() / 100;

				// Added even when fieldIndex is null, keeping this list the same length and order
				// as funcNameAggrOutNameList.
				funcIndexList.add(new Tuple3<Integer, FunctionType, Double>(fieldIndex,
						aggrFuncType, centile));

				AggregationFunction agFunc = aggrFuncType.getAggregationFunction();
				// Storage checks apply only when the field is known and the function has an
				// AggregationFunction. STRING storage needs a function usable on strings. UNKNOWN
				// storage is always rejected. A non-primitive structure needs a function usable on
				// lists.
				if ((fieldIndex != null) && (agFunc != null)) {
					final Field f = dmFields.getField(fieldIndex.intValue());
					if (((((f.getStorage() == Storage.STRING) && !FunctionType
							.isApplicableToString(aggrFuncType)))
							|| (f.getStorage() == Storage.UNKNOWN) || ((f.getStructure() != Structure.PRIMITIVE) && !FunctionType
								.isApplicableToList(aggrFuncType))))
						throw new ComponentException(new LocMsg(
								AggregateMessages.INVALID_INPUT_STORAGE, f.getName(),
								aggrFuncType.getName()));

					// Entries on the same field merge, so MIN and MAX on field 3 leave 3 mapped to
					// one set holding both.
					EnumSet<AggregationFunction> value = fieldsAggrFunctions.get(fieldIndex);
					if (value != null) {

						value.add(agFunc);
					}
					else {
						value = EnumSet.of(agFunc);
						fieldsAggrFunctions.put(fieldIndex, value);
					}
				}

				if (aggrFuncType == FunctionType.KEY) {
					// The name is added before the null check, but a null index throws, so a
					// constructed object never holds a key without an index.
					keysList.add(inputFieldName);
					if (fieldIndex == null)
						throw new ComponentException(new LocMsg(
								AggregateMessages.INVALID_INPUT_FIELD_NAME, inputFieldName));
					keysListIndexes.add(fieldIndex);
				}

				if (aggrFuncType == FunctionType.MODE)
					modeFieldIndexes.add(fieldIndex);

				// Centile is optional for other functions but required for PERCENTILE.
				if (aggrFuncType == FunctionType.PERCENTILE) {
					// need to validate that the Centile parameter exists and
					// if not you need to throw an exception
					if ((centileParam == null)
							|| (centileParam.getValueAs(RealParamValue.class) == null))
						throw new ComponentException(new LocMsg(
								AggregateMessages.MUST_SPECIFY_CENTILE_PARAMETER, inputFieldName));

					// percentile is specified for this field
					// you may have more than one percentile calculated for
					// this field
					if (percentileByFieldIndex.get(fieldIndex) == null)
						percentileByFieldIndex.put(fieldIndex, new ArrayList<Double>());
					// Two entries at 25 and 75 on one field leave that field with [0.25, 0.75].
					percentileByFieldIndex.get(fieldIndex).add(
							centileParam.getValueAs(RealParamValue.class).getValue() / 100);
				}
			}
			// Copies the boxed key indexes into a primitive array, keeping entry order.
			keysIndexes = new int[keysListIndexes.size()];
			for (int i = 0; i < keysIndexes.length; i++)
				keysIndexes[i] = keysListIndexes.get(i);
		}
		// Runs even without an "output" parameter, which gives an output model with no fields.
		buildDataModel(dataModel);
	}

	/**
	 * Builds the output model with anonymous DataModel, Fields and Field subclasses whose
	 * initializer blocks set the protected members. Fields are added in the order of
	 * funcNameAggrOutNameList.
	 */
	private void buildDataModel(final DataModel inputDataModel) {

		outputDataModel = new DataModel() {
			{
				// The output model shares the input model's field formats object.
				fieldFormats = inputDataModel.getFieldFormats();
				fields = new Fields() {
					{
						final Fields inputFields = inputDataModel.getFields();
						for (final Tuple3<String, FunctionType, String> tuple : funcNameAggrOutNameList) {
							final String inputFieldName = tuple._1();
							final FunctionType function = tuple._2();
							// The input field might be in the output if it is
							// "key"
							final Field inputField = (inputFieldName != null) ? inputFields
									.getField(inputFieldName) : null;
							// COUNT with no input or an unknown one becomes a continuous INT
							// field. Any other function here means the input name is missing or
							// unknown, and it throws.
							if ((inputFieldName == null) || (inputField == null)) {
								if (function == FunctionType.COUNT) {
									addField(new Field() {
										{
											name = tuple._3();
											measure = Measure.CONTINUOUS;
											storage = Storage.INT;
											role = Role.INPUT;
										}
									});
									continue;
								}
								throw new ComponentException(new LocMsg(
										AggregateMessages.INVALID_INPUT_FIELD_NAME, inputFieldName));
							}

							// Copied in part or in full below, depending on the function.
							final BaseFieldContent origContent = inputField.getBaseFieldContent();

							addField(new Field() {
								{
									name = tuple._3();
									switch (function) {
										case KEY:

											// A KEY field copies the input field's measure,
											// storage, structure, label, role, length and base
											// field, plus all of its base content.
											measure = inputField.getMeasure();
											storage = inputField.getStorage();
											structure = inputField.getStructure();
											displayLabel = inputField.getDisplayLabel();
											// Can't set depth with "primitive"
											// structure
											if (getStructure() != Structure.PRIMITIVE)
												depth = inputField.getDepth();
											role = inputField.getRole();
											maxStringLength = inputField.getMaxStringLength();

											baseField = inputField.getBaseField();

											if (origContent != null)
												baseFieldContent = new BaseFieldContent() {
													{
														range = origContent.getRange();
														values = origContent.getValues();
														missingValues = origContent.getMissingValues();
														valueLabels = origContent.getValueLabels();
														fieldFormat = origContent.getFieldFormat();
														continuousStatistics = origContent
																.getContinuousStatistics();
														modelField = origContent
																.getModelField();
														displayLabels = origContent
																.getDisplayLabels();
														discreteStatistics = origContent
																.getDiscreteStatistics();
														geoElement = origContent.getGeoElement();
													}
												};
											break;
										case COUNT:
										case COUNTNONNULL:
											// A count is continuous INT whatever the input's
											// storage.
											measure = Measure.CONTINUOUS;
											storage = Storage.INT;
											role = Role.INPUT;
											break;
										case MIN:
										case MAX:
										case SECONDLARGEST:
										case THIRDLARGEST:
											// These functions return input values, so storage and
											// measure follow the input field.
											measure = inputField.getMeasure();
											storage = inputField.getStorage();
											role = Role.INPUT;
											baseField = inputField.getBaseField();
											baseFieldContent = makeBaseFieldContent(inputField);
											break;
										case MODE:
											measure = inputField.getMeasure();
											storage = inputField.getStorage();
											// Mode output is a list of values even for a primitive
											// input.
											structure = Structure.LIST;
											// Must set the depth on generating
											// the discrete list
											depth = inputField.getDepth();
											role = Role.INPUT;
											baseField = inputField.getBaseField();
											baseFieldContent = makeBaseFieldContent(inputField);
											break;
										case SUM:
											measure = Measure.CONTINUOUS;
											// An INT input keeps an INT sum; every other storage,
											// DATE included, gives REAL.
											storage = inputField.getStorage() == Storage.INT ? Storage.INT
													: Storage.REAL;
											role = Role.INPUT;
											break;
										case SUM_OF_SQUAREAS:
										case STDDEV:
										case VARIANCE:
										case PERCENTILE:
											measure = Measure.CONTINUOUS;
											storage = Storage.REAL;
											role = Role.INPUT;
											break;
										case MEAN:
											measure = Measure.CONTINUOUS;
											// A mean of DATE, TIME or TIMESTAMP keeps that
											// storage; all other inputs give REAL.
											storage = (inputField.getStorage() == Storage.DATE ||
														inputField.getStorage() == Storage.TIME ||
														inputField.getStorage() == Storage.TIMESTAMP )
													? inputField.getStorage() :
														Storage.REAL;
											role = Role.INPUT;
											break;
										case POOL:
											storage = inputField.getStorage();
											structure = Structure.LIST;
											measure = inputField.getMeasure();
											role = Role.INPUT;

											// Pooling wraps values in one more list level: a list
											// at depth 1 gives depth 2, and a primitive input
											// gives depth 0.
											if (inputField.getStructure() == Structure.LIST) {
												depth = inputField.getDepth() + 1;
											}
											else {
												depth = 0;
											}
											baseField = inputField.getBaseField();
											baseFieldContent = makeBaseFieldContent(inputField);
											break;
										case MERGE:
											storage = inputField.getStorage();
											structure = Structure.LIST;
											measure = inputField.getMeasure();
											role = Role.INPUT;
											// Merge output keeps the input depth, unlike POOL.
											depth = inputField.getDepth();
											baseField = inputField.getBaseField();
											baseFieldContent = makeBaseFieldContent(inputField);
											break;
										default:
											// Such a field keeps only its name, with no measure or
											// storage set.
											if (AggregateSettings.log.isEnabled(Level.DEBUG)) {
												AggregateSettings.log
														.debug("This function is not handled: "
																+ function);
											}
											break;
									}
								}

								// Copies only missing values, value labels and format from
								// origContent, not range or statistics, since aggregated values
								// need not share them. It returns null when the input has no base
								// content.
								private BaseFieldContent makeBaseFieldContent(final Field inputField) {

									if (inputField.getBaseFieldContent() == null)
										return null;
									return new BaseFieldContent() {
										{
											missingValues = origContent.getMissingValues();
											valueLabels = origContent.getValueLabels();
											fieldFormat = origContent.getFieldFormat();
										}
									};
								}

							});
						}
					}
				};
			}
		};

	}

	public int getMaxPoolSize() {
		return poolSize;
	}

	public Integer getMaxCategories() {
		return maxCategories;
	}

	public Long getMaxListSize() {
		return maxListSize;
	}

	public List<Tuple3<Integer, FunctionType, Double>> getFuncIndexList() {
		// The view reflects the list but cannot modify it.
		return Collections.unmodifiableList(funcIndexList);
	}

	public List<String> getKeyList() {
		return Collections.unmodifiableList(keysList);
	}

	/**
	 * Null when there was no "output" parameter.
	 */
	public int[] getKeyIndexes() {
		return keysIndexes;
	}

	public boolean hasFequencyField() {
		return frequencyField != null;
	}

	public Field getFrequencyField() {
		return frequencyField;
	}

	public int getFrequencyFieldIndex() {
		return frequencyFieldIndex;
	}

	public DataModel getOutDataModel() {
		return outputDataModel;
	}

	public SortedMap<Integer, EnumSet<AggregationFunction>> getFieldsAggrFunctions() {
		// The map is returned as is, so callers share the settings' own map.
		return fieldsAggrFunctions;
	}

	public List<Integer> getModeFieldIndexes() {
		return modeFieldIndexes;
	}

	public Map<Integer, List<Double>> getPercentileByFieldIndex() {
		return percentileByFieldIndex;
	}

	public Parameters getParameters() {
		return params;
	}

	public DataModel getInputDataModel() {
		return inputDataModel;
	}

	public long getMaximumNumberOfBins() {
		return maximumNumberOfBins;
	}

}
