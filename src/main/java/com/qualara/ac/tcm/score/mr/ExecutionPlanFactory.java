/*
 * Builds the map/reduce execution plan for the current step of a TCM Score run.
 * createExecutionPlan stores the algorithm's current job type in the parameters, then branches on
 * FORECAST, RE_ESTIMATE, FIT or OUTPUT. Each branch derives a list of entry names from the
 * target/predictor graph and hands it, the settings and the input container channel to a plan
 * class. isForecastDataParallelMode chooses between the data-parallel and the ordinary forecast
 * plan, and its answer depends on the multi-step flag that the FORECAST branch may first set on
 * the settings. getMaxNumOfForecastModels counts the targets a forecast would cover.
 */
package com.qualara.ac.tcm.score.mr;

import com.qualara.ac.acbase.MutableParameters;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.encoder.ListEncoder;
import com.qualara.ac.tcm.ParallelMode;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.score.TCMScoreAlgorithm;
import com.qualara.ac.tcm.score.base.TCMScoreUtils;
import com.qualara.ac.tcm.score.parameter.TCMScoreSettings;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;

import java.util.ArrayList;
import java.util.List;

/**
 * A factory of execution plan
 */
public class ExecutionPlanFactory {

	public String copyright() {
		return "Copyright Example Corp. 2011";
	}

	/**
	 * Create execution plan according to TCM Score current map/reduce job type
	 * 
	 * @param parameters
	 * @param settings
	 * @param inputVarList
	 * @param algorithm
	 * @param targetPredictGraph
	 * @param inputContainerChannel
	 */
	public static ExecutionPlan createExecutionPlan(MutableParameters parameters,
			TCMScoreSettings settings, VarList inputVarList,
			TCMScoreAlgorithm algorithm, TargetPredictorGraph targetPredictGraph,
			ContainerChannel inputContainerChannel) {

		// Stays null for any job type outside the four handled cases, so callers then receive
		// null.
		ExecutionPlan plan = null;

		MRJobType curJobType = algorithm.getCurMRJobType();
		parameters.setParameter(Parameter.makeStringParam(
				"currentMapReduceJobType", curJobType.toString()));

		List<String> entryNameList = null;
		settings.getIncludedTargetList();
		switch (curJobType) {
			case FORECAST:
				parameters
				.setParameter(Parameter.makeStringParam(
						"currentForecastStepNumber", Integer
								.toString(algorithm.getCurForecastStep())));
				parameters.setParameter(Parameter.makeIntParam(
						"currentForecastStepNumber", algorithm
								.getCurForecastStep()));
				parameters.setParameter(Parameter.makeIntParam(
						"modelLag", algorithm.getModelLag()));
				// Starts empty and goes to getEntryNameList along with the forecast span and
				// current step, then to whichever forecast plan is built.
				List<String> arEntryNameList = new ArrayList<String>();
				entryNameList = TCMScoreUtils.getEntryNameList(targetPredictGraph,
						settings, settings.getForecastSpan(), algorithm
								.getCurForecastStep(), arEntryNameList);
				// Multi-step forecasting is switched on only when all four hold: the graph is
				// used, the entry count does not exceed the configured maximum, the span covers
				// more than one step, and forecasting is not data parallel.
				if (settings.isUsedGraph()
						&& entryNameList.size() <= settings.getMaxMultiStepForecastModels()
						&& settings.getForecastSpan() > 1
						&& !isForecastDataParallelMode(settings, inputVarList)) {
					
					// Besides marking the settings, this flag stops AUTO_SELECT in
					// isForecastDataParallelMode from choosing data parallel, so the check below
					// stays false here.
					settings.setMultiStpesForecast(true);
					
					parameters.setParameter(Parameter.makeBoolParam(
							"doMultiStepsForecast", true));
				}
				// The data-parallel forecast plan serves only steps up to the max lag; later steps
				// fall through to ForecastMRPlan.
				if (isForecastDataParallelMode(settings, inputVarList)
						&& algorithm.getCurForecastStep() <= settings.getMaxLag()) {
					plan = new ForecastDataParalleMRPlan(parameters, settings,
							inputVarList, entryNameList, arEntryNameList,
							inputContainerChannel, (TCMScoreSharedData) algorithm
									.getForecastedData(null));
					break;
				}
				plan = new ForecastMRPlan(parameters, settings, entryNameList,
						arEntryNameList, inputContainerChannel, algorithm
								.getForecastedData(null));
				break;
			case RE_ESTIMATE:
				// Re-estimation covers every series in the graph and follows only the global
				// data-parallel flag, not the forecast parallel mode.
				entryNameList = targetPredictGraph.getAllSeries();
				if (settings.isDataParallelMode()) {
					plan = new ReestimateDataParalleMRPlan(parameters, settings,
							inputVarList, entryNameList, inputContainerChannel);
					break;
				}
				plan = new ReestimateMRPlan(parameters, settings, entryNameList,
						inputContainerChannel);
				break;
			case FIT:
				parameters.setParameter(Parameter.makeIntParam(
						"modelLag", algorithm.getModelLag()));
				// Fit always asks for a span of one at step one, and the forecasted data is
				// fetched for exactly these entries.
				entryNameList = TCMScoreUtils.getEntryNameList(targetPredictGraph,
						settings, 1, 1);
				plan = new FitMRPlan(parameters, settings, entryNameList,
						inputContainerChannel, algorithm
								.getForecastedData(entryNameList));
				break;
			case OUTPUT:
				entryNameList = TCMScoreUtils.getEntryNameList(targetPredictGraph,
						settings, settings.getForecastSpan(), algorithm
								.getCurForecastStep());
				plan = new OutputMRPlan(parameters, settings, inputContainerChannel,
						algorithm.getForecastedData(entryNameList), entryNameList);
				break;
			default:
				break;
		}
		return plan;
	}

	/**
	 * Return if forecast should run in data parallel mode.
	 * @param settings
	 * @param inputVarList
	 */
	private static boolean isForecastDataParallelMode(TCMScoreSettings settings,
			VarList inputVarList) {
		
		// Checked in order: the global data-parallel flag, then an explicit DATA_PARALLEL forecast
		// mode, then AUTO_SELECT. AUTO_SELECT picks data parallel only when multi-step is off and
		// the value field's encoder lists at least 2000 elements, so 2500 gives true and 1999
		// gives false. That encoder must be a ListEncoder, or the cast fails.
		boolean ret = false;
		if(settings.isDataParallelMode()) {
			ret = true;
		} else if(settings.getForecastParallelMode() == ParallelMode.DATA_PARALLEL) {
			ret = true;
		} else if(settings.getForecastParallelMode() == ParallelMode.AUTO_SELECT) {
			if(!settings.isMultiStpesForecast()) {
				ListEncoder listEncoder = (ListEncoder) inputVarList
						.getVar(settings.getValueField()).getEncoder();
				if(listEncoder.getElementCount() >= 2000) {
					ret = true;
				}

			}
		}
		
		return ret;
	}

	/**
	 * Get max number of target models to forecast
	 */
	public static int getMaxNumOfForecastModels(
			TargetPredictorGraph targetPredictGraph, TCMScoreSettings settings,
			int predictSpan) {
		int num = 0;
		// With score-all, every target series counts; otherwise the count comes from the entry
		// list for the given span at step one.
		if (settings.isScoreAll()) {
			num = targetPredictGraph.getAllTargetSeries().size();
		} else {
			List<String> targets = TCMScoreUtils.getEntryNameList(targetPredictGraph,
					settings, predictSpan, 1);
			num = targets.size();
		}
		return num;
	}
}
