/*
 * Static helpers for intermittent-demand forecasting. One splits a series into nonzero demand
 * sizes and the gaps between them. One spreads per-demand forecast variances back over every
 * period. The rest compute a sample variance and pair an array with a same-length constant array
 * for ArrayUtils; none keep state.
 */
package com.qualara.ac.tsc.model.croston;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acbase.collections.ArrayUtils;
import com.qualara.ac.tsc.model.TSDataSeries;
import com.qualara.ac.tsc.model.TSSpan;

import java.util.ArrayList;
import java.util.List;

public class MCUtils
{
	/**
	 * Each interval counts the periods since the previous nonzero value, including the current
	 * one: y = [0, 3, 0, 0, 5] gives sizes [3, 5] and intervals [2, 3]. Zeros after the last
	 * demand are dropped, and an all-zero series leaves both outputs at length 0.
	 */
	public static void getDemandSizeAndInterValSeries(TSDataSeries ySeries, TSDataSeries demandSizeSeries, 
			                                          TSDataSeries timeIntervalSeries)
	{	
		List<Double> demanSizeList = new ArrayList<Double>();		
		List<Double> timeIntervalList = new ArrayList<Double>();		
		int timeInterVals = 0;
			
		for (int i = 0; i < ySeries.Length(); i++)
		{					
		    timeInterVals++;					

			if (ySeries.get(i) != 0.0)			
		    {				
			    demanSizeList.add(ySeries.get(i));				
			    timeIntervalList.add((double)timeInterVals);				
			    timeInterVals = 0;				
				        
		    }				
		}		
		demandSizeSeries.SetLength(demanSizeList.size());
		demandSizeSeries.set(ACUtils.toDArray(demanSizeList), new TSSpan(0, demanSizeList.size()));
	    timeIntervalSeries.SetLength(timeIntervalList.size());
	    timeIntervalSeries.set(ACUtils.toDArray(timeIntervalList), 
				new TSSpan(0, timeIntervalList.size()));
	}
	
	/**
	 * Output length is t. Pass i fills the next tiSerials(i) periods with the variance from
	 * forecast i-1, or fills all remaining periods once tiSerials runs out; pass 0 fills one
	 * period fewer, with 0. Example with tiSerials [2, 3], t = 5 and two forecasts: index 0 gets
	 * 0, indexes 1-3 use forecast 0 and index 4 uses forecast 1.
	 */
	public static TSDataSeries computeForecastDSVariance(int t, double[] m_parmVector, double varianceOfDS, 
			TSDataSeries tiSerials, TSDataSeries dsForecast, TSDataSeries tiForecast)
	{
		TSDataSeries varInSample = new TSDataSeries(t);
		int ivInd = 0;

		for(int i = 0; i <= tiForecast.Length(); i++)			
		{
			double variance = 0;
			if(i > 0 && i <= tiForecast.Length())
			{
				// A forecast interval of 0 makes both denominators zero, so the double division
				// yields an infinite or NaN variance rather than an exception.
				double numerator1 = m_parmVector[0] * varianceOfDS;
				double denominator1 = 
						(2 - m_parmVector[0]) * tiForecast.get(i - 1) * tiForecast.get(i - 1);  	    	
				double numerator2 = m_parmVector[1] * (tiForecast.get(i - 1) - 1) * 
						dsForecast.get(i-1) * dsForecast.get(i-1);
				double denominator2 = (2 - m_parmVector[1]) * Math.pow(tiForecast.get(i - 1), 3);
				variance = numerator1 / denominator1 + numerator2 / denominator2;
			}	

			int tiIndex = 0;
			if (i < tiSerials.Length())
			{
				tiIndex = (int)tiSerials.get(i);					
			} 
			else
			{
				tiIndex = t - ivInd;
			} 

			if (i == 0) {
				tiIndex--;
			}
			 
		    for (int j = 0; j < tiIndex && tiIndex >= 0; j ++ ) 
		    {
			    varInSample.set(ivInd, i-1>=0 ? variance : 0);
			    ivInd ++;
		    } 
		}	    
	    
	    return varInSample;
	}
	
	/**
	 * Sample variance with an n - 1 divisor: [1, 2, 3] gives 2 / 2 = 1, and a single value gives
	 * NaN from 0 / 0.
	 */
	public static double computeVariance(TSDataSeries series)
	{
		double mean = 0.0;
		for(double val : series.get())
		    mean += val;
		mean /= series.Length();
		
		double variance = 0.0;
        for(double val : series.get())
        	variance +=(val - mean) * (val - mean);
        variance /= (series.Length() - 1);
        
        return variance;
	}
	
	public static double[] extractValue(double[] series, double value)
	{
		double[] minArray = ArrayUtils.newArray(series.length, value);
		double[] newSeries = ArrayUtils.extract(series, minArray);
		
		return newSeries;
	}
	
	public static double[] addValue(double[] series, double value)
	{
		double[] minArray = ArrayUtils.newArray(series.length, value);
		double[] newSeries = ArrayUtils.add(series, minArray);
		
		return newSeries;
	}
}
