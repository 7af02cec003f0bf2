/*
 * Fits one model per target by greedy forward selection of predictors. processData first reads
 * every series once and keeps only the targets and the preselected predictors that
 * PreselectedFieldFilter accepts, then fits them through ModelManager. While any model is
 * incomplete, it rereads the whole channel and scores each series as an extra predictor for every
 * model that accepts it, using the squared residual norm of a Cholesky fit. It adds the best
 * candidate per target, refits, and repeats. AR models are built at the end. The channel must hand
 * out a fresh record iterator on each pass, and getModelManager returns null until processData
 * gets past its empty-input check.
 */
package com.qualara.ac.tcm.modeling.mr;

import com.qualara.ac.acbase.CancelInfo;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.SeriesRecord;
import com.qualara.ac.actimeseries.meta.SeriesRecordIterator;
import com.qualara.ac.tcm.modeling.model.Factorization;
import com.qualara.ac.tcm.modeling.model.LagMatrix;
import com.qualara.ac.tcm.modeling.model.ModelManager;
import com.qualara.ac.tcm.modeling.model.TCMLogger;
import com.qualara.ac.tcm.modeling.model.TimeSeriesData;
import com.qualara.ac.tcm.modeling.parameter.ComplexField;
import com.qualara.ac.tcm.modeling.parameter.ParameterParser;
import com.qualara.ac.tcm.modeling.parameter.Settings;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.math.statistics.MathFun;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * 
 * TCM model-building MapReduce Mapper
 * 
 * @spssinterface
 * 
 */

public class ModelBuildingMapper
{
	@SuppressWarnings("nls")
	public String copyright()
	{
		return "Copyright Example Vendor 2011"; //$NON-NLS-1$
	}

	private static final Logger log = Logger.getLogger(ModelBuildingMapper.class);

	protected Settings setting = null;

	protected VarList varList = null;
	private ModelManager modelManager = null;

	/**
	 * Holds, for each target still incomplete after the first fit, the cost a candidate must beat
	 * and the best candidate found in the current pass. It is only created when some model is
	 * incomplete.
	 */
	private Map<FieldID , ModelUpdateInfo> costs = null;

	
	/**
	 * constructor
	 * @param setting
	 * @param varList
	 * @param cancelInfo
	 */
	public ModelBuildingMapper(Settings setting,VarList varList,CancelInfo cancelInfo)
	{
		this.setting = setting;
		this.varList = varList;
	}

	/**
	 * process all records from recordIterator
	 * @param recordChannel
	 */
	public void processData(RecordChannel recordChannel)
	{
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("+"); //$NON-NLS-1$
		}

		RecordIterator recordIterator = recordChannel.getRecordIterator();
		// Returning here leaves modelManager null, so callers of getModelManager must handle an
		// empty channel.
		if (!recordIterator.hasNext()){
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("RECORD_NO_RECORD"); //$NON-NLS-1$
			}
			return;
		}

		int recordCount = 0;

		//aux variables
		int numberOfTimePoints = setting.getNumberOfTimePoints();
		int lag = setting.getMaxLag();

		// beta takes one coefficient per lag, and residual takes one value per time point after
		// the first lag points. For example, 100 points with max lag 5 give 95 residuals. Every
		// candidate fit below reuses and overwrites both buffers.
		double[] beta = new double[lag];
		double[] residual = new double[numberOfTimePoints - lag];
		// Margin by which a candidate must undercut the current cost to count as an improvement.
		double epsilon = setting.getEpsilon2();

		Map<FieldID ,TimeSeriesData> allData = new HashMap<FieldID ,TimeSeriesData>();

		boolean isEncoded = setting.isDataEncoded();
		int[] dimMetricFieldIndex = setting.getDimensionMetricFieldIndex();

		// The filter keeps counts across calls, so it limits how many preselected predictors per
		// target are loaded in this first read.
		PreselectedFieldFilter preselectedFieldFilter = new PreselectedFieldFilter(setting.getFieldList(), setting.getMaxNumberOfPredictor());
		SeriesRecordIterator seriesRecordIterator = new SeriesRecordIterator(recordIterator, setting.getDimFieldIndexList(), setting.getMetricFieldIndex(), setting.getValuesFieldIndex(), null);

		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("startLoop"); //$NON-NLS-1$
		}
		
		//read all time series records
		TimeSeriesData t = null;
		double[] data = null;
		while (seriesRecordIterator.hasNext()){

			SeriesRecord record = seriesRecordIterator.next();
			
			//filter preselected
			FieldID fieldID = ParameterParser.getFieldID(varList, record, isEncoded, dimMetricFieldIndex);

			// Only accepted series are stored, while recordCount counts every record. Other series
			// are wrapped again from the records in each later pass.
			if (preselectedFieldFilter.accept(fieldID)){
				data = record.getSeriesData();
				allData.put(fieldID, new TimeSeriesData(fieldID, data,lag));
			}

			recordCount++;
		}

		//execution log
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("recordCount: " + recordCount); //$NON-NLS-1$
		}

		//init modelmanager
		modelManager = new ModelManager(setting, varList, allData);
		// First fit, using only the targets and preselected predictors loaded above.
		modelManager.updateModel();

		boolean stop = modelManager.isAllModelComplete();
		if (!stop){
			//init costs
			costs = new HashMap<FieldID , ModelUpdateInfo>();
			// Each incomplete target starts with its current model cost as the baseline, so a
			// candidate is only recorded if it lowers that cost.
			for (ComplexField cf : setting.getFieldList()) {
				FieldID target = cf.getTarget();
				if (modelManager.isIncompleteModel(target)){
					costs.put(target, new ModelUpdateInfo(modelManager.getModelParameter(target).getCosts()));
				}
			}

		}

		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("startLoop2"); //$NON-NLS-1$
		}
		
		//search predictors
		double cost = 0.0;
		double l2Norm = 0.0;

		FieldID target = null;
		FieldID predictor = null;
		LagMatrix lm = null;

		// Each pass over the data adds at most one predictor per target.
		while (!stop){

			//read all time series records
			recordIterator = recordChannel.getRecordIterator();
			seriesRecordIterator = new SeriesRecordIterator(recordIterator, setting.getDimFieldIndexList(), setting.getMetricFieldIndex(), setting.getValuesFieldIndex(), null);

			while (seriesRecordIterator.hasNext()){

				SeriesRecord record = seriesRecordIterator.next();
				FieldID predictorID = ParameterParser.getFieldID(varList, record, isEncoded, dimMetricFieldIndex);

				if (predictorID != null){
					t = allData.get(predictorID);

					// Series already in allData are reused. Others are wrapped without being
					// stored, so only winning predictors are added to allData, which happens
					// further down.
					if (t  == null){
						data = record.getSeriesData();
						t = new TimeSeriesData(predictorID, data, lag);
					}

					for (ArgMinParameter m : modelManager.getModelParameters()) {
						
						if (m.isCandidatePredictor(predictorID)){

							//add predictor to lag matrix
							lm = new LagMatrix(lag, numberOfTimePoints);
							lm.addSeries(t);

							//predict & compute residual
							Factorization.cholesky(m.getResidual(), lm, beta, residual);
							l2Norm = MathFun.dNrm2(residual.length, residual, 0, 1);

							// The squared L2 norm is the sum of squared residuals. For example,
							// residuals 3 and 4 give a norm of 5 and a cost of 25.
							cost = l2Norm * l2Norm;

							target = m.getTarget();

							//update costs
							if ((cost + epsilon) < (costs.get(target).getCosts())){
								costs.get(target).update(cost,t);
							}

							//execution log
							if (log.isTraceEnabled()) {
								log.trace("target:" + m.getTarget() + " predictor:" + predictorID + ", cost:" + cost); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
							}
							
							//execution log
							if (log.isTraceEnabled()) {
								log.trace("residual:" + Arrays.toString(residual)); //$NON-NLS-1$
								log.trace("beta:" + Arrays.toString(beta)); //$NON-NLS-1$
							}

						}
					}
				}

			}

			//examine best predictor update model
			for (Iterator<FieldID> iterator = costs.keySet().iterator(); iterator.hasNext();) {
				target = iterator.next();

				ModelUpdateInfo m2 = costs.get(target);
				// Only targets whose candidate beat the baseline get a predictor. The winning
				// series goes into allData so ModelManager can use it when refitting.
				if (m2.isValid()){
					predictor = m2.getData().getFieldID();
					allData.put(predictor, m2.getData());
					modelManager.addPredictor(target, predictor);

					if (log.isTraceEnabled()) {
						log.trace("addPredictor:");
						log.trace("target:" + target + " predictor:" + predictor + ", cost:" + m2.getCosts());
					}
				}

			}

			//compute model parameters with added predictors
			modelManager.updateModel();
			stop = modelManager.isAllModelComplete();

			//reset costs
			if (!stop){
				// For targets that won a predictor and are still incomplete, the baseline becomes
				// the refitted model's cost. Targets without a winner keep their old baseline.
				// reset clears every candidate before the next pass.
				for (Iterator<FieldID> iterator = costs.keySet().iterator(); iterator.hasNext();) {
					target = iterator.next();

					ModelUpdateInfo m2 = costs.get(target);
					if (m2.isValid()){
						if(modelManager.isIncompleteModel(target))
							m2.update(modelManager.getModelParameter(target).getCosts(), null);
					}
					m2.reset();
				}
			}

		}

		// AR models are built once the search ends, including when the first fit already completed
		// every model.
		modelManager.buildARModel();
		TCMLogger.log(modelManager);

		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("-"); //$NON-NLS-1$
		}
	}
	
	public ModelManager getModelManager() {
		return modelManager;
	}
	
	/***
	 * best predictor candidate and its cost for one target
	 */
	private class ModelUpdateInfo{

		public String copyright()
		{
			return "Copyright Example Vendor 2011"; //$NON-NLS-1$
		}

		TimeSeriesData data = null;
		double costs = Double.MAX_VALUE;
		
		/**
		 * constructor
		 * @param costs
		 */
		public ModelUpdateInfo(double costs){
			super();
			this.costs =costs;
			
		}
		
		/***
		 * update costs, data
		 * @param costs
		 * @param data
		 */
		public void update(double costs, TimeSeriesData data){
			this.costs = costs;
			this.data = data;
		}
		
		public TimeSeriesData getData() {
			return data;
		}

		public double getCosts() {
			return costs;
		}

		public boolean isValid(){
			return data != null;
		}
		
		public void reset(){
			data = null;
		}
	}

}
