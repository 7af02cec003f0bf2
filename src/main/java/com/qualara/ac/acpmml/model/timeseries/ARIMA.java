package com.qualara.ac.acpmml.model.timeseries;

/**
 * The Class ARIMA.
 *
 * @category Class ARIMA.
 */
public class ARIMA {
	/**
	 * Copyright.
	 *
	 * @return the string
	 */
	public String copyright() {return "Copyright Sample Vendor 2011";}

}
