package com.qualara.ac.acpmml.model.timeseries;

/**
 * The Class SpectralAnalysis.
 */
public class SpectralAnalysis {
	/**
	 * Copyright.
	 *
	 * @return the string
	 */
	public String copyright() {return "Copyright Sample Vendor 2011";}

}
