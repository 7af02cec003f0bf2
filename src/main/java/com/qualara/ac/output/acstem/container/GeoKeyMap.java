/*
 * Bundles the geographic key settings: whether geo keys exist, an exported geo ID, region and
 * coordinate field names, a list of GeoKeyMapTable rows and an InnerUsedInfo object. Setters store
 * the given references without copying or checking, so lists stay shared with whoever passed them
 * in. Unset fields read as false or null.
 */
package com.qualara.ac.output.acstem.container;

import com.qualara.ac.output.common.data.InnerUsedInfo;
import com.qualara.ac.output.util.jsonalization.annotation.Persistence;

import java.util.List;

/**
 * The "regionNames" entry has no field of that name; it is written through setRegionNames.
 */
@Persistence(props = { "hasGeoKeys", "exportedGeoID", "regionNames", "coordinateFields", "mapTable", "innerUsedInfo" })
public class GeoKeyMap {
	private boolean hasGeoKeys;
	private String exportedGeoID;
	private List<String> coordinateFields;
	private List<String> geoKeyFields;
	private List<GeoKeyMapTable> mapTable;
	private InnerUsedInfo innerUsedInfo;

	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}
	
	public boolean getHasGeoKeys() {
		return hasGeoKeys;
	}
	
	public void setHasGeoKeys(boolean hasGeoKeys) {
		this.hasGeoKeys = hasGeoKeys;
	}
	
	// Returns the same list reference that setRegionNames stored, or null before that setter has
	// run.
	public List<String> getGeoKeyFields() {
	
		return geoKeyFields;
	}
	// persisted as "regionNames", held in geoKeyFields
	public void setRegionNames(List<String> regionNames) {
		geoKeyFields = regionNames;
	}
	
	public List<String> getCoordinateFields() {
		return coordinateFields;
	}
	
	public void setCoordinateFields(List<String> coordinateFields) {
		this.coordinateFields = coordinateFields;
	}
	
	public List<GeoKeyMapTable> getMapTable() {
		return mapTable;
	}
	
	public void setMapTable(List<GeoKeyMapTable> mapTable) {
		this.mapTable = mapTable;
	}
	public String getExportedGeoID() {
		return exportedGeoID;
	}
	public void setExportedGeoID(String exportedGeoID) {
		this.exportedGeoID = exportedGeoID;
	}

	public InnerUsedInfo getInnerUsedInfo() {
		return innerUsedInfo;
	}

	public void setInnerUsedInfo(InnerUsedInfo innerUsedInfo) {
		this.innerUsedInfo = innerUsedInfo;
	}
}
