/*
 * Fills the settings of a model kind from its builder parameters and from the TSDP output that
 * lays out the series. Each kind's parse method first runs parseAll, which reads the series
 * layout, the common parameters, the targets, the score settings and the parallel mode in a fixed
 * order, and then reads the parameters only that kind has. A parameter that is absent leaves the
 * setting's default as it is, and a series layout that cannot be resolved against the variable
 * list throws an ACException. Every call shares the varList and tsdpOutput given to the
 * constructor.
 */
package com.qualara.ac.tsc.settings;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.tsc.base.TSUtils;
import com.qualara.ac.tsc.i18n.Messages;
import com.qualara.ac.tsc.mapreduce.MapperState;
import com.qualara.ac.tsc.model.BFSharedConst;
import com.qualara.ac.tsc.outlier.OutlierDetectMethod;
import com.qualara.ac.tsc.output.TrendSeasonType;
import com.qualara.ac.tsc.score.settings.TSScoreParameterParser;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads the parameters of the model builders, and the TSDP output describing the series, into
 * their settings.
 */
public class ParameterParser {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * Resolves field names to variable indices, parses and expands field IDs, and decodes metric
	 * values.
	 */
	private final VarList varList;
	private final TSDPOutput tsdpOutput;

	public ParameterParser(VarList varList, TSDPOutput tsdpOutput) {
		this.varList = varList;
		this.tsdpOutput = tsdpOutput;
	}

	/**
	 * Trend and season stay null when the struct lacks them, so the builder chooses them; the
	 * per-target re-estimation kinds come from each targetPredictorList group that has
	 * esModelType4Reest.
	 */
	public void parseES(ESSettings settings, MutableParameters parameters) {
		ParamParser parser = ParamParser.getParser(parameters);
		parseAll(settings, parameters, parser);
		if (parameters.getParameter("esModelType") != null) {
			// The cast requires esModelType to hold a struct value.
			StructParamValue type = (StructParamValue) parameters.getParameter("esModelType").getValue();
			settings.setTrendType(typeOf(type, "trendType"));
			settings.setSeasonType(typeOf(type, "seasonType"));
			TrendSeasonType second = typeOf(type, "secondSeasonType");
			// Only the second season falls back to none; trend and season keep null.
			settings.setSecondSeasonType(second == null ? TrendSeasonType.none : second);
		}
		if (parser.hasParam("isBuild4Reest")) {
			settings.setBuild4Reest(parser.getBool("isBuild4Reest"));
		}
		for (StructParamValue group : structs(parameters, "targetPredictorList")) {
			Parameter reest = group.get("esModelType4Reest");
			if (reest != null) {
				StructParamValue type = (StructParamValue) reest.getValue();
				for (FieldID target : fieldIDs(settings, group, "targetList")) {
					// Per-target kinds never hold null: a missing kind becomes none.
					settings.setTargetTypes(target, orNone(typeOf(type, "trendType")), orNone(typeOf(type, "seasonType")));
				}
			}
		}
	}

	/**
	 * Each targetOrderList group parses one order and gives it to every target of its group. A
	 * target named in several groups keeps the order of the last one, because setTargetOrder
	 * overwrites.
	 */
	public void parseArima(ArimaSettings settings, MutableParameters parameters) {
		ParamParser parser = ParamParser.getParser(parameters);
		parseAll(settings, parameters, parser);
		if (parser.hasParam("isIncludeConst")) {
			settings.setIncludeConst(parser.getBool("isIncludeConst"));
		}
		for (StructParamValue group : structs(parameters, "targetOrderList")) {
			// A single instance is shared by every target of the group, so changing it in place
			// changes all of them.
			ArimaVarParameter order = orders(group);
			for (FieldID target : fieldIDs(settings, group, "targetList")) {
				settings.setTargetOrder(target, order);
			}
		}
		// TFOrderList gives one order to every target and predictor pair of the group, its cross
		// product.
		for (StructParamValue group : structs(parameters, "TFOrderList")) {
			ArimaVarParameter order = orders(group);
			for (FieldID target : fieldIDs(settings, group, "targetList")) {
				for (FieldID predictor : fieldIDs(settings, group, "predictorList")) {
					settings.setTFOrder(target, predictor, order);
				}
			}
		}
	}

	public void parseExpert(ExpertSettings settings, MutableParameters parameters) {
		ParamParser parser = ParamParser.getParser(parameters);
		parseAll(settings, parameters, parser);
		if (parser.hasParam("expertModelTypeList")) {
			List<TSModelType> types = new ArrayList<TSModelType>();
			// TSModelType.valueOf throws IllegalArgumentException on a name it does not know.
			for (String one : parser.getStringList("expertModelTypeList")) {
				types.add(TSModelType.valueOf(one));
			}
			// An empty list keeps the default of ES and Arima.
			if (!types.isEmpty()) {
				settings.setExpertModelTypeList(types);
			}
		}
		if (parser.hasParam("isConsiderSeason")) {
			settings.setConsiderSeason(parser.getBool("isConsiderSeason"));
		}
		if (parser.hasParam("maxOutputModels")) {
			settings.setMaxOutputModels(parser.getInt("maxOutputModels"));
		}
		if (parser.hasParam("modelSelectCriterion")) {
			settings.setModelSelectCriterion(ModelSelectCriterion.valueOf(parser.getString("modelSelectCriterion")));
		}
		if (parser.hasParam("searchType")) {
			settings.setSearchType(ExhaustiveArimaType.valueOf(parser.getString("searchType")));
		}
		if (parser.hasParam("sumT1")) {
			settings.setSumT1(parser.getInt("sumT1"));
		}
		if (parser.hasParam("sumT2")) {
			settings.setSumT2(parser.getInt("sumT2"));
		}
		// intList replaces only the positions given, so a short list keeps the defaults of the
		// rest.
		settings.setMaxIndividual(intList(parser, "maxIndividualList", settings.getMaxIndividual()));
		settings.setMinIndividual(intList(parser, "minIndividualList", settings.getMinIndividual()));
		settings.setMaxDiff(intList(parser, "maxDiffList", settings.getMaxDiff()));
		settings.setMinDiff(intList(parser, "minDiffList", settings.getMinDiff()));
		if (parser.hasParam("weightType")) {
			settings.setWeightType(WeightType.valueOf(parser.getString("weightType")));
		}
		if (parser.hasParam("significantLevel")) {
			settings.setSignificantLevel(parser.getDouble("significantLevel"));
		}
		// Mining-model output stays on only when more than one model is kept per series and the
		// score settings asked for it; otherwise it is switched off.
		boolean mining = settings.getMaxOutputModels() > 1 && settings.getScoreSettings().isOutputMiningMOdelsResult();
		settings.getScoreSettings().setOutputMiningMOdelsResult(mining);
		if (mining) {
			// each target metric gets numbered outputs for up to maxOutputModels models
			java.util.Map<String, Integer> metricNum = new java.util.HashMap<String, Integer>();
			// Field names are padded at the front in fieldIDs, so the last position of a field ID
			// holds the metric value.
			int metric = settings.getDimMetricFieldIndex().length - 1;
			for (FieldID target : settings.getGlobalTargetList()) {
				// Decoding through the metric field's encoder gives the metric's string. Targets
				// sharing a metric collapse into one key: (east, sales) and (west, sales) with
				// maxOutputModels 3 give {"sales": 3}.
				metricNum.put(String.valueOf((Object) varList.getVar(settings.getMetricFieldIndex()).getEncoder()
						.decode(target.getDimMetricValue()[metric])), settings.getMaxOutputModels());
			}
			settings.getScoreSettings().setMetricNum(metricNum);
			// The key order follows the HashMap and is unspecified.
			settings.getScoreSettings().setMetricValueList(new ArrayList<String>(metricNum.keySet()));
		}
	}

	/**
	 * The parts every builder has: the series, the common and score parameters, the targets and
	 * the parallel mode.
	 */
	private void parseAll(Settings settings, MutableParameters parameters, ParamParser parser) {
		// The order is needed: parseTargets reads the dimension and metric indices this sets,
		// parseScoreSettings reads the number of time points, and parseParallerMode reads the
		// field list and minModelsPerJobs.
		parseTSDPOutput(settings, tsdpOutput);
		parseCommonParameters(settings, parser);
		parseTargets(settings, parameters);
		parseScoreSettings(parameters, parser, settings);
		if (parser.hasParam("minModelsPerJobs")) {
			settings.setMinModelsPerJobs(parser.getInt("minModelsPerJobs"));
		}
		parseParallerMode(settings, parser);
	}

	/**
	 * The fields of the series (split, dimension, metric and values fields) as the TSDP output
	 * names them, the number of series and time points and the season length it found.
	 */
	public void parseTSDPOutput(Settings settings, TSDPOutput tsdpOutput) {
		// Both the TSDP output and the variable list must be present.
		if (tsdpOutput == null || varList == null) {
			throw new ACException(Messages.INVALID_INPUT_CONTAINER);
		}
		settings.setDataEncoded(tsdpOutput.getEncodeFlag());
		if (tsdpOutput.getNumberOfSeries() < 1) {
			throw new ACException(Messages.INVALID_NUMBER_OF_TIME_SERIES);
		}
		settings.setNumOfSeries(tsdpOutput.getNumberOfSeries());
		// TSUtils.getVarIndex gives -1 for a name that is not in the variable list, as the checks
		// below rely on.
		int metricIndex = TSUtils.getVarIndex(varList, tsdpOutput.getMetricField());
		if (metricIndex == -1) {
			throw new ACException(Messages.INVALID_METRIC_FIELD_SETTING);
		}
		settings.setMetricField(tsdpOutput.getMetricField());
		int[] split = TSUtils.getVarIndex(varList, tsdpOutput.getSplitFieldList());
		int[] dims = TSUtils.getVarIndex(varList, tsdpOutput.getDimFields());
		// Duplicates are rejected before unknown names, so a list that has both reports the
		// duplicate.
		if (TSUtils.hasDuplicate(split)) {
			throw new ACException(Messages.INVALID_SPLIT_FIELD_LIST_SETTING);
		}
		if (TSUtils.hasDuplicate(dims)) {
			throw new ACException(Messages.INVALID_DIM_FIELD_LIST_SETTING);
		}
		for (int i : split) {
			if (i == -1) {
				throw new ACException(Messages.INVALID_SPLIT_FIELD_LIST_SETTING);
			}
		}
		for (int i : dims) {
			// A dimension field may not also be the metric field.
			if (i == -1 || i == metricIndex) {
				throw new ACException(Messages.INVALID_DIM_FIELD_LIST_SETTING);
			}
		}
		settings.setDimMetricFieldIndex(split, dims, metricIndex);
		int valuesIndex = TSUtils.getVarIndex(varList, tsdpOutput.getValueField());
		if (valuesIndex == -1) {
			throw new ACException(Messages.INVALID_VALUE_FIELD_SETTING);
		}
		settings.setValuesFieldIndex(valuesIndex);
		settings.setValueField(tsdpOutput.getValueField());
		// The values field is a list variable, and its element count is the number of time points;
		// at least 2 are required.
		int points = TSUtils.getListVariableElementCount(varList, valuesIndex);
		if (points < 2) {
			throw new ACException(Messages.NO_ENOUGH_TIME_POINTS);
		}
		settings.setNumOfTimePoints(points);
		settings.setPeriod(tsdpOutput.getPeriod());
	}

	/**
	 * maxNumLags, seasons, transformationType, the outlier settings, isComputePI and the export
	 * settings.
	 */
	public void parseCommonParameters(Settings settings, ParamParser parser) {
		if (parser.hasParam("maxNumLags")) {
			settings.setMaxNumLags(parser.getInt("maxNumLags"));
		}
		if (parser.hasParam("seasons")) {
			settings.setSeasons(parser.getIntList("seasons"));
		}
		if (parser.hasParam("transformationType")) {
			settings.setTransformationType(BFSharedConst.TSFunctionType.fromString(parser.getString("transformationType")));
		}
		if (parser.hasParam("outlierDetectMethod")) {
			settings.setOutlierDetectMethod(OutlierDetectMethod.fromString(parser.getString("outlierDetectMethod")));
		}
		if (parser.hasParam("outlierTypeList")) {
			settings.setOutlierTypeList(parser.getStringList("outlierTypeList"));
		}
		if (parser.hasParam("isComputePI")) {
			settings.setComputePI(parser.getBool("isComputePI"));
		}
		if (parser.hasParam("isExportModels4NoSplit")) {
			settings.setExportModels4NoSplit(parser.getBool("isExportModels4NoSplit"));
		}
		if (parser.hasParam("isExportModels4Split")) {
			settings.setExportModels4Split(parser.getBool("isExportModels4Split"));
		}
		if (parser.hasParam("isBuildScoringModelOnly")) {
			settings.setBuildScoringModelOnly(parser.getBool("isBuildScoringModelOnly"));
		}
	}

	/**
	 * The forecast, fit and common score settings of the models' scoring.
	 */
	public void parseScoreSettings(MutableParameters parameters, ParamParser parser, Settings settings) {
		TSScoreParameterParser.parseForecastSettings(parameters, parser, settings.getScoreSettings());
		TSScoreParameterParser.parseFitSettings(parameters, parser, settings.getScoreSettings());
		TSScoreParameterParser.parseCommonSettings(parameters, parser, settings.getScoreSettings());
		// tsIndex is the last time point's index, for example 99 for 100 points, so
		// parseTSDPOutput must run first.
		settings.getScoreSettings().setTsIndex(settings.getNumOfTimePoints() - 1);
	}

	/**
	 * The parallel mode: with AUTO_SELECT models are split over tasks once there are at least
	 * parallelModeThreshold targets, else the records are split. A data-parallel build of targets
	 * with predictors gives each reducer a range of about minModelsPerJobs (at least) targets.
	 */
	public void parseParallerMode(Settings settings, ParamParser parser) {
		if (parser.hasParam("parallelMode")) {
			settings.setParallelMode(ParallelMode.valueOf(parser.getString("parallelMode")));
		}
		if (parser.hasParam("parallelModeThreshold")) {
			settings.setParallelModeThreshold(parser.getInt("parallelModeThreshold"));
		}
		// With parseTargets run, both sizes are equal; otherwise the larger of the sizes the
		// settings already hold is used.
		int targets = Math.max(settings.getFieldList().size(), settings.getGlobalTargetList().size());
		switch (settings.getParallelMode()) {
		case TASK_PARALLEL:
			settings.setUseTaskParallel(true);
			break;
		case DATA_PARALLEL:
			settings.setUseTaskParallel(false);
			break;
		default:
			// AUTO_SELECT: with a threshold of 50, 50 or more targets select task parallel and 49
			// select data parallel.
			settings.setUseTaskParallel(targets >= settings.getParallelModeThreshold());
			break;
		}
		// The reducer ranges are computed in every mode and always stored in the mapper state.
		int count = settings.getFieldList().size();
		// The lower bound of 1 keeps the division below from dividing by zero.
		int perReducer = Math.max(settings.getMinModelsPerJobs(), 1);
		// A ceiling division with at least one reducer: 10 fields with 4 per reducer give 3
		// reducers.
		int reducers = Math.max(1, (count + perReducer - 1) / perReducer);
		int[] begin = new int[reducers];
		int[] end = new int[reducers];
		for (int i = 0; i < reducers; i++) {
			begin[i] = i * perReducer;
			// Inclusive ranges: 10 fields with 4 per reducer give [0,3], [4,7] and [8,9]. With no
			// fields the single range is [0,-1], which is empty.
			end[i] = Math.min(count, (i + 1) * perReducer) - 1;
		}
		settings.setMapShareData(new MapperState(begin, end));
	}

	/**
	 * The targets of the targetPredictorList groups (wildcards expanded, excluded ones removed)
	 * with their predictors.
	 */
	private void parseTargets(Settings settings, MutableParameters parameters) {
		// The set keeps targets in the order they are first seen, and fieldList holds one
		// ComplexField per target in that same order.
		List<ComplexField> fieldList = new ArrayList<ComplexField>();
		Set<FieldID> targets = new LinkedHashSet<FieldID>();
		for (StructParamValue group : structs(parameters, "targetPredictorList")) {
			List<FieldID> excluded = fieldIDs(settings, group, "targetExcludeList");
			List<FieldID> predictors = new ArrayList<FieldID>();
			// Candidates join the include, series and event lists, so an event predictor is also a
			// candidate. Duplicates are removed only within one list, not across them.
			for (String name : new String[] { "predictorIncludeList", "predictorSeriesList", "predictorEventList" }) {
				predictors.addAll(fieldIDs(settings, group, name));
			}
			List<FieldID> forced = fieldIDs(settings, group, "predictorForceList");
			List<FieldID> events = fieldIDs(settings, group, "predictorEventList");
			List<FieldID> excludedPredictors = fieldIDs(settings, group, "predictorExcludeList");
			for (FieldID target : fieldIDs(settings, group, "targetList")) {
				// Excluded targets are skipped, and so is a target already taken by an earlier
				// group, so the first group naming a target wins.
				if (excluded.contains(target) || !targets.add(target)) {
					continue;
				}
				ComplexField field = new ComplexField(target);
				for (FieldID one : predictors) {
					// A target is never its own predictor; excluded predictors leave the
					// candidates but are not removed from the forced ones.
					if (!one.equals(target) && !excludedPredictors.contains(one)) {
						field.getPredictors().add(one);
					}
				}
				for (FieldID one : forced) {
					if (!one.equals(target)) {
						field.getForcedPredictors().add(one);
					}
				}
				field.getExcludedPredictors().addAll(excludedPredictors);
				field.getEventPredictors().addAll(events);
				fieldList.add(field);
			}
		}
		// Throws when every target was excluded or none was named.
		if (targets.isEmpty()) {
			throw new ACException(Messages.NO_VALID_TARGET);
		}
		settings.setFieldList(fieldList);
		settings.setGlobalTargetList(targets);
	}

	/**
	 * The series a field-list parameter of a group names: lists of values (or labels) of the
	 * dimension fields and the metric, "*" for any; empty when the parameter is absent.
	 */
	private List<FieldID> fieldIDs(Settings settings, StructParamValue group, String name) {
		List<FieldID> result = new ArrayList<FieldID>();
		Parameter param = group.get(name);
		if (param == null) {
			return result;
		}
		int[] dimMetric = settings.getDimMetricFieldIndex();
		// Each entry of the parameter is itself a list of the values that name one field ID.
		for (ParamValue one : (ListParamValue) param.getValue()) {
			List<String> names = new ArrayList<String>();
			for (ParamValue value : (ListParamValue) one) {
				names.add(String.valueOf(value.getRawValue()));
			}
			if (names.isEmpty()) {
				continue;
			}
			// Padding at the front lets a shorter list name the trailing fields: with three
			// dimension and metric fields, ["sales"] becomes ["", "", "sales"].
			while (names.size() < dimMetric.length) {
				names.add(0, "");
			}
			FieldID f = TSUtils.parseFieldID(varList, names, dimMetric, settings.getMessageService());
			// Entries that TSUtils.parseFieldID cannot turn into a field ID are skipped.
			if (f == null) {
				continue;
			}
			// A wildcard ID expands to the series it matches, and each result enters the list only
			// once, in first-seen order.
			for (FieldID expanded : f.hasWildcard() ? TSUtils.expandWildcardFieldID(varList, f, dimMetric)
					: java.util.Collections.singletonList(f)) {
				if (!result.contains(expanded)) {
					result.add(expanded);
				}
			}
		}
		return result;
	}

	private static List<StructParamValue> structs(MutableParameters parameters, String name) {
		List<StructParamValue> result = new ArrayList<StructParamValue>();
		Parameter param = parameters.getParameter(name);
		// A value that is not a list counts as absent, and each element must be a struct.
		if (param != null && param.getValue() instanceof ListParamValue) {
			for (ParamValue one : (ListParamValue) param.getValue()) {
				result.add((StructParamValue) one);
			}
		}
		return result;
	}

	private static TrendSeasonType typeOf(StructParamValue struct, String name) {
		Parameter param = struct.get(name);
		// TrendSeasonType.valueOf throws on a name it does not know.
		return param == null ? null : TrendSeasonType.valueOf(String.valueOf(param.getValue().getRawValue()));
	}

	private static TrendSeasonType orNone(TrendSeasonType type) {
		return type == null ? TrendSeasonType.none : type;
	}

	/**
	 * The orders of a targetOrderList or TFOrderList group.
	 */
	private static ArimaVarParameter orders(StructParamValue group) {
		// An absent part keeps its default: zero orders from ints, a transformation of "none", and
		// a delay of 0.
		ArimaVarParameter order = new ArimaVarParameter();
		order.noSeasonal = ints(group, "noSeasonal");
		order.seasonal = ints(group, "seasonal");
		Parameter transformation = group.get("transformationType");
		if (transformation != null) {
			order.transformationType = String.valueOf(transformation.getValue().getRawValue());
		}
		Parameter delay = group.get("delay");
		if (delay != null) {
			// The delay's raw value must be a Number; any fraction is truncated by intValue.
			order.delay = ((Number) delay.getValue().getRawValue()).intValue();
		}
		return order;
	}

	private static int[] ints(StructParamValue group, String name) {
		// Always three orders: [1,1] gives [1,1,0], and values past the third are ignored.
		int[] result = new int[3];
		Parameter param = group.get(name);
		if (param != null) {
			List<?> values = (List<?>) param.getValue().getRawValue();
			for (int i = 0; i < values.size() && i < 3; i++) {
				result[i] = ((Number) values.get(i)).intValue();
			}
		}
		return result;
	}

	private static int[] intList(ParamParser parser, String name, int[] defaults) {
		if (!parser.hasParam(name)) {
			// When absent, the settings' own array is returned, not a copy.
			return defaults;
		}
		List<Integer> values = parser.getIntList(name);
		// Cloning leaves the defaults array unchanged and keeps its length, so extra values are
		// dropped: defaults {5,5,2,2} with [3] give {3,5,2,2}.
		int[] result = defaults.clone();
		for (int i = 0; i < values.size() && i < result.length; i++) {
			result[i] = values.get(i);
		}
		return result;
	}
}
