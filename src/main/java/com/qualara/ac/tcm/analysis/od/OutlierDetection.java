/*
 * Scores the time points of each target series against its TCM model. run loads the models, reads
 * the needed series over a window that starts lag points early, and fits each target from lagged
 * predictor values. The squared residual divided by the model MSE goes through the chi-square CDF
 * with one degree of freedom. Points whose probability reaches the threshold are kept, and only
 * series with at least one such point appear in the result.
 */
package com.qualara.ac.tcm.analysis.od;

import com.qualara.ac.acbase.ACUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.FieldRecord;
import com.qualara.ac.actimeseries.meta.FieldRecordIterator;
import com.qualara.ac.tcm.StatXMLParser;
import com.qualara.ac.tcm.Utility;
import com.qualara.ac.tcm.analysis.mapreduce.ODResult;
import com.qualara.ac.tcm.analysis.mapreduce.ODResults;
import com.qualara.ac.tcm.analysis.parameter.ODSettings;
import com.qualara.ac.tcm.i18n.Messages;
import com.qualara.ac.tcm.score.model.ModelManager;
import com.qualara.ac.tcm.score.model.Predictor;
import com.qualara.ac.tcm.score.model.TCMScoreModel;
import com.qualara.ac.tcm.score.model.TCMScoreTimeSeriesData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.math.statistics.DistributionFunctions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 
 * Core of outlier detection.
 * 
 */
public class OutlierDetection
{
	private ModelManager modelManager;
	private ReadableContainer pmmlContainer;
	private ODSettings settings;
	private StatXMLParser statXML;
	private VarList varList;

	/**
	 * Every stored series array starts at this index, so array position p holds time point
	 * dataBegin + p.
	 */
	private int dataBegin; // first time point index read, including the lag
	private int dataEnd; // end time point index

	
	public String copyright()
	{
		return "Copyright Example Corp. 2011";
	}

	public OutlierDetection(
		ODSettings settings,
		StatXMLParser statXML,
		ReadableContainer pmmlContainer,
		VarList varList)
	{
		this.settings = settings;
		this.statXML = statXML;
		this.pmmlContainer = pmmlContainer;
		this.varList = varList;
		int[] dimMetricFieldIndex = Utility.getDimMetricFieldIndex(this.varList, statXML.getDimFields(), statXML.getMetricField());
		modelManager = new ModelManager(this.varList, statXML.getVarList(), dimMetricFieldIndex);
	}

	public ODResults run(
		FieldRecordIterator seriesRecordIterator,
		List<FieldID> ids)
	{
		ODResults result = new ODResults();
		// This must come before readData, which keeps only series that the manager knows from
		// these models.
		this.modelManager.getModels(pmmlContainer, ids);
		this.readData(seriesRecordIterator);
		for(FieldID fid : ids)
		{
			TCMScoreModel scoreModel = this.modelManager.getTCMModel(fid);
			List<Integer> outliers = new ArrayList<Integer>();
			List<Double> observedVals = new ArrayList<Double>();
			List<Double> predictedVals = new ArrayList<Double>();
			List<Double> probabilities = new ArrayList<Double>();

			double[] fittedVals = fitTCMModel(scoreModel);
			TCMScoreTimeSeriesData ts = modelManager.getTimeSeries(fid);
			if (ts == null)
			{
				throw new ACException(Messages.SERIES_NOT_FIND_IN_DATA, new Object[]
				{ Utility.getDimMetricFieldValue(statXML.getVarList(), fid, statXML
					.getDimMetricFieldIndex()) });
			}
			// Dropping the first lag values lines oriVals[0] up with the start time point,
			// matching fittedVals[0].
			double[] oriVals = Arrays.copyOfRange(ts.toArray(), this.settings.getLag(), ts
				.toArray().length);
			for (int i = 0; i < fittedVals.length; i++)
			{
				// Example: observed 12, fitted 10 and MSE 2 give 4/2 = 2; cdf(2) is about 0.84, so
				// a threshold of 0.95 rejects the point.
				double absScore = (oriVals[i] - fittedVals[i])
					* (oriVals[i] - fittedVals[i]) / scoreModel.getMse();
				double norScore = cdf(absScore);
				if (norScore >= this.settings.getThreshold())
				{
					// i counts from the start point, so adding the start index gives the absolute
					// time point.
					outliers.add(i + settings.getStartTimePointIndex());
					observedVals.add(oriVals[i]);
					predictedVals.add(fittedVals[i]);
					probabilities.add(norScore);
				}
			}
			if (!outliers.isEmpty())
			{

				result.add(fid, new ODResult(outliers, observedVals, predictedVals, probabilities));
			}
		}
		return result;
	}

	private void readData(FieldRecordIterator seriesRecordIterator)
	{
		// The window opens lag points before the start so that the first fitted point has
		// predictor history.
		dataBegin = settings.getStartTimePointIndex() - settings.getLag();
		dataEnd = settings.getEndTimePointIndex();
		while (seriesRecordIterator.hasNext())
		{
			FieldRecord record = seriesRecordIterator.next();
			FieldID fid = record.getFieldID();
			if (modelManager.containTimeSeries(fid))
			{
				TCMScoreTimeSeriesData ts = new TCMScoreTimeSeriesData(fid, record.getSeriesData(
					dataBegin, dataEnd), true, false);
				this.modelManager.addTimeSeries(ts);
			}
		}
	}

	private double[] fitTCMModel(TCMScoreModel scoreModel)
	{
		int start = this.settings.getStartTimePointIndex();
		int end = this.settings.getEndTimePointIndex();
		double[] fittedVals = ACUtils.newArray(end - start, scoreModel.getIntercept());
		int modelLag = scoreModel.getMaxLag();
		List<Predictor> predictors = scoreModel.getPredictors();
		for (Predictor predictor : predictors)
		{
			TCMScoreTimeSeriesData ts = this.modelManager.getTimeSeries(predictor.getName());
			if (ts == null)
			{
				throw new ACException(Messages.SERIES_NOT_FIND_IN_DATA, new Object[]
				{ Utility.getDimMetricFieldValue(statXML.getVarList(), predictor.getName(), statXML
					.getDimMetricFieldIndex()) });
			}
			double[] predictorVal = ts.toArray();
			double[] beta = predictor.getBetas();
			for (int i = 0; i < fittedVals.length; i++)
			{
				double tmpVal = fittedVals[i];
				for (int j = 0; j < modelLag; j++)
				{
					// Example: start 10 and lag 3 give dataBegin 7; with modelLag 2 and i 0, j 0
					// reads position 1 (time 8) and j 1 reads position 2 (time 9). The model's max
					// lag must not exceed the settings lag, or the index goes negative.
					tmpVal += beta[j] * predictorVal[i + start - modelLag + j - dataBegin];
				}
				fittedVals[i] = tmpVal;
			}
		}
		return fittedVals;
	}
	public static double cdf(double y)
	{
		return DistributionFunctions.cdfChi(y, 1.);
	}
}
