package com.qualara.ac.tsdp.quality;

import com.qualara.ac.actimeseries.meta.SeriesID;
import com.qualara.math.MissingValue;

/**
 *  This class is used to check if a series has too many missing values. 
 *  If the percentage of missing values in a series is <= the threshold, 
 *  the series is valid, otherwise, invalid.
 * 
 */
public class SeriesCompleteness implements SeriesQualityProvider
{
	public String copyright()
	{
		return "Copyright Example Corp. 2011";
	}

	/**
	 * The fraction of missing values in the last series. It stays missing for an empty series.
	 */
	double missPercentage = MissingValue.getMissing();
	double threshold      = 0.5d;
	
	double missCount = 0.0d;
	
	public SeriesCompleteness( double threshold )
	{
		this.threshold = threshold;
	}
	@Override
	public void computeQuality(SeriesID id, double[] seriesData) 
	{
		missPercentage = MissingValue.getMissing();
		// Both results are reset so that values from a previous series do not carry over.
		missCount = 0.0d;
		
		for (double data: seriesData)
		{
			if ( MissingValue.isMissing(data) )
			{
				missCount += 1;
			}
		}
		if(seriesData.length > 0)
		{
			// For example, 3 missing out of 12 gives 0.25, a score of 0.75, and acceptance when
			// the threshold is at least 0.25.
			missPercentage = missCount / seriesData.length;
		}

	}

	@Override
	public double getQualityScore() 
	{
		
		// An empty series scores 0 and is rejected.
		if ( MissingValue.isMissing(missPercentage ) )
			return 0.0d;
		
		return 1.0d - missPercentage;
		
	}

	@Override
	public boolean accept() {
		if ( !MissingValue.isMissing(missPercentage ) && missPercentage <= threshold   )
			return true;
	
		return false;

	}
	@Override
	public double getMissPercentage() {
		
		return missPercentage;
	}
	@Override
	public double getMissCount() {
		return missCount;
	}

} // SeriesCompleteness
