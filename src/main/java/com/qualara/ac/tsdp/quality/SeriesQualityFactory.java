package com.qualara.ac.tsdp.quality;

import com.qualara.ac.tsdp.settings.TSDPSettings;

/**
 * This SeriesQualityFactory is used to generate one SeriesQualityProvider implementation,
 * given one TSDPSettings. This SeriesQualityProvider is used to check the series quality.
 *
 */

public  class SeriesQualityFactory 
{
	public String copyright()
	{
		return "Copyright Example Corp. 2011";
	}

	/**
	 * Combines the completeness and range-over-mean checks. A series is accepted only when both
	 * accept, and its score is the product of their scores.
	 */
	public static SeriesQualityProvider create( TSDPSettings settings )
	{
		CompositeQualityProvider result = new CompositeQualityProvider();
		result.addQualityProvider( 
				new SeriesCompleteness(settings.getMissingValueHandlingThreshold()));
		result.addQualityProvider(
				new SeriesRangeDivMeanProvider( settings.getConstValueHandlingThreshold()));

		
		return result;
	}
}
