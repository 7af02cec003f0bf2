package com.qualara.ac.tsdp.quality;

import com.qualara.ac.actimeseries.meta.SeriesID;
import com.qualara.math.MissingValue;

/**
 * This SeriesCoefVarProvider class is used to check if the series is constant.
 * The coefficient of variation of the series) is computed and compared with
 * the pre-set threshold. It the coefficient of variation >= the threshold,
 * the series is regarded as not constant, and vice versa.
 *
 */
public class SeriesCoefVarProvider implements SeriesQualityProvider
{
	public String copyright()
	{
		return "Copyright Example Corp. 2011";
	}
	
	/**
	 * Holds the coefficient for the last series passed to computeQuality, and is missing before
	 * that.
	 */
	double coefVar    = MissingValue.getMissing();
	double threshold  = 0.05;
	
	public SeriesCoefVarProvider( double threshold ) 
	{
		this.threshold = threshold;
	}
	
	@Override
	public void computeQuality(SeriesID id, double[] seriesData) 
	{
		coefVar = MissingValue.getMissing();
		// A zero threshold skips the computation. The value 1.0 is at least 0, so the series is
		// accepted.
		if ( threshold == 0 ) // zero threshold always true.
		{
			coefVar = 1.0d;
			return ;
		}

		double n = 0;
		for ( double data : seriesData )
		{
			if ( !MissingValue.isMissing(data) )
				n++;
		}
		// An empty series leaves the value missing, so it scores 0 and is rejected. A single value
		// gives 0, which passes only when the threshold is at or below 0.
		if ( n < 1 )
		{
			coefVar = MissingValue.getMissing();
			return ;
		}
		else if ( n < 2 )
		{
			coefVar = 0.0d;
			return ;
		}
		
		double mean = 0.0d;
		for ( double data : seriesData )
		{
		   if ( !MissingValue.isMissing(data) )
		      mean += data / n;
		}
		
		double var = 0.0d;
		for ( double data : seriesData )
		{
			// This is the sample variance, divided by n - 1. For example, {1, 3} has mean 2 and
			// variance 2, so the coefficient is sqrt(2)/2, about 0.707.
			if ( !MissingValue.isMissing(data) )
				var += (data - mean)*(data - mean)/(n - 1); 
		}
		
		
		// A mean at or below 1e-14, negative means included, gives Double.MAX_VALUE when the
		// variance exceeds 1e-14, and 0 otherwise.
		if ( mean > 1e-14 )
			coefVar = Math.sqrt(var) / mean;
		else
			if ( var > 1e-14 )
				coefVar = Double.MAX_VALUE;
			else
				coefVar = 0.0d;
	}

	@Override
	public double getQualityScore() {
		
		if ( MissingValue.isMissing(coefVar ) )
			return 0.0d;

		return coefVar >= threshold ? 1.0d : 0.0d;
		
	}

	@Override
	public boolean accept() {
		if ( !MissingValue.isMissing(coefVar ) && coefVar >= threshold   )
			return true;
	
		return false;

	}

	@Override
	public double getMissPercentage() {
		return MissingValue.getMissing();
	}

	@Override
	public double getMissCount() {
		return 0.0d;
	}

} // CoefVarProvider
