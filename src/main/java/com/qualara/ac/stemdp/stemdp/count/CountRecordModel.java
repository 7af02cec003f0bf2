package com.qualara.ac.stemdp.stemdp.count;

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
 * The data model of the counts: the layout's geo key and region name fields, the time index, the
 * count, the area, the centroid coordinates and the layout's ID field (when not a geo key); or, for
 * the job's output, a given count model whose count, area and coordinates get the ranges found.
 */
public class CountRecordModel extends DataModel {

	private DataModel countModel;
	private Map<String, Double> ranges;
	private StemdpParamParser parser;

	public CountRecordModel(List<String> geoKeys, List<String> regionNames, DataModel layoutDataModel, int geoIdIdx,
			StemdpParamParser parser) {
		List<Field> out = new ArrayList<Field>();
		for (String key : geoKeys) {
			out.add(layoutDataModel.getFields().getField(key));
		}
		if (regionNames != null) {
			for (String name : regionNames) {
				out.add(layoutDataModel.getFields().getField(name));
			}
		}
		out.add(new Field(parser.getNewTimeIndexFieldName(), Measure.CONTINUOUS, Storage.INT, Role.INPUT));
		out.add(new Field(parser.getNewTargetFieldName(), Measure.CONTINUOUS, Storage.INT, Role.TARGET));
		String area = parser.getNewAreaFieldName().equals("") ? "Area" : parser.getNewAreaFieldName();
		out.add(new Field(area, Measure.CONTINUOUS, Storage.REAL, Role.INPUT));
		List<String> coordinates = parser.getNewCoordinateNames();
		out.add(new Field(coordinates.get(0), Measure.CONTINUOUS, Storage.REAL, Role.INPUT));
		out.add(new Field(coordinates.get(1), Measure.CONTINUOUS, Storage.REAL, Role.INPUT));
		Field id = geoIdIdx >= 0 ? layoutDataModel.getFields().getField(geoIdIdx) : null;
		if (id != null && !geoKeys.contains(id.getName())) {
			out.add(id);
		}
		this.fields = new Fields(out.toArray(new Field[0]));
	}

	public CountRecordModel(DataModel countModel, Map<String, Double> ranges, StemdpParamParser parser) {
		this.countModel = countModel;
		this.ranges = ranges;
		this.parser = parser;
	}

	public void createCountOutPutDataModel() {
		List<String> coordinates = parser.getNewCoordinateNames();
		String area = parser.getNewAreaFieldName().equals("") ? "Area" : parser.getNewAreaFieldName();
		this.fields = com.qualara.ac.stemdp.stemdp.centroid.CentroidDataModel.withRanges(countModel, ranges,
				coordinates.get(0), coordinates.get(1), area, parser.getNewTargetFieldName());
	}
}
