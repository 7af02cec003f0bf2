package com.qualara.ac.tsdp.quality;

import com.qualara.ac.actimeseries.meta.SeriesID;
import com.qualara.math.MissingValue;

/**
 * This class is used to check if the series is constant. The ratio of the range of 
 * the series and the mean of the series is computed and compared with the set
 * threshold. if the ratio >= the threshold, the series is regarded as not constant,
 * otherwise, the series is constant. 
 *
 */
public class SeriesRangeDivMeanProvider implements SeriesQualityProvider
{

	/**
	 * Holds 0.0 until computeQuality runs, so with a positive threshold the series is rejected
	 * before the first call.
	 */
	double rangeDivMean;
	double threshold;

	public String copyright()
	{
		return "Copyright Example Corp. 2011";
	}

	public SeriesRangeDivMeanProvider( double threshold ) 
	{
		this.threshold = threshold;
	}

	@Override
	public void computeQuality(SeriesID id, double[] seriesData) 
	{
		rangeDivMean = MissingValue.getMissing();
		
		// A zero threshold skips the computation. The value 1.0 is at least 0, so the series is
		// accepted.
		if ( threshold == 0 )
		{
			rangeDivMean = 1.0d;
			return ;
		}
		
		double n = seriesData.length;
		// An empty series stays missing, scores 0 and is rejected. A single value gives 0.
		if ( n < 1 )
		{
			rangeDivMean = MissingValue.getMissing();
			return ;
		}
		else if ( n < 2 )
		{
			rangeDivMean = 0.0d;
			return ;
		}
		
		double mean = 0.0d;
		double count = 0.0d;
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		for ( double data : seriesData )
		{
			if ( MissingValue.isMissing(data) )
				continue;
			// For example, {2, 4, 6} has mean 4 and range 4, giving a ratio of 1.0.
			mean += data;
			count++;
			if ( data > max )
				max = data;
			
			if ( data < min )
				min = data;
		}
		mean /= count;
		double range = max - min;
		// A mean at or below 1e-14, negative means included, gives Double.MAX_VALUE when the range
		// exceeds 1e-14, and 0 otherwise.
		if ( mean > 1e-14 )
			rangeDivMean = range / mean;
		else
			if ( range > 1e-14)
				rangeDivMean = Double.MAX_VALUE;
			else
				rangeDivMean = 0.0d;
	}

	@Override
	public double getQualityScore() 
	{
		if ( MissingValue.isMissing(rangeDivMean ) )
			return 0.0d;

		return rangeDivMean >=threshold  ? 1.0d : 0.0d;
	}

	@Override
	public boolean accept() {
		if ( !MissingValue.isMissing(rangeDivMean ) && rangeDivMean >= threshold   )
			return true;
	
		return false;

	}

	/**
	 * This constant 1.0 leaves the composite product of miss percentages equal to the other
	 * providers' product.
	 */
	@Override
	public double getMissPercentage() {
		return 1.0d; 
	}

	@Override
	public double getMissCount() {
		return 0.0d;
	}

} // RangeDivMeanProvider
