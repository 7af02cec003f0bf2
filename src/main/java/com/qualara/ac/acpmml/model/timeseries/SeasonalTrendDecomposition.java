package com.qualara.ac.acpmml.model.timeseries;

/**
 * The Class SeasonalTrendDecomposition.
 *
 * @category Class SeasonalTrendDecomposition.
 */
public class SeasonalTrendDecomposition {
	/**
	 * Copyright.
	 *
	 * @return the string
	 */
	public String copyright() {return "Copyright Sample Vendor 2011";}

}
