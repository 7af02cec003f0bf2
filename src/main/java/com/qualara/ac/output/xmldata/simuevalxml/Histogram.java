package com.qualara.ac.output.xmldata.simuevalxml;

import com.qualara.ac.output.xmldata.statxml.common.Array;
import com.qualara.ac.output.xmldata.statxml.common.Coordinates;
import com.qualara.ac.output.xmldata.statxml.common.UnivariateData;

import java.util.List;

/**
 * SimuEvalXML/Models/Targets/CategoricalTarget/Histograms/Histogram class
 * 
 */
public class Histogram {
	private String               mDescription;
	private UnivariateData       mUnivariateData;
	private OutlierBins          mOutlierBins;
	
	public void setDescription(String descr){
		mDescription = descr;
	}
	
	public String getDescription(){
		return mDescription;
	}
	
	public void setUnivariateData(UnivariateData data){
		mUnivariateData = data;
	}
	
	public UnivariateData getUnivariateData(){
		return mUnivariateData;
	}
	
	public void setOutlierBins(OutlierBins bins){
		mOutlierBins = bins;
	}
	
	public OutlierBins getOutlierBins(){
		return mOutlierBins;
	}
	
	/**
	 * get an array in UnivariateData with specified feature name
	 * @param featureName featureName
	 * @return a <code>com.qualara.ac.output.xmldata.statxml.common.Array</code> instance
	 */
	public Array getUnivariateDataArrayByFeature(String featureName){
		// Null when there is no univariate data, or when the feature matches no coordinates or
		// more than one.
		Array result = null;
		if(mUnivariateData != null){
			List<Coordinates> coordinates = mUnivariateData.getCoordinateByFeature(featureName);
			if(coordinates != null && coordinates.size() == 1){
				result = coordinates.get(0).getArray();
			}
		}
		return result;
	}
	
	/**
	 * get outlierBin Array by array name
	 * @param name  array name
	 * @return a <code>com.qualara.ac.output.xmldata.statxml.common.Array</code> instance
	 */
	public Array getOutlierBinsArrayByName(String name){
		// Null when no outlier bins are set or no array carries the name.
		Array result = null;
		if(mOutlierBins != null){
			result = mOutlierBins.getArrayByName(name);
		}
		return result;
	}
	
	/**
	 * get mean statistic value
	 * @return mean statistic value
	 */
	public Double getMeanValue(){
		// Never returns null. Missing univariate data and a missing mean statistic both yield NaN,
		// so callers must test with isNaN.
		Double mean = Double.NaN;
		if(mUnivariateData != null){
			mean = mUnivariateData.getStatistic("mean");
			if(mean == null){
				mean = Double.NaN;
			}
		}
		return mean;
	}
	
	/**
	 * get standard deviation statistic value
	 * @return standard deviation statistic value
	 */
	public Double getStdDeviationValue(){
		// Same NaN rule as the mean, keyed on the statistic name stdDeviation.
		Double stdDev = Double.NaN;
		if(mUnivariateData != null){
			stdDev = mUnivariateData.getStatistic("stdDeviation");
			if(stdDev == null){
				stdDev = Double.NaN;
			}
		}
		return stdDev;
	}
}
