package com.qualara.ac.paramregresmodel.dp;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.aclifetime.dp.enums.RecurrentSepCases;
import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.ac.aclifetime.dp.mr.recurrent.RecurrentDataProducer;
import com.qualara.ac.aclifetime.dp.settings.DPSettings;
import com.qualara.ac.acmetadata.Interval;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.ac.acmetadata.stats.ContinuousStats;
import com.qualara.ac.acmetadata.stats.VariableStats;
import com.qualara.datamodel.BaseFieldContent;
import com.qualara.datamodel.ContinuousStatistics;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Storage;
import com.qualara.datamodel.Structure;
import com.qualara.datamodel.ValidValue;
import com.qualara.datamodel.ValidValues;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;

public class PRMRecurrentRecordProducer implements RecurrentDataProducer {

	// the variable list for the input variables
	private VarList varList = null;
	// the settings of lifetime data preparation
	private DPSettings settings = null;
	// this field is used to create the output DataModel when pass data to analysis
	private DataModel inDataModel = null;
	// the condensed output DataModel
	private DataModel outDataModel = null;

	public PRMRecurrentRecordProducer(VarList varList, DPSettings settings,
			final DataModel inDataModel) throws Exception {
		// initialize the members
		this.varList = varList;
		this.settings = settings;
		this.inDataModel = inDataModel;
		// At least one source of field metadata is needed. Settings must also be non-null, because
		// createCompactedDataModel reads the field indexes from it.
		if (this.varList == null && this.inDataModel == null)
			throw new ACException(null);
		// create a condensed output DataModel
		outDataModel = createCompactedDataModel();
	}

	private DataModel createCompactedDataModel() {
		// create fields
		// create field "time"
		Field timeField = new Field() {
			{
				name = "time";
				measure = Measure.CONTINUOUS;
				storage = Storage.REAL;
				structure = Structure.LIST;
			}
		};
		// create field "status"
		Field statusField = new Field() {
			{
				name = "status";
				measure = Measure.CONTINUOUS;
				storage = Storage.REAL;
				structure = Structure.LIST;
			}
		};
		// create field "end time"
		Field endTimeField = new Field() {
			{
				name = "fake_endTime"; // it is a fake field added to satisfy the PRM Analysis
				measure = Measure.CONTINUOUS;
				storage = Storage.REAL;
			}
		};
		// create field of predictors. it should contain the subject id field and all of the predictors fields
		final List<Field> predIDFieldList = new ArrayList<Field>(
				settings.getPredictorFieldIndexes().length + 1);
		Field subIdField = null;
		// A given input DataModel takes precedence over the varList as the source of fields.
		if (inDataModel != null) {
			subIdField = inDataModel.getFields().getField(
					settings.getSubjectFieldIndex());
		} else {
			// the input data is keyed at the varList
			final Variable var = varList.getVar(settings.getSubjectFieldIndex());
			// A subject field built from the varList gets only a name, measure and real storage.
			subIdField = new Field() {
				{
					name = var.getName();
					measure = VarListHelper.toMeasureLevel(var);
					storage = Storage.REAL;
				}
			};
		}
		predIDFieldList.add(subIdField);
		// get the predictor fields
		int[] indexes = settings.getPredictorFieldIndexes();
		for (int index = 0; index < indexes.length; index++) {
			Field inPredictorField = null;
			if (inDataModel != null) {
				inPredictorField = inDataModel.getFields()
						.getField(indexes[index]);
			} else {
				// the input data is keyed at the varList
				final Variable var = varList.getVar(indexes[index]);
				inPredictorField = new Field() {
					{
						name = var.getName();
						measure = VarListHelper.toMeasureLevel(var);
						storage = Storage.REAL;
						role = VarListHelper.toRole(var);
						displayLabel = var.getLabel();
						structure = var.isList() ? Structure.LIST : Structure.PRIMITIVE;
						if (structure == Structure.LIST) {
							// List variables are assumed to carry a ListEncoder, whose element
							// count sizes the list.
							ListEncoder listEncoder = (ListEncoder) var.getEncoder();
							elementCount = listEncoder.getElementCount();
						}
						baseFieldContent = createBaseFieldContent(var);
					}
				};
			}
			predIDFieldList.add(inPredictorField);
		}
		// Finally, create Fields
		final Fields outFields = new Fields() {
			{
				// add all fields to this Fields
				addField(timeField); // list
				addField(endTimeField); // primitive
				addField(statusField); // list
				// subject id and predictors
				for (Field predictorField : predIDFieldList) {
					addField(predictorField); // primitive/list
				}
			}
		};
		// create output DataModel
		// it should be like: {time, endtime(fake), status, subid, predictor fields}
		DataModel out = new DataModel() {
			{
				fields = outFields;
				if (inDataModel != null) {
					fieldFormats = inDataModel.getFieldFormats();
					fieldGroups = inDataModel.getFieldGroups();
				}
			}
		};
		return out;
	}

	/**
	 * Get the base field content for the input field.
	 */
	private BaseFieldContent createBaseFieldContent(final Variable var) {
		BaseFieldContent baseFieldContent = new BaseFieldContent() {
			{
				Encoder encoder = var.getEncoder();
				// the variable stats are used to fill the range and statistics attributes.
				// if there are no stats, they are left unset.
				VariableStats stats = var.getStats();

				if (var.isContinuous()) {
					if (stats != null && stats instanceof ContinuousStats) {
						ContinuousStats conts = (ContinuousStats) stats;
						// range
						range = VarListHelper.createRange(conts.getMin(), conts.getMax());
						// Statistics
						continuousStatistics = createContinuousStatistics(conts);
					}
				} else if (var.isCategorical()) {
					// it should allows the flag categorical variables, let them have the legal
					// values too
					if (encoder != null && encoder instanceof CategoricalEncoder) {
						final CategoricalEncoder catEncoder = (CategoricalEncoder) encoder;
						// valid values
						this.values = createEncodeValues(catEncoder, var.isFlag());
					}
				}
				// Get encoder to handle the missing value
				if (encoder != null) {
					List<DataVal> values = encoder.getMissingValues();
					List<Interval> intervals = encoder.getMissingIntervals();
					// Missing values are set only when the encoder declares at least one missing
					// value or interval.
					if ((values != null && values.size() > 0) || (intervals != null && intervals.size() > 0)) {
						missingValues = VarListHelper.createMissingValues(encoder);
					}
				}
			}

			private ValidValues createEncodeValues(final CategoricalEncoder catEncoder,
					final boolean flag) {
				List<ValidValue> validValueList = createEncodeValueList(catEncoder, flag);
				ValidValues values = null;
				// With no categories the field gets no ValidValues (null) rather than an empty
				// set.
				if (validValueList != null && !validValueList.isEmpty()) {
					values = new ValidValues() {
						{
							validValues = validValueList;
						}
					};
				}
				return values;
			}

			private List<ValidValue> createEncodeValueList(final CategoricalEncoder encoder, final boolean flagvar) {
				List<ValidValue> list = null;
				int icount = encoder.getNumOfCategories();
				if (icount > 0) {
					list = new ArrayList<ValidValue>();
					for (int i = 0; i < icount; i++) {
						list.add(createValidEncodeValue(encoder, flagvar, i));
					}
				}
				return list;
			}

			private ValidValue createValidEncodeValue(
					final CategoricalEncoder encoder, final boolean flagvar,
					final int index) {
				ValidValue value = new ValidValue() {
					{
						// The stored value is the category index, so three categories give "0",
						// "1" and "2".
						this.value = String.valueOf(index);
						displayLabel = encoder.getLabelOfValue(index);
						if (flagvar) {
							flagValue = false;
							DataVal trueValue = encoder.getTrueValue();
							// Only the category whose decoded value equals the encoder's true
							// value is marked as the flag's true value.
							if (trueValue != null
									&& trueValue.equals(encoder.decode(index))) {
								flagValue = true;
							}
						}
					}
				};
				return value;
			}

			/**
			 * Get ContinuousStatistics. It may be null if the value is not proper.
			 */
			private ContinuousStatistics createContinuousStatistics(
					final ContinuousStats conts) {
				ContinuousStatistics stats = null;
				// Statistics are built only when both weight sums are positive. Otherwise null is
				// returned.
				if (conts.getSumCompWts() > 0.0 && conts.getSumFreqWts() > 0.0) {
					stats = new ContinuousStatistics() {
						{
							sumCompWts = conts.getSumCompWts();
							sumFreqWts = conts.getSumFreqWts();
							// Infinite bounds mean no minimum or maximum was seen, so they are
							// left null.
							minimum = conts.getMin() != Double.NEGATIVE_INFINITY ? Double
									.valueOf(conts.getMin()) : null;
									maximum = conts.getMax() != Double.POSITIVE_INFINITY ? Double
											.valueOf(conts.getMax()) : null;

											// the mean may not be valid
											if (!MissingValue.isMissing(conts.getMean())) {
												mean = conts.getMean();
											}
											// the std dev may not be valid
											if (!MissingValue.isMissing(conts.getStdDev())) {
												// The variance is the square of the standard
												// deviation, so 2.0 gives 4.0.
												variance = conts.getStdDev() * conts.getStdDev();
											}
						}
					};
				}
				return stats;
			}
		};
		return baseFieldContent;
	}

	@Override
	public DataModel getDataModel() {
		return outDataModel;
	}

	/**
	 * Condenses the rows of one subject into a single record:
	 * time list, fake end time, status list, subject id and predictor values.
	 */
	@Override
	public Record getRecord(List<double[]> valuesList) {
		int num = outDataModel.getFields().getNumberOfFields();
		Record record = new RecurrentCondensedRecord(num, settings, valuesList);
		return record;
	}

	public static class RecurrentCondensedRecord implements Record {
		private int numOfFields = 0;
		private DPSettings settings = null;
		private List<DataVal> outputDataList = null;

		public RecurrentCondensedRecord(int numOfFields, DPSettings settings, final List<double[]> orgData) {
			this.numOfFields = numOfFields;
			this.settings = settings;
			this.outputDataList = new ArrayList<DataVal>(this.numOfFields);
			// create list of DataVal objects
			condenseData(orgData);
		}

		/**
		 * Condense data and put into outputDataList
		 * Use row data and index
		 */
		private void condenseData(final List<double[]> orgData) {
			// With no rows, outputDataList stays empty, so getField returns null for every index
			// while getNumFields still reports numOfFields.
			if (orgData == null || orgData.isEmpty()) {
				return;
			}
			int subIdIndex = settings.getSubjectFieldIndex();
			int beginIndex = settings.getBeginFieldIndex();
			int intervalIndex = settings.getIntervalFieldIndex();
			int endIndex = settings.getEndFieldIndex();
			int statusIndex = settings.getStatusFieldIndex();
			int[] predIndexes = settings.getPredictorFieldIndexes();
			boolean isSepRecords = settings.getTypeofSepRecordsWithinRLTSub() != RecurrentSepCases.FALSE;
			DataVal[] outputDataVals = new DataVal[predIndexes.length + 4];
			// 1. Time
			List<DataVal> timeListDataVal = new ArrayList<DataVal>();
			// 2. Status
			List<DataVal> statusListDataVal = new ArrayList<DataVal>();
			// 3. Predictor
			// the latest valid predictor values
			double[] preValues = new double[predIndexes.length];
			double acumDuration = 0.0;
			for (int i = 0; i < orgData.size(); i++) {
				double[] data = orgData.get(i);
				// each row represents one orgData entry
				// 1. Time: end time
				double beginTime = data[beginIndex];
				// Without an end field, the begin value is the event time. If an interval field is
				// also set, the times are summed across the rows, so begin values 2, 3 and 4 give
				// times 2, 5 and 9.
				double endTime = endIndex == -1 ? beginTime : data[endIndex];
				if (endIndex == -1 && intervalIndex != -1) {
					endTime += acumDuration;
					acumDuration = endTime;
				}
				// 2. Status
				// save the status flag to use again
				double status = 1.0;
				if (statusIndex != -1) {
					// Only a value equal to the Failure ordinal counts as an event (1.0). Every
					// other value, including missing, becomes 0.0.
					status = data[statusIndex] == StatusType.Failure.ordinal() ? 1.0 : 0.0;
				}
				// put into variable
				timeListDataVal.add(new RealVal(endTime));
				statusListDataVal.add(new RealVal(status));
				// 3. Predictor: get the first available predictor value
				for (int j = 0; j < predIndexes.length; j++) {
					int predIndex = predIndexes[j];
					if (i == 0) {
						// for first row data directly use its value, no matter if it is missing
						preValues[j] = data[predIndex];
					} else {
						// for other rows use the first available value
						double curData = data[predIndex];
						// Checks if current value is not equal to the previous.
						if (curData != preValues[j]) {
							// If preValue is missing - take current value, no matter if it is missing or not
							if (MissingValue.isMissing(preValues[j])) {
								preValues[j] = curData;
							} // If preValue is not missing, current value must be missing
							else if (!MissingValue.isMissing(curData)) {
								throw new ACException(ACMessages.INTERNAL_ERROR);
							}
						}
					}
				}
				// check if we stop condensing
				if (status == 1.0 && !isSepRecords) {
					break;
				}
			}
			// The slots follow the field order of the output DataModel: time list, fake end time,
			// status list, subject id, then one value per predictor.
			outputDataVals[0] = new ListVal(DataVal.DataType.REAL, timeListDataVal);
			// end time
			outputDataVals[1] = new RealVal(0.0);
			// status
			outputDataVals[2] = new ListVal(DataVal.DataType.REAL, statusListDataVal);
			// subid
			double subId = orgData.get(0)[subIdIndex];
			outputDataVals[3] = new RealVal(subId);
			// predictors
			for (int i = 0; i < predIndexes.length; i++) {
				outputDataVals[i + 4] = new RealVal(preValues[i]);
			}
			// assign to the class member
			outputDataList = ACUtils.toList(outputDataVals);
		}

		@Override
		public DataVal getField(int index) {
			// An index outside the condensed values gives null rather than an exception.
			if (index >= 0 && index < outputDataList.size()) {
				return outputDataList.get(index);
			}
			return null;
		}

		@Override
		public int getNumFields() {
			return this.numOfFields;
		}
	}
}
