/*
 * Builds forecasting models. MakeMCModel picks the model class from the configured type, and
 * BuildModel estimates it over a span with no predictor series, then wraps it as an MCTSFModel
 * that carries the estimation status. The string overloads build settings from names and estimate
 * over the whole series with no historical fit; the last overload also sets the target name.
 */
package com.qualara.ac.tsc.model.croston;

import com.qualara.ac.tsc.forecast.EstimationInfo;
import com.qualara.ac.tsc.forecast.TSFModel;
import com.qualara.ac.tsc.forecast.TSHistoricalFit;
import com.qualara.ac.tsc.model.CompStatus;
import com.qualara.ac.tsc.model.ObjectFunc;
import com.qualara.ac.tsc.model.TSBUtils;
import com.qualara.ac.tsc.model.TSDataSeries;
import com.qualara.ac.tsc.model.TSDataSeriesArray;
import com.qualara.ac.tsc.model.TSSpan;

public class TSMCBuilder
{
	public static MCModel MakeMCModel(MCSettings settings)
	{
		MCModel result = null;
		// Any type other than log, sba or sbj falls through to the regular model, and a null type
		// throws NullPointerException at this switch.
		switch(settings.getCrostonType())
		{
		    case log:				
			    result= new MCModelLog(settings);
			    break;
		    case sba:
			    result = new MCModelSBA(settings);
			    break;
		    case sbj:
			    result = new MCModelSBJ(settings);
			    break;
		    default:
			    result = new MCModelRegular(settings);
			    break;			
		}
		
		return result;
	}

	public static TSFModel BuildModel(TSSpan estimationSpan, double[] ySeriesVA, 
			                          TSHistoricalFit historicalFit, MCSettings settings) 
	{				
	    CompStatus estStatus = new CompStatus();
		   
		MCModel mcModel = MakeMCModel(settings);

		// A one-element array whose first slot is read back after Estimate as the degrees of
		// freedom.
		int[] degreesOfFreedom = {0};
	
		TSSpan adjustedSpan = estimationSpan;
		TSDataSeries ySeries = new TSDataSeries(ySeriesVA);
		TSDataSeriesArray dummyXSeriesArray = new TSDataSeriesArray();
		mcModel.Estimate(ySeries, dummyXSeriesArray, adjustedSpan, true, degreesOfFreedom, estStatus);
		
		MCTSFModel result = null;
		
		if (!estStatus.IsError())
		{
			EstimationInfo estInfo = new EstimationInfo(adjustedSpan, degreesOfFreedom[0]);			
			// The error variance is read from index ParmCount(), the slot just past the counted
			// parameters.
			double errorVariance = mcModel.GetParm(mcModel.ParmCount());			
		    estInfo.SetErrorVariance(errorVariance);				    
			      
	        TSBUtils.ComputeModelStats(mcModel, ySeries, dummyXSeriesArray, adjustedSpan, degreesOfFreedom[0],
	        		                   estInfo, historicalFit, settings);
			
	        result = (MCTSFModel)(mcModel.toTSFModel(estInfo));
		} 
		else
		{									
			// On failure a model is still returned, without estimation info, so callers must check
			// the status set below.
			result=(MCTSFModel)(mcModel.toTSFModel());
		}	
		result.setStatus(estStatus);
		
		return result;
	}
	
	public static TSFModel BuildModel(double[] ySeries, String crostonMethod, 
			String objectiveFunction, boolean isParamSame)
	{				
		TSSpan estimationSpan = new TSSpan(0, ySeries.length);
		
		MCSettings settings = new MCSettings();
		settings.setCrostonType(MCSettings.CrostonType.fromString(crostonMethod));
		settings.setObjectFuncType(ObjectFunc.ObjectFuncType.fromString(objectiveFunction));
		settings.setAlphaEqualBeta(isParamSame);
		
		return BuildModel(estimationSpan, ySeries, null, settings);
	}
	
	public static TSFModel BuildModel(String yName, double[] ySeries, String crostonMethod, 
			String objectiveFunction, boolean isParamSame)
	{				
		TSFModel result = BuildModel(ySeries, crostonMethod, objectiveFunction, isParamSame);
		result.setTarget(yName);
		return result;
	}
}
