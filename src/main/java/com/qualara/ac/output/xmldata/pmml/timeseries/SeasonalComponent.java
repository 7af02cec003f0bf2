package com.qualara.ac.output.xmldata.pmml.timeseries;

import com.qualara.ac.output.xmldata.copyright.Copyright;

@Copyright
public class SeasonalComponent {
	//attrs
	private String p = "";
	private String d = "";
	private String q = "";
	
	private Double period;
	
	private AR aR;
	
	//getter and setter
	/**
	 * @return the p
	 */
	public String getP() {
		return p;
	}
	/**
	 * @param p the p to set
	 */
	public void setSeasonalP(String p) {
		this.p = p;
	}
	/**
	 * @return the d
	 */
	public String getD() {
		return d;
	}
	/**
	 * @param d the d to set
	 */
	public void setSeasonalD(String d) {
		this.d = d;
	}
	/**
	 * @return the q
	 */
	public String getQ() {
		return q;
	}
	/**
	 * @param q the q to set
	 */
	public void setSeasonalQ(String q) {
		this.q = q;
	}

	/**
	 * @return the period
	 */
	public Double getPeriod() {
		return period;
	}
	/**
	 * @param period the period to set
	 */
	public void setPeriod(String period) {
		this.period = TimeSeriesModel.getDouble(period);
	}

	public AR getAR() {
		return aR;
	}
	public void setAR(AR aR){
		this.aR = aR;
	}
}
