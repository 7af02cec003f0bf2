/*
 * Turns the location fields of a record into a pair of coordinate values. The constructor reads
 * the location field list from settings. Two fields mean plain x and y values copied straight from
 * the record. One field means a geometry field whose depth and type decide the parsing. Depth 0 is
 * read as an [x, y] list, while deeper values are built into a polyline or polygon whose centroid
 * from geometryAPI becomes the coordinates. Records that yield no shape get null coordinates and
 * are counted.
 */
package com.qualara.ac.stc.geoparser;

import com.qualara.ac.acstem.base.STPoint;
import com.qualara.ac.stc.settings.STCSettings;
import com.qualara.datamodel.BaseFieldContent;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.GeoElement;
import com.qualara.datamodel.GeometryType;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.geometry.GeometryAPI;
import com.qualara.geometry.Point;
import com.qualara.geometry.PolyShape;
import com.qualara.geometry.Polygon;
import com.qualara.geometry.Polyline;
import com.qualara.geometry.Shape;
import com.qualara.geometry.impl.EsriGeometryImpl;

import java.util.List;

public class STCGeoParser {
	public String copyright() {
		return "Copyright Example Corp. 2011";
	}

	
	private STCSettings settings;
	/**
	 * Reused by every genCoordinate call, so callers must copy the values before the next call.
	 */
	private DataVal[] coordinates;
	
	private boolean isPointData = false;
    private boolean isRegularData = false;
	private List<Integer> locationFieldsIndex = null;
	private int polygonPointsIdx = -1;
	/**
	 * Nesting depth of the geometry field: 0 for one point, 1 for a list of points, 2 for a list
	 * of point lists. It stays -1 when the field is missing.
	 */
	private int polygonDeep = -1;
	private GeometryType geoType = null;
	private GeometryAPI geometryAPI = new EsriGeometryImpl();
	/**
	 * Shared result buffer of parseCentroid, overwritten for each record.
	 */
	private STPoint centroid = new STPoint(2);
	private long invalidCount = 0;
	
	public STCGeoParser(STCSettings settings, DataModel dm){	
		this.settings = settings;
		//holds the two coordinate values of a record
		coordinates = new DataVal[2];
		locationFieldsIndex = this.settings.getLocationFieldList();
		// With any other number of fields both flags stay false and polygonPointsIdx stays -1, so
		// every record ends in getPolygon returning null and is counted as invalid.
		if(locationFieldsIndex.size() == 1){
			polygonPointsIdx = locationFieldsIndex.get(0);
			Field polygonField = dm.getFields().getField(locationFieldsIndex.get(0));
			if (polygonField != null) {
				polygonDeep = polygonField.getDepth();
				if(polygonDeep == 0) {
					this.isPointData = true;
				}
			}
			
			BaseFieldContent bfc = null;
			// geoType stays null without a geo element, which makes getPolygon reject every record
			// of a non-point field.
			if (polygonField != null) {
				bfc = polygonField.getBaseFieldContent();
				if (bfc != null) {
					GeoElement geoElem = bfc.getGeoElement();
					if (geoElem != null) {
						geoType = geoElem.getType();
					}
				}
			}
		}else if (locationFieldsIndex.size() == 2) {
			this.isRegularData = true;
		}
	}
	
	public DataVal[] genCoordinate(Record r){
		if(this.isRegularData){
			coordinates[0] = r.getField(locationFieldsIndex.get(0));
			coordinates[1] = r.getField(locationFieldsIndex.get(1));
		}else{
			// A null centroid covers missing, malformed or empty geometry; the record still gets a
			// pair, just of null values.
			STPoint centroid = parseCentroid(r);
			if (centroid == null) {
				invalidCount++;
				coordinates[0] = RealVal.makeNull();
				coordinates[1] = RealVal.makeNull();
			} else {
				coordinates[0] = new RealVal(centroid.getCoordinate(0));
				coordinates[1] = new RealVal(centroid.getCoordinate(1));
			}
		}
		return coordinates;
	}
	
	private STPoint parseCentroid(Record r) {

		if (this.isPointData == true) {
			List<Double> polygonPoints = null;
			DataVal pv = r.getField(this.locationFieldsIndex.get(0));
			// Only a list value of exactly two numbers counts as a point: [12.5, 40.1] gives x
			// 12.5 and y 40.1, while [12.5] returns null.
			if (pv.getDataType().equals(DataVal.DataType.LIST)) {
				polygonPoints = (List<Double>) pv.getUnderlyingValue();
			}
			if (polygonPoints == null || polygonPoints.size() != 2){
				return null;
			} else {
				this.centroid.setCoordinate(0, polygonPoints.get(0));
				this.centroid.setCoordinate(1, polygonPoints.get(1));
			}
		} else {
			Shape polygon = getPolygon(r);
			if (polygon == null || polygon.isEmpty())
				return null;
			Point pt = this.geometryAPI.centroid(new Shape[] { polygon });
			this.centroid.setCoordinate(0, pt.getX());
			this.centroid.setCoordinate(1, pt.getY());
		}
		return this.centroid;
	}
	
	private Shape getPolygon(Record r) {
		// Rejects the record when there was no single geometry field or it had no geometry type.
		if (this.polygonPointsIdx < 0 || this.geoType == null) {
			return null;
		}
		DataVal pv = r.getField(this.polygonPointsIdx);
		if (pv == null || pv.isNull())
			return null;
		if (!pv.getDataType().equals(DataVal.DataType.LIST)) {
			return null;
		}
		ListVal levelValue;
		ListVal polygon = (ListVal) pv;
		Shape shape = null;
		// Depth 1 means a list of [x, y] lists; depth 2 means a list of such lists. For depth 2
		// each part gets its own path, e.g. two rings of 4 points give two 4-point paths.
		switch (this.geoType) {
		case POINT:
			if (this.polygonDeep == 0) {
				List<Double> coor = (List<Double>) polygon
						.getUnderlyingValue();
				Point pt = new Point(coor.get(0), coor.get(1));
				shape = pt;
			} else
				return null;
			break;
		case LINESTRING:
		case MULTILINESTRING:
			// The depth, not the type name, picks the layout: a MULTILINESTRING of depth 1 still
			// becomes a single path, and any depth other than 1 or 2 returns null.
			PolyShape.Path linePath = new PolyShape.Path();
			Polyline ls = new Polyline(new Point[] {});
			if (this.polygonDeep == 1) {
				for (int k = 0; k < polygon.size(); k++) {
					levelValue = (ListVal) polygon.getElement(k);
					List<Double> co = (List<Double>) levelValue
							.getUnderlyingValue();
					linePath.addPoint(new Point(co.get(0), co.get(1)));
				}
			} else if (this.polygonDeep == 2) {
				for (int i = 0; i < polygon.size(); i++) {
					if (i > 0) {
						ls.addPath(linePath);
						linePath = new PolyShape.Path();
					}
					ListVal mLineStringValue = (ListVal) polygon.getElement(i);
					for (int k = 0; k < mLineStringValue.size(); k++) {
						levelValue = (ListVal) mLineStringValue.getElement(k);
						List<Double> co = (List<Double>) levelValue
								.getUnderlyingValue();
						linePath.addPoint(new Point(co.get(0), co.get(1)));
					}
				}
			} else
				return null;
			// Adds the final path. For depth 1 it is the only one; for depth 2 it is the last
			// part, which the loop leaves out because it adds a path only when the next part
			// starts.
			ls.addPath(linePath);
			shape = ls;
			break;
		case POLYGON:
		case MULTIPOLYGON:
			PolyShape.Path polygonPath = new PolyShape.Path();
			Polygon pg = new Polygon(new Point[] {});
			if (this.polygonDeep == 1) {
				for (int k = 0; k < polygon.size(); k++) {
					levelValue = (ListVal) polygon.getElement(k);
					List<Double> co = (List<Double>) levelValue
							.getUnderlyingValue();
					polygonPath.addPoint(new Point(co.get(0), co.get(1)));
				}
			} else if (this.polygonDeep == 2) {
				for (int i = 0; i < polygon.size(); i++) {
					if (i > 0) {
						pg.addPath(polygonPath);
						polygonPath = new PolyShape.Path();
					}
					ListVal mpgValue = (ListVal) polygon.getElement(i);
					for (int k = 0; k < mpgValue.size(); k++) {
						levelValue = (ListVal) mpgValue.getElement(k);
						List<Double> co = (List<Double>) levelValue
								.getUnderlyingValue();
						polygonPath.addPoint(new Point(co.get(0), co.get(1)));
					}
				}
			} else
				return null;
			// Same final-path add as for lines.
			pg.addPath(polygonPath);
			shape = pg;
			break;
		default:
			return null;
		}
		return shape;
	}

	/**
	 * Counts records given null coordinates since construction; records read as plain x and y
	 * fields are never counted.
	 */
	public long getInvalidRecCount() {
		return invalidCount;
	}
	
}
