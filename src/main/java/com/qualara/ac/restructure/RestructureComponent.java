/*
 * Widens each input record with extra columns driven by configured key-field matches, producing
 * exactly one output record per input record. setInputData picks the input channel and calls
 * setParams, which reads the parameters given to init, checks them against the input data model,
 * and fills keyValues plus exactly one of valueFieldPositions or outValues. In value-field mode
 * each pair of value field and key match yields a column that copies the value field when the
 * record's key field equals the match value and holds a typed null otherwise. In out-values mode
 * each key match yields one flag column holding the configured true or false value. getDataModel
 * and the record wrapper must list the extra columns in the same order, because records locate
 * them purely by position arithmetic.
 */
package com.qualara.ac.restructure;

import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.exceptions.ParamValidationException;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParamFunc;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;
import com.qualara.analyticframework.i18n.Messages;
import com.qualara.datamodel.BaseFieldContent;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datamodel.Structure;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.DateVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.datarecord.TimeVal;
import com.qualara.datarecord.TimestampVal;
import com.qualara.utilities.functional.Function1Unit;
import com.qualara.utilities.i18n.LocMsg;

import java.util.ArrayList;
import java.util.List;

public class RestructureComponent implements AnalyticComponent, RecordProducer {

	/**
	 * Parameter and struct member names shared by the parameter declaration in
	 * getSupportedParameters and the lookups in setParams.
	 */
	private static final String VALUE_FIELDS = "valueFields";
	private static final String OUT_VALUES = "outValues";
	private static final String STORAGE = "storage";
	private static final String FALSE = "false";
	private static final String TRUE = "true";
	private static final String KEY_FIELDS = "keyFields";
	private static final String NAME = "name";
	private static final String VALUES = "values";
	private static final String OUT_NAME = "outName";
	private static final String VALUE = "value";

	private Parameters parameters;
	private RecordChannel inputData;
	/**
	 * One entry per configured value of each key field, in parameter order; that order fixes where
	 * each extra column sits.
	 */
	private final ArrayList<KeyValue> keyValues = new ArrayList<KeyValue>();
	/**
	 * Input positions of the value fields; non-null only in value-field mode, and then non-empty
	 * once setParams has succeeded.
	 */
	private ArrayList<Integer> valueFieldPositions = null;
	/**
	 * Non-null only in out-values mode; setParams rejects configurations where both or neither
	 * mode is set.
	 */
	private OutValues outValues = null;
	
	/**
	 * Container inputs are not used by this component.
	 */
	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
		
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		// Only the first non-custom record channel is used; any further channels are ignored.
		Traversable<RecordChannel> it = AFUtils.filterOutCustomRecordChannels(inputData);
		if (it.hasNext()) {
			this.inputData = it.next();
		} else {
			throw new ComponentException(new LocMsg(com.qualara.ac.restructure.i18n.Messages.MISSING_INPUT_DATA));
		}
		// Parameters are resolved here rather than in init because field names must be looked up
		// in the input data model, so init must already have stored the parameters.
		setParams();
	}

	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		// A single output channel that reuses the input channel's name and derives its model and
		// records lazily from it.
		return AFUtils.toTraversable(new RecordChannel() {

			@Override
			public String getName() {
				return inputData.getName();
			}

			@Override
			public RecordIterator getRecordIterator() {
				return new RecordIterator() {

					// Each call opens a fresh input iterator, so every output iterator replays the
					// input from its start.
					private final RecordIterator inputIterator = inputData.getRecordIterator();
					// Input field count plus one column per key match per value field, or per key
					// match alone in flag mode; e.g. 5 input fields, 2 key matches and 3 value
					// fields give 5 + 6 = 11.
					private final int numFields = inputData.getDataModel().getFields().getNumberOfFields() + keyValues.size() * (valueFieldPositions==null?1:valueFieldPositions.size());

					@Override
					public boolean hasNext() {
						// No records are added or dropped, so both hasNext and progress come
						// straight from the input.
						return inputIterator.hasNext();
					}
					@Override
					public Record next() {
						// The wrapper pulls its input record when it is created; extra fields are
						// recomputed on every getField call and are not cached.
						return new Record() {
							Record next = inputIterator.next();
							@Override
							public DataVal getField(int pos) {
								// Positions inside the input range pass straight through to the
								// wrapped record.
								if (pos < inputData.getDataModel().getFields().getNumberOfFields()) {
									return next.getField(pos);
								} else if (valueFieldPositions!=null) {
									// Extra columns cycle through key matches fastest: with 5
									// input fields, 2 key matches and value fields at positions
									// [7, 2], pos 5 gives index 0 (match 0, field 7), pos 6 gives
									// index 1 (match 1, field 7), and pos 7 gives index 2 (match
									// 0, field 2).
									int index = pos - inputData.getDataModel().getFields().getNumberOfFields();
									KeyValue v = keyValues.get(index%keyValues.size());
									// The record's key field is compared with the configured match
									// value by DataVal equality.
									if (next.getField(v.getKeyFieldPosition()).equals(v.getValue())) {
										return next.getField(valueFieldPositions.get(index/keyValues.size()));
									} else {
										// The null is built with the value field's storage so it
										// fits the type declared for this column in getDataModel.
										return makeNullDataVal(inputData.getDataModel().getFields().getField(valueFieldPositions.get(index/keyValues.size())).getStorage());
									}
								} else if (outValues!=null) {
									// With one column per key match, index equals the key match's
									// position in keyValues.
									int index = pos - inputData.getDataModel().getFields().getNumberOfFields();
									KeyValue v = keyValues.get(index%keyValues.size());
									if (next.getField(v.getKeyFieldPosition()).equals(v.getValue())) {
										return outValues.getT();
									} else {
										return outValues.getF();
									}
								} else {
									// Reached only if neither mode was configured, which setParams
									// prevents when it completes.
									throw new ComponentException(new LocMsg(Messages.AEQAF0000E));
								}
							}

							@Override
							public int getNumFields() {
								return numFields;
							}

						};
					}

					@Override
					public float getProgress() {
						return inputIterator.getProgress();
					}

				};
			}

			@Override
			public DataModel getDataModel() {
				// Copies the input model, then replaces its fields in an initializer block: all
				// input fields first, then the extra fields in the order getField expects.
				return new DataModel(inputData.getDataModel()) {
					{
	
						fields = new Fields() {
							{
								for (Field f : inputData.getDataModel().getFields()) {
									addField(f);
								}
								
								// The outer loop over value fields and the inner loop over key
								// matches produce the ordering that getField decodes with modulo
								// and division.
								if (valueFieldPositions != null) {
									for (Integer valueFieldPosition : valueFieldPositions) {
										final Field valueField = inputData.getDataModel().getFields().getField(valueFieldPosition);
										for (KeyValue f : keyValues) {
											// For example outName "A" and value field "sales" give
											// the column name "A_sales".
											String name = f.getOutName() + "_" + valueField.getName();
											BaseFieldContent baseFieldContent = new BaseFieldContent() {
												{
													// Missing values, value labels and format are
													// carried over from the value field only where they
													// are set there.
													if (valueField.getBaseFieldContent() != null) {
														if (valueField.getBaseFieldContent().getMissingValues() != null) {
															this.missingValues = valueField.getBaseFieldContent().getMissingValues();
														}
														if (valueField.getBaseFieldContent().getValueLabels() != null) {
															this.valueLabels = valueField.getBaseFieldContent().getValueLabels();
														}
														if (valueField.getBaseFieldContent().getFieldFormat() != null) {
															this.fieldFormat = valueField.getBaseFieldContent().getFieldFormat();
														}
													}
												}
											};
											// The new column takes its measure, storage, structure
											// and depth from the value field, so copied values and
											// typed nulls match it.
											addField(new Field.Builder().setName(name).setMeasure(valueField.getMeasure())
													.setStorage(valueField.getStorage()).setRole(Role.INPUT).setStructure(valueField
															.getStructure()).setDepth(valueField.getDepth()).setBaseFieldContent(baseFieldContent)
													.build());
										}
									}
								} else if (outValues != null) {
									for (KeyValue f : keyValues) {
										String name = f.getOutName();
										// In flag mode the column name is the outName itself, and
										// its storage is the one configured for the true and false
										// values.
										addField(new Field.Builder().setName(name).setMeasure(Measure.FLAG).setStorage(outValues.getStorage()).setRole(Role.INPUT).setStructure(Structure.PRIMITIVE).setDepth(0).build());
									}
								} else {
									throw new ComponentException(new LocMsg(Messages.AEQAF0000E));
								}
								
								
							}
						};
					}
				};
			}

		});
	}

	@Override
	public void release() {
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		// The component and module ids are both "restructure", matching the
		// "restructure:restructure" used in the validation messages of setParams.
		return new ComponentDescriptor() {

			@Override
			public String getDescription() {
				return "Restructure";
			}

			@Override
			public String getVendor() {
				return "IBM";
			}

			@Override
			public String getCopyright() {
				return "Copyright IBM Corp. 2015";
			}

			@Override
			public String getVersion() {
				return "0.0.1";
			}

			@Override
			public Parameters getSupportedParameters() {
				// Declares keyFields as a list of structs, each with a name and a list of {value,
				// outName} structs, and declares valueFields and outValues as the two
				// alternatives. The third ExpectParam argument is false for keyFields and true for
				// valueFields and outValues.
				final List<Parameter> params = new ArrayList<Parameter>();

				ExpectParamFunc expectValue =  expectNonNullParam(VALUE);
				ExpectParam expectOutName = new ExpectParam(OUT_NAME, new ExpectStringParam(), false);
				ExpectParam expectValues = new ExpectParam(VALUES, new ExpectListParam(new ExpectStructParam(expectValue, expectOutName)), false);
				ExpectParam expectName = new ExpectParam(NAME, new ExpectStringParam(), false);
				ExpectStructParam expectKeyField = new ExpectStructParam(expectName, expectValues);
				params.add(new ExpectParam(KEY_FIELDS, new ExpectListParam(expectKeyField), false));
				params.add(new ExpectParam(VALUE_FIELDS, new ExpectListParam(new ExpectStringParam()), true));
				ExpectParamFunc expectTrue = expectNonNullParam(TRUE);
				ExpectParamFunc expectFalse = expectNonNullParam(FALSE);
				ExpectParam expectStorage =  new ExpectParam(STORAGE, new ExpectStringParam(), false);
				params.add(new ExpectParam(OUT_VALUES, new ExpectStructParam(expectTrue, expectFalse, expectStorage), true));

				return new Parameters(params);
			}

			private ExpectParamFunc expectNonNullParam(String name) {
				// Rejects only an absent value; whether the value's type fits a field's storage is
				// checked later by makeDataVal.
				ExpectParamFunc expectValue = new ExpectParamFunc(name, new Function1Unit<ExpectParamFunc.Content>() {

					@Override
					public void apply(ExpectParamFunc.Content c) {
						final ParamValue value = c.value();
						if (value == null) {
							throw new ParamValidationException(new LocMsg(Messages.AEQAF0001E,  c.component(), c.parameter()));
						}
					}
				});
				return expectValue;
			}

			@Override
			public String getComponentId() {
				return "restructure";
			}

			@Override
			public String getModuleId() {
				return "restructure";
			}

		};
	}

	@Override
	public void init(ComponentContext context, Parameters parameters) {
		this.parameters = parameters;
	}

	/**
	 * Resolution runs in this order: value fields, out values, the check that exactly one mode is
	 * set, then key fields. Each failure raises an exception, which leaves any state already
	 * filled in as it was.
	 */
	private void setParams() {
		
		Parameter valueFieldsParameter = parameters.getParameter(VALUE_FIELDS);
		if (valueFieldsParameter != null) {
			// The list is created as soon as the parameter is present, so its presence alone marks
			// value-field mode, even if it lists no names.
			this.valueFieldPositions = new ArrayList<Integer>();
			ListParamValue valueFieldsParamValue =  valueFieldsParameter.getValueAs(ListParamValue.class);
			if (valueFieldsParamValue == null) {
				throw new ParamValidationException(new LocMsg(Messages.AEQAF0001E,  "restructure:restructure", VALUE_FIELDS));
			}
			for (ParamValue valueField : valueFieldsParamValue) {
				// Each entry is cast to a string parameter and resolved to an input position; an
				// unknown name raises FIELD_NOT_FOUND.
				String name =  ((StringParamValue)valueField).getValue();
				Integer fieldPos = inputData.getDataModel().getFields().getFieldPos(
						name);
				if (fieldPos == null) {
					throw new ComponentException(new LocMsg(com.qualara.ac.restructure.i18n.Messages.FIELD_NOT_FOUND, name));
				} else {
					valueFieldPositions.add(fieldPos);
				}
			}
		}
		
		Parameter outValuesParameter = parameters.getParameter(OUT_VALUES);
		if (outValuesParameter != null) {
			StructParamValue outValuesParamValue = outValuesParameter
					.getValueAs(StructParamValue.class);
			String storageParam = outValuesParamValue
					.get(STORAGE).getValueAs(StringParamValue.class).getValue();
			ParamValue t =  outValuesParamValue	.get(TRUE).getValue();
			ParamValue f = outValuesParamValue.get(FALSE).getValue();
			// The storage name picks the type of the flag columns; an unrecognised name raises
			// INVALID_STORAGE before the true and false values are converted.
			final Storage storage = Storage.fromString(storageParam);
			if (storage == null) {
				throw new ComponentException(new LocMsg(com.qualara.ac.restructure.i18n.Messages.INVALID_STORAGE, storageParam));
			}
			DataVal tValue;
			try {
				// The true and false values are converted to the chosen storage; a mismatch is
				// reported with the raw value and the readable expected and found type names.
				tValue = makeDataVal(t, storage);
			} catch (KeyValueTypeMismatch e) {
				throw new ComponentException(new LocMsg(com.qualara.ac.restructure.i18n.Messages.TYPE_MISMATCH_IN_OUT_VALUE, t.getRawValue().toString(), makeErrorString(e.getExpectedType()),makeErrorString(e.getActualType())));
			}
			DataVal fValue;
			try {
				fValue = makeDataVal(f, storage);
			} catch (KeyValueTypeMismatch e) {
				throw new ComponentException(new LocMsg(com.qualara.ac.restructure.i18n.Messages.TYPE_MISMATCH_IN_OUT_VALUE, f.getRawValue().toString(), makeErrorString(e.getExpectedType()),makeErrorString(e.getActualType())));
			}
			outValues = new OutValues(tValue, fValue, storage);
		}

		// Neither mode configured, or an empty valueFields list without outValues, is rejected.
		if (valueFieldPositions == null || valueFieldPositions.isEmpty()) {
			if (outValues == null) {
				throw new ComponentException(new LocMsg(com.qualara.ac.restructure.i18n.Messages.VALUE_FIELDS_OR_OUT_VALUES_REQUIRED));
			}
		}
		// Both modes at once are rejected with the same message, so at most one column scheme
		// applies.
		if (valueFieldPositions != null && outValues != null) {
			throw new ComponentException(new LocMsg(com.qualara.ac.restructure.i18n.Messages.VALUE_FIELDS_OR_OUT_VALUES_REQUIRED));
		}
		
		Parameter keyFieldsParameter = parameters.getParameter(KEY_FIELDS);
		ListParamValue keyFieldsParamValue = keyFieldsParameter.getValueAs(ListParamValue.class);
		// keyFields must be present and hold at least one entry.
		if (keyFieldsParamValue == null || !keyFieldsParamValue.hasValue()) {
			throw new ParamValidationException(new LocMsg(
					Messages.AEQAF0001E, "restructure:restructure",
					KEY_FIELDS));
		} else {
			for (ParamValue keyFieldParameter : keyFieldsParamValue) {
				if (keyFieldParameter instanceof ExpectStructParam) {
					throw new ParamValidationException(new LocMsg(
							Messages.AEQAF0001E, "restructure:restructure",
							KEY_FIELDS));
				}
				// Each key field entry must exist and carry a value before its members are read.
				if (keyFieldParameter == null
						|| !keyFieldParameter.hasValue()) {
					throw new ParamValidationException(new LocMsg(
							Messages.AEQAF0001E, "restructure:restructure",
							KEY_FIELDS));
				}
				// Each key field's name is read once; each struct in its values list becomes one
				// KeyValue and so one or more output columns.
				String name = ((StructParamValue) keyFieldParameter)
						.get(NAME).getValueAs(StringParamValue.class).getValue();
				ListParamValue values = ((StructParamValue) keyFieldParameter)
						.get(VALUES).getValueAs(ListParamValue.class);
				for (ParamValue valueParameter : values) {
					if (valueParameter instanceof ExpectStructParam) {
						throw new ParamValidationException(new LocMsg(
								Messages.AEQAF0001E, "restructure:restructure",
								VALUES));
					}
					if (valueParameter == null || !valueParameter.hasValue()) {
						throw new ParamValidationException(new LocMsg(
								Messages.AEQAF0001E, "restructure:restructure",
								VALUES));
					}
					String outName = ((StructParamValue) valueParameter)
							.get(OUT_NAME).getValueAs(StringParamValue.class).getValue();
					ParamValue valueParamValue = ((StructParamValue) valueParameter)
							.get(VALUE).getValue();
					DataVal value;
					try {
						// The key field's own storage decides how the match value is parsed; e.g.
						// an INT key field given a string value raises TYPE_MISMATCH_IN_KEY_VALUE
						// naming "Integer" as expected and "String" as found.
						Field field = inputData.getDataModel().getFields().getField(name);
						if (field == null) {
							throw new ComponentException(new LocMsg(com.qualara.ac.restructure.i18n.Messages.FIELD_NOT_FOUND, name));
						}
						value = makeDataVal(valueParamValue, field.getStorage());
					} catch (KeyValueTypeMismatch e) {
						throw new ComponentException(new LocMsg(com.qualara.ac.restructure.i18n.Messages.TYPE_MISMATCH_IN_KEY_VALUE, valueParamValue.getRawValue().toString(), makeErrorString(e.getExpectedType()),makeErrorString(e.getActualType())));
					}
					// The position, not the name, is stored so that each record can be compared by
					// position.
					keyValues.add(new KeyValue(inputData.getDataModel().getFields().getFieldPos(name), outName, value));
				}
			}
		}
	}

	/**
	 * Turns the three parameter value classes into short type names for messages; any other class
	 * is shown by its fully qualified name.
	 */
	private String makeErrorString(Class<?> type) {
		if (type.equals(IntParamValue.class)) {
			return "Integer";
		} else if (type.equals(RealParamValue.class)) {
			return "Real";
		} else if (type.equals(StringParamValue.class)) {
			return "String";
		}
		return type.getName();
	}

	/**
	 * Converts a parameter value into a DataVal of the given storage. An absent value becomes a
	 * typed null; otherwise the parameter class must fit the storage, e.g. a DATE field given the
	 * real 12.5 yields a DateVal built from 12.5.
	 */
	private DataVal makeDataVal(ParamValue paramValue, Storage storage) throws KeyValueTypeMismatch {
		
		if (paramValue==null || !paramValue.hasValue()) {
			return makeNullDataVal(storage);
		}
		
		switch (storage) {
		case INT:
			// INT storage needs an integer parameter; any other parameter class is reported as a
			// type mismatch.
			if (!(paramValue instanceof IntParamValue)) {
				throw new KeyValueTypeMismatch(IntParamValue.class, paramValue.getClass());
			}
			Long keyFieldValue = ((IntParamValue) paramValue).getValue();
			// A present parameter whose inner value is null also gives a typed null rather than an
			// error.
			if (keyFieldValue == null) {
				return IntVal.makeNull();
			} else {
				return new IntVal(keyFieldValue);
			}
		case REAL:
			if (!(paramValue instanceof RealParamValue)) {
				throw new KeyValueTypeMismatch(RealParamValue.class, paramValue.getClass());
			}
			Double dvalue = ((RealParamValue) paramValue).getValue();
			if (dvalue == null) {
				return RealVal.makeNull();
			} else {
				return new RealVal(dvalue);
			}
		case STRING:
			if (!(paramValue instanceof StringParamValue)) {
				throw new KeyValueTypeMismatch(StringParamValue.class, paramValue.getClass());
			}
			String svalue = ((StringParamValue) paramValue).getValue();
			if (svalue == null) {
				return StringVal.makeNull();
			} else {
				return new StringVal(svalue);
			}
		// DATE, TIME and TIMESTAMP all take real-valued parameters, like REAL storage.
		case DATE:
			if (!(paramValue instanceof RealParamValue)) {
				throw new KeyValueTypeMismatch(RealParamValue.class, paramValue.getClass());
			}
			dvalue = ((RealParamValue) paramValue).getValue();
			if (dvalue == null) {
				return DateVal.makeNull();
			} else {
				return new DateVal(dvalue);
			}
		case TIME:
			if (!(paramValue instanceof RealParamValue)) {
				throw new KeyValueTypeMismatch(RealParamValue.class, paramValue.getClass());
			}
			dvalue = ((RealParamValue) paramValue).getValue();
			if (dvalue == null) {
				return TimeVal.makeNull();
			} else {
				return new TimeVal(dvalue);
			}
		case TIMESTAMP:
			if (!(paramValue instanceof RealParamValue)) {
				throw new KeyValueTypeMismatch(RealParamValue.class, paramValue.getClass());
			}
			dvalue = ((RealParamValue) paramValue).getValue();
			if (dvalue == null) {
				return TimestampVal.makeNull();
			} else {
				return new TimestampVal(dvalue);
			}
		// Storages without a case here are not supported for key, true or false values.
		default:
			throw new ComponentException(new LocMsg(Messages.AEQAF0000E));
		}
	}
	
	/**
	 * Builds the typed null for a storage; the supported set is the same as in makeDataVal, and
	 * any other storage raises the generic error.
	 */
	private DataVal makeNullDataVal(Storage storage) {
		switch (storage) {
		case INT:
			return IntVal.makeNull();
		case REAL:
			return RealVal.makeNull();
		case STRING:
			return StringVal.makeNull();
		case DATE:
			return DateVal.makeNull();
		case TIME:
			return TimeVal.makeNull();
		case TIMESTAMP:
			return TimestampVal.makeNull();
		default:
			throw new ComponentException(new LocMsg(Messages.AEQAF0000E));
		}

	}
	
	@Override
	public void cancel() {
	}
	
	/**
	 * Checked exception carrying the expected and actual parameter classes; setParams catches it
	 * and rethrows it as a ComponentException with readable type names.
	 */
	public class KeyValueTypeMismatch extends Exception {

		private static final long serialVersionUID = 1L;
		private final Class<?> expectedType;
		private final Class<?> actualType;
		
		public KeyValueTypeMismatch(Class<?> expectedType, Class<?>actualType) {
			this.expectedType = expectedType;
			this.actualType = actualType;
		}
		
		public Class<?> getExpectedType() {
			return expectedType;
		}
		
		public Class<?> getActualType() {
			return actualType;
		}
		
		/**
		 * Uses fully qualified class names, unlike makeErrorString, which shortens the three
		 * common parameter types.
		 */
		@Override
		public String getMessage() {
			return "Expected type: " + expectedType.getName() + " but found type: " + actualType.getName();
		}
		
	}

}
