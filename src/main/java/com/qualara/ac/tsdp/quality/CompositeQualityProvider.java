package com.qualara.ac.tsdp.quality;

import com.qualara.ac.actimeseries.meta.SeriesID;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;

/**
 * This class implements the SeriesQualityProvider interface. Since check the quality of
 * a series may not be based on one specific standard, but based on many standards.
 * This class is one aggregation of all the quality check methods. The quality can be
 * defined as the result of multiplying all the qualities from the providers.
 *
 */
public class CompositeQualityProvider   implements SeriesQualityProvider
{
	public String copyright()
	{
		return "Copyright Example Corp. 2011";
	}

	/**
	 * Providers are consulted in the order they were added. The list starts empty, and every
	 * aggregate below has a defined result for that case.
	 */
	private java.util.List<SeriesQualityProvider> qualityProviderList    = new ArrayList<SeriesQualityProvider>();
	
	public void addQualityProvider(SeriesQualityProvider qualityProvider)
	{
		qualityProviderList.add(qualityProvider);
	}
	
	/**
	 * Each provider keeps its own result from this call, so this must run before any getter to
	 * reflect the current series.
	 */
	@Override
	public void computeQuality(SeriesID id, double[] seriesData) {
		 for (SeriesQualityProvider qualityProvider : qualityProviderList)
		 {
			qualityProvider.computeQuality(id, seriesData);
		 }
	}

	/**
	 * The score is the product of all provider scores, and any missing score makes the whole
	 * result missing. With no providers it stays missing. For example, scores 0.75 and 1.0 give
	 * 0.75.
	 */
	@Override
	public double getQualityScore() {
		double result = MissingValue.getMissing();
		 for (SeriesQualityProvider qualityProvider : qualityProviderList)
		 {
			double score =  qualityProvider.getQualityScore();
			if ( MissingValue.isMissing(score) )
			{	
			    result = MissingValue.getMissing();
			    break;
			}
			
			
			// The first score seeds the product instead of being multiplied into the missing
			// marker.
			if ( MissingValue.isMissing(result) )
			{
			    result = score;
			}
			else
			{
			    result *= score;

			}
		    
		 }
		 return result;
		 

	}

	/**
	 * Returns true only when every provider accepts, stopping at the first rejection. It is true
	 * when there are no providers.
	 */
	@Override
	public boolean accept() {
		boolean result = true;
		 for (SeriesQualityProvider qualityProvider : qualityProviderList)
		 {
			boolean single =  qualityProvider.accept();	
			
			if ( !single )
			{
				result = false;
				break;
			}
	 }
		
	 return result;

	}

	/**
	 * Uses the same product rule as getQualityScore. With the factory's providers, a completeness
	 * fraction of 0.25 times the range provider's constant 1.0 gives 0.25.
	 */
	@Override
	public double getMissPercentage() {
		double result = MissingValue.getMissing();
		 for (SeriesQualityProvider qualityProvider : qualityProviderList)
		 {
			double missPercent = qualityProvider.getMissPercentage();	
			
			
			if ( MissingValue.isMissing(missPercent) )
			{	
			    result = MissingValue.getMissing();
			    break;
			}
			if ( MissingValue.isMissing(result) )
			{	
				
			    result = missPercent;
			}
			else
			{
			   result *= missPercent; 
			}
		    
		 }
		return result;
		 
		 
	}

	/**
	 * This is a plain sum, and 0 when there are no providers.
	 */
	@Override
	public double getMissCount() {
		double result = 0.0d;
		 for (SeriesQualityProvider qualityProvider : qualityProviderList)
		 {
			 double missCount = qualityProvider.getMissCount();	
			 result += missCount;
		 }
		 return result;
	}

} // CompositeQuanlityProvider
