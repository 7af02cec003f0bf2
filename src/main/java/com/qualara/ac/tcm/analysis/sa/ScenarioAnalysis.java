package com.qualara.ac.tcm.analysis.sa;

import com.qualara.ac.acbase.ACUtils;
import com.qualara.ac.acbase.DDPair;
import com.qualara.ac.acbase.IIPair;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.FieldRecord;
import com.qualara.ac.actimeseries.meta.FieldRecordIterator;
import com.qualara.ac.tcm.StatXMLParser;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.analysis.mapreduce.SAResult;
import com.qualara.ac.tcm.analysis.mapreduce.SAResults;
import com.qualara.ac.tcm.analysis.parameter.SASettings;
import com.qualara.ac.tcm.analysis.parameter.SubstitutedValuesMethod;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.ac.tcm.modeling.model.ARModel;
import com.qualara.ac.tcm.modeling.model.TimeSeriesData;
import com.qualara.ac.tcm.modeling.parameter.Settings;
import com.qualara.ac.tcm.score.base.TCMScoreUtils;
import com.qualara.ac.tcm.score.model.ARScoreModel;
import com.qualara.ac.tcm.score.model.ModelManager;
import com.qualara.ac.tcm.score.model.Predictor;
import com.qualara.ac.tcm.score.model.TCMScoreModel;
import com.qualara.ac.tcm.score.model.TCMScoreTimeSeriesData;
import com.qualara.analyticframework.api.container.ReadableContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ScenarioAnalysis {
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}

	private static final Logger log = Logger.getLogger(ScenarioAnalysis.class);

	private StatXMLParser statXML;
	private SASettings settings;
	private FieldID substitutedValueFieldID = null;

	private ReadableContainer pmmlContainer;

	private VarList varList;

	private TargetPredictorGraph graph;
	private int T;

	private int newT;

	private int tb; // start time point
	private int te; // end time point
	private int ts; // furthest time point
	private int lag;
	private int distance;
	private double prob = 0.05;

	private ModelManager modelManager;
	private Map<FieldID, List<DDPair>> forecasts = new HashMap<FieldID, List<DDPair>>();

	private int dataBegin;
	private int dataEnd;

	private Map<FieldID, ARModel> arModels;

	public ScenarioAnalysis(SASettings settings, StatXMLParser statXML, ReadableContainer pmmlContainer,
			TargetPredictorGraph graph, VarList varList) {
		this.statXML = statXML;
		this.pmmlContainer = pmmlContainer;
		this.graph = graph;
		this.varList = varList;
		int[] dimMetricFieldIndex = Utility
				.getDimMetricFieldIndex(varList, statXML.getDimFields(), statXML.getMetricField());
		int valuesFieldIndex = varList.indexOf(statXML.getValueField());

		if (log.isDebugEnabled()) {
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("dimMetricFieldIndex: " + Arrays.toString(dimMetricFieldIndex));
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("valuesFieldIndex: " + valuesFieldIndex);
		}

		VarList buildVarList = statXML.getVarList();
		int[] dimMetricFieldValueIndex = Utility.getDimMetricFieldValueIndex(buildVarList, statXML.getDimFields(),
				statXML.getDimMetricFieldIndex());

		// Uses the argument, because this.settings is only assigned in setSettings.
		if (settings.isGetSubstitutedValuesFromData()) {
			substitutedValueFieldID = Utility.getFieldID(varList, settings.getSubstitutedValuesSeries(),
					statXML.getDimMetricFieldIndex(), dimMetricFieldValueIndex);
		}

		T = statXML.getT();

		modelManager = new ModelManager(this.varList, statXML.getVarList(), dimMetricFieldIndex);

		setSettings(settings);
		// Must follow setSettings, which sets tb, te, ts, lag and newT. It must also follow the
		// ModelManager construction, since a changed range clears its series.
		setDataRange(tb, te, ts);
	}

	/**
	 * Sets the settings which includes lag, start time point, end time point,
	 * furthest time point to compute, youngest generation node to regenerate
	 * and confidence level.
	 * 
	 * @param settings
	 *            the settings which includes lag, start time point, end time
	 *            point, furthest time point to compute, youngest generation
	 *            node to regenerate and confidence level.
	 */
	public void setSettings(SASettings settings) {
		this.settings = settings;

		lag = settings.getLag();
		tb = settings.getStartTimePointIndex();
		te = settings.getEndTimePointIndex();
		ts = settings.getFurthestTimePointIndex();

		distance = settings.getYongestGeneration();
		// Two-sided quantile: a confidence level of 0.95 gives prob 0.975.
		prob = 0.5 + settings.getConfidenceLevel() / 2.0;

		// newT bounds the data window in setDataRange.
		newT = settings.isReadOnlyOriginalData() ? T : settings.getNumOfTimePoints();

		if (log.isDebugEnabled()) {
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("T=" + T + ", lag=" + lag + ", tb=" + tb + ", te=" + te + ", ts=" + ts + ", distance="
						+ distance + ", newT=" + newT);
		}
	}

	/**
	 * Sets the data range to analysis according to the specified time points.
	 * 
	 * @param tbm
	 *            the first time point in specified time points.
	 * @param tem
	 *            the last time point in specified time points.
	 * @param tsm
	 *            the time point which does not need to be analyzed.
	 */
	public void setDataRange(int tbm, int tem, int tsm) {
		boolean hasSubstitutedValues = settings.getSubstitutedValues() != null
				|| settings.isGetSubstitutedValuesFromData();
		// The window is half-open [dataBegin, dataEnd). With substituted values it starts one
		// point later. E.g. tbm=10, lag=3 gives 8 instead of 7, and tsm=15 with newT=20 gives an
		// end of 14.
		int newBegin = hasSubstitutedValues ? tbm - lag + 1 : tbm - lag;
		int newEnd = Math.min(tsm - 1, newT);
		// If the start is at or past newT, the window keeps only the last lag points before newT.
		if (tbm >= newT) {
			newBegin = newT - lag;
			newEnd = newT;
		}
		// Stored series are offset by dataBegin, so they must be dropped whenever the window
		// moves; readData then loads them again.
		if (newBegin != dataBegin || newEnd != dataEnd) {
			dataBegin = newBegin;
			dataEnd = newEnd;
			modelManager.clearAllTimeSeries();
		}
		if (log.isDebugEnabled()) {
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("[dataBegin, dataEnd)=[" + dataBegin + ", " + dataEnd + ")");
		}
	}

	/**
	 * Executes the scenario analysis computation on the target series according
	 * to the root series and TCM models.
	 * 
	 * @param seriesRecordIterator
	 *            the series records(values) iterator.
	 * @param rootSeries
	 *            the root time series name.
	 * @param target
	 *            the target series name.
	 * @return the SA results.
	 */
	public SAResults run(FieldRecordIterator seriesRecordIterator, FieldID rootSeries, FieldID target) {
		SAResults saResults = new SAResults();

		// Compute leaf (the smallest and largest level) in graph.
		IIPair pairLevel = new IIPair();
		Set<List<Integer>> pathes = collectRooteSet(rootSeries, target, pairLevel);

		// Get the models on the regenerating slice.
		Set<FieldID> entrySet = collectModels(rootSeries, target, pathes, tb, te, ts);
		loadModels(entrySet);
		// Read the series data.
		readData(seriesRecordIterator, target);

		clearForecasts();

		if (settings.isRawValues())
			computeRawValues(saResults, target, pairLevel.first);
		computeScenarioValues(saResults, rootSeries, target, pathes, pairLevel);

		return saResults;
	}

	/**
	 * Clears the forecast values.
	 */
	public void clearForecasts() {
		forecasts.clear();
	}

	/**
	 * point - T is the number of steps past the last observed point.
	 */
	private void addAssocationSeries(Set<Integer> entryIndexSet, int node, int point) {
		if (point > T) {
			// add the model predictors
			Set<Integer> predictors = graph.getPredictorIndexSet(graph.getSeries(node), point - T);
			entryIndexSet.addAll(predictors);
		}
	}

	/**
	 * Collects the path between the root series and target series.
	 * 
	 * @param rootSeries
	 *            the root time series name.
	 * @param target
	 *            the target series name.
	 * @param pair
	 *            the IIPair object carrys the smallest and the largest level of
	 *            the graph between the root series and the target series.
	 * @return the path between the root series and target series.
	 */
	public Set<List<Integer>> collectRooteSet(FieldID rootSeries, FieldID target, IIPair pair) {
		// Compute leaf (the smallest and largest level) in graph.
		Set<List<Integer>> pathes = graph.getRouteSet(target.toString(), rootSeries.toString(), distance);
		if (log.isDebugEnabled()) {
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("The target series: " + target + ", paths: " + pathes.size());
		}
		// Levels are path lengths in nodes. With no paths, both are reset to 0 below.
		int minLevel = Integer.MAX_VALUE;
		int maxLevel = 0;
		for (List<Integer> path : pathes) {
			int level = path.size();
			if (minLevel > level)
				minLevel = level;// smallest level.
			if (maxLevel < level)
				maxLevel = level;// largest level.
		}
		if (pathes.isEmpty()) {
			maxLevel = 0; // largest level.
			minLevel = 0;
			// A series that predicts itself gets a one-node path, so a root equal to the target
			// still yields results at level 1.
			if (rootSeries.equals(target)) {
				Set<Integer> predictors = graph.getPredictorIndexSet(target.toString());
				if (predictors.contains(graph.getSeriesIndex(target.toString()))) {
					maxLevel = 1; // largest level.
					minLevel = 1;
					List<Integer> path = new ArrayList<Integer>(1);
					path.add(graph.getSeriesIndex(target.toString()));
					pathes.add(path);
				}
			}
		}
		pair.first = minLevel;
		pair.second = maxLevel;

		return pathes;
	}

	/**
	 * collects the TCM models between the root series and the target series.
	 * 
	 * @param rootSeries
	 *            the root time series name.
	 * @param target
	 *            the target series name.
	 * @param pathes
	 *            the path between the root series and target series.
	 * @param tbm
	 *            first time point in specified time points.
	 * @param tem
	 *            last time point in specified time points.
	 * @param tsm
	 *            time point which don't regenerating
	 * @return the TCM models between the root series and the target series.
	 */
	public Set<FieldID> collectModels(FieldID rootSeries, FieldID target, Set<List<Integer>> pathes, int tbm, int tem,
			int tsm) {
		Set<Integer> entryIndexSet = new HashSet<Integer>();
		for (List<Integer> path : pathes) {
			int level = path.size();
			for (int i = 0; i < level; i++) {
				Integer node = path.get(i);
				entryIndexSet.add(node);
				// Node i on a path is needed at point tsm - 1 - i. Past T its value is forecast,
				// so the predictors its model uses at that horizon are loaded too.
				if (tsm - 1 - i > T) {
					addAssocationSeries(entryIndexSet, node, tsm - 1 - i);
				}
			}
		}

		Integer node = graph.getSeriesIndex(rootSeries.toString());
		entryIndexSet.add(node);
		// The root is needed from tbm and the target up to tsm - 1.
		if (tbm > T) {
			addAssocationSeries(entryIndexSet, node, tbm);
		}

		node = graph.getSeriesIndex(target.toString());
		entryIndexSet.add(node);
		if (tsm - 1 > T) {
			addAssocationSeries(entryIndexSet, node, tsm - 1);
		}

		Set<FieldID> entrySet = new HashSet<FieldID>(entryIndexSet.size());
		for (Integer nodeIndex : entryIndexSet) {
			entrySet.add(new FieldID(graph.getSeries(nodeIndex)));
		}
		if (log.isEnabledFor(Level.DEBUG))
			log.debug("The needed models size: " + entrySet.size());
		return entrySet;
	}

	/**
	 * loads the specified models.
	 * 
	 * @param entrySet
	 *            the specified models(models collection).
	 */
	public void loadModels(Set<FieldID> entrySet) {
		modelManager.getModels(pmmlContainer, entrySet);
	}

	public ModelManager getModelManager() {
		return modelManager;
	}

	/**
	 * Computes the raw values of the target series.
	 * 
	 * @param saResults
	 *            the sa computation results.
	 * @param target
	 *            the target series name.
	 * @param minLevel
	 *            the smallest level of the graph between the root series and the
	 *            target series.
	 */
	public void computeRawValues(SAResults saResults, FieldID target, int minLevel) {
		// Results cover points tb + minLevel to ts - 1. E.g. tb=10, minLevel=2, ts=15 gives 3
		// values, for points 12, 13 and 14.
		if (tb + minLevel < ts) {
			SAResult sar = saResults.get(target);
			if (sar == null) {
				sar = new SAResult();
				saResults.add(target, sar);
			}
			final double[] values = new double[ts - tb - minLevel];
			for (int i = tb + minLevel; i < ts; i++) {
				values[i - tb - minLevel] = forecastSeries(target, i, true, true).first;
			}
			sar.setRawValues(values);
			// Clears the cache so these useOriginal forecasts are not reused by the scenario
			// computation that follows.
			clearForecasts();
		}
	}

	/**
	 * Computes the scenario values of the target series.
	 * 
	 * @param saResults
	 *            the computation results.
	 * @param rootSeries
	 *            the root time series name.
	 * @param target
	 *            the target series name.
	 * @param pathes
	 *            the path between the root series and target series.
	 * @param pairLevel
	 *            the IIPair object carrys the smallest and the largest level of the
	 *            graph between the root series and the target series.
	 */
	public void computeScenarioValues(SAResults saResults, FieldID rootSeries, FieldID target,
			Set<List<Integer>> pathes, IIPair pairLevel) {
		int minLevel = pairLevel.first;
		int maxLevel = pairLevel.second;

		// Must match space in forecastSeries, or cache slots and time points no longer line up.
		int space = tb > T ? lag + tb - T : lag;
		List<DDPair> dArr = new ArrayList<DDPair>(space + ts - tb);
		forecasts.put(rootSeries, dArr);

		double[] substitutedValues = settings.getSubstitutedValues();
		if (substitutedValues == null) {
			substitutedValues = computeSubstitutedValues(rootSeries);

			if (log.isDebugEnabled()) {
				if (log.isEnabledFor(Level.DEBUG))
					log.debug("substitutedValues=" + Arrays.toString(substitutedValues));
			}
		}
		// Reserves the first space slots of the root cache for points before tb, so the
		// substituted values land at points tb, tb+1, and so on. E.g. T=8, tb=10, lag=3 gives
		// space=5: slot 0 is point 5 and the first substituted value sits in slot 5, point 10.
		ACUtils.resize(dArr, space);
		for (int i = 0; i < substitutedValues.length; i++) {
			dArr.add(new DDPair(substitutedValues[i], 0d));
		}

		// When tb lies past T, the root's points T..tb-1 have no observed data. They are forecast
		// here to fill the slots between T and tb.
		if (tb > T) {
			for (int i = T; i < tb; i++) {
				forecastSeries(rootSeries, i, true, false);
			}
		}

		// Warm-up in time order. For each start point i, it forecasts the node j steps before the
		// end of each path at point i + j, for points below ts - 1 only. These results are cached
		// and reused by the target forecasts below.
		for (int i = tb; i < ts - 1; i++) {
			for (int j = 1; j < maxLevel; j++) {
				if (i + j < ts - 1) {
					for (List<Integer> path : pathes) {
						int level = path.size();
						if (j < level) {
							String node = graph.getSeries(path.get(level - j - 1));
							forecastSeries(new FieldID(node), i + j, true, false);
						}
					}
				}
			}
		}

		if (tb + minLevel < ts) {
			SAResult sar = saResults.get(target);
			if (sar == null) {
				sar = new SAResult();
				saResults.add(target, sar);
			}
			sar.setMinLevel(minLevel);

			boolean isConfidenceIntervals = settings.isConfidenceIntervals();

			TCMScoreModel model = modelManager.getTCMModel(target);

			final double[] values = new double[ts - tb - minLevel];
			final double[] lowerCI = isConfidenceIntervals ? new double[ts - tb - minLevel] : null;
			final double[] upperCI = isConfidenceIntervals ? new double[ts - tb - minLevel] : null;
			for (int i = tb + minLevel; i < ts; i++) {
				DDPair pair = forecastSeries(target, i, true, false);
				values[i - tb - minLevel] = pair.first;
				// Intervals use the degrees of freedom of the target's TCM model, or of its AR
				// model when it has no TCM model, and prob from setSettings.
				if (isConfidenceIntervals) {
					double dF = model != null ? model.getdF() : modelManager.getARModel(target).getdF();
					lowerCI[i - tb - minLevel] = TCMScoreUtils.computeLowerInterVal(values[i - tb - minLevel],
							pair.second, prob, dF);
					upperCI[i - tb - minLevel] = TCMScoreUtils.computeUpperInterVal(values[i - tb - minLevel],
							pair.second, prob, dF);
				}
			}
			sar.setValues(values);
			sar.setLowerCI(lowerCI);
			sar.setUpperCI(upperCI);
		}
	}

	/**
	 * Reads data of TCM models to the model manager.
	 * 
	 * @param seriesRecordIterator
	 *            the series records(values) iterator.
	 * @param target
	 *            the target series name.
	 */
	public void readData(FieldRecordIterator seriesRecordIterator, FieldID target) {
		while (seriesRecordIterator.hasNext()) {
			FieldRecord record = seriesRecordIterator.next();
			FieldID fid = record.getFieldID();
			// Only series with a loaded model are read, and each only once until setDataRange
			// clears them.
			if (modelManager.containTimeSeries(fid) && !modelManager.containTimeSeriesData(fid)) {
				// The AR model is built from the whole series, not the window, and only once per
				// target.
				if (settings.isComputeARModel() && fid.equals(target) && getARModel(target) == null) {
					buildARModel(target, new TimeSeriesData(fid, record.getSeriesData(), lag));
				}

				double[] data = record.getSeriesData(dataBegin, dataEnd);

				TCMScoreTimeSeriesData ts = new TCMScoreTimeSeriesData(fid, data, true, false);
				modelManager.addTimeSeries(ts);
			}
			if (settings.isGetSubstitutedValuesFromData() && settings.getSubstitutedValues() == null
					&& fid.equals(substitutedValueFieldID)) {
				int start = settings.getSubstitutedValuesStartIndexInSeries();
				// Reads te - tb values from the chosen series. E.g. start 4 with tb=10, te=13
				// reads points 4 to 6.
				int end = start + settings.getEndTimePointIndex() - settings.getStartTimePointIndex();
				double[] substitutedValues = record.getSeriesData(start, end);
				// Stored in the shared settings, so later runs skip both this lookup and
				// computeSubstitutedValues.
				settings.setSubstitutedValues(substitutedValues);
			}
		}
		// Fails only after every record has been seen.
		if (settings.isGetSubstitutedValuesFromData() && settings.getSubstitutedValues() == null) {
			throw new ACException(Messages.SERIES_NOT_FIND_IN_DATA, new Object[] {
					Utility.getDimMetricFieldValue(varList, substitutedValueFieldID, statXML.getDimMetricFieldIndex()) });
		}
	}

	/**
	 * Computes series forecasts recursively, caching the results.
	 * 
	 * @param series
	 *            the predictor series.
	 * @param point
	 *            calculation time point.
	 * @param forecast
	 *            whether to forecast instead of reading observed data before T.
	 * @param useOriginal
	 *            if use original predictor series.
	 * @return the computation results.
	 */
	private DDPair forecastSeries(FieldID series, int point, boolean forecast, boolean useOriginal) {
		int space = tb > T ? lag + tb - T : lag;
		int span = tb - space;
		int pt = point - span;
		List<DDPair> dArr = forecasts.get(series);
		if (dArr != null) {
			// A point's cache slot is pt = point - (tb - space). With useOriginal, cached entries
			// before T are bypassed and observed data is read. Without it, cached root values (the
			// substituted ones) take the place of observed data, which is how a scenario takes
			// effect.
			if (pt < dArr.size() && (!useOriginal || point >= T)) {
				DDPair r = dArr.get(pt);
				if (r != null)
					return r;
			}
		} else {
			dArr = new ArrayList<DDPair>(space + ts - tb);
			forecasts.put(series, dArr);
		}

		double predictedVal = Double.NaN;
		double variance = 0.0;
		DDPair result = null;
		if (!forecast && point < T) {
			TCMScoreTimeSeriesData ts = modelManager.getTimeSeries(series);
			if (ts == null)
				throw new ACException(Messages.SERIES_NOT_FIND_IN_DATA, new Object[] {
						Utility.getDimMetricFieldValue(statXML.getVarList(), series, statXML.getDimMetricFieldIndex()) });
			double[] predictorVal = ts.toArray();
			// Stored series hold only [dataBegin, dataEnd), so the point is offset by dataBegin.
			result = new DDPair(predictorVal[point - dataBegin], variance);
		} else {
			boolean isConfidenceIntervals = settings.isConfidenceIntervals();
			TCMScoreModel scoreModel = modelManager.getTCMModel(series);
			if (scoreModel != null) {
				List<Predictor> predictors = scoreModel.getPredictors();

				predictedVal = scoreModel.getIntercept();

				if (isConfidenceIntervals) {
					// Starts from the residual variance, sum of squares over degrees of freedom.
					// It stays 0 when intervals are off.
					variance = scoreModel.getResidualSumSquares() / scoreModel.getdF();
				}
				for (Predictor predictor : predictors) {
					double[] beta = predictor.getBetas();

					// beta[j] weights the value at point - lag + j, so beta[0] is the oldest lag
					// and beta[lag - 1] the point just before. The variance adds beta squared
					// times each input's variance; observed inputs add zero.
					for (int j = 0; j < lag; j++) {
						DDPair pair = forecastSeries(predictor.getName(), point - lag + j, false, useOriginal);
						predictedVal += beta[j] * pair.first;
						if (isConfidenceIntervals)
							variance += pair.second * beta[j] * beta[j];

					}
				}
			} else {
				// A series without a TCM model falls back to its AR score model.
				ARScoreModel arModel = modelManager.getARModel(series);
				if (isConfidenceIntervals) {
					variance = arModel.getResidualSumSquares() / arModel.getdF();
				}
				Predictor predictor = arModel.getPredictor();
				double[] beta = predictor.getBetas();
				predictedVal = arModel.getIntercept();
				for (int j = 0; j < lag; j++) {
					DDPair pair = forecastSeries(predictor.getName(), point - lag + j, false, useOriginal);
					predictedVal += beta[j] * pair.first;
					if (isConfidenceIntervals)
						variance += pair.second * beta[j] * beta[j];
				}
			}

			// Only forecasts are cached; observed reads before T are never stored. The list is
			// grown first so that set(pt) is in range.
			if (pt + 1 > dArr.size())
				ACUtils.resize(dArr, pt + 1);
			result = new DDPair(predictedVal, variance);
			dArr.set(pt, result);
		}

		return result;
	}

	/**
	 * Computes the substituted values of the series according to the configured
	 * method.
	 * 
	 * @param series
	 *            the root series.
	 * @return the substituted values.
	 */
	private double[] computeSubstitutedValues(FieldID series) {
		double[] result = null;
		SubstitutedValuesMethod method = settings.getMethod();
		switch (method) {
		case FIRST_PREDICTED:
			// Repeats the fitted value at tb for all te - tb points; ALL_PREDICTED fits each point
			// instead.
			result = ACUtils.newArray(te - tb, fitTCMModel(series, tb, tb + 1)[0]);
			break;
		case ALL_PREDICTED:
			result = fitTCMModel(series, tb, te);
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Computes values of TCM model fitted for specified time range.
	 * 
	 * @param series
	 *            the target series.
	 * @param start
	 *            first time point to fitted.
	 * @param end
	 *            one past the last time point.
	 * @return the fitted values.
	 */
	public double[] fitTCMModel(FieldID series, int start, int end) {
		double[] fittedVals = null;

		TCMScoreModel scoreModel = modelManager.getTCMModel(series);
		if (scoreModel != null) {
			List<Predictor> predictors = scoreModel.getPredictors();

			fittedVals = ACUtils.newArray(end - start, scoreModel.getIntercept());
			for (Predictor predictor : predictors) {
				TCMScoreTimeSeriesData ts = modelManager.getTimeSeries(predictor.getName());
				if (ts == null)
					throw new ACException(Messages.SERIES_NOT_FIND_IN_DATA, new Object[] { Utility.getDimMetricFieldValue(
							statXML.getVarList(), predictor.getName(), statXML.getDimMetricFieldIndex()) });
				double[] predictorVal = ts.toArray();
				double[] beta = predictor.getBetas();

				for (int i = 0; i < fittedVals.length; i++) {
					double tmpVal = fittedVals[i];
					for (int j = 0; j < lag; j++) {
						// Uses observed predictor values only. Point start + i reads start + i -
						// lag through start + i - 1, so start - lag must not fall below dataBegin.
						tmpVal += beta[j] * predictorVal[i + start - lag + j - dataBegin];
					}
					fittedVals[i] = tmpVal;
				}
			}
		} else {
			ARScoreModel arModel = modelManager.getARModel(series);
			fittedVals = ACUtils.newArray(end - start, arModel.getIntercept());

			Predictor predictor = arModel.getPredictor();
			TCMScoreTimeSeriesData ts = modelManager.getTimeSeries(predictor.getName());
			if (ts == null)
				throw new ACException(Messages.SERIES_NOT_FIND_IN_DATA, new Object[] { Utility.getDimMetricFieldValue(
						statXML.getVarList(), predictor.getName(), statXML.getDimMetricFieldIndex()) });
			double[] predictorVal = ts.toArray();
			double[] beta = predictor.getBetas();

			for (int i = 0; i < fittedVals.length; i++) {
				double tmpVal = fittedVals[i];
				for (int j = 0; j < lag; j++) {
					tmpVal += beta[j] * predictorVal[i + start - lag + j - dataBegin];
				}
				fittedVals[i] = tmpVal;
			}
		}
		return fittedVals;
	}

	/**
	 * Builds an AR model for the specified series and caches it.
	 * 
	 * @param series
	 *            the series the model belongs to.
	 * @param data
	 *            the time series data to build the model from.
	 * @return the built AR model.
	 */
	private ARModel buildARModel(FieldID series, TimeSeriesData data) {
		Settings buildModelSettings = new Settings();
		buildModelSettings.setMaxLag(lag);
		buildModelSettings.setNumberOfTimePoints(T);
		buildModelSettings.setExportCovarianceMatrix(false);
		ARModel result = new ARModel(buildModelSettings, data);
		// Created lazily; getARModel returns null until a model is built.
		if (arModels == null)
			arModels = new HashMap<FieldID, ARModel>();
		arModels.put(series, result);

		return result;
	}

	private ARModel getARModel(FieldID series) {
		ARModel result = null;
		if (arModels != null)
			result = arModels.get(series);

		return result;
	}

	/**
	 * Computes the AR model value of the series at a point from its observed
	 * lagged values.
	 */
	public double computeTildeValue(FieldID series, int point) {
		double result = 0.0;
		ARModel arModel = getARModel(series);
		result = arModel.getIntercept();
		double[] beta = arModel.getGamma(); // from recent to old
		TCMScoreTimeSeriesData ts = modelManager.getTimeSeries(series);
		if (ts == null)
			throw new ACException(Messages.SERIES_NOT_FIND_IN_DATA, new Object[] {
					Utility.getDimMetricFieldValue(statXML.getVarList(), series, statXML.getDimMetricFieldIndex()) });
		double[] predictorVal = ts.toArray();

		double tmpVal = result;
		for (int j = 0; j < lag; j++) {
			// gamma runs from most recent to oldest, so it is read backwards: j = 0 pairs the
			// oldest point (point - lag) with gamma[lag - 1].
			tmpVal += beta[lag - j - 1] * predictorVal[point - lag + j - dataBegin];
		}
		result = tmpVal;

		return result;
	}

}
