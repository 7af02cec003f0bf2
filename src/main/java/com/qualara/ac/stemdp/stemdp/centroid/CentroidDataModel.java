package com.qualara.ac.stemdp.stemdp.centroid;

import com.qualara.ac.stemdp.stemdp.regular.ParseRegularOutPutModel;
import com.qualara.ac.stemdp.stemdp.settings.StemdpParamParser;
import com.qualara.ac.stemdp.stemdp.settings.StemdpSettings;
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
 * The data model of the layout centroids: the layout's geo key and region name fields, the
 * centroid coordinates (labelled with the layout's wkid, empty without one, which the KDE mapper
 * compares with the point occurrences' wkid), the area (when named) and the layout's ID field (when
 * not a geo key); or, for the job's output, a given centroid model whose coordinates and area get
 * the ranges found.
 */
public class CentroidDataModel extends DataModel {

	private StemdpSettings settings;
	private String areaFieldName;
	private Integer wkid;
	private DataModel layoutDataModel;
	private int geoIdIdx = -1;
	private Map<String, Double> ranges;
	private StemdpParamParser parser;

	public CentroidDataModel(StemdpSettings settings, String areaFieldName, Integer wkid, DataModel layoutDataModel,
			int geoIdIdx) {
		this.settings = settings;
		this.areaFieldName = areaFieldName;
		this.wkid = wkid;
		this.layoutDataModel = layoutDataModel;
		this.geoIdIdx = geoIdIdx;
	}

	public CentroidDataModel(DataModel centroidModel, Map<String, Double> ranges, StemdpParamParser parser) {
		this.layoutDataModel = centroidModel;
		this.ranges = ranges;
		this.parser = parser;
	}

	public void createCentroidMapModel() {
		List<Field> out = new ArrayList<Field>();
		List<Integer> keys = settings.getLayoutGeoKeyIdxList();
		for (int idx : keys) {
			out.add(layoutDataModel.getFields().getField(idx));
		}
		if (settings.getLayoutRegionNameIdxList() != null) {
			for (int idx : settings.getLayoutRegionNameIdxList()) {
				if (!keys.contains(idx)) {
					out.add(layoutDataModel.getFields().getField(idx));
				}
			}
		}
		List<String> coordinates = settings.getNewCoordinatesFieldNameList();
		if (coordinates == null || coordinates.size() < 2) {
			coordinates = StemdpParamParser.DEFAULT_COORDINATE_NAMES;
		}
		for (String name : coordinates.subList(0, 2)) {
			out.add(new Field.Builder().setName(name).setMeasure(Measure.CONTINUOUS).setStorage(Storage.REAL)
					.setRole(Role.INPUT).setDisplayLabel(wkid == null ? "" : wkid.toString()).build());
		}
		if (areaFieldName != null && !areaFieldName.equals("")) {
			out.add(new Field(areaFieldName, Measure.CONTINUOUS, Storage.REAL, Role.INPUT));
		}
		if (geoIdIdx >= 0 && !keys.contains(geoIdIdx)) {
			out.add(layoutDataModel.getFields().getField(geoIdIdx));
		}
		this.fields = new Fields(out.toArray(new Field[0]));
	}

	public void createCentroidOutPutDataModel() {
		List<String> coordinates = parser.getNewCoordinateNames();
		this.fields = withRanges(layoutDataModel, ranges, coordinates.get(0), coordinates.get(1),
				parser.getNewAreaFieldName(), null);
	}

	/**
	 * The fields of the model, the named ones with the ranges minXVal/maxXVal, minYVal/maxYVal,
	 * minAreaVal/maxAreaVal and, for the intensity, minKDEVal/maxKDEVal or minCount/maxCount.
	 */
	public static Fields withRanges(DataModel model, Map<String, Double> ranges, String x, String y, String area,
			String intensity) {
		List<Field> out = new ArrayList<Field>();
		for (Field f : model.getFields()) {
			String name = f.getName();
			String key = name.equals(x) ? "XVal" : name.equals(y) ? "YVal" : name.equals(area) ? "AreaVal"
					: name.equals(intensity) ? (ranges.containsKey("minKDEVal") ? "KDEVal" : "Count") : null;
			if (key != null && ranges.containsKey("min" + key)) {
				out.add(ParseRegularOutPutModel.withRange(f, ranges.get("min" + key), ranges.get("max" + key)));
			} else {
				out.add(f);
			}
		}
		return new Fields(out.toArray(new Field[0]));
	}
}
