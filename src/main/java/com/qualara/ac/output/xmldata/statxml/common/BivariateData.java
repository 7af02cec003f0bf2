package com.qualara.ac.output.xmldata.statxml.common;

import com.qualara.ac.output.xmldata.copyright.Copyright;

import java.util.List;

/**
 * BivariateData is used to data with two dimensions, i.e. 2D scatterplot.
 */
@Copyright
public class BivariateData extends AbstractVariateData {
	
	private List<CoordinatesGroup> coordGroup;
	
	/**
	 * getter, get the list which keeps the coordinate data groups.
	 * @return the list which keeps the coordinate data groups.
	 */
	public List<CoordinatesGroup> getCoordinatesGroup() {
		return coordGroup;
	}
	
	/**
	 * setter, set the coordGroup which keeps the coordinate data groups.
	 */
	public void setCoordinatesGroup(List<CoordinatesGroup> coordGroup) {
		this.coordGroup = coordGroup;
	}

	/**
	 * utility method to support getting data points in easy manner
	 * @param group the coordinate group to search in
	 * @param feature the feature the data points must have
	 * @return list of data points
	 */
	public List<Coordinates> getGroupedCoordinateByFeature(CoordinatesGroup group, String feature) {
		// Matches against a probe that carries only the feature. The group must be non-null.
		Coordinates check = new Coordinates();
		check.setFeature(feature);
		List<Coordinates> findAll = findAll(group.getCoordinatesList(), check, 1);
		return findAll;
	}
	
	/**
	 * utility method to support getting data coordinate groups in easy manner basing on description
	 * @param description which is used in searching which stands for one data coordinate group
	 * @return one of coordinate groups of BivariateData
	 */
	public CoordinatesGroup getGroupedCoordinateByDescription(String description){
		if(coordGroup == null)
			return null;
		for(CoordinatesGroup group : coordGroup){
			// The first match wins and the comparison is case sensitive, unlike the lookups in
			// DataGroup. Every group must have a non-null description.
			if(group.getDescription().equals(description))
				return group;
		}
		return null;
	}

}
