/*
 * Adapts a fitted model to the TSFModel forecasting interface by delegation: Forecast hands the
 * series, spans, flags and the caller's output containers unchanged to the MCForecastState held by
 * the base class, which does the work.
 */
package com.qualara.ac.tsc.model.croston;

import com.qualara.ac.tsc.forecast.EstimationInfo;
import com.qualara.ac.tsc.forecast.ForecastState;
import com.qualara.ac.tsc.forecast.TSFModel;
import com.qualara.ac.tsc.model.CompStatus;
import com.qualara.ac.tsc.model.TSDataSeries;
import com.qualara.ac.tsc.model.TSDataSeriesArray;
import com.qualara.ac.tsc.model.TSSpan;

public class MCTSFModel extends TSFModel
{
	public MCTSFModel() {}

	public MCTSFModel(EstimationInfo estimationInfo, ForecastState pFState)
	{
		super(estimationInfo, pFState);
	}
	
	@Override
	public void Forecast (TSDataSeries ySeries, TSSpan estimateSpan, TSSpan useSpan, 
			 Boolean isFit, Boolean isForecast, Boolean isInterVal, TSDataSeries forecasts, 
			 TSDataSeriesArray forecastInterVal, CompStatus fcstStatus)
	{
		((MCForecastState)GetForecastState()).Forecast(ySeries, estimateSpan, useSpan, 
		    isFit, isForecast, isInterVal, forecasts, forecastInterVal, fcstStatus);
	}
}
