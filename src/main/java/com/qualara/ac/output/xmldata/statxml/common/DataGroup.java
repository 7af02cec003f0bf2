package com.qualara.ac.output.xmldata.statxml.common;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmlhelper.annotation.Path;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DataGroup represents an SPSS Statistics data group. It contains the necessary information to represent the output
 * 
 */
@Copyright 
public class DataGroup {
	
	private String description;
	private Counts counts;
	/**
	 * Filled only by setStatisticList and never cleared, so repeated calls add to the entries left
	 * by earlier lists.
	 */
	private Map<StatisticName, Double> dgStats =  new HashMap<StatisticName, Double>();
	private List<Statistic> statisticList;
	private List<MultivariateData> multivariateDataList;
	private List<UnivariateData> univariateDataList;
	private List<BivariateData> bivariateDataList;
    private List<File> fileList;
    private List<ModelTestStats> modelTestStatsList;
	
	/**
	 * setter, set the description of the DataGroup
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * getter, get the description of the DataGroup
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * setter, set the counts object
	 */
	public void  setCounts(Counts counts) {
		this.counts = counts;
	}
	
	/**
	 * getter, get the counts object
	 */
	public Counts getCounts() {
		return counts;
	}
	
	/**
	 * setter, set the statistic list
	 */
	public void setStatisticList(List<Statistic> statisticList) {
		this.statisticList = statisticList;
		// The list must be non-null. Statistics whose name newValueOf maps to null stay in the
		// list but are left out of the map. For a repeated name the last value wins.
		for(Statistic stat : statisticList) {
			StatisticName statName = StatisticName.newValueOf(stat.getName());
			if(statName != null) {
				dgStats.put(statName, stat.getValue());
			}
		}
	}
	
	/**
	 * getter, get the statistic list
	 */
	public List<Statistic> getStatisticList() {
		return statisticList;
	}
	
	/**
	 * setter, set the multivariate data list
	 */
	public void setMultivariateDataList(List<MultivariateData> multivariateDataList) {
		this.multivariateDataList = multivariateDataList;
	}
	
	/**
	 * getter, get the multivariate data list
	 */
	public List<MultivariateData> getMultivariateDataList() {
		return multivariateDataList;
	}
	
	/**
	 * setter, set the univariate data list
	 */
	public void setUnivariateDataList(List<UnivariateData> univariateDataList) {
		this.univariateDataList = univariateDataList;
	}
	
	/**
	 * getter, get the univariate data list
	 */
	public List<UnivariateData> getUnivariateDataList() {
		return univariateDataList;
	}
	
	/**
	 * get the value of given statistic name
	 * @param name the statistic name
	 * @return the value of the statistic, or null if it is not present
	 */
	public Double getStatistic(StatisticName name) {
		return dgStats.get(name);
	}
	
	/**
	 * get datagroupStats keep all statistic for one data group
	 */
	public Map<StatisticName, Double> getDataGroupStatistic() {
		// Returns the live map, so changes made by a caller are seen by getStatistic.
		return this.dgStats;
	}
	
	/**
	 * utility method to get the univariate data by the description
	 * @param description the description of the univariate data
	 * @return the univariate data with the expected description
	 */
	public UnivariateData getUnivariateData(String description) {
		// The list must be set and each entry must have a non-null description. Matching ignores
		// case and the first match wins.
		for (UnivariateData ud : getUnivariateDataList())
			if (ud.getDescription().equalsIgnoreCase(description))
				return ud;
		return null;
	}

	/**
	 * utility method to get the multivariate data by the description
	 * @param description the description of the multivariate data
	 * @return the multivariate data with the expected description
	 */
	public MultivariateData getMultivariateData(String description) {
		// Unlike the univariate and bivariate lookups, null entries and null descriptions are
		// skipped here. The list itself must still be set.
		for (MultivariateData md : getMultivariateDataList()){
			if (null != md){
				String mdDescription = md.getDescription();
				if (null != mdDescription && mdDescription.equalsIgnoreCase(description))
					return md;
			}
		}
		return null;
	}
	
	/**
	 * get the list of bivariate data
	 */
	public List<BivariateData> getBivariateDataList() {
		return bivariateDataList;
	}
	
	/**
	 * set the list of bivariate data
	 */
	public void setBivariateDataList(List<BivariateData> bivariateDataList) {
		this.bivariateDataList = bivariateDataList;
	}
	
	/**
	 * utility method to get the bivariate data by the description
	 * @param description the description of the bivariate data
	 * @return the bivariate data with the expected description
	 */
	public BivariateData getBivariateData(String description) {
		// Same rules as getUnivariateData: the list must be set, descriptions must be non-null,
		// case is ignored, and the first match is returned.
		for (BivariateData bd : getBivariateDataList())
			if (bd.getDescription().equalsIgnoreCase(description))
				return bd;
		return null;
	}
	
	/**
	 * get the List of File object
	 * @return the List of File object
	 */
	public List<File> getFileList() {
		return fileList;
	}
	
	/**
	 * set the List of File object
	 * @param fileList the List of File object
	 */
	@Path(xpath="Files/File")
	public void setFileList(List<File> fileList) {
		this.fileList = fileList;
	}

	/**
	 * get the model test statistics list
	 * @return the model test statistics list
	 */
	public List<ModelTestStats> getModelTestStatsList() {
		return modelTestStatsList;
	}

	/**
	 * set the model test statistics list
	 * @param modelTestStatsList the model test statistics list
	 */
	public void setModelTestStatsList(List<ModelTestStats> modelTestStatsList) {
		this.modelTestStatsList = modelTestStatsList;
	}
}
