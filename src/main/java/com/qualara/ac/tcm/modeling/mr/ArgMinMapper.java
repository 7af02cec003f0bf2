package com.qualara.ac.tcm.modeling.mr;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.SeriesRecord;
import com.qualara.ac.actimeseries.meta.SeriesRecordIterator;
import com.qualara.ac.tcm.modeling.model.Factorization;
import com.qualara.ac.tcm.modeling.model.LagMatrix;
import com.qualara.ac.tcm.modeling.model.TimeSeriesData;
import com.qualara.ac.tcm.modeling.parameter.ParameterParser;
import com.qualara.ac.tcm.modeling.parameter.Settings;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;
import com.qualara.math.statistics.MathFun;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Mapper that finds, for each target, the locally best new predictor
 * 
 */
public class ArgMinMapper extends Mapper {

	/**
	 * ArgMinMapper compares each candidate series with every target's current residual. For each
	 * target it keeps the lowest-cost new predictor and that predictor's series data.
	 */
	@Override
	public String copyright() {
		return "Copyright Example Software 2011";
	}

	private static final Logger log = Logger.getLogger(ArgMinMapper.class);

	private List<ArgMinParameter> modelInfo = null;
	// best predictor found so far, keyed by target
	private Map<FieldID, ArgMinResult> localBestPredictorInfo = new HashMap<FieldID, ArgMinResult>();
	// series data of the predictors found, keyed by predictor
	private Map<FieldID, TimeSeriesData> localBestPredictorData = new HashMap<FieldID, TimeSeriesData>();

	/**
	 * ArgMinMapper.getResult reads this field, not the one declared in Mapper.
	 */
	private boolean hasRecordInIterator = false;

	public ArgMinMapper(Settings setting, VarList varList, CancelInfo cancelInfo) {
		this.setting = setting;
		this.varList = varList;
	}

	@Override
	public void init(RecordIterator mapperSharedData) {

		// Only the first shared record is read; it holds one ArgMinParameter per target model.
		ArgMinParameterList s = ACSerializationUtils.readObject(
				ArgMinParameterList.class, mapperSharedData.next());
		modelInfo = s.getModelInfo();

	}

	@Override
	public void processData(RecordIterator recordIterator) {

		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("+");
		}
		// check if record iterator has data
		if (!recordIterator.hasNext()) {
			// With no input, getResult returns an empty map.
			hasRecordInIterator = false;
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("RECORD_NO_RECORD");
			}
			return;
		}

		hasRecordInIterator = true;
		int recordCount = 0;

		// This set starts with the targets and their already selected predictors, whose data this
		// mapper never sends. Each newly saved predictor is added too, so its data is stored only
		// once even if it wins for several targets.
		Set<FieldID> preselectedVars = new HashSet<FieldID>();

		for (ArgMinParameter m : modelInfo) {
			preselectedVars.add(m.getTarget());
			preselectedVars.addAll(m.getSelectedPredictorList());
		}

		int numberOfTimePoints = setting.getNumberOfTimePoints();
		int lag = setting.getMaxLag();
		// beta and residual are shared buffers that every factorization overwrites. residual has
		// numberOfTimePoints - lag rows, e.g. 100 points with lag 5 gives 95.
		double[] beta = new double[lag];
		double[] residual = new double[numberOfTimePoints - lag];// size = nrow
		double epsilon = setting.getEpsilon2();

		boolean isEncoded = setting.isDataEncoded();
		int[] dimMetricFieldIndex = setting
				.getDimensionMetricFieldIndex();
		// create time-series record iterator
		SeriesRecordIterator seriesRecordIterator = new SeriesRecordIterator(
				recordIterator, setting.getDimFieldIndexList(),
				setting.getMetricFieldIndex(), setting.getValuesFieldIndex(),
				null);
		// process records in the iterator
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("startLoop");
		}
		while (seriesRecordIterator.hasNext()) {

			SeriesRecord record = seriesRecordIterator.next();


			FieldID predictorID = ParameterParser.getFieldID(varList, record, isEncoded, dimMetricFieldIndex);
			
			// Records whose field ID cannot be resolved are skipped but still counted.
			if (predictorID != null) {
				
				// record is of interest
				double[] data = record.getSeriesData();
				TimeSeriesData t = new TimeSeriesData(predictorID, data, lag);

				// candidate predictorID as predictor
				for (ArgMinParameter m : modelInfo) {
					if (m.isCandidatePredictor(predictorID)) {
						// This predictor was not included in the previous
						// models

						// Add to lagged matrix
						LagMatrix lm = new LagMatrix(lag, numberOfTimePoints);
						lm.addSeries(t);

						//
						// perform Cholesky factorization
						//
						Factorization.cholesky(m.getResidual(), lm, beta,
								residual);

						//
						// check if this is the best that we have seen so far
						//
						// use dnrm2 from MathFun
						double l2Norm = MathFun.dNrm2(residual.length, residual,
								0, 1);
						// The cost is the squared L2 norm of the residual, i.e. the residual sum
						// of squares; e.g. residual {3, 4} gives 25.
						double cost = l2Norm * l2Norm;

						boolean saveData = false;
						
						FieldID targetIndex = m.getTarget();
						// get local information for this target
						ArgMinResult r = localBestPredictorInfo.get(targetIndex);						
						if (r == null) {
							// A candidate must beat the target's current model cost by more than
							// epsilon. While that cost is still Double.MAX_VALUE, any finite cost
							// passes.
							if (cost + epsilon < m.getCosts()) {
								// better predictor as minimal cost reduction is
								// satisfied,
								// put it in local map
								r = new ArgMinResult(targetIndex, predictorID, cost);
								localBestPredictorInfo.put(targetIndex, r);
								// need to save the record
								saveData = true;
							}
						} else {
							// The same epsilon margin applies against the best local candidate so
							// far, so near ties keep the earlier predictor.
							if (cost + epsilon < r.getCost()) {
								// better predictor than the best seen so far
								r.updatePredictorInfo(predictorID, cost);
								// need to save the record
								saveData = true;
							}
						}

						// check if need to save data
						if (saveData && !preselectedVars.contains(predictorID)) {
							// A replaced winner's data stays in this map; getResult sends only
							// data of predictors that are still a target's best.
							localBestPredictorData.put(predictorID, t);
							preselectedVars.add(predictorID);// avoid store
							// duplicates
						}

						if (log.isTraceEnabled()) {
							log.trace("target:" + targetIndex + " predictor:"
									+ predictorID + ", cost:" + cost);
						}
						if (log.isTraceEnabled()) {
							log.trace("residual:" + Arrays.toString(residual));
							log.trace("beta:" + Arrays.toString(beta));
						}
					}
				}
			}
			// Counts every series record, used or not.
			recordCount++;
		}// end while loop

		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("recordCount: " + recordCount);
		}

	}

	/**
	 * Cost cards come first under keys "0", "1", ...; data cards follow, and their keys continue
	 * from the map size.
	 */
	@Override
	public Map<String, ACSerializable> getResult() {

		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("+");
		}
		Map<String, ACSerializable> result = new HashMap<String, ACSerializable>();

		if (hasRecordInIterator) {
			// send back local result
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("number_of_local_best_predictor:"
						+ localBestPredictorInfo.size());
			}
			for (ArgMinResult r : localBestPredictorInfo.values()) {
				result.put(Integer.toString(result.size()), r);
				if (log.isTraceEnabled()) {
					log.trace(r.toString());
				}
			}

			for (TimeSeriesData r : localBestPredictorData.values()) {
				// add if it is among of predictors that we are looking for
				for (ArgMinResult ri : localBestPredictorInfo.values()) {
					if (ri.getPredictorFieldID().equals(r.getFieldID())) {
						ArgMinResult a = new ArgMinResult(r);
						result.put(Integer.toString(result.size()), a);
						if (log.isTraceEnabled()) {
							log.trace(a.toString());
						}
						// Stop at the first match so each predictor's data card is sent once, even
						// if it is best for several targets.
						break;
					}
				}
			}
		}

		if (log.isEnabledFor(Level.INFO)) {
			log.info("size_of_result:" + result.size());
		}
		return result;
	}

}
