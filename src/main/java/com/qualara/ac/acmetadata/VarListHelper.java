/*
 * Converts field metadata between the data model and the analytic variable list, in both
 * directions. createVarList walks the fields in index order and has createVariable build one
 * Variable per field: measure, storage, role, encoder, statistics and score descriptor. It then
 * lays any dataset summaries onto the variables whose names match. Roles come from each field's
 * own definition, or, when parameters are passed, only from the fields those parameters name. The
 * reverse direction (createDataModel, createField, createBaseFieldContent) rebuilds fields as
 * anonymous subclasses whose instance initialisers fill inherited members from each variable's
 * encoder and statistics, with enum mappers translating each type both ways.
 */
package com.qualara.ac.acmetadata;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.ContinuousEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.encoder.EncoderFactory;
import com.qualara.ac.acmetadata.encoder.EncoderType;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acmetadata.score.ScoreRuleFeatureType;
import com.qualara.ac.acmetadata.stats.CategoricalStats;
import com.qualara.ac.acmetadata.stats.ContinuousStats;
import com.qualara.ac.acmetadata.stats.VariableStats;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datamodel.BaseField;
import com.qualara.datamodel.BaseFieldContent;
import com.qualara.datamodel.CategoryFreq;
import com.qualara.datamodel.ContinuousStatistics;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.DiscreteStatistics;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.MissingValues;
import com.qualara.datamodel.ModelField;
import com.qualara.datamodel.ModelFieldRole;
import com.qualara.datamodel.PlainValue;
import com.qualara.datamodel.PlainValues;
import com.qualara.datamodel.Range;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.RuleFeature;
import com.qualara.datamodel.Storage;
import com.qualara.datamodel.Structure;
import com.qualara.datamodel.ValidValue;
import com.qualara.datamodel.ValidValues;
import com.qualara.datamodel.ValueLabels;
import com.qualara.datamodel.dataSummaries.ContinuousStat;
import com.qualara.datamodel.dataSummaries.DatasetSummaries;
import com.qualara.datamodel.dataSummaries.FieldSummaries;
import com.qualara.datamodel.dataSummaries.FieldSummary;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.DateVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.StringVal;
import com.qualara.datarecord.TimeVal;
import com.qualara.datarecord.TimestampVal;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds no state; every member is static, so calls can be made in any order and from any thread
 * that owns its own inputs.
 */
public class VarListHelper {
	/**
	 * With no parameters, every role comes from the field definitions and the encoder inclusion
	 * flags are left as the encoders set them.
	 */
	public static VarList createVarList(DataModel dataModel) {
		return createVarList(dataModel, null);
	}
	
	/**
	 * Fails as a whole rather than returning a partial list: a case-insensitive field collection,
	 * an unknown or conflicting role name, or a non-numeric weight field each throws an
	 * ACException. Summary statistics are applied only after all variables exist.
	 */
	public static VarList createVarList(DataModel dataModel, Parameters params) {		
		Fields fields = dataModel.getFields();
		if (!fields.isCaseSensitive()) {
			throw new ACException(ACMessages.METADATA_NOT_CASE_SENSITIVE);
		}
		
		VarList result = new VarList();
		// Null when params is null, and createVariable reads that null as the cue to use each
		// field's own role.
		Map<String, VariableRole> rolesOfSettings = getRolesFromSettings(dataModel, params);
		
		int nCount = fields.getNumberOfFields();
		// Variables are added in field index order, so the list keeps the data model's field
		// order.
		for (int i = 0; i < nCount; i ++) {
			Field field = fields.getField(i);
			Variable var = createVariable(field, params, rolesOfSettings);
			result.addVar(var);
		}
		
		// Fails when the list ends up with a size other than the field count, so a list that does
		// not hold exactly one entry per field is never returned.
		if (result.size() != nCount) {
			throw new ACException(ACMessages.METADATA_ERROR);
		}
		
		DatasetSummaries dataSummaries = dataModel.getDataSummaries();
		if (dataSummaries != null) {
			FieldSummaries fieldSummaries = dataSummaries.getFieldSummaries();
			if (fieldSummaries != null) {
				Iterator<FieldSummary> iter = fieldSummaries.iterator();
				while (iter.hasNext()) {
					FieldSummary fieldSummary = iter.next();
					// Summaries are matched to variables by field name; a summary whose name has
					// no variable is skipped without error.
					Variable var = result.getVar(fieldSummary.getFieldName());
					if (var != null) {
						var.setSummary(createSummary(fieldSummary));
						// Only continuous variables take summary statistics. They are applied
						// after the field-level statistics, so every non-null summary value
						// overrides the one read from the field, for example a field range
						// minimum.
						if (var.isContinuous()) {
							ContinuousStats contStats = (ContinuousStats)var.getStats();
							if (contStats != null) {
								setContinuousStats(contStats, fieldSummary.getContinuousStatisticsExt());
							}
						}
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Name always comes from the field itself. Label, measure, storage and role come from the base
	 * field when one exists, otherwise from the field, and a null or empty label falls back to the
	 * name.
	 */
	private static Variable createVariable(Field field, Parameters params, Map<String, VariableRole> rolesOfSettings) {
		String name = field.getName();
		BaseField baseField = field.getBaseField();
		BaseField fieldUsed = (baseField != null) ? baseField : field;
		
		String label = fieldUsed.getDisplayLabel();
		if (label == null || label.isEmpty()) {
			label = name;
		}
		Variable result = new Variable(name, label, VarListHelper.dataModel2VarListMeasure(fieldUsed.getMeasure()));
		result.setStorage(dataModel2VarListStorage(fieldUsed.getStorage()));
		// With a settings map, a field the parameters do not name gets None even if the data model
		// gives it a role. For example, params naming only "age" as target leave every other field
		// as None; without params the data model role is mapped.
		result.setRole(rolesOfSettings != null ? (rolesOfSettings.containsKey(name) ? rolesOfSettings.get(name) : VariableRole.None) : dataModel2VarListRole(fieldUsed.getRole()));
		
		// Weight roles need numeric storage; each weight kind throws its own message so the caller
		// can tell which parameter or field was wrong.
		if (!result.isNumeric()) {
			if (result.isFrequencyWeight()) {
                throw new ACException(ACMessages.METADATA_FREQUENCY_WEIGHT_NOT_NUMERIC);
            }
            if (result.getRole() == VariableRole.AnalysisWeight) {
                throw new ACException(ACMessages.METADATA_ANALYSIS_WEIGHT_NOT_NUMERIC);
            }
            if (result.getRole() == VariableRole.RegressionWeight) {
                throw new ACException(ACMessages.METADATA_REGRESSION_WEIGHT_NOT_NUMERIC);
            }
		}
		
		// Fields without a base field read everything from their own content; derived fields mix
		// their own categories with the base field's labels, missing values and ranges.
		if (baseField == null) {
			handleField(result, field);			
		} else {
			handleBaseField(result, field, baseField);
		}
		
		// Categorical: zero categories makes a variable both constant and all-missing, and exactly
		// one category makes it constant only. Continuous: min equal to max (say 5 and 5) is
		// constant, and max at negative infinity with min at positive infinity is treated as
		// all-missing.
		boolean isConstant = false;
		boolean isAllMissing = false;
		if (result.isCategorical()) {
			isConstant = (result.getEncoder().getNumOfCategories() <= 1);
			isAllMissing = (result.getEncoder().getNumOfCategories() == 0);
		} else if (result.isContinuous()) {
			ContinuousStats contStats = (ContinuousStats)result.getStats();
			if (contStats != null) {
				isConstant = (contStats.getMax() == contStats.getMin());
                isAllMissing = (contStats.getMax() == Double.NEGATIVE_INFINITY && contStats.getMin() == Double.POSITIVE_INFINITY);
				
				// Data with a real range can still be all-missing when a single missing interval
				// spans it. For example, stats 0..10 with a missing interval of -1..99 set the
				// flag, while two intervals 0..5 and 6..10 do not.
				if (isAllMissing == false) {				
					// The cast needs a continuous encoder, so variables with any other encoder
					// type skip the interval check.
					if (result.getEncoder().getEncoderType() == EncoderType.Continuous) {
						ContinuousEncoder contEncoder = (ContinuousEncoder)result.getEncoder();
						List<Interval> missingIntervals = contEncoder.getMissingIntervals();
						if (missingIntervals != null) {
							for (Interval interval : missingIntervals) {
								if (interval.getMin() <= contStats.getMin() && interval.getMax() >= contStats.getMax()) {
									isAllMissing = true;
									break;
								}
							}
						}
					}
				}
			}
		}
		
		result.setConstant(isConstant);
		result.setAllMissing(isAllMissing);
				
		// Parameter flags are applied last, to whichever encoder the variable ended up with (the
		// list encoder for list fields). They are applied only when params were given and that
		// parameter is present.
		if (params != null && result.getEncoder() != null) {
			ParamParser parser = ParamParser.getParser(params);
			if (parser.hasParam("includeUMiss")) {
				result.getEncoder().setIncludeUMissing(parser.getBool("includeUMiss"));
			}
			
			if (parser.hasParam("includeNotValid")) {
				result.getEncoder().setIncludeNotValid(parser.getBool("includeNotValid"));
			}
		}
		
		
		return result;
	}
	
	/**
	 * Builds the name-to-role map in a fixed order: target, target list, inputs, frequency weight,
	 * analysis weight, regression weight, record ID, record ID list. Naming one field under the
	 * same role twice is accepted, while naming it under two roles throws. Returns null when
	 * params is null.
	 */
	private static Map<String, VariableRole> getRolesFromSettings(DataModel dataModel, Parameters params) {
		HashMap<String, VariableRole> result = null;
		
		if (params != null) {
			Fields fields = dataModel.getFields();
			result = new HashMap<String, VariableRole>();
			ParamParser parser = ParamParser.getParser(params);
			
			// Defaults to false, so any list-structured field named in a role is rejected unless
			// this parameter enables it.
			boolean isSupportListField = false;
			if (parser.hasParam("isSupportListField")) {
				isSupportListField = parser.getBool("isSupportListField");
			}
			
			if (parser.hasParam("targetField")) {
				String target = parser.getString("targetField");
				verifyRole(result, target, VariableRole.Target, fields, isSupportListField);
			}
			
			if (parser.hasParam("targetFieldList")) {
				List<String> targets = parser.getStringList("targetFieldList");
				for (String field : targets) {
					verifyRole(result, field, VariableRole.Target, fields, isSupportListField);
				}
			}
			
			if (parser.hasParam("inputFieldList")) {
				List<String> inputs = parser.getStringList("inputFieldList");
				for (String field : inputs) {
					verifyRole(result, field, VariableRole.Input, fields, isSupportListField);
				}
			}
			
			if (parser.hasParam("frequencyWeightField")) {
				String frequencyWgt = parser.getString("frequencyWeightField");
				verifyRole(result, frequencyWgt, VariableRole.FrequencyWeight, fields, isSupportListField);
			}
			
			if (parser.hasParam("analysisWeightField")) {
				String analysisWgt = parser.getString("analysisWeightField");
				verifyRole(result, analysisWgt, VariableRole.AnalysisWeight, fields, isSupportListField);
			}
			
			if (parser.hasParam("regressionWeightField")) {
				String regressWgt = parser.getString("regressionWeightField");
				verifyRole(result, regressWgt, VariableRole.RegressionWeight, fields, isSupportListField);
			}
			
			if (parser.hasParam("recordIDField")) {
				String recordId = parser.getString("recordIDField");
				verifyRole(result, recordId, VariableRole.RecordId, fields, isSupportListField);
			}
			
			if (parser.hasParam("recordIDFieldList")) {
				List<String> recordIds = parser.getStringList("recordIDFieldList");
				for (String field : recordIds) {
					verifyRole(result, field, VariableRole.RecordId, fields, isSupportListField);
				}
			}
		}
		
		return result;
	}

	/**
	 * Null or empty names are ignored without error. An unknown name throws
	 * METADATA_VAR_IS_MISSING, and a name already mapped to another role throws
	 * METADATA_VAR_WRONG_ROLE; for example, "x" as both target and input fails on whichever comes
	 * second in getRolesFromSettings' order.
	 */
	private static void verifyRole(Map<String, VariableRole> roles, String name, VariableRole role, Fields fields, boolean isSupportListField) {
		if (name != null && name.isEmpty() == false) {
			if (fields.getField(name) == null) {
				throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, name);
			}
			
			VariableRole oldRole = roles.get(name);
			if (oldRole == null || oldRole == role) {
				roles.put(name, role);
				
				// The list check runs after the put, but the exception propagates out of
				// createVarList, so the partly filled map is never used.
				if (isSupportListField == false && fields.getField(name).getStructure() == Structure.LIST) {
					throw new ACException(ACMessages.METADATA_VAR_NOT_SUPPORT_LIST_FIELD, name);
				}
			} else {
				throw new ACException(ACMessages.METADATA_VAR_WRONG_ROLE, name);
			}
		}
	}
	
	/**
	 * Picks the encoder from role and measure, fills categories and statistics from the field's
	 * own content, and wraps the encoder for list fields. It then registers missing values,
	 * missing range and valid range from the same content, and sets the score descriptor last.
	 */
	private static void handleField(Variable var, Field field) {
		BaseFieldContent content = field.getBaseFieldContent();
		
		// Stays in place for measures that match none of the branches below, such as typeless.
		Encoder encoder = EncoderFactory.newUnknownEncoder();
		
		// Tested before the measure, so a frequency weight gets a rounding encoder and no
		// statistics even when it is continuous.
		if (var.getRole() == VariableRole.FrequencyWeight) {
			encoder = EncoderFactory.newRoundEncoder();
		}else if (var.isContinuous()) {
			encoder = EncoderFactory.newContEncoder();	
			var.setStats(createContinousStats(content));
		} else if (var.isCategorical()) {
			CategoricalStats catStats = null;
			if (content != null) {
				ValueLabels valueLabels= content.getValueLabels();
				ValidValues validValues = content.getValues();
				
				MissingValues missValues = content.getMissingValues();
				
				ArrayList<DataVal> values = new ArrayList<DataVal>();
				ArrayList<String> stringValues = new ArrayList<String>();
				ArrayList<String> labels = new ArrayList<String>();
				DataVal trueDataVal = null;
				// value labels take precedence over valid values
				if(valueLabels != null) {
					PlainValues plainValues = valueLabels.getPlainValues();
					Iterator<PlainValue> iter = plainValues.iterator();
					while (iter.hasNext()) {
						PlainValue plainValue = iter.next();
						// User-missing codes are left out of the category list and added to the
						// encoder as missing values further down. For example, labels for 1, 2 and
						// 9 with 9 declared missing give categories [1, 2].
						if (!isMissingValue(plainValue.getValue(), missValues)) {//determine whether it is a user-defined missing value
							stringValues.add(plainValue.getValue());
							values.add(var.toDataVal(plainValue.getValue()));
							labels.add(plainValue.getDisplayLabel());	
						}
					}			
				}else if (validValues != null) {
					Iterator<ValidValue> iter = validValues.iterator();
					while (iter.hasNext()) {
						ValidValue validValue = iter.next();
						if (!isMissingValue(validValue.getValue(), missValues)) {//determine whether it is a user-defined missing value
							stringValues.add(validValue.getValue());
							values.add(var.toDataVal(validValue.getValue()));
                            labels.add(validValue.getDisplayLabel());
                            // The flag true value is taken only from valid values, since value
                            // labels carry no flag marker; if several are marked true, the last
                            // one wins.
                            if (var.isFlag() && validValue.getFlagValue()!=null && validValue.getFlagValue()) {
								 trueDataVal = values.get(values.size() - 1);
							 }
						}
					}
				}
				// The three lists stay index-aligned: values[i] is category i, labels[i] its
				// label, and stringValues[i] the raw string used to look up its frequency.
				encoder = EncoderFactory.newCatEncoder(values);
                encoder.setValueLabels(labels);
				catStats = createCategoricalStats(stringValues, content);
				
				 if (var.isFlag() && trueDataVal != null) {
					 encoder.setTrueValue(trueDataVal);
				 }
			} else {				
				// Without content the variable still gets an empty categorical encoder and
				// statistics with no frequencies.
				encoder = EncoderFactory.newCatEncoder();
				catStats = createCategoricalStats(null, null);
			}
			
			var.setStats(catStats);				
		}
		if (encoder != null) {
            // A list field wraps the scalar encoder with its element count (0 when unset) and
            // depth. The element data type comes from the variable's storage through toDataType.
            if (field.getStructure() == Structure.LIST) {
                int eleCount = (field.getElementCount() != null) ? field.getElementCount().intValue() : 0;
                int depth = field.getDepth();
                ListEncoder listEncoder = EncoderFactory.newListEncoders(encoder, eleCount, depth);
                listEncoder.setSubDataType(toDataType(var.getStorage()));
                var.setEncoder(listEncoder);
            } else {
                var.setEncoder(encoder);
            }
			// Missing values and the valid interval are set on the scalar encoder passed to
			// newListEncoders, not on the list wrapper.
			if (content != null) {
				MissingValues missValues = content.getMissingValues();
				if(missValues != null) {
					Range range = missValues.getRange();
					if(range != null) {
						// Open ends of the missing range become infinities in createInterval, so a
						// range with only a maximum of -1 covers every value up to -1.
						encoder.addMissingInterval(createInterval(range));
					}
					PlainValues plainValues= missValues.getPlainValues();
					if (plainValues != null) {
						Iterator<PlainValue> iter = plainValues.iterator();
						while (iter.hasNext()) {
							PlainValue plainValue = iter.next();
							// Each declared missing value is converted with the variable's storage
							// and keeps its display label.
							encoder.addMissingValue(var.toDataVal(plainValue.getValue()), plainValue.getDisplayLabel());
						}
					}
				}
			}
			
			if (content != null) {
				Range validRange = content.getRange();
				if (validRange != null) {
					encoder.setValidInterval(createInterval(validRange));
				}
			}
		}
		// Null when the content is null or has no model field.
		var.setScoreResultDescriptor(createScoreResultDescriptor(content));
	}
	
	/**
	 * For a derived field, the field's own valid values give the categories and frequencies. The
	 * base field gives missing values, value labels, continuous statistics, valid range and score
	 * descriptor.
	 */
	private static void handleBaseField(Variable var, Field field, BaseField baseField) {
		if (baseField == null) {
			handleField(var, field);
			return;
		}
		
		BaseFieldContent content = field.getBaseFieldContent();
		BaseFieldContent baseContent = baseField.getBaseFieldContent();

		Encoder encoder = EncoderFactory.newUnknownEncoder();
		
		// Unlike handleField, the frequency-weight check sits inside the continuous branch, so a
		// non-continuous frequency weight takes the categorical or unknown path.
		if (var.isContinuous()) {
			if (var.getRole() == VariableRole.FrequencyWeight) {
				encoder = EncoderFactory.newRoundEncoder();
			} else {
				encoder = EncoderFactory.newContEncoder();
				// Continuous statistics come from the base field's content, not the derived
				// field's.
				var.setStats(createContinousStats(baseContent));
			}
			
		} else if (var.isCategorical()) {
			CategoricalStats catStats = null;
			
			if (content != null) {
				ArrayList<String> stringValues = new ArrayList<String>();
				ArrayList<String> rawValues = new ArrayList<String>();
				ArrayList<String> rawValueLabels = new ArrayList<String>();
				
				String trueValue = null;
				// Missing codes belong to the base field, so each candidate category is checked
				// against them using the valid value's display label.
				MissingValues missValues = (baseContent != null) ? baseContent.getMissingValues() : null;
				ValidValues validValues = content.getValues();
				if(validValues != null) {

					//get values from the field
					Iterator<ValidValue> iter = validValues.iterator();
					while (iter.hasNext()) {
						ValidValue validValue = iter.next();
						// Each valid value contributes two strings: getValue is kept for the
						// frequency lookup, and getDisplayLabel becomes the category itself. For
						// example, value "1" with label "M" gives category "M", with its frequency
						// found under "1".
						if (!isMissingValue(validValue.getDisplayLabel(), missValues)) {//determine whether it is a user-defined missing value
							stringValues.add(validValue.getValue());
							rawValues.add(validValue.getDisplayLabel());
							rawValueLabels.add(null);
							if(var.isFlag() && validValue.getFlagValue() != null && validValue.getFlagValue()){
								trueValue = rawValues.get(rawValues.size() -1);
							}
						}
					}
				}
				
				//get labels from base field
				if (baseContent != null) {
					ValueLabels valueLabelsOfBase = baseContent.getValueLabels();
					if (valueLabelsOfBase != null) {
						PlainValues plainValuesOfBase = valueLabelsOfBase.getPlainValues();
						// For each category, the first base value label whose value equals the
						// category string supplies its label; a category with no match keeps a
						// null label.
						for (int i = 0; i < rawValues.size(); i++) {
							Iterator<PlainValue> iter = plainValuesOfBase.iterator();
							while (iter.hasNext()) {
								PlainValue plainValue = iter.next();
								if (rawValues.get(i).equals(plainValue.getValue())) {
									rawValueLabels.set(i, plainValue.getDisplayLabel());
									break;
								}
							}
						}
					}
				}
				
				//Set categorical encoder
				DataVal trueDataVal = null;
				ArrayList<DataVal> values = new ArrayList<DataVal>();
				// Categories are converted with the variable's storage, and the flag true value is
				// matched by string equality; with duplicate strings, the last match wins.
				for (String val : rawValues) {
					DataVal dataVal = var.toDataVal(val);
					values.add(dataVal);
					if (trueValue != null && trueValue.equals(val)) {
						trueDataVal = dataVal;
					}
				}
                encoder = EncoderFactory.newCatEncoder(values);
                encoder.setValueLabels(rawValueLabels);
                // Frequencies are keyed by the field's own value strings and read from the field's
                // own discrete statistics.
                catStats = createCategoricalStats(stringValues, content);
				
				if (var.isFlag() && trueDataVal != null) {
					 encoder.setTrueValue(trueDataVal);
				}
			} else {
				encoder = EncoderFactory.newCatEncoder();
				catStats = createCategoricalStats(null, null);
			}
			
			var.setStats(catStats);
		}
		
		if (encoder != null) {
			if (field.getStructure() == Structure.LIST) {
				int eleCount = (field.getElementCount() != null) ? field.getElementCount().intValue() : 0;
				int depth = field.getDepth();
				ListEncoder listEncoder = EncoderFactory.newListEncoders(encoder, eleCount, depth);
				listEncoder.setSubDataType(toDataType(var.getStorage()));
				var.setEncoder(listEncoder);
			} else {
				var.setEncoder(encoder);
			}
			
			// Missing values
			if (baseContent != null) {
				MissingValues missValues = baseContent.getMissingValues();
				if(missValues != null) {
					Range range = missValues.getRange();
					if(range != null) {
						encoder.addMissingInterval(createInterval(range));
					}
					
					PlainValues plainValues = missValues.getPlainValues();
					if (plainValues != null) {
						Iterator<PlainValue> iter = plainValues.iterator();
						while (iter.hasNext()) {
							PlainValue plainValue = iter.next();
							DataVal val = var.toDataVal(plainValue.getValue());
							
                            // A base missing value is registered only when the encoder encodes it
                            // to a missing code. A value the encoder already maps to a valid code
                            // is left as a category.
                            if (MissingValue.isMissing(encoder.encodeConst(val))) {
                                encoder.addMissingValue(val, plainValue.getDisplayLabel());
                            }
						}
					}
				}
			}
			
			// Valid range
			if (baseContent != null) {
				Range validRange = baseContent.getRange();
				if (validRange != null) {
					encoder.setValidInterval(createInterval(validRange));
				}
			}
		}
		// Uses the base content, so score metadata on the derived field's own content is not read.
		var.setScoreResultDescriptor(createScoreResultDescriptor(baseContent));
	}
	
	/**
	 * Matches by exact string equality against the plain missing values only; a missing range is
	 * not consulted, and a null collection means nothing is missing.
	 */
	private static boolean isMissingValue(String value, MissingValues missValues) {
		boolean result = false;
		if (missValues != null) {
			PlainValues plainValues = missValues.getPlainValues();
			if (plainValues != null) {
				Iterator<PlainValue> iter = plainValues.iterator();
				while (iter.hasNext()) {
					PlainValue plainValue = iter.next();
					if (plainValue.getValue().equals(value)) {
						result = true;
						break;
					}
				}			
			}
		}
		return result;
	}
	
	/**
	 * Null content gives default statistics. Content without discrete statistics gives statistics
	 * built from a null frequency array, and otherwise the array has one weight per entry in
	 * values.
	 */
	private static CategoricalStats createCategoricalStats(List<String> values, BaseFieldContent content) {
		CategoricalStats result = null;
        if (content != null) {
        	double[] sumFrqWts = null;
        	DiscreteStatistics discreteStats = content.getDiscreteStatistics();
        	if (discreteStats != null) {
        		HashMap<String, Double> sumFrqWtsMap = new HashMap<String, Double>();
        		Iterator<CategoryFreq> iter = discreteStats.iterator();
        		while (iter.hasNext()) {
        			CategoryFreq categoryFreq = iter.next();
        			// A category listed twice in the statistics keeps the weight of its last
        			// entry.
        			sumFrqWtsMap.put(categoryFreq.getCategory(), categoryFreq.getSumFreqWts());
        		}
        		
        		// Weights are aligned with the category order in values, and a category absent
        		// from the statistics gets 0. For values ["a","b"] and frequencies {b: 3} the
        		// array is [0.0, 3.0]. When categories came from value labels, values holds their
        		// raw value strings.
        		sumFrqWts = new double[values.size()];
        		for(int i = 0; i < sumFrqWts.length; i++) {
        			double weight = 0.0;        			
        			Double wtsObj = sumFrqWtsMap.get(values.get(i));
        			if (wtsObj != null) {
        				weight = wtsObj.doubleValue();
        			}
        			
        			sumFrqWts[i] = weight;
        		}
        	}
        	
            result = new CategoricalStats(sumFrqWts);
        } else {
        	result = new CategoricalStats();
        }
        return result;
	}
	
	/**
	 * The range seeds min and max, with infinities for open ends, and any non-null value in the
	 * continuous statistics then overrides it. For example, range 0..100 with statistics minimum 3
	 * gives min 3 and max 100.
	 */
	private static ContinuousStats createContinousStats(BaseFieldContent content) {
		ContinuousStats result = null;
        if (content != null) {
        	double min = Double.NEGATIVE_INFINITY;
        	double max = Double.POSITIVE_INFINITY;

        	Range range = content.getRange();
        	if (range != null) {
				if (range.getMinValue() != null) {
					min = range.getMinValue().doubleValue();
				}
				if (range.getMaxValue() != null) {
					max = range.getMaxValue().doubleValue();
				}
			}
        	
            result = new ContinuousStats(min, max);
            
            ContinuousStatistics contStatistics = content.getContinuousStatistics();
            setContinuousStats(result, contStatistics);
        } else {
        	result = new ContinuousStats();
        }
        return result;
	}

	/**
	 * Only the derived standard deviation is stored from the variance, never the variance itself.
	 * For example, variance 4 gives standard deviation 2, and a negative variance is skipped.
	 */
	private static ContinuousStats setContinuousStats(ContinuousStats result, ContinuousStatistics contStatistics) {
		if (contStatistics != null) {
        	if (contStatistics.getMinimum() != null) {
        		result.setMin(contStatistics.getMinimum());
        	}
        	if (contStatistics.getMaximum() != null) {
        		result.setMax(contStatistics.getMaximum());
        	}
        	if (contStatistics.getMean() != null) {
        		result.setMean(contStatistics.getMean());
        	}
        	if (contStatistics.getVariance() != null) {
        		double variance = contStatistics.getVariance();
        		if (variance >= 0.0) {
        			double stdDev = Math.sqrt(variance);
        			if (stdDev >= 0) {
        				result.setStdDev(stdDev);
        			}
        		}
        	}
        	if (contStatistics.getSumFreqWts() != null) {
        		result.setSumFreqWts(contStatistics.getSumFreqWts());
        	}
        	if (contStatistics.getSumCompWts() != null) {
        		result.setSumCompWts(contStatistics.getSumCompWts());
        	}
        }
		return result;
	}
	
	/**
	 * Used for dataset summaries, after the field-level statistics are already in place. A given
	 * standard deviation also sets the variance to its square, so 3 gives 9. A given variance then
	 * replaces that variance.
	 */
	private static ContinuousStats setContinuousStats(ContinuousStats result, ContinuousStat contStatistics) {
		if (contStatistics != null) {
        	if (contStatistics.getMinimum() != null) {
        		result.setMin(contStatistics.getMinimum());
        	}
        	if (contStatistics.getMaximum() != null) {
        		result.setMax(contStatistics.getMaximum());
        	}
        	if (contStatistics.getMean() != null) {
        		result.setMean(contStatistics.getMean());
        	}
        	
        	if (contStatistics.getStdDev() != null) {
        		result.setStdDev(contStatistics.getStdDev());
        		result.setVariance(contStatistics.getStdDev() * contStatistics.getStdDev());
        	}
        	
        	if (contStatistics.getVariance() != null) {
        		double variance = contStatistics.getVariance();
        		result.setVariance(variance);
        		// Standard deviation is derived from the variance only while it is still missing,
        		// so one already set, by this summary or by the field statistics, is kept.
        		if (MissingValue.isMissing(result.getStdDev()) && variance >= 0.0) {
        			double stdDev = Math.sqrt(variance);
        			if (stdDev >= 0) {
        				result.setStdDev(stdDev);
        			}
        		}
        	}
        }
		return result;
	}
	
	/**
	 * The category value is converted with the target's storage, which yields a string value when
	 * no target storage is given. The rule feature is null when the model field has none.
	 */
	private static ScoreResultDescriptor createScoreResultDescriptor(BaseFieldContent content) {
		ScoreResultDescriptor result = null;
        if (content != null) {
        	ModelField modelField = content.getModelField();
        	if (modelField != null) {
        		result = new ScoreResultDescriptor(dataModel2VarListScoreRole(modelField.getRole()), 
        				modelField.getTargetField(), 
        				(modelField.getTargetFieldStorage() != null) ? dataModel2VarListStorage(modelField.getTargetFieldStorage()) : null);	
        		result.setRuleFeature(modelField.getRuleFeature() != null ? dataModel2VarListRule(modelField.getRuleFeature()) : null);
        		result.setCategory(VarListHelper.toDataVal(modelField.getValue(), result.getTargetStorage()));
        		result.setGroup(modelField.getModelFieldGroup());
        		result.setTag(modelField.getTag());
        	}
        }
		return result;
	}
		
	/**
	 * Missing bounds become infinities, so a range with only a minimum of 5 gives 5 to positive
	 * infinity; both boolean flags of Interval are passed as true.
	 */
	private static Interval createInterval(Range range) {
		double min = Double.NEGATIVE_INFINITY;
		double max = Double.POSITIVE_INFINITY;
		
		if (range.getMinValue() != null) {
			min = range.getMinValue().doubleValue();
		}
		
		if (range.getMaxValue() != null) {
			max = range.getMaxValue().doubleValue();
		}
		
		return new Interval(min, max, true, true);
	}
	
	/**
	 * Each missing count becomes 0, and present counts are cut to int with intValue.
	 */
	private static VariableSummary createSummary(FieldSummary fieldSummary) {
		VariableSummary result = new VariableSummary();
		result.setValidCount(fieldSummary.getValidCount() != null ? fieldSummary.getValidCount().intValue(): 0);
		result.setUnweightedValidCount(fieldSummary.getUnweightedValid() != null ? fieldSummary.getUnweightedValid().intValue() : 0);
		
		result.setMissingCount(fieldSummary.getMissingCount() != null? fieldSummary.getMissingCount().intValue() : 0);
		result.setUnweightedMissingCount(fieldSummary.getUnweightedMissing() != null? fieldSummary.getUnweightedMissing().intValue() : 0);
		
		result.setInvalidCount(fieldSummary.getInvalidCount() != null ? fieldSummary.getInvalidCount().intValue() : 0);
		result.setUnweightedInvalidCount(fieldSummary.getUnweightedInvalid() != null ? fieldSummary.getUnweightedInvalid().intValue() : 0);
		return result;
	}
	
	/********************* Conversion functions (DataModel -> VarList) *********************/
	public static com.qualara.ac.acmetadata.MeasureLevel dataModel2VarListMeasure(Measure measure) {
		MeasureLevel result = MeasureLevel.Unknown;
		switch (measure) {
		case CONTINUOUS:
			result = MeasureLevel.Continuous;
			break;
		case DISCRETE:
		case NOMINAL:
			result = MeasureLevel.Nominal;
			break;
		case ORDINAL:
			result = MeasureLevel.Ordinal;
			break;
		case FLAG:
			result = MeasureLevel.Flag;
			break;
		case TYPELESS:
			result = MeasureLevel.Typeless;
			break;
		}
		return result;
	}
	
	/**
	 * Unlisted storage constants give Unknown; the argument must not be null because of the
	 * switch.
	 */
	public static com.qualara.ac.acmetadata.VariableStorage dataModel2VarListStorage(com.qualara.datamodel.Storage storage) {
		VariableStorage result = VariableStorage.Unknown;
		switch (storage) {
		case INT:
			result = VariableStorage.Integer;
			break;
		case STRING:
			result = VariableStorage.String;
			break;
		case REAL:
			result = VariableStorage.Real;
			break;
		case DATE:
			result = VariableStorage.Date;
			break;
		case TIME:
			result = VariableStorage.Time;
			break;
		case TIMESTAMP:
			result = VariableStorage.Timestamp;
			break;
		}
		return result;
	}

	/**
	 * INPUT and BOTH both map to Input, so toRole later writes BOTH back as INPUT; any constant
	 * not listed gives Unknown.
	 */
	public static com.qualara.ac.acmetadata.VariableRole dataModel2VarListRole(com.qualara.datamodel.Role role) {
		VariableRole result = VariableRole.Unknown;
		switch (role) {
		case INPUT:
		case BOTH:
			result = VariableRole.Input;
			break;
		case TARGET:
			result = VariableRole.Target;
			break;
		case PARTITION:
			result = VariableRole.Partition;
			break;
		case SPLIT:
			result = VariableRole.Split;
			break;
        case FREQ_WEIGHT:
        	result = VariableRole.FrequencyWeight;
        	break;
        case RECORD_ID:
        	result = VariableRole.RecordId;
            break;  
        case NONE:
        	result = VariableRole.None;
            break;  
            
		}
		return result;
	}

	/**
	 * Any model field role not listed gives Unknown; the argument must be non-null.
	 */
	public static com.qualara.ac.acmetadata.score.ScoreResultType dataModel2VarListScoreRole(com.qualara.datamodel.ModelFieldRole role){
		ScoreResultType result = ScoreResultType.Unknown;
        switch (role) {
            case PREDICTED_VALUE:
                result = ScoreResultType.PredictedValue;
                break;
            case PROBABILITY:
                result = ScoreResultType.Probability;
                break;
            case CONFIDENCE:
                result = ScoreResultType.Confidence;
                break;
            case RESIDUAL:
                result = ScoreResultType.Residual;
                break;
            case STANDARD_ERROR:
                result = ScoreResultType.StandardError;
                break;
            case CLUSTER_ID:
                result = ScoreResultType.ClusterId;
                break;
            case CLUSTER_AFFINITY:
                result = ScoreResultType.ClusterAffinity;
                break;
            case ENTITY_ID:
                result = ScoreResultType.EntityId;
                break;
            case ENTITY_AFFINITY:
                result = ScoreResultType.EntityAffinity;
                break;
            case UPPER_CONFIDENCE_LIMIT:
                result = ScoreResultType.UpperConfidenceLimit;
                break;
            case LOWER_CONFIDENCE_LIMIT:
                result = ScoreResultType.LowerConfidenceLimit;
                break;
            case PROPENSITY:
                result = ScoreResultType.Propensity;
                break;
            case RECORD_ID:
                result = ScoreResultType.RecordId;
                break;
            case CUMULATIVE_HAZARD:
                result = ScoreResultType.CumulativeHazard;
                break;
            case WARNING:
                result = ScoreResultType.Warning;
                break;
            case RULE_VALUE:
                result = ScoreResultType.RuleValue;
                break;
            case EXTENDED:
                result = ScoreResultType.Extended;
                break;
        }
		return result;
	}
	

	/**
	 * Unlisted rule features give Unknown, and a null argument throws from the switch.
	 */
	public static com.qualara.ac.acmetadata.score.ScoreRuleFeatureType dataModel2VarListRule(com.qualara.datamodel.RuleFeature rule) {
		ScoreRuleFeatureType result = ScoreRuleFeatureType.Unknown;
		switch (rule) {
		case ANTECEDENT:
			result = ScoreRuleFeatureType.Antecedent;
			break;
		case CONSEQUENT:
			result = ScoreRuleFeatureType.Consequent;
			break;
		case RULE:
			result = ScoreRuleFeatureType.Rule;
			break;
		case RULE_ID:
			result = ScoreRuleFeatureType.RuleId;
			break;
		case CONFIDENCE:
			result = ScoreRuleFeatureType.Confidence;
			break;
		case SUPPORT:
			result = ScoreRuleFeatureType.Support;
			break;
		case LIFT:
			result = ScoreRuleFeatureType.Lift;
			break;
		}
		return result;
	}
	
	/**
	 * A null string gives null. A null, String or any other unlisted storage gives a string value.
	 * Integer storage falls back to a real value when Long.parseLong fails, so "1e3" becomes
	 * 1000.0. Date, time and timestamp strings must parse as doubles, or Double.parseDouble throws
	 * NumberFormatException.
	 */
	public static DataVal toDataVal(String val, VariableStorage storage) {
		DataVal result = null;
		if (val != null) {
			if (storage != null) {
				switch (storage) {
				case Integer :
					try {
						result = new IntVal(Long.parseLong(val));
					} catch(NumberFormatException ex) {
						// ie, if the int value is in exponent format
						result = new RealVal(Double.parseDouble(val));
					}
					break;
				case Real :
					result = new RealVal(Double.parseDouble(val));		
					break;
				case Date :
					result = new DateVal(Double.parseDouble(val));
					break;
					
				case Time :
					result = new TimeVal(Double.parseDouble(val));
					break;
					
				case Timestamp:
					result = new TimestampVal(Double.parseDouble(val));
					break;
					
				default: {
						result = new StringVal(val);
					}
					break;
				}
			} else {
				result = new StringVal(val);
			}
		}
		return result;
	}
	
	
	/********************* Conversion functions (VarList -> DataModel) *********************/
	public static DataModel createDataModel(final VarList varList) {
		if (varList == null) {
			return null;
		}

		DataModel model = new DataModel() {
			{
				fields = createFields(varList);				
			}
		};

		return model;		
	}
	
	/**
	 * Case sensitivity is set to true so the result passes the check in createVarList; fields
	 * follow the list's iteration order.
	 */
	private static Fields createFields(final VarList varList) {
		Fields fields = new Fields() {
			{
				isCaseSensitive = true;
				for (Variable var : varList) {
					addField(createField(var));
				}
			}
		};
		
		return fields;
	}

	/**
	 * Base fields write categories as value labels instead of valid values, and carry no structure
	 * or element count.
	 */
	public static BaseField createBaseField(final Variable var) {
		if (var == null) {
			return null;
		}
		
		BaseField field = new BaseField() {
			{
				name = var.getName();
				measure = toMeasureLevel(var);
				storage = toStorageType(var);
				role = toRole(var);
				displayLabel = var.getLabel();
				baseFieldContent = createBaseFieldContent(var, true);	
			}
		};
		
		return field;
	}
	
	/**
	 * A list variable's encoder must be a ListEncoder because of the cast, and its element count
	 * is copied. Categories are written as valid values.
	 */
	public static Field createField(final Variable var) {
		if (var == null) {
			return null;
		}
		
		Field field = new Field() {
			{
				name = var.getName();
				measure = toMeasureLevel(var);
				storage = toStorageType(var);
				role = toRole(var);
				displayLabel = var.getLabel();
				
				structure = var.isList() ? Structure.LIST : Structure.PRIMITIVE;			
				if (structure == Structure.LIST) {
					ListEncoder listEncoder = (ListEncoder)var.getEncoder();
					elementCount = listEncoder.getElementCount();
				}
				
				baseFieldContent = createBaseFieldContent(var);
			}
		};
		
		return field;
	}

	/**
	 * newVar supplies the field and referVar the base field, which is null when referVar is null.
	 * No structure or element count is set here.
	 */
	public static Field createField(final Variable newVar, final Variable referVar) {
		if (newVar == null) {
			return null;
		}
		
		Field field = new Field() {
			{
				name = newVar.getName();
				measure = toMeasureLevel(newVar);
				storage = toStorageType(newVar);
				role = toRole(newVar);
				displayLabel = newVar.getLabel();
				
				baseFieldContent = createBaseFieldContent(newVar);	
				baseField = createBaseField(referVar);
			}
		};
		
		return field;
	}
	
	private static BaseFieldContent createBaseFieldContent(final Variable var) {
		return createBaseFieldContent(var, false);
	}
	
	/**
	 * Continuous variables write range and continuous statistics from their stats. Categorical
	 * variables write value labels or valid values, plus discrete statistics when any frequencies
	 * exist. Missing values are written whenever the encoder has any, and a model field whenever a
	 * score descriptor exists.
	 */
	private static BaseFieldContent createBaseFieldContent(final Variable var, final boolean writeValueLabels) {

		BaseFieldContent baseFieldContent = new BaseFieldContent() {
			{
				Encoder encoder = var.getEncoder();
				VariableStats stats = var.getStats();
				if (var.isContinuous()) {
					if (stats != null && stats instanceof ContinuousStats) {
						ContinuousStats conts = (ContinuousStats)stats;
						range = createRange(conts.getMin(), conts.getMax());
						continuousStatistics = createContinuousStatistics(conts);
					}
				} else if (var.isCategorical()) {
					if (encoder!=null && encoder instanceof CategoricalEncoder) {
						CategoricalEncoder catEncoder = (CategoricalEncoder)encoder;
						if (writeValueLabels) {
							valueLabels = createValueLabels(catEncoder);
						} else { //write values
							this.values = createValidValues(catEncoder, var.isFlag());
						}
						
						if (stats != null && stats instanceof CategoricalStats) {
							CategoricalStats cates = (CategoricalStats)stats;
							double[] sumFrqWts = cates.getSumFrqWts();
							// An empty or null frequency array writes no discrete statistics at
							// all.
							if (sumFrqWts != null && sumFrqWts.length > 0) {									
								discreteStatistics = createDiscreteStatistics(cates, catEncoder);
							}
						}
					}
				}
				
				if (encoder != null) {
					List<DataVal> values = encoder.getMissingValues();
					List<Interval> intervals = encoder.getMissingIntervals();
					if ((values != null && values.size() > 0) || (intervals != null && intervals.size() > 0)) {
						missingValues = createMissingValues(encoder);
					}
				}
				
				final ScoreResultDescriptor descriptor = var.getScoreResultDescriptor();
				if (descriptor != null) {
					modelField = new ModelField() {
						{
							role = toModelFieldRole(descriptor.getResultType());
							ruleFeature = (descriptor.getRuleFeature() != null) ? toRuleFeature(descriptor.getRuleFeature()) : null;
							targetField = (descriptor.getTarget() != null) ? descriptor.getTarget() : null;
							// Target storage is written only together with a target name, so a
							// descriptor without a target leaves both null.
							targetFieldStorage = (descriptor.getTarget() != null) ? toStorageType(descriptor.getTargetStorage()) : null;
							value = descriptor.getCategory() != null? descriptor.getCategory().toString(): null;
							modelFieldGroup = descriptor.getGroup();
							tag = descriptor.getTag();
							extendedRole = descriptor.getExtendedType();
						}
					};
				}
			}
		};
		
		return baseFieldContent;
	}
	
	/**
	 * Both bounds infinite means no range and returns null. One infinite bound becomes a null end,
	 * so negative infinity with 10 gives min null and max 10.
	 */
	public static Range createRange(final double dmin, final double dmax) {
		if (dmin == Double.NEGATIVE_INFINITY && dmax == Double.POSITIVE_INFINITY) {
            return null;
        }
		
		Range range = new Range() {
			{
				minValue = (dmin != Double.NEGATIVE_INFINITY) ? Double.valueOf(dmin) : null;
				maxValue = (dmax != Double.POSITIVE_INFINITY) ? Double.valueOf(dmax) : null;
			}
		};
		
		return range;
	}
	
    /**
     * Returns null unless both weight sums are positive. Infinite bounds become null ends, and the
     * variance is the standard deviation squared, so 2 gives 4.
     */
    static ContinuousStatistics createContinuousStatistics(final ContinuousStats conts) {
        if (conts.getSumCompWts() > 0 && conts.getSumFreqWts() > 0) {
        	ContinuousStatistics stats = new ContinuousStatistics() {
        		{
                    sumCompWts = conts.getSumCompWts();
                    sumFreqWts = conts.getSumFreqWts();
                    
                    minimum = (conts.getMin() != Double.NEGATIVE_INFINITY) 
                    		? Double.valueOf(conts.getMin()) : null;
                            		
                    maximum = (conts.getMax() != Double.POSITIVE_INFINITY) 
                    		? Double.valueOf(conts.getMax()) :null;
                     
                    if (!MissingValue.isMissing(conts.getMean())) {
                        mean = conts.getMean();
                    }
                    
                    if (!MissingValue.isMissing(conts.getStdDev())) {
                    	variance = conts.getStdDev() * conts.getStdDev();
                    }
                }
        	};
        	
        	return stats;
        }
        
        return null;
    }
	
	/**
	 * Null when the encoder has no categories, so an empty category list is never written.
	 */
	public static ValidValues createValidValues(final Encoder encoder, final boolean flagvar) {
		final List<ValidValue> validValueList = createValidValueList(encoder, flagvar);
		
		ValidValues value;
		if (validValueList == null || validValueList.isEmpty()) {
			value = null; 
		} else {			
			value = new ValidValues() {
				{
					validValues = validValueList;
				}
			};
		}
		
		return value;
	}
	
	/**
	 * One entry per category index in decode order, or null when the count is zero or less.
	 */
	private static List<ValidValue> createValidValueList(final Encoder encoder, final boolean flagvar) {
        List<ValidValue> list = null;
        int icount = encoder.getNumOfCategories();
        if (icount > 0) {
        	list = new ArrayList<ValidValue>();
        	for(int i=0;i<icount;i++) {
        		list.add(createValidValue(encoder, flagvar, i));
        	}
                         
            return list;
        }

        return list;
    }
	
    /**
     * The value string comes from getDataVal, so a category that is none of the integer, real or
     * string value types gets a null value. Only flag variables set flagValue, and it is true just
     * for the category equal to the encoder's true value.
     */
    private static ValidValue createValidValue(final Encoder encoder, final boolean flagvar, final int index) {
    	ValidValue value = new ValidValue() {
    		{
    			DataVal data = encoder.decode(index);
    			
    			this.value = getDataVal(data);
				displayLabel = encoder.getLabelOfValue(index);				
				if (flagvar) {
					flagValue = false;
					DataVal trueValue = encoder.getTrueValue();					
					if (trueValue != null && trueValue.equals(data)) {
						flagValue = true;
					}
				}    			
    		}
    	};    	
    	return value;
    }

    /**
     * Entries are written only when the array has at least as many weights as categories. Every
     * array index is then decoded, so the weights must line up with category order, which
     * createCategoricalStats ensures.
     */
    final static DiscreteStatistics createDiscreteStatistics(final CategoricalStats cates, final CategoricalEncoder encoder) {
    	DiscreteStatistics stats = new DiscreteStatistics() {
    		{
    			double[] sumFrqWts = cates.getSumFrqWts();
                if (sumFrqWts != null && sumFrqWts.length >= encoder.getNumOfCategories()) {
                    int isumfreqws = sumFrqWts.length;
                    for(int i=0;i<isumfreqws;i++) {
                    	categoryFreqs.add(createCategoryFreq(getDataVal(encoder.decode(i)), sumFrqWts[i]));
                    }
                }    			
    		}
    	};
    	return stats;
    }
    
    private static CategoryFreq createCategoryFreq(final String scategory, final double dsumfreqwt) {
        CategoryFreq catFreq = new CategoryFreq() {
        	{
        		category = scategory;
        		sumFreqWts = dsumfreqwt;
        	}
        };
        return catFreq;
    }
    
    /**
     * Null when the encoder has neither missing intervals nor missing values. Only the first
     * interval is written as the range, and createRange makes it null when both ends are infinite.
     */
    public static MissingValues createMissingValues(final Encoder encoder) {
    	MissingValues values;
    	
    	List<Interval> intervals = encoder.getMissingIntervals();
		List<DataVal> missValues = encoder.getMissingValues();
    	
		if ((intervals == null || intervals.size() <=0) && (missValues == null || missValues.size() <= 0)) {
			values = null;
		} else {		
	    	values = new MissingValues() {
	    		{
	    			List<Interval> intervals = encoder.getMissingIntervals();
	    			if (intervals != null && intervals.size() > 0) {
	    				Interval interval = intervals.get(0);
	    				range = createRange(interval.getMin(), interval.getMax());
	    			}
	    			
	    			plainValues = createPlainValues(encoder);
	    		}
	    	};
		}
	    	
    	return values;
    }

    /**
     * When the number of labels differs from the number of missing values, every value is written
     * with an empty label. Otherwise values and labels are paired in order.
     */
    public static PlainValues createPlainValues(final Encoder encoder) {
    	PlainValues values = new PlainValues() {
    		{    			
				List<DataVal> values = encoder.getMissingValues();
				if (values != null && values.size() > 0) {
					plainValues = new ArrayList<PlainValue>();
					Iterator<DataVal> val_it = values.iterator();
					List<String> labels = encoder.getMissingValueLabels();

					// check labels size matched with values size
					if (labels.size() != values.size()) {
						while (val_it.hasNext()) {
							plainValues.add(createPlainValue(getDataVal(val_it.next()), ""));
						}
					} else { // labels size matched with values size
						Iterator<String> lab_it = labels.iterator();
						while (val_it.hasNext() && lab_it.hasNext()) {
							plainValues.add(createPlainValue(getDataVal(val_it.next()), lab_it.next()));
				        }
					}
				}
    		}
    	};
    	
    	return values;
    }
    
    /**
     * Small factory so values and labels can be set through the anonymous subclass's initialiser.
     */
    private static PlainValue createPlainValue(final String svalue, final String slabel) {
        PlainValue plainValue = new PlainValue() {    
        	{
        		value = svalue;
        		displayLabel = slabel;
        	}
        };
        return plainValue;
    }
 	
	/**
	 * Unlisted levels, including Unknown, give UNKNONWN.
	 */
	public static Measure toMeasureLevel(Variable var) {
		Measure measure = Measure.UNKNONWN;
		
		MeasureLevel ml = var.getMeasureLevel();
		if (ml == MeasureLevel.Typeless) {
			measure = Measure.TYPELESS;
		} else if (ml == MeasureLevel.Continuous) {
			measure = Measure.CONTINUOUS;	
		} else if (ml == MeasureLevel.Nominal) {
			measure = Measure.NOMINAL;					
		} else if (ml == MeasureLevel.Ordinal) {
			measure = Measure.ORDINAL;					
		} else if (ml == MeasureLevel.Flag) {
			measure = Measure.FLAG;					
		}		
		return measure;
	}
	
	public static Storage toStorageType(Variable var) {		
		return toStorageType(var.getStorage());
	}
	
	/**
	 * Compares with == instead of a switch, so a null storage gives UNKNOWN instead of throwing.
	 */
	public static Storage toStorageType(VariableStorage vst) {
		Storage storage = Storage.UNKNOWN;
		if (vst == VariableStorage.Integer) {
			storage = Storage.INT;
		} else if (vst == VariableStorage.String) {
			storage = Storage.STRING;
		} else if (vst == VariableStorage.Real) {
			storage = Storage.REAL;
		} else if (vst == VariableStorage.Date) {
			storage = Storage.DATE;
		} else if (vst == VariableStorage.Time) {
			storage = Storage.TIME;
		} else if (vst == VariableStorage.Timestamp) {
			storage = Storage.TIMESTAMP;
		}			
		return storage;		
	}
		
	/**
	 * None, Unknown and every role not listed, such as the analysis and regression weights, are
	 * written as NONE.
	 */
	public static Role toRole(Variable var) {
		Role role = Role.NONE;
		
		VariableRole varRole = var.getRole();
		if (varRole == VariableRole.None) {
			role = Role.NONE;
		} else  if (varRole == VariableRole.Input) {
			role = Role.INPUT;
		} else  if (varRole == VariableRole.Target) {
			role = Role.TARGET;
		} else  if (varRole == VariableRole.Partition) {
			role = Role.PARTITION;
		} else  if (varRole == VariableRole.Split) {
			role = Role.SPLIT;
        } else  if (varRole == VariableRole.FrequencyWeight) {
            role = Role.FREQ_WEIGHT;
        } else  if (varRole == VariableRole.RecordId) {
            role = Role.RECORD_ID;
        } else  if (varRole == VariableRole.Unknown) {
            role = Role.NONE;
        } 
        
		
		return role;	
	}
	
	/**
	 * Derived, Extended and any type not listed are all written as EXTENDED; a null type throws
	 * from the switch.
	 */
	public static ModelFieldRole toModelFieldRole(ScoreResultType type) {
		ModelFieldRole result = null;
		
		switch (type) {
		case Unknown:
			result = ModelFieldRole.UNKNOWN;
			break;
		case PredictedValue:
			result = ModelFieldRole.PREDICTED_VALUE;
			break;
		case Probability:
			result = ModelFieldRole.PROBABILITY;
			break;
		case Confidence:
			result = ModelFieldRole.CONFIDENCE;
			break;
		case Residual:
			result = ModelFieldRole.RESIDUAL;
			break;
		case StandardError:
			result = ModelFieldRole.STANDARD_ERROR;
			break;
		case ClusterId:
			result = ModelFieldRole.CLUSTER_ID;
			break;
		case ClusterAffinity:
			result = ModelFieldRole.CLUSTER_AFFINITY;
			break;
		case EntityId:
			result = ModelFieldRole.ENTITY_ID;
			break;
		case EntityAffinity:
			result = ModelFieldRole.ENTITY_AFFINITY;
			break;
		case UpperConfidenceLimit:
			result = ModelFieldRole.UPPER_CONFIDENCE_LIMIT;
			break;
		case LowerConfidenceLimit:
			result = ModelFieldRole.LOWER_CONFIDENCE_LIMIT;
			break;
		case Propensity:
			result = ModelFieldRole.PROPENSITY;
			break;
		case RecordId:
			result = ModelFieldRole.RECORD_ID;
			break;
		case CumulativeHazard:
			result = ModelFieldRole.CUMULATIVE_HAZARD;
			break;
		case Warning:
			result = ModelFieldRole.WARNING;
			break;
		case RuleValue:
			result = ModelFieldRole.RULE_VALUE;
			break;
		case Derived:
		    // derived results are reported as extended
		case Extended:
			result = ModelFieldRole.EXTENDED;
			break;
		default:
			result = ModelFieldRole.EXTENDED;
		}
		
		return result;
	}
	
	/**
	 * Unlisted types, including Unknown, give null, which createBaseFieldContent writes as no rule
	 * feature.
	 */
	public static RuleFeature toRuleFeature(ScoreRuleFeatureType type) {
		RuleFeature result = null;
		
		switch (type) {
		case Antecedent:
			result = RuleFeature.ANTECEDENT;
			break;
		case Consequent:
			result = RuleFeature.CONSEQUENT;
			break;
		case Rule:
			result = RuleFeature.RULE;
			break;
		case RuleId:
			result = RuleFeature.RULE_ID;
			break;
		case Confidence:
			result = RuleFeature.CONFIDENCE;
			break;
		case Support:
			result = RuleFeature.SUPPORT;
			break;
		case Lift:
			result = RuleFeature.LIFT;
			break;
		}
		return result;
	}

	/**
	 * Integers print as decimal longs and reals through Double.toString, so 2 gives "2.0" and 1e7
	 * gives "1.0E7". Strings are returned as stored, and null or any other value type gives null.
	 */
	public static String getDataVal(DataVal val){
		String svalue = null;
        if (val != null) {
            if (val instanceof IntVal) {
                long ival = ((IntVal)val).getVal();
                svalue = Long.toString(ival);
            } else if (val instanceof RealVal) {
                double lval = ((RealVal)val).getVal();
                svalue = Double.toString(lval);
            } else if (val instanceof StringVal) {
                svalue = ((StringVal)val).getVal();
            }
        }
        return svalue;
	}
	
    /**
     * Follows the same precedence as handleField: the frequency-weight role first, then
     * continuous, then categorical.
     */
    public static EncoderType getEncoderType(Variable var){
    	EncoderType result = EncoderType.Unknown;
    	if (var.getRole() == VariableRole.FrequencyWeight) {
			result = EncoderType.Rounding;
		} else if (var.isContinuous()) {
			result = EncoderType.Continuous;
		} else if (var.isCategorical()) {
			result = EncoderType.Categorical;
		}
    	return result;
    }
    
	/**
	 * Real and any storage not listed, including Unknown, give REAL; a null storage throws from
	 * the switch.
	 */
	public static DataVal.DataType toDataType(VariableStorage storage) {
		DataVal.DataType result = DataVal.DataType.REAL;
		switch (storage) {
		case String:
			result = DataVal.DataType.STRING;
			break;
		case Integer:
			result = DataVal.DataType.INT;
			break;
		case Date:
			result = DataVal.DataType.DATE;
			break;
		case Time:
			result = DataVal.DataType.TIME;
			break;
		case Timestamp:
			result = DataVal.DataType.TIMESTAMP;
			break;
		}
		return result;
	}
        
        /**
         * Writes one label entry per category in decode order, pairing each value string from
         * getDataVal with the encoder's label for that index.
         */
        public static ValueLabels createValueLabels(final Encoder encoder){
            ValueLabels valueLabels = new ValueLabels() {
                {
                    plainValues = new PlainValues() {
                    {
                        for(int i=0; i<encoder.getNumOfCategories(); i++){
                            String iValue = getDataVal(encoder.decode(i));
                            String iLabel = encoder.getLabelOfValue(i);
                            plainValues.add(new PlainValue() {
                                {
                                    value = iValue;
                                    displayLabel = iLabel;
                                }
                            });
                        }
                    }
                    };
                }
            };
            return valueLabels;
        }
                
        // Creates a null value of the given storage type.
        public static DataVal makeNullVal(VariableStorage storage) {
            DataVal result = null;
            // String, Unknown and any other unlisted storage fall to a null string value; a null
            // storage throws from the switch.
            switch (storage) {
                case Integer:
                    result = IntVal.makeNull();
                    break;
                case Real:
                    result = RealVal.makeNull();
                    break;
                case Date:
                    result = DateVal.makeNull();
                    break;
                case Time:
                    result = TimeVal.makeNull();
                    break;
                case Timestamp:
                    result = TimestampVal.makeNull();
                    break;
                default:
                    result = StringVal.makeNull();
                    break;
            }
            return result;
        }
}
