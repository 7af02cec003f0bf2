package com.qualara.ac.stemdp.stemdp.output;

import com.qualara.ac.stemdp.stemdp.settings.ParameterNames;
import com.qualara.ac.stemdp.stemdp.settings.StemdpParamParser;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.json.JsonWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Writes the table from geo keys to centroid coordinates: {"hasGeoKeys": .., "regionNames": [the
 * geo key fields], "coordinateFields": [x, y], "mapTable": [{"geoIdVal": [key values], "coorVal":
 * [x, y]}, ...]}.
 */
public class GeoTableJsonExporter {

	private final Parameters parameters;
	private final Map<ArrayList<DataVal>, ArrayList<Double>> geoKeyMap;
	private final boolean regularOnly;

	/**
	 * @param layoutDataModel
	 *            the layout data's model, null without layout data
	 * @param regularOnly
	 *            true: the geo keys are those of the regular data; false: those of the layout data
	 *            when there is one
	 */
	public GeoTableJsonExporter(Parameters parameters, Map<ArrayList<DataVal>, ArrayList<Double>> geoKeyMap,
			DataModel layoutDataModel, boolean regularOnly) {
		this.parameters = parameters;
		this.geoKeyMap = geoKeyMap;
		this.regularOnly = regularOnly || layoutDataModel == null;
	}

	public void export(JsonWriter json) {
		StemdpParamParser parser = new StemdpParamParser(parameters);
		List<String> keys = regularOnly ? parser.getRegularCoordinatesNameList() : parser.getLayoutGeoKeyList();
		json.openObject();
		json.field(ParameterNames.JSON_HAS_GEOkEY, !geoKeyMap.isEmpty());
		json.field(ParameterNames.JSON_GEOKEY_FIELD).openArray();
		for (String key : keys) {
			json.value(key);
		}
		json.closeArray();
		json.field(ParameterNames.JSON_COORDINATE_FIELD).openArray();
		for (String name : parser.getNewCoordinateNames()) {
			json.value(name);
		}
		json.closeArray();
		json.field(ParameterNames.JSON_MAP_TABLE).openArray();
		for (Map.Entry<ArrayList<DataVal>, ArrayList<Double>> e : geoKeyMap.entrySet()) {
			json.openObject().field(ParameterNames.JSON_GEO_ID_VAL).openArray();
			for (DataVal v : e.getKey()) {
				json.value(String.valueOf(v.getUnderlyingValue()));
			}
			json.closeArray().field(ParameterNames.JSON_COORDINATE_VAL).openArray();
			for (Double c : e.getValue()) {
				json.value(c);
			}
			json.closeArray().closeObject();
		}
		json.closeArray();
		json.closeObject();
	}
}
