/*
 * Holds every setting of an SDP job. Values start from built-in defaults, which
 * parseAndValidateParams overwrites from the job parameters after checking field names against a
 * VarList. Parsing runs in a fixed order: job type and record counts, then the input, target and
 * map field lists, then thresholds, enforced field pairs, and last the per-target input mapping.
 * That last step can add further targets and inputs and can drop map fields no target uses. Later
 * steps read state that earlier ones set, such as isRunRRA and the field lists. Getters hand out
 * the parsed values, and list and map getters return the live internal collections.
 */
package com.qualara.ac.sdp.settings;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.sdp.base.MutableParameters;
import com.qualara.ac.sdp.base.SDPMessageService;
import com.qualara.ac.sdp.base.SDPUtils;
import com.qualara.ac.sdp.i18n.Messages;
import com.qualara.analyticframework.api.parameters.Parameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 * The class to parse and store the setting parameters for SDP jobs.
 */
public class SDPSettings
{
	public String copyright()
	{
		return "Copyright Example Corp. 2011";
	}

	protected SDPJobType mrJobType = null;
	protected boolean isRunRRA = false;

	protected List<String> inputFieldList = new ArrayList<String>();
	protected List<String> targetFieldList = new ArrayList<String>();
	protected List<String> mapFieldList = new ArrayList<String>();
	/**
	 * Column indexes in the VarList, kept parallel to inputFieldList: a name and its index are
	 * always appended together, so position i in both refers to the same field; targetIndexList
	 * and mapIndexList follow the same rule.
	 */
	protected List<Integer> inputIndexList = new ArrayList<Integer>();
	protected List<Integer> allFieldIndexList = new ArrayList<Integer>();
	/**
	 * Keyed by field index; stays null unless supplied through setSubIndexForListInput.
	 */
	protected Map<Integer, List<Integer>> subIndexForListInput = null;
	protected List<Integer> targetIndexList = new ArrayList<Integer>();
	protected List<Integer> mapIndexList = new ArrayList<Integer>();
	/**
	 * Stays null until parseEnforcedFieldPairs assigns the list parsed from the customerPairs
	 * parameter.
	 */
	protected List<Tuple2<String, String>> customerFieldPairList = null;

	/**
	 * These defaults survive only when parseAndValidateParams returns early on a null VarList;
	 * otherwise each one is replaced by its parsed parameter.
	 */
	protected double percentInvalidPairs = 0.7;
	protected double RMSSEThreshold = 0.7;
	protected double coeOfVarThreshold = 0.05;
	protected boolean percentInvalidPairsEnabled = true;
	protected boolean RMESSThresholdEnabled = true;
	protected boolean coeOfVarThresholdEnabled = true;

	protected int maxNumOfTarget = 1;
	protected int maxNumOfSelectedFields = 10000;
	protected double conCatRatio = 0.5;
	protected boolean filterSelectedFields = true;
	protected int maxNumOfModelingFields = 200;
	protected double relevanceWeight = 1.0;
	protected double redundancyWeight = 1.0;
	protected boolean limitTotalModelingFields = true;
	protected int maxNumOfTotalModelingFields = 500;
	protected int maxNumOfRelevantFields = 200;
	protected boolean limitTotalExplorationFields = true;
	protected int maxNumOfTotalExplorationFields = 1000;
	protected int maxNumOfFieldPairs = 1000;
	protected double correlationThreshold = 0.95;
	protected double sigLevel = 0.05;
	protected double outlierStrengthThreshold = 3.0;

	protected double assoThreshold = 0.9;
	protected double nestThreshold = 0.9;

	/**
	 * Maps a target name to the names of the inputs analysed against it; null until
	 * parseInputFieldsForTarget runs.
	 */
	protected Map<String, List<String>> inputFieldListForTarget = null;
	protected DataSummarySettings dataSummarySettings = null;

	protected int numOfRecordPerEmit = 50000;
	protected int numOfRecordPerReducer = 10000;

	public SDPSettings()
	{
		// Created only here, since parsing never assigns it, so getDataSummarySettings does not
		// return null.
		dataSummarySettings = new DataSummarySettings();
	}

	/*
	 * parse the parameters of job
	 */
	public void parseAndValidateParams(MutableParameters params, VarList varList)
	{
		// With no VarList, no field name can be checked, so the whole parse is skipped and every
		// setting keeps its default.
		if (varList == null)
		{
			return;
		}
	
		ParamParser parser = ParamParser.getParser(params);
		// Enum.valueOf throws IllegalArgumentException when the string names no SDPJobType
		// constant, and NullPointerException when it is null.
		mrJobType = Enum.valueOf(SDPJobType.class, parser.getString(SDPParamConstants.MRJOB_TYPE));
		isRunRRA = parser.getBool(SDPParamConstants.IS_RUN_RRA);
		numOfRecordPerEmit = parser.getInt(SDPParamConstants.NUM_OF_RECORD_PER_EMIT);
		numOfRecordPerReducer = parser.getInt(SDPParamConstants.NUM_OF_RECORD_PER_REDUCER);
		// The order of the calls below matters: parseRelAnalysisSettings counts the field lists
		// and reads isRunRRA, and parseInputFieldsForTarget merges into the lists built by
		// parseFieldRelatedSettings.
		parseFieldRelatedSettings(parser, varList);
		parseCommonSettings(parser);
		parseRelAnalysisSettings(parser);
		parseRelAndRedAnalysisSettings(parser);
		parseEnforcedFieldPairs(params, varList);
		parseInputFieldsForTarget(params, varList);
		parseSMDSettings(parser);
	
	}

	/**
	 * Parses the input, target and map field lists. Validates the field names
	 * and their types.
	 */
	private void parseFieldRelatedSettings(ParamParser parser, VarList varList)
	{
		List<String> inputFieldNameList = parser.getStringList(SDPParamConstants.SDP_INPUT_FIELD_LIST);
		if (inputFieldNameList != null)
		{
			// Blank entries are dropped before the loop, and names that resolve to index -1 are
			// skipped without a message.
			SDPUtils.removeEmptyString(inputFieldNameList);
			for (String name : inputFieldNameList)
			{
				if (SDPUtils.isValidString(name))
				{
					int fIndex = SDPUtils.getFieldIndex(name, varList);
					if (fIndex != -1)
					{
						// Duplicates are detected by column index, so the first occurrence is kept
						// and each repeat only raises a warning naming the parameter.
						if (!inputIndexList.contains(fIndex))
						{
							inputFieldList.add(name);
							inputIndexList.add(fIndex);
						} else
						{
							SDPMessageService.getIntance().sendWarningMessage(Messages.DUPLICATE_FIELD_NAMES, new Object[]{SDPParamConstants.SDP_INPUT_FIELD_LIST});
						}
					}
				}
			}
		}

		List<String> targetFieldNameList = parser.getStringList(SDPParamConstants.SDP_TARGET_FIELD_LIST);
		if (targetFieldNameList != null)
		{
			SDPUtils.removeEmptyString(targetFieldNameList);
			for (String name : targetFieldNameList)
			{
				if (SDPUtils.isValidString(name))
				{
					int tIndex = SDPUtils.getFieldIndex(name, varList);
					if (tIndex != -1)
					{
						// A target must be a scalar field; a list field fails the whole parse.
						Variable curVar = varList.getVar(tIndex);
						if (curVar.isList())
						{
							throw new ACException(Messages.LIST_FIELD_CANNOT_BE_TARGET, new Object[] { name });
						}
						if (!targetIndexList.contains(tIndex))
						{
							// Inputs were collected first, so a field named both as an input and
							// as a target is caught here and rejected.
							if (inputIndexList.contains(tIndex))
							{
								throw new ACException(ACMessages.METADATA_VAR_WRONG_ROLE, new Object[] { name });
							}
							targetFieldList.add(name);
							targetIndexList.add(tIndex);
						} else
						{
							SDPMessageService.getIntance().sendWarningMessage(Messages.DUPLICATE_FIELD_NAMES, new Object[]{SDPParamConstants.SDP_TARGET_FIELD_LIST});
						}
					}
				}
			}
		}

		List<String> mapFieldNameList = parser.getStringList(SDPParamConstants.SDP_MAP_FIELD_LIST);
		if (mapFieldNameList != null)
		{
			SDPUtils.removeEmptyString(mapFieldNameList);
			for (String name : mapFieldNameList)
			{
				if (SDPUtils.isValidString(name))
				{
					// A map field must be a categorical list field; anything else fails before its
					// index is looked up.
					Variable mapVar = varList.getVar(name);
					if (!mapVar.isList() || !mapVar.isCategorical())
					{
						throw new ACException(Messages.INVALID_MAP_FIELD, new Object[] { name });
					}
					int mIndex = SDPUtils.getFieldIndex(name, varList);
					if (mIndex != -1)
					{
						if (!mapIndexList.contains(mIndex))
						{
							mapFieldList.add(name);
							mapIndexList.add(mIndex);
						} else
						{
							SDPMessageService.getIntance().sendWarningMessage(Messages.DUPLICATE_FIELD_NAMES, new Object[]{SDPParamConstants.SDP_MAP_FIELD_LIST});
						}
					}
				}
			}
		}

	}

	/**
	 * Reads the validation thresholds, their enable flags and the target limit as given, without
	 * range checks.
	 */
	private void parseCommonSettings(ParamParser parser)
	{
		percentInvalidPairs = parser.getDouble(SDPParamConstants.SDP_PERCENT_INVALID_PAIRS);
		RMSSEThreshold = parser.getDouble(SDPParamConstants.SDP_RMSSE_THRESHOLD);
		coeOfVarThreshold = parser.getDouble(SDPParamConstants.SDP_COEOFVAR_THRESHOLD);
		percentInvalidPairsEnabled = parser.getBool(SDPParamConstants.SDP_PERCENT_INVALID_PAIRS_ENABLED);
		RMESSThresholdEnabled =  parser.getBool(SDPParamConstants.SDP_RMSSE_THRESHOLD_ENABLED);
		coeOfVarThresholdEnabled =  parser.getBool(SDPParamConstants.SDP_COEOFVAR_THRESHOLD_ENABLED);

		maxNumOfTarget = parser.getInt(SDPParamConstants.SDP_MAX_NUM_TARGET);
	}

	private void parseRelAnalysisSettings(ParamParser parser)
	{
		maxNumOfSelectedFields = parser.getInt(SDPParamConstants.SDP_MAX_FIELD_NUM_SELECTED);
		conCatRatio = parser.getDouble(SDPParamConstants.SDP_CON_CAT_RATIO);
		filterSelectedFields = parser.getBool(SDPParamConstants.SDP_FILTER_SELECTED_FIELDS);
		// Under RRA, the combined count of inputs and targets may not exceed the limit just read.
		// For example, with a limit of 10000, 9999 inputs plus 2 targets give 10001, and the job
		// is rejected.
		if (isRunRRA)
		{
			int fieldNum = inputFieldList.size() + targetFieldList.size();
			if (fieldNum > maxNumOfSelectedFields)
			{
				throw new ACException(Messages.INVALID_ANALYSIS_METHOD, new Object[] {});
			}
		}
	}

	/**
	 * Reads the modelling, exploration, field-pair, correlation, significance and outlier settings
	 * as given, without range checks.
	 */
	private void parseRelAndRedAnalysisSettings(ParamParser parser)
	{
		maxNumOfModelingFields = parser.getInt(SDPParamConstants.SDP_MAX_MODEL_FIELD_NUM);
		relevanceWeight = parser.getDouble(SDPParamConstants.SDP_RELEVANCE_WEIGHT);
		redundancyWeight = parser.getDouble(SDPParamConstants.SDP_REDUNDANCY_WEIGHT);
		limitTotalModelingFields = parser.getBool(SDPParamConstants.SDP_LIMIT_TOTAL_MODEL_FIELD);
		maxNumOfTotalModelingFields = parser.getInt(SDPParamConstants.SDP_MAX_TOTAL_MODEL_FIELD_NUM);
		maxNumOfRelevantFields = parser.getInt(SDPParamConstants.SDP_MAX_RELEVANT_FIELD_NUM);
		limitTotalExplorationFields = parser.getBool(SDPParamConstants.SDP_LIMIT_TOTAL_EXP_FIELD);
		maxNumOfTotalExplorationFields = parser.getInt(SDPParamConstants.SDP_MAX_TOTAL_EXP_FIELD_NUM);
		maxNumOfFieldPairs = parser.getInt(SDPParamConstants.SDP_MAX_FIELD_PAIRS_NUM);
		correlationThreshold = parser.getDouble(SDPParamConstants.SDP_CORRELATION_THRESHOLD);
		sigLevel = parser.getDouble(SDPParamConstants.SDP_SIG_LEVEL);
		outlierStrengthThreshold = parser.getDouble(SDPParamConstants.SDP_OUTLIER_STRENGTH_THRESHOLD);

	}

	private void parseEnforcedFieldPairs(Parameters params, VarList varList)
	{
		customerFieldPairList = SDPUtils.parseFieldPairList(params, SDPParamConstants.CustomerPairs);
		// Null pairs inside the parsed list are skipped.
		for (Tuple2<String, String> tuple2 : customerFieldPairList)
		{
			if (tuple2 != null)
			{
				SDPUtils.getFieldIndex(tuple2.first, varList);
				SDPUtils.getFieldIndex(tuple2.second, varList);
				Variable varA = varList.getVar(tuple2.first);
				Variable varB = varList.getVar(tuple2.second);

				// Both fields of an enforced pair must be scalar; the first list field found is
				// reported together with the parameter name.
				if (varA.isList())
				{
					throw new ACException(Messages.INVALID_ENFORCED_FIELD, new Object[] { tuple2.first, SDPParamConstants.CustomerPairs });
				}
				if (varB.isList())
				{
					throw new ACException(Messages.INVALID_ENFORCED_FIELD, new Object[] { tuple2.second, SDPParamConstants.CustomerPairs });
				}
			}
		}
	}

	/** 
	 * parse the setting of the input & target list.
	 * Verify the fields according to varList
	 */
	private void parseInputFieldsForTarget(Parameters params, VarList varList)
	{
		// A non-empty mapping from the parameters takes the first branch; otherwise every target
		// is paired with all global inputs.
		inputFieldListForTarget = SDPUtils.parseInputForTargetList(params, varList);
		if (inputFieldListForTarget != null && inputFieldListForTarget.size() > 0)
		{
			// Each target already known from targetFieldList keeps its mapped inputs and gets
			// every global input appended after them, skipping any it already has.
			for (String target : targetFieldList)
			{
				if (!inputFieldListForTarget.containsKey(target))
				{
					List<String> inputs = new ArrayList<String>();
					for (String input : inputFieldList)
					{
						if (!inputs.contains(input))
						{
							inputs.add(input);
						}
					}
					inputFieldListForTarget.put(target, inputs);
				} else
				{
					List<String> inputs = inputFieldListForTarget.get(target);
					for (String input : inputFieldList)
					{
						if (!inputs.contains(input))
						{
							inputs.add(input);
						}
					}
					inputFieldListForTarget.put(target, inputs);
				}
			}

			// Snapshot of the global inputs taken before the loop below extends inputFieldList
			// with per-target inputs. Targets that appear only in the mapping therefore receive
			// the original inputs, not those added for other targets.
			List<String> orgInputFieldList = new ArrayList<String>(inputFieldList.size());
			for (String input : inputFieldList)
			{
				orgInputFieldList.add(input);
			}

			for (Iterator<String> it = inputFieldListForTarget.keySet().iterator(); it.hasNext();)
			{
				String target = it.next();

				Variable curVar = varList.getVar(target);
				if (curVar.isList())
				{
					throw new ACException(Messages.LIST_FIELD_CANNOT_BE_TARGET, new Object[] { target });
				}

				// A mapping key not yet listed as a target is promoted to one, together with its
				// index, unless it is already an input.
				if (!targetFieldList.contains(target))
				{
					if (inputFieldList.contains(target))
					{
						throw new ACException(ACMessages.METADATA_VAR_WRONG_ROLE, new Object[] { target });
					}
					targetFieldList.add(target);
					int tIndex = SDPUtils.getFieldIndex(target, varList);
					targetIndexList.add(tIndex);

					List<String> curInputs = inputFieldListForTarget.get(target);
					for (String input : orgInputFieldList)
					{
						if (!curInputs.contains(input))
						{
							curInputs.add(input);
						}
					}
					inputFieldListForTarget.put(target, curInputs);
				}

				// Every input of this target joins the global input list. For example, with inputs
				// [a, b], target t and mapping {t: [c], u: [d]}, t ends with [c, a, b], u becomes
				// a target with [d, a, b], and the global inputs gain c and d.
				List<String> inputs = inputFieldListForTarget.get(target);
				for (String input : inputs)
				{
					if (!inputFieldList.contains(input))
					{
						int curIndex = SDPUtils.getFieldIndex(input, varList);
						inputFieldList.add(input);
						inputIndexList.add(curIndex);
					}
					
					// A field used as an input of some target is rejected if it is itself already
					// listed as a target.
					if(targetFieldList.contains(input))
					{
						throw new ACException(ACMessages.METADATA_VAR_WRONG_ROLE, new Object[]{input});
					}
				}
			}
		} else
		{
			// Without a mapping, both global lists must be non-empty.
			if (inputFieldList.isEmpty())
			{
				throw new ACException(Messages.NULL_INPUT_FIELD, new Object[] {});
			}
			if (targetFieldList.isEmpty())
			{
				throw new ACException(Messages.NULL_TARGET_FIELD, new Object[] {});
			}

			inputFieldListForTarget = new HashMap<String, List<String>>();
			// All targets share this one list instance, so a change to one target's inputs shows
			// up under every target.
			List<String> inputs = new ArrayList<String>();
			for (String input : inputFieldList)
			{
				inputs.add(input);
			}
			for (String target : targetFieldList)
			{
				inputFieldListForTarget.put(target, inputs);
			}
		}

		// Final checks across all targets: each must be scalar, must have at least one input and
		// must not be a map field.
		if (inputFieldListForTarget != null && inputFieldListForTarget.size() > 0)
		{
			List<String> tmpMapFieldList = new ArrayList<String>();
			for (Iterator<String> it = inputFieldListForTarget.keySet().iterator(); it.hasNext();)
			{
				String target = it.next();
				Variable varTarget = varList.getVar(target);
				if (varTarget.isList())
				{
					throw new ACException(Messages.LIST_FIELD_CANNOT_BE_TARGET, new Object[] { varTarget });
				}
				List<String> inputs = inputFieldListForTarget.get(target);
				if (inputs.isEmpty())
				{
					throw new ACException(Messages.NULL_INPUT_FIELD_FOR_TARGET, new Object[] { target });
				}
				if (mapFieldList.contains(target))
				{
					throw new ACException(Messages.LIST_FIELD_CANNOT_BE_TARGET, new Object[] { target });
				}

				for (String in : inputs)
				{
					// Collects, once each and in encounter order, the map fields that some target
					// actually uses as an input.
					if (mapFieldList.contains(in) && !tmpMapFieldList.contains(in))
					{
						tmpMapFieldList.add(in);
					}

					// List fields are not supported under RRA.
					Variable var = varList.getVar(in);
					if (var.isList())
					{
						// List-valued inputs are allowed only when RRA is off.
						if (isRunRRA)
						{
							throw new ACException(Messages.UNSUPPORT_LIST_FIELD, new Object[] { in });
						}
					}
				}
			}

			// tmpMapFieldList holds only names from mapFieldList, so a smaller size means some map
			// fields are unused. Both map lists are then rebuilt from the used ones; for example,
			// [m1, m2] with only m1 used becomes [m1].
			if (tmpMapFieldList.size() != mapFieldList.size())
			{
				mapFieldList.clear();
				mapIndexList.clear();
				for (String mf : tmpMapFieldList)
				{
					mapFieldList.add(mf);
					mapIndexList.add(varList.indexOf(mf));
				}
			}
		}

		// Sorts each sub-index list ascending, in place.
		if (subIndexForListInput != null)
		{
			Iterator<Integer> it = subIndexForListInput.keySet().iterator();
			while (it.hasNext())
			{
				int pfIndex = it.next();
				List<Integer> subIndex = subIndexForListInput.get(pfIndex);
				Collections.sort(subIndex);
			}
		}
	}

	/**
	 * Reads the association and nesting thresholds as given.
	 */
	private void parseSMDSettings(ParamParser parser)
	{
		assoThreshold = parser.getDouble(SDPParamConstants.SDP_ASSO_THRESHOLD);
		nestThreshold = parser.getDouble(SDPParamConstants.SDP_NEST_THRESHOLD);
	}

	/**
	 * Null until a parse with a non-null VarList succeeds.
	 */
	public SDPJobType getMrJobType()
	{
		return mrJobType;
	}

	/**
	 * Returns the live internal list, not a copy, as do the other list and map getters here; a
	 * caller that changes it changes these settings.
	 */
	public List<String> getInputFieldList()
	{
		return inputFieldList;
	}

	public List<String> getTargetFieldList()
	{
		return targetFieldList;
	}

	public List<String> getMapFieldList()
	{
		return mapFieldList;
	}

	public List<Integer> getMapIndexList()
	{
		return mapIndexList;
	}

	public List<Integer> getInputIndexList()
	{
		return inputIndexList;
	}

	public List<Integer> getTargetIndexList()
	{
		return targetIndexList;
	}

	public List<Integer> getAllFieldIndexList()
	{
		return allFieldIndexList;
	}
	
	/**
	 * Replaces the list reference; parsing never fills allFieldIndexList itself.
	 */
	public void setAllFieldIndexList(List<Integer> allFieldIndexList)
	{
		this.allFieldIndexList = allFieldIndexList;
	}
	
	/**
	 * Only a map set before parseAndValidateParams gets its lists sorted during parsing.
	 */
	public void setSubIndexForListInput(Map<Integer, List<Integer>> subIndexForListInput)
	{
		this.subIndexForListInput = subIndexForListInput;
	}

	public Map<Integer, List<Integer>> getSubIndexForListInput()
	{
		return subIndexForListInput;
	}

	/**
	 * Null before parsing, and also after a parse given a null VarList.
	 */
	public List<Tuple2<String, String>> getCustomerFieldPairList()
	{
		return customerFieldPairList;
	}

	public double getPercentInvalidPairs()
	{
		return percentInvalidPairs;
	}

	public double getRMSSEThreshold()
	{
		return RMSSEThreshold;
	}

	public double getCoeOfVarThreshold()
	{
		return coeOfVarThreshold;
	}
	
	public boolean isPercentInvalidPairsEnabled()
	{
		return percentInvalidPairsEnabled;
	}

	/**
	 * Reports the flag read from the RMSSEThresholdEnabled parameter.
	 */
	public boolean isRMESSThresholdEnabled()
	{
		return RMESSThresholdEnabled;
	}

	public boolean isCoeOfVarThresholdEnabled()
	{
		return coeOfVarThresholdEnabled;
	}

	public int getMaxNumOfTarget()
	{
		return maxNumOfTarget;
	}

	public int getMaxNumOfSelectedFields()
	{
		return maxNumOfSelectedFields;
	}

	public double getConCatRatio()
	{
		return conCatRatio;
	}

	public boolean isFilterSelectedFields()
	{
		return filterSelectedFields;
	}

	public int getMaxNumOfModelingFields()
	{
		return maxNumOfModelingFields;
	}

	public double getRelevanceWeight()
	{
		return relevanceWeight;
	}

	public double getRedundancyWeight()
	{
		return redundancyWeight;
	}

	public boolean isLimitTotalModelingFields()
	{
		return limitTotalModelingFields;
	}

	public int getMaxNumOfTotalModelingFields()
	{
		return maxNumOfTotalModelingFields;
	}

	public int getMaxNumOfRelevantFields()
	{
		return maxNumOfRelevantFields;
	}

	public boolean isLimitTotalExplorationFields()
	{
		return limitTotalExplorationFields;
	}

	public int getMaxNumOfTotalExplorationFields()
	{
		return maxNumOfTotalExplorationFields;
	}

	public int getMaxNumOfFieldPairs()
	{
		return maxNumOfFieldPairs;
	}

	public double getCorrelationThreshold()
	{
		return correlationThreshold;
	}

	public double getSigLevel()
	{
		return sigLevel;
	}

	public double getOutlierStrengthThreshold()
	{
		return outlierStrengthThreshold;
	}

	public double getAssoThreshold()
	{
		return assoThreshold;
	}

	public double getNestThreshold()
	{
		return nestThreshold;
	}

	public DataSummarySettings getDataSummarySettings()
	{
		return dataSummarySettings;
	}

	/**
	 * Null before parsing; after a complete parse, every target in getTargetFieldList has an
	 * entry.
	 */
	public Map<String, List<String>> getInputFieldListForTarget()
	{
		return inputFieldListForTarget;
	}

	public int getNumOfRecordPerEmit()
	{
		return numOfRecordPerEmit;
	}

	public int getNumOfRecordPerReducer()
	{
		return numOfRecordPerReducer;
	}
	
	
}
