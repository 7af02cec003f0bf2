/*
 * Provides static helpers for fitting time-series models. It trims and checks spans for missing
 * values, converts between transform representations, and fills EstimationInfo with residual
 * diagnostics and goodness-of-fit statistics. It also picks and weights candidate models with an
 * encompassing test. ComputeModelStats forecasts over an already adjusted span, then calls
 * GetNormNoiseResiduals, SetRawGOFStats and computePI. It finishes with CheckCompStatus, which
 * turns a failing status into an ACException. encompassingTest sorts candidates by MAPE, keeps the
 * best, removes the ones isEncompassingModel finds encompassed and repeats, then hands the
 * survivors to computeWeights.
 */
package com.qualara.ac.tsc.model;

import com.qualara.ac.acbase.annotation.FromCppClass;
import com.qualara.ac.acbase.collections.VADouble;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.tsc.forecast.EstimationInfo;
import com.qualara.ac.tsc.forecast.TSFModel;
import com.qualara.ac.tsc.forecast.TSHistoricalFit;
import com.qualara.ac.tsc.i18n.Messages;
import com.qualara.ac.tsc.model.arima.AMModel;
import com.qualara.ac.tsc.output.OutputStats;
import com.qualara.ac.tsc.settings.Settings;
import com.qualara.ac.tsc.settings.WeightType;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.DistributionFunctions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

@FromCppClass(value="TSBUtils")
public class TSBUtils {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}
	static final Logger log = Logger.getLogger(TSBUtils.class);

	/**
	 * Number of lags requested from the Ljung-Box test; the test may use fewer, and results with
	 * fewer than kMinLjungBoxK lags are not reported.
	 */
	final static int kDesiredLjungBoxK = 18;
	final static int kMinLjungBoxK = 7;
	
	/**
	 * Copies the series from firstIx to its end into a new array, e.g. length 10 and firstIx 3
	 * give the 7 values at indices 3..9. A firstIx at or past the end gives an empty array.
	 */
	public static double[] shiftToVA(TSDataSeries ds,int firstIx,boolean takeSqrt) {
		int vaLength;
		double[] va = null;

		if (firstIx < ds.Length())
			vaLength = ds.Length()- firstIx;
		else
			vaLength = 0;
		va = new double[vaLength];
		for (int i=0; i<vaLength; i++) {
			va[i] = ds.get(firstIx+i);
			// Missing values are copied unchanged; with takeSqrt a negative value becomes NaN
			// instead of a square root.
			if (takeSqrt && !MissingValue.isMissing(va[i])) 
				va[i] = va[i]<0.0?Double.NaN:Math.sqrt(va[i]);
		}
		return va;
	}

	public static double[] shiftToVA(TSDataSeries ds,int firstIx) {
			return shiftToVA(ds,firstIx,false);
	}
	/**
	 * Shrinks span in place so it starts and ends on non-missing y values, moving trimmed trailing
	 * periods into the lead time. Example: Begin 0, Length 10, End 10, LeadTime 2, with 0, 1, 8
	 * and 9 missing, becomes Begin 2, Length 6, LeadTime 4.
	 */
	public static void AdjustForMissing(TSSpan span,TSDataSeries ySeries) {
		int adjBegin = span.Begin();
		int adjLength = span.Length();
		int adjLeadTime = span.LeadTime();
		int t;

		// Finds the first non-missing index; leading missing periods are dropped without changing
		// the lead time.
		for( ;adjBegin < span.End(); ++adjBegin) {
			if (!ySeries.IsMissing(adjBegin))
				break;
		}
		if (adjBegin < span.End() ) {
			adjLength -= (adjBegin - span.Begin());
			t = span.End();
			// Walks back from the last index and stops at adjBegin at worst, which is known to be
			// non-missing, so the trimmed span never goes negative.
			do {
				--t;
			} while (ySeries.IsMissing(t) && adjBegin < t);
			int topAdj = span.End() - (t+1);
			adjLength -= topAdj;
			adjLeadTime += topAdj;
		}
		else {
			// Every value in the span is missing, so the span collapses to zero length at index 0.
			adjBegin = 0;
			adjLength = 0;
			adjLeadTime = 0;
		}
		span.SetSpan(adjBegin, adjLength, adjLeadTime);
	}
	
	/**
	 * Validates estimationSpan against y and writes the trimmed span to adjustedSpan. Missing
	 * values at the end or throughout are errors. Missing values only at the start give a warning,
	 * and only when settings is not null.
	 */
	public static void CheckEstimationSpan(TSSpan estimationSpan, TSDataSeries ySeries,
			TSSpan adjustedSpan, Settings settings) {

		 if (!ySeries.HasSpan(estimationSpan)) {
			throw new ACException(Messages.SPAN_BEYOND_Y, new Object[0]);
		 }
		 // The lead time is reset to 0 first, so after trimming it counts only the trailing
		 // missing periods. Any nonzero value then shows up as a changed End.
		 adjustedSpan.SetSpan(estimationSpan.Begin(), estimationSpan.Length(), 0);	
		 AdjustForMissing(adjustedSpan, ySeries);	
		 if (adjustedSpan.Length() == 0) {
			throw new ACException(Messages.ALL_MISSING_Y, new Object[0]);
		 }
		 if (adjustedSpan.End() != estimationSpan.End()) {
			throw new ACException(Messages.EST_SPAN_END_MV, new Object[0]);
		 }
		 if (adjustedSpan.Begin() != estimationSpan.Begin() 
			 && (settings != null) ) {
			settings.sendWarningMessage(Messages.EST_SPAN_INIT_MV);
		}
	}
	
	/**
	 * Requires every predictor to cover the span and have no missing value inside it; the first
	 * failing predictor raises an exception.
	 */
	public static void CheckPredictors(TSSpan span, TSDataSeriesArray xSeriesArray) { 
		
		for (int ix=0; ix < xSeriesArray.size(); ++ix) {
			final TSDataSeries pXSeries = xSeriesArray.get(ix);
			
			if (!pXSeries.HasSpan(span)) {
				throw new ACException(Messages.SPAN_BEYOND, new Object[0]);
			}
					
			if (pXSeries.NonMissingCount(span) != span.Length()) {
				throw new ACException(Messages.X_MISSING, new Object[0]);
			}
		}
	}
	
	/**
	 * Only kLog and kSqrt carry over; any other function type becomes kNone. With ignoreDiffs both
	 * differencing orders are 0.
	 */
	public static TSTransformation TransformSpecToTransformation(TSTransformSpec  transformSpec, boolean ignoreDiffs) {
		BFSharedConst.TSFunctionType externalType;
		BFSharedConst.TSFunctionType internalType = transformSpec.GetFunctionType();

		if (internalType == BFSharedConst.TSFunctionType.kLog)
			externalType = BFSharedConst.TSFunctionType.kLog;
		else if (internalType == BFSharedConst.TSFunctionType.kSqrt)
			externalType = BFSharedConst.TSFunctionType.kSqrt;
		else
			externalType = BFSharedConst.TSFunctionType.kNone;
		int nonSeasonalDiff = 0;
		int seasonalDiff = 0;
		if ( !ignoreDiffs ) {
			nonSeasonalDiff = transformSpec.GetNonSeasonalDiff();
			seasonalDiff = transformSpec.GetSeasonalDiff();
		}
		return new TSTransformation(externalType, nonSeasonalDiff, seasonalDiff);
	}

	/**
	 * Inverse of TransformSpecToTransformation, but this direction also carries the second
	 * seasonal difference; the same kLog/kSqrt/kNone mapping and ignoreDiffs rule apply.
	 */
	public static TSTransformSpec TransformationToTransformSpec(TSTransformation  transformation, boolean ignoreDiffs) {
		BFSharedConst.TSFunctionType internalType;
		BFSharedConst.TSFunctionType externalType = transformation.GetFunctionType();

		if (externalType == BFSharedConst.TSFunctionType.kLog)
			internalType = BFSharedConst.TSFunctionType.kLog;
		else if (externalType == BFSharedConst.TSFunctionType.kSqrt)
			internalType = BFSharedConst.TSFunctionType.kSqrt;
		else
			internalType = BFSharedConst.TSFunctionType.kNone;
		int nonSeasonalDiff = 0;
		int seasonalDiff = 0;
		int secondSeasonalDiff = 0;
		if ( !ignoreDiffs ) {
			nonSeasonalDiff = transformation.GetNonSeasonalDiff();
			seasonalDiff = transformation.GetSeasonalDiff();
			secondSeasonalDiff = transformation.GetSecondSeasonalDiff();
		}
		return new TSTransformSpec(internalType, nonSeasonalDiff, seasonalDiff, secondSeasonalDiff);
	}
	/**
     * Computes a vector of standardized (normalized) residuals from this model,
     * given a series of dependent values and a set of predictor series.
     * Missing residuals are MV.
	 * @param model
	 * @param ySeries
	 * @param xSeriesArray
	 * @param useSpan
	 * @param residuals
	 * @param lbStats
	 * @param resStatus
	 */
	public static void GetNormNoiseResiduals(TSModel model, TSDataSeries ySeries, 
			TSDataSeriesArray xSeriesArray, TSSpan useSpan, 
			TSDataSeries residuals, VADouble lbStats, CompStatus resStatus) {
		

		// Residuals are sized to useSpan before the model writes into them; the variance series is
		// scratch and discarded.
		residuals.SetLength(useSpan);
		TSDataSeries variance = new TSDataSeries(useSpan);
		model.GetModelResiduals(ySeries, xSeriesArray, useSpan,
							residuals, variance,
							resStatus); /* Can get model errors */
		// lbStats layout: 0 statistic, 1 lags used, 2 p-value, 3 degrees of freedom. All four stay
		// NaN on a residual error or when fewer than kMinLjungBoxK lags were usable.
		lbStats.resize(4);
		lbStats.fill(Double.NaN);
		if (!resStatus.IsError()) {
			
			// One-element arrays act as output parameters filled by LjungBox.
			int[] degreesOfFreedom = {0}; 
			double[] theStat = {0.0};
			double[] pValue = {0.0}; 
			int k = TSAcf.LjungBox(residuals, useSpan, 
									 model.ParmCountLB(),
									 kDesiredLjungBoxK, 
									 degreesOfFreedom,
									 theStat, 
									 pValue);
			if (k >= kMinLjungBoxK) {
				lbStats.set(0,theStat[0]);
				lbStats.set(1,(double)k);
				lbStats.set(2,pValue[0]);
				lbStats.set(3,(double)degreesOfFreedom[0]);
			}
		}
	}
	/**
	 * This function computes and stores in this EstimationInfo
	 * the various Goodness of Fit statistics which require
	 * running the model against AC data. These are all the
	 * GOF stats that do not require estimation spans.
	 * @param tsModel
	 * @param ySeries
	 * @param xSeriesArray
	 * @param adjustedSpan
	 * @param degreesOfFreedom
	 * @param estInfo
	 * @param pHistoricalFit
	 * @param settings
	 */
	public static void ComputeModelStats( TSModel tsModel, TSDataSeries ySeries, 
			TSDataSeriesArray xSeriesArray,
			TSSpan adjustedSpan,
			int degreesOfFreedom, 
			EstimationInfo estInfo,
			TSHistoricalFit pHistoricalFit,
			Settings settings ) {
		// Compute Model residuals, variances over estimation span.	
		// If no errors, then get the Ljung-Box statistics as well.		
		int xCount = xSeriesArray.size();
		// fcstStatus collects the first error from either the forecast or the residual step and is
		// checked only once, at the end.
		CompStatus fcstStatus = new CompStatus();
		TSDataSeries fittedValues = new TSDataSeries();
		TSDataSeries predVariance = new TSDataSeries();
		TSDataSeriesArray piFittedValues = null;
		// Per-component fitted values are requested only for an AMModel with predictors when a
		// historical fit is wanted; otherwise this stays null and computePI returns null.
		if (xCount>0 && tsModel instanceof AMModel && pHistoricalFit != null)
			piFittedValues = new TSDataSeriesArray();
		tsModel.Forecast(ySeries, xSeriesArray, adjustedSpan, 
				fittedValues,piFittedValues, predVariance,fcstStatus);
		
		if (!fcstStatus.IsError()) {
		
			// Compute normalized residuals and Ljung-Box statistics.

			TSDataSeries noiseResiduals = new TSDataSeries();	
			VADouble lbStats = new VADouble();
			CompStatus resStatus = new CompStatus();
			GetNormNoiseResiduals(tsModel, ySeries, xSeriesArray, adjustedSpan,
								  noiseResiduals, lbStats, resStatus);
		
		
			if (resStatus.IsError()){				
				// A residual failure is copied into fcstStatus so the later block is skipped and
				// CheckCompStatus reports it.
				fcstStatus.assign( resStatus );
			}			
			else {
		
				// Arguments follow the lbStats layout: statistic, lags, degrees of freedom, then
				// p-value.
				estInfo.SetLBStat(lbStats.get(0),
					(int)lbStats.get(1),
					(int)lbStats.get(3),
					lbStats.get(2));			
				estInfo.SetGOFStat(BFSharedConst.GOFStatType.kGOFLBDF, lbStats.get(3)); 		
				if (pHistoricalFit != null) {
					pHistoricalFit.reset(adjustedSpan, tsModel.GetYTransformSpec(),
								   degreesOfFreedom,
								   fittedValues,
								   predVariance,
								   noiseResiduals);
				}
			}
		}					  
		if (!fcstStatus.IsError()) {

			// Compute "stationary" R^2 for transformed y		
			double[] sRSq = {0.0};
			// Stationary R² is taken from fittedValues before BackTransform is applied to them
			// below, so it reflects the transformed y.
			boolean sRSqDistinct = Goodness.StationaryRSq(ySeries,fittedValues, 
				tsModel.GetFullYTransformSpec(),tsModel.SeasonLength(),adjustedSpan,sRSq);

			// Compute the regular Goodness of Fit stats in AC output series coordinates. 
			// What gets calculated is partially dependent on the particular model.			
			tsModel.BackTransform(fittedValues, predVariance,adjustedSpan);							
			VADouble rawGOF = new VADouble();
			Goodness.RawGoodnessOfFit(ySeries, fittedValues, 
				tsModel.ParmCount(), 
				adjustedSpan,
				rawGOF);
			estInfo.setFitValues(fittedValues.toArray());
			estInfo.setHistotyValues(ySeries.toArray());
			// Must run before the kGOFRSQ lookup below, which reads the R² this call stores.
			boolean setOK = SetRawGOFStats( rawGOF.toArray(),estInfo );
			
			//set PI
			if( settings == null || settings.isComputePI() ){
				// The PI array holds each component's share of the summed MAPE, as computed in
				// computePI.
				double []pi = computePI( tsModel,ySeries,piFittedValues,predVariance,adjustedSpan ); 
				if( pi != null )
					estInfo.setArimaPI( pi );
			}
			// If R^2 (stationary) is *undefined* re-set it to the value computed 
			// just above.

			if (!sRSqDistinct)
				sRSq[0] = estInfo.GetGOFStat(BFSharedConst.GOFStatType.kGOFRSQ);
			// When StationaryRSq reports it could not give a distinct value, the plain R² stored
			// by SetRawGOFStats is used instead.
			estInfo.SetGOFStat(BFSharedConst.GOFStatType.kGOFSRSQ, sRSq[0]);

			// Compute model-specific GOF stats (if there are any)	
			double[] lhoodGOF = tsModel.GetGOFStats();
			// The first element of the model's own GOF stats is stored as the log-likelihood.
			setOK = estInfo.SetGOFStat( BFSharedConst.GOFStatType.kGOFLOGLK, lhoodGOF[0] );
		}
		
		// Runs on both paths, so an error from any step above becomes an exception here.
		CheckCompStatus(fcstStatus);
	}

	/**
	 * For each per-component fitted series, this computes a trimmed MAPE against y over the span.
	 * It returns each MAPE divided by the sum of all of them, or null when there are no components
	 * or every MAPE is zero.
	 */
	private static double[] computePI(TSModel tsModel, TSDataSeries ySeries,
			TSDataSeriesArray piFittedValues, TSDataSeries predVariance,
			TSSpan adjustedSpan) {
		double[] res = null;
		if( piFittedValues == null || piFittedValues.size() <= 0 )
			return null;
		double[] MAPEs = new double[ piFittedValues.size() ];
		double sumMAPEs = 0;
		int begin = adjustedSpan.Begin();
		//MAPE
		if ( log.isDebugEnabled() ){
			if ( log.isEnabledFor(Level.DEBUG) )
				log.debug("[PI]|ySeries="+ySeries);
			if ( log.isEnabledFor(Level.DEBUG) )
				log.debug("[PI]|variance="+predVariance);
		}
		for(int i = 0 ; i < piFittedValues.size() ; i++ ){
			TSDataSeries oneFitted = piFittedValues.get(i);
			// Each component's fitted values are back-transformed in place so they compare with y
			// on its original scale.
			tsModel.BackTransform(oneFitted, predVariance,adjustedSpan);
			int nonMissing = 0;
			double[] et_i = new double[ adjustedSpan.Length() ];
			for(int t = begin; t < adjustedSpan.End(); t++ ) {
				// Periods with a missing value or a zero y are skipped because the relative error
				// divides by y; their slots in et_i stay 0.
				if ( !ySeries.IsMissing(t) &&
						!oneFitted.IsMissing(t) &&
						ySeries.get(t) != 0 ) {
					nonMissing++;
					double residual = (ySeries.get(t) - oneFitted.get(t))/ySeries.get(t);
					et_i[t-begin] = residual >= 0 ? residual: -residual;
				}
			}
			
			if( nonMissing > 0 ){
				// Drop the largest 5% of the errors before averaging
				Arrays.sort(et_i);
				// Example: span length 24 with 20 usable errors drops round(1.0) = 1. The sum then
				// covers indices 4 to 22, and the MAPE is 100 times that sum over 19.
				int droped = (int) Math.round( nonMissing*0.05 ); 
				int startInd = adjustedSpan.Length() - nonMissing;
				int endInd = adjustedSpan.Length() - droped;
				double all_et_i = 0;
				for(int j = startInd;j < endInd;j++) {
					all_et_i += et_i[j];
				}
				MAPEs[i] = 100 * all_et_i/(nonMissing-droped);
				sumMAPEs += MAPEs[i];
			}
		}
		// Share of each MAPE in the total
		if( sumMAPEs > 0){
			res = new double[piFittedValues.size()];
			for(int i = 0;i<res.length;i++)
				res[i] = MAPEs[i]/sumMAPEs;
		}
		
		return res;
	}
	
	/**
	 * 获取有效模型的数量，即非空的模型数量。
	 * @param tsModels
	 * @return
	 */
	public static int getNumOfValidModels( TSModel[] tsModels ){
		// Counts non-null entries; a null array counts as 0.
		int numOfValidModels = 0;
		if( null != tsModels ){
			for(int i=0;i<tsModels.length;i++){
				if( null != tsModels[i] )
					numOfValidModels++;
			}
		}
		return numOfValidModels;
	}
	/**
	 * Copy the elements of the rawGOF vector to the EstimationInfo
	 * object so they can be written to the XML output.
	 * @param rawGOFVec
	 * @param estInfo
	 * @return
	 */
	public static boolean SetRawGOFStats( double[] rawGOFVec,EstimationInfo estInfo) {
		
        // Give order in which RawGoodnessOfFit() stores GoodnessOfFit stats in its vector. 

		BFSharedConst.GOFStatType gRawStatOrder[] = {  		        	
			BFSharedConst.GOFStatType.kGOFMSE,
        	BFSharedConst.GOFStatType.kGOFRMSE,
        	BFSharedConst.GOFStatType.kGOFMAPE,
        	BFSharedConst.GOFStatType.kGOFMAE,
        	BFSharedConst.GOFStatType.kGOFMAXAPE,
        	BFSharedConst.GOFStatType.kGOFMAXAE,
        	BFSharedConst.GOFStatType.kGOFRSQ,
        	BFSharedConst.GOFStatType.kGOFNRMBIC,
        	BFSharedConst.GOFStatType.kGOFRMSPE,
        	BFSharedConst.GOFStatType.kGOFAIC,
        	BFSharedConst.GOFStatType.kGOFBIC};

        // Eleven positions; RawGoodnessOfFit must fill its vector in exactly the order of
        // gRawStatOrder.
        final int kRawStatCount = gRawStatOrder.length; 

		// Returns false without storing anything if the vector is too short, and stops at the
		// first stat EstimationInfo rejects.
		boolean setOK = (rawGOFVec.length >= kRawStatCount);
		for (int i = 0; setOK && (i < kRawStatCount); ++i) {
			setOK = estInfo.SetGOFStat(gRawStatOrder[i], rawGOFVec[i]);
		}
		return setOK;
	}
	/**
	 * Generate an exception if cStatus contains an error or warning
	 * code of interest to the forecasting process.
	 * @param cStatus
	 */
	public static void CheckCompStatus(CompStatus cStatus)
	{
		// A status with neither an error nor a warning passes silently, as do codes not listed
		// below.
		if (cStatus.IsError() || cStatus.IsWarning()) {
			CompStatus.RetCode rc = cStatus.GetRetCode();
			switch( rc) {
				case kRCYTooFew:
					throw new ACException(Messages.Y_TOO_FEW, new Object[0]);
				case kRCYTooFewSeasonlity: 
					throw new ACException(Messages.Y_TOO_FEW_SEASONALITY, new Object[0]);
				case kRCYDomain:
					throw new ACException(Messages.Y_DOMAIN, new Object[0]);
				case kRCXMissing:
					throw new ACException(Messages.X_MISSING, new Object[0]);
				case kRCXDomain:
					throw new ACException(Messages.X_DOMAIN, new Object[0]);
				case kRCInitCompProb:
					throw new ACException(Messages.INIT_COMP_PROB, new Object[0]);
				case kRCOptCompProb:
					throw new ACException(Messages.OPT_COMP_PROB, new Object[0]);
				case	kRCOptIterCount: // Ignore max iteration count warning
					// A maximum-iteration warning is tolerated, while the same code as an error is
					// reported as an optimisation problem.
					if (cStatus.IsWarning())
						break;
					else
						throw new ACException(Messages.OPT_COMP_PROB, new Object[0]);
				case kRCExpYTooFew:
					throw new ACException(Messages.EXP_Y_TOO_FEW, new Object[0]);
				case kRCExpYConstant:
					throw new ACException(Messages.EXP_Y_CONSTANT, new Object[0]);
				case kRCExpNoModel:
					throw new ACException(Messages.EXP_NO_MODEL, new Object[0]);
				default:
					break;
			}
		}
	}

	/**
	 * 检验所有可包含原则：威尔金森检验。
	 * 如果包含，则去掉该模型。
	 * 剩余模型的权重按weightType计算。
	 * 气泡排序法，再排序。
	 * @param 选择的模型。
	 * @param 权重类型
	 * @param 显著性水平：置信度
	 * @return TSFModel[],权重。
	 */
	public static TSFModel[] encompassingTest( TSFModel[] models,WeightType weightType,double alpha ){
		// Entries must be non-null, since the sort reads each one's MAPE. The caller's array is
		// reordered and ends up with every slot set to null.
		if( null == models )
			return null; 
		List<TSFModel> resultsList = new ArrayList<TSFModel>();
		//冒泡法排序：依据mape值的大小,升序排序
		for(int i=0;i<models.length-1;i++){
			for(int j=0 ; j<models.length-1-i;j++){
				if( models[j].GetGOFStat(BFSharedConst.GOFStatType.kGOFMAPE)>models[j+1].GetGOFStat(BFSharedConst.GOFStatType.kGOFMAPE) ){
					TSFModel tempModel = models[j];
					models[j] = models[j+1];
					models[j+1] = tempModel;
				}
			}
		}
		// Each pass moves the lowest-MAPE remaining model into the results and removes the models
		// it encompasses. Example: with A, B, C in MAPE order, A is kept first, then C is kept
		// only if A does not encompass it. The loop ends when no model remains.
		while( true ){
			TSFModel bestModel = null;
			//寻找最佳模型：即mape值较小的模型
			for(int i=0;i<models.length;i++){
				if( null != models[i] ){
					bestModel = models[i];
					resultsList.add( bestModel );
					models[i] = null;
					break;
				}
			}
			if( null == bestModel ){
				TSFModel[] results = new TSFModel[ resultsList.size() ];
				resultsList.toArray( results );
				return computeWeights( results, weightType );
				//成功：返回选择模型与权重
			}
			//去掉被包含的模型
			for(int i=0;i<models.length;i++){
				if( null != models[i] && isEncompassingModel( bestModel, models[i], alpha ) )
					models[i] = null;
			}
		}
	}
	/**
	 * 检验testModel是否被model包含：威尔金森检验
	 * TSFModel.EstimationInfo.historyValues	Y序列的训练值
	 * TSFModel.EstimationInfo.fitValues		Y序列的训练值的拟合值
	 * @param model			备选模型
	 * @param testModel		检验模型
	 * @param alpha			显著性水平：置信度
	 * @return boolean,拟合度是否同质，即testModel被model包含。
	 */
	private static boolean isEncompassingModel( TSFModel model,TSFModel testModel,double alpha ){
		// Returns true when testModel's fit adds nothing significant beyond model's. It uses d =
		// (test fit − model fit)·(y − model fit) over points where the test fit is finite and not
		// missing.
		if( null == model || null == testModel )
			return false;
		double[] modelValues = model.GetEstimationInfo().getHistotyValues(); 
		double[] modelFitValues = model.GetEstimationInfo().getFitValues();
		double[] testFitValues = testModel.GetEstimationInfo().getFitValues();
		
		// Mismatched fit lengths or absent arrays count as not encompassed.
		if( null == modelValues || null == modelFitValues || null == testFitValues || modelFitValues.length != testFitValues.length )
			return false;
		double sum = 0;
		int n = 0;
		double dt[] = new double[ modelFitValues.length ];
		for(int i=0;i<modelFitValues.length;i++){
			if( MissingValue.isMissing(testFitValues[i]) || Double.POSITIVE_INFINITY == testFitValues[i] || Double.NEGATIVE_INFINITY == testFitValues[i] )
				continue;
			dt[n] = (testFitValues[i]-modelFitValues[i]) * (modelValues[i]-modelFitValues[i]);
			sum += dt[n];
			n++;
		}
		double meanD = sum/n;
		sum=0;
		for(int i=0;i<n;i++)
			sum += (dt[i]-meanD)*(dt[i]-meanD);
		// Dividing by n² and then scaling by sqrt((n-1)/n) gives mean over sqrt(S/(n(n-1))), the
		// usual t for a mean. Example: d = 1, 2, 3, 2 gives mean 2, S = 2, varD = 0.125 and t ≈
		// 4.90 with 3 degrees of freedom.
		double varD = sum/(n*n);
		double t = Math.sqrt( (double)(n-1)/n )*meanD/Math.sqrt( varD );
		double cdfT = DistributionFunctions.cdfT( Math.abs(t), n-1 );
		if( !MissingValue.isMissing(cdfT) ){
			// Two-sided p-value; a p at or above alpha means no significant correlation, so
			// testModel is treated as encompassed.
			double pValue = 2*(1-cdfT);
			if( pValue >= alpha )
				return true;
		}
		return false;
	}
	/**
	 * 计算选择模型的权重
	 * TSFModel.EstimationInfo.weight 模型权重
	 * @param models
	 * @param weightType
	 */
	private static TSFModel[] computeWeights( TSFModel[] models,WeightType weightType ){
		// With BYRMSE each weight is 1/RMSE divided by the sum of those. For example RMSEs of 2
		// and 4 give 0.5 and 0.25, normalised to 2/3 and 1/3. Any other type gives every model
		// 1/n.
		if( null == models )
			return null;
		if( WeightType.BYRMSE == weightType ){
			double[] tempValues = new double[models.length];
			double sum = 0;
			for(int i=0;i<models.length;i++){
				tempValues[i] = 1/models[i].GetGOFStat( BFSharedConst.GOFStatType.kGOFRMSE );
				sum += tempValues[i];
			}
			for(int i=0;i<tempValues.length;i++){
				tempValues[i] /= sum;
				models[i].GetEstimationInfo().setWeight( tempValues[i] );
			}
		}
		else{
			//仅计算权重：1/n
			for(int i=0;i<models.length;i++)
				models[i].GetEstimationInfo().setWeight( 1/(double)models.length );
		}
		return models;
	}
	/**
	 * 检验所有可包含原则：威尔金森检验。
	 * 如果包含，则去掉该模型。
	 * 剩余模型的权重按weightType计算。
	 * 气泡排序法，再排序。
	 * @param 选择的模型。
	 * @param 权重类型
	 * @param 显著性水平：置信度
	 * @return OutputStats[],权重。
	 */
	public static OutputStats[] encompassingTest( OutputStats[] models,WeightType weightType,double alpha ){
		// Same selection as the TSFModel overload, reading MAPE, fits and history from
		// OutputStats; entries must be non-null and the array ends up all null.
		if( null == models )
			return null; 
		List<OutputStats> resultsList = new ArrayList<OutputStats>();
		//冒泡法排序：依据mape值的大小,升序排序
		for(int i=0;i<models.length-1;i++){
			for(int j=0 ; j<models.length-1-i;j++){
				if( models[j].getMAPE()>models[j+1].getMAPE() ){
					OutputStats tempModel = models[j];
					models[j] = models[j+1];
					models[j+1] = tempModel;
				}
			}
		}
		while( true ){
			OutputStats bestModel = null;
			//寻找最佳模型：即mape值较小的模型
			for(int i=0;i<models.length;i++){
				if( null != models[i] ){
					bestModel = models[i];
					resultsList.add( bestModel );
					models[i] = null;
					break;
				}
			}
			if( null == bestModel ){
				OutputStats[] results = new OutputStats[ resultsList.size() ];
				resultsList.toArray( results );
				return computeWeights( results, weightType );
				//成功：返回选择模型与权重
			}
			//去掉被包含的模型
			for(int i=0;i<models.length;i++){
				if( null != models[i] && isEncompassingModel( bestModel, models[i], alpha ) )
					models[i] = null;
			}
		}
	}
	/**
	 * 检验testModel是否被model包含：威尔金森检验
	 * OutputStats.getHistotyValues()	Y序列的训练值
	 * OutputStats.getFitValues()		Y序列的训练值的拟合值
	 * @param model			备选模型
	 * @param testModel		检验模型
	 * @param alpha			显著性水平：置信度
	 * @return boolean,拟合度是否同质，即testModel被model包含。
	 */
	private static boolean isEncompassingModel( OutputStats model,OutputStats testModel,double alpha ){
		// Same paired-difference t-test as the TSFModel overload, using OutputStats history and
		// fitted values.
		if( null == model || null == testModel )
			return false;
		double[] modelValues = model.getHistotyValues(); 
		double[] modelFitValues = model.getFitValues();
		double[] testFitValues = testModel.getFitValues();
		
		if( null == modelValues || null == modelFitValues || null == testFitValues || modelFitValues.length != testFitValues.length )
			return false;
		double sum = 0;
		int n = 0;
		double dt[] = new double[ modelFitValues.length ];
		for(int i=0;i<modelFitValues.length;i++){
			if( MissingValue.isMissing(testFitValues[i]) || Double.POSITIVE_INFINITY == testFitValues[i] || Double.NEGATIVE_INFINITY == testFitValues[i] )
				continue;
			dt[n] = (testFitValues[i]-modelFitValues[i]) * (modelValues[i]-modelFitValues[i]);
			sum += dt[n];
			n++;
		}
		double meanD = sum/n;
		sum=0;
		for(int i=0;i<n;i++)
			sum += (dt[i]-meanD)*(dt[i]-meanD);
		double varD = sum/(n*n);
		double t = Math.sqrt( (double)(n-1)/n )*meanD/Math.sqrt( varD );
		double cdfT = DistributionFunctions.cdfT( Math.abs(t), n-1 );
		if( !MissingValue.isMissing(cdfT) ){
			double pValue = 2*(1-cdfT);
			if( pValue >= alpha )
				return true;
		}
		return false;
	}
	/**
	 * 计算选择模型的权重
	 * @param models
	 * @param weightType
	 */
	private static OutputStats[] computeWeights( OutputStats[] models,WeightType weightType ){
		// Same weighting as the TSFModel overload, storing the weight directly on each
		// OutputStats.
		if( null == models )
			return null;
		if( WeightType.BYRMSE == weightType ){
			double[] tempValues = new double[models.length];
			double sum = 0;
			for(int i=0;i<models.length;i++){
				tempValues[i] = 1/models[i].getRMSE();
				sum += tempValues[i];
			}
			for(int i=0;i<tempValues.length;i++){
				tempValues[i] /= sum;
				models[i].setWeight( tempValues[i] );
			}
		}
		else{
			for(int i=0;i<models.length;i++)
				models[i].setWeight( 1/(double)models.length );
		}
		return models;
	}
	
}
