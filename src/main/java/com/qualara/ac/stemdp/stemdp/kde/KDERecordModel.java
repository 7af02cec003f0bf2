package com.qualara.ac.stemdp.stemdp.kde;

import com.qualara.ac.stemdp.stemdp.centroid.CentroidDataModel;
import com.qualara.ac.stemdp.stemdp.settings.StemdpParamParser;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The data model of the kernel densities: the key fields of the centroid data, the centroid
 * coordinates (layout centroids only), the time index, the density, the area (when named) and the
 * ID field (when not a key); or, for the job's output, a given density model whose density, area
 * and coordinates get the ranges found.
 */
public class KDERecordModel extends DataModel {

	private List<String> keys;
	private String areaFieldName;
	private String geoIdName;
	private DataModel model;
	private Map<String, Double> ranges;
	private StemdpParamParser parser;
	private boolean isRegPointData;

	public KDERecordModel(List<String> keys, String areaFieldName, String geoIdName, DataModel centroidModel,
			StemdpParamParser parser, boolean isRegPointData) {
		this.keys = keys;
		this.areaFieldName = areaFieldName;
		this.geoIdName = geoIdName;
		this.model = centroidModel;
		this.parser = parser;
		this.isRegPointData = isRegPointData;
	}

	public KDERecordModel(DataModel kdeModel, Map<String, Double> ranges, StemdpParamParser parser,
			boolean isRegPointData) {
		this.model = kdeModel;
		this.ranges = ranges;
		this.parser = parser;
		this.isRegPointData = isRegPointData;
	}

	public void createDataModel() {
		List<Field> out = new ArrayList<Field>();
		for (String key : keys) {
			out.add(model.getFields().getField(key));
		}
		List<String> coordinates = parser.getNewCoordinateNames();
		if (!isRegPointData) {
			out.add(new Field(coordinates.get(0), Measure.CONTINUOUS, Storage.REAL, Role.INPUT));
			out.add(new Field(coordinates.get(1), Measure.CONTINUOUS, Storage.REAL, Role.INPUT));
		}
		out.add(new Field(parser.getNewTimeIndexFieldName(), Measure.CONTINUOUS, Storage.INT, Role.INPUT));
		out.add(new Field(parser.getNewTargetFieldName(), Measure.CONTINUOUS, Storage.REAL, Role.TARGET));
		if (areaFieldName != null && !areaFieldName.equals("")) {
			out.add(new Field(areaFieldName, Measure.CONTINUOUS, Storage.REAL, Role.INPUT));
		}
		if (geoIdName != null && !geoIdName.equals("") && !keys.contains(geoIdName) && !isRegPointData) {
			out.add(model.getFields().getField(geoIdName));
		}
		this.fields = new Fields(out.toArray(new Field[0]));
	}

	public void createKDEOutPutDataModel() {
		List<String> coordinates = parser.getNewCoordinateNames();
		this.fields = CentroidDataModel.withRanges(model, ranges, coordinates.get(0), coordinates.get(1),
				parser.getNewAreaFieldName(), parser.getNewTargetFieldName());
	}
}
