/*
 * Turns layout records into keyed centroid records, keeping only records whose geo keys appear in
 * a key set supplied by the plan as shared data. setInputData must run first. It reads the allowed
 * key set from the "mapSharedDataChannel" record. From the other channel's data model it resolves
 * the field indexes, geometry type, nesting depth, projection flag and wkid. The output iterator's
 * hasNext filters input against that key set and rejects repeated keys, leaving the current record
 * and its keys in fields for next() to convert through toKeyedRecord. Area and centroid are taken
 * from existing fields when present and otherwise computed from the geometry built by getPolygon.
 */
package com.qualara.ac.stemdp.stemdp.centroid;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants.State;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acbase.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.stemdp.stemdp.base.GeoKeys;
import com.qualara.ac.stemdp.stemdp.base.StemdpUtils;
import com.qualara.ac.stemdp.stemdp.i18n.Messages;
import com.qualara.ac.stemdp.stemdp.rangetimefield.RangeTimeFieldResult;
import com.qualara.ac.stemdp.stemdp.settings.SettingParser;
import com.qualara.ac.stemdp.stemdp.settings.StemdpParamParser;
import com.qualara.ac.stemdp.stemdp.settings.StemdpSettings;
import com.qualara.ac.stemdp.stemdp.settings.SupportedParameters;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.KeyedRecord;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.MultiDataPass;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.BaseFieldContent;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.GeoElement;
import com.qualara.datamodel.GeometryType;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.DataVal.DataType;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.Record;
import com.qualara.geometry.GeometryAPI;
import com.qualara.geometry.Point;
import com.qualara.geometry.PolyShape;
import com.qualara.geometry.Polygon;
import com.qualara.geometry.Polyline;
import com.qualara.geometry.Shape;
import com.qualara.geometry.impl.EsriGeometryImpl;
import com.qualara.utilities.control.Progressable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class CentroidMapComponent implements AnalyticComponent, Progressable, RecordProducer, MultiDataPass {
	private static final Logger log = Logger.getLogger(CentroidMapComponent.class);
	/**
	 * Moves Loaded to Initialized in init, then Running and Finished or Failed in setInputData;
	 * cancel sets Canceled.
	 */
	private State state = State.Loaded;
	private float progress = 0;

	private MutableParameters parameters;
	private DataModel dataModel;
	private StemdpSettings settings;
	private GeometryAPI geometryAPI = new EsriGeometryImpl();	
	private boolean isProjectedData = true;
	/**
	 * A non-empty name from the parameters means area must be computed from geometry; otherwise
	 * getDataModel may replace it with the name of an existing area field.
	 */
	private String newAreaFieldName = "";
	/**
	 * Shared by the output iterator: hasNext fills it and next converts it, so next is only
	 * meaningful right after a true hasNext.
	 */
	private Record nextRecord = null;
	/**
	 * Geo keys allowed through, deserialized from the shared channel in setInputData.
	 */
	private Set<GeoKeys> regGeoKeySet;
	private RecordIterator inputIter = null;

	private StemdpParamParser paramParser = null;

	private List<Integer> geoKeyIdx = new LinkedList<Integer>();
	private List<Integer> regionNameIdx = new LinkedList<Integer>();
	/**
	 * Keys already emitted during this pass, used to reject a second record with the same keys.
	 */
	private Set<GeoKeys> geoKeySet = new HashSet<GeoKeys>();

	private int polygonIdx = -1;
	private int geoIdIdx = -1;
	private int areaIdx = -1;
	private boolean hasArea = false;
	private int centroidIdx = -1;
	private boolean hasCentroid = false;
	private Integer wkid = null;

	/**
	 * Keys of the record last accepted by hasNext; toKeyedRecord stores them in the output and
	 * derives the record key from them.
	 */
	private GeoKeys geoKeys = null;
	private GeoKeys geo = new GeoKeys();
	/**
	 * True when the id field is itself a geo key field; the id is then left out of the output
	 * record.
	 */
	private boolean geoKeyIncludeID = false;
	private boolean requiredArea = false;
	/**
	 * Nesting depth of the geometry list: 0 for one coordinate pair, 1 for a single ring or line,
	 * 2 for several parts; stays -1 when there is no polygon field.
	 */
	private int polygonDeep = -1;
	private GeometryType geoType;

	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("stemdp", "centroid_mapper", "mapper component of stemdp engine", SupportedParameters.getSupportedParameters());
	}

	public void init(ComponentContext context, Parameters params) {
		this.parameters =  new MutableParameters(params);

		this.paramParser = new StemdpParamParser(parameters);
		newAreaFieldName = paramParser.getNewAreaFieldName();
		// Area computation is switched on only for a non-null, non-empty name.
		if(null != newAreaFieldName && !newAreaFieldName.equals("")){
			requiredArea = true;
		}
		state = State.Initialized;
	}

	public void release() {

	}

	public void setInputContainers(TraversableBuilder<ContainerChannel> builder) {

	}

	public void setInputData(TraversableBuilder<RecordChannel> builder) {
		// Acts only on the first call after init; calls in any other state do nothing.
		if(state == State.Initialized) {
			state = State.Running;
			try {
				Traversable<RecordChannel> iter = builder.build();

				while(iter.hasNext()) {
					RecordChannel recordChannel = iter.next();
					String name = recordChannel.getName();
					RecordIterator recordIter = recordChannel.getRecordIterator();
					// The shared channel carries one serialized RangeTimeFieldResult, so only its
					// first record is read.
					if("mapSharedDataChannel".equals(name)) {
						Record keyedRecord = recordIter.next();
						RangeTimeFieldResult rangeResult = 
							ACSerializationUtils.readObject(
									RangeTimeFieldResult.class, keyedRecord);
						this.regGeoKeySet = rangeResult.getGeoKeySet();
						continue;
					}
					// Every other channel is treated as layout data; if several arrive, the last
					// one's iterator and settings are kept.
					inputIter = recordIter;									
					dataModel = recordChannel.getDataModel();

					com.qualara.ac.acmetadata.VarList varList = VarListHelper.createVarList(dataModel, parameters);
					settings = new SettingParser(varList, parameters, dataModel).parseAndvalidate(SettingParser.DataSetType.LAYOUT_DATA);

					geoKeyIdx = settings.getLayoutGeoKeyIdxList();
					polygonIdx = settings.getLayoutPolygonField();
					geoIdIdx = settings.getLayoutGeoIdField();
					if(geoIdIdx == -1){
						throw new ACException(Messages.INVALID_ID_FIELD);
					}
					regionNameIdx = settings.getLayoutRegionNameIdxList();
					// If the id field is also a geo key, it is already present in the output keys.
					if(geoKeyIdx.contains(geoIdIdx)) geoKeyIncludeID = true;
					if(regionNameIdx != null && regionNameIdx.size() > 0) {
						for(Integer idx : geoKeyIdx) {
							// idx is an Integer, so List.remove(Object) removes by value, dropping
							// region-name fields that are already geo keys so they are not emitted
							// twice.
							if(regionNameIdx.contains(idx)) regionNameIdx.remove(idx);
						}
					}
					areaIdx = settings.getLayoutAreaField();
					if(areaIdx >= 0) hasArea = true;
					centroidIdx = settings.getLayoutCentroidField();
					if(centroidIdx >= 0) hasCentroid = true;

					// The polygon field takes priority; the centroid field supplies the geometry
					// type only when no polygon field exists, and polygonDeep is set only from the
					// polygon field.
					Field field = null;
					if (polygonIdx >= 0) {
						field = dataModel.getFields().getField(polygonIdx);
						polygonDeep = field.getDepth();
					} else if (centroidIdx >= 0) {
						field = dataModel.getFields().getField(centroidIdx);
					}

					BaseFieldContent bfc = null;
					if (field != null) {
						bfc = field.getBaseFieldContent();						
					}
					
					if (bfc == null) {
						throw new ACException(Messages.INVALID_GEO_TYPE, field == null ? "" : field.getName());
					}
					
					GeoElement geoElem = bfc.getGeoElement();
					if (geoElem == null) {
						throw new ACException(Messages.INVALID_GEO_TYPE, field.getName());
					}
					geoType = geoElem.getType();
					
					// An unspecified projection flag leaves the default true, which selects planar
					// area in toKeyedRecord.
					if(geoElem.getIsProjected() != null)
						this.isProjectedData = geoElem.getIsProjected();
					if(geoElem.getWkid() != null)
						this.wkid = geoElem.getWkid();
				}

				progress = (float) 0.1;
			} catch(ACException e) {
				state = State.Failed;
				if(log.isEnabledFor(Level.ERROR)) {
					log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
				}
				// ACException is rethrown unchanged; any other exception is wrapped as
				// UNKNOWN_ERROR. Both paths mark the component Failed.
				throw e;
			} catch(Exception e) {
				state = State.Failed;
				if(log.isEnabledFor(Level.ERROR)) {
					log.error ("Set input data error: " + e);
				}
				throw new ACException(e, ACMessages.UNKNOWN_ERROR);
			}

			progress = 1f;
			state = State.Finished;
		}
	}

	public void cancel() {
		state = State.Canceled;
	}

	public float getProgress() {
		return progress;
	}	

	public Traversable<? extends RecordChannel> getRecordChannels() {
		RecordChannel dataRc = new RecordChannel() {
			public RecordIterator getRecordIterator() {
				return new RecordIterator() {
					public float getProgress() {
						return 0;
					}

					public Record next() {
						return toKeyedRecord(nextRecord);
					}

					// Each call reads ahead through the input, skipping records with null keys or
					// keys outside regGeoKeySet, and throws as soon as an accepted key repeats.
					// Because it consumes input, each true result must be followed by exactly one
					// next.
					public boolean hasNext() {
						nextRecord = null;
						while(inputIter.hasNext()){
							nextRecord = inputIter.next();
							geoKeys = geo.getGeoKeys(nextRecord, geoKeyIdx);
							if(geoKeys == null || !regGeoKeySet.contains(geoKeys))
								continue;
							if(geoKeySet.contains(geoKeys)){
								if(log.isEnabledFor(Level.WARN)) {
									log.warn("Geo key "+geoKeys.toString()+" mapped to multi values");
								}
								throw new ACException(Messages.DUPLICATED_GEO_KEY_IN_LAYOUT_DATA);
							}
							geoKeySet.add(geoKeys);
							if (nextRecord != null) {
								return true;
							} else {
								return false;
							}
						}
						return false;
					}
				};
			}

			public String getName() {
				return "findCentroidOutputRecordChannel";
			}

			// Builds a new model on each call; when area is read rather than computed, the output
			// area column reuses the input area field's name.
			public DataModel getDataModel() {	
				if(!requiredArea && hasArea){
					newAreaFieldName = dataModel.getFields().getField(areaIdx).getName();
				}
				CentroidDataModel dm = new CentroidDataModel(settings, newAreaFieldName, wkid, dataModel, geoIdIdx);
				dm.createCentroidMapModel();
				return dm;
			}
		};		

		return AFUtils.toTraversable(dataRc);
	}

	/**
	 * Area comes from the area field when no computation is requested, or from the geometry, using
	 * area2D for projected data and area otherwise; it stays -1 when neither applies. The centroid
	 * comes from the centroid field when there is one, else from the geometry.
	 */
	private KeyedRecord toKeyedRecord(Record record) {
		double area = -1;
		Point centroid = null;
		Shape polygon = null;
		if(!requiredArea && hasArea){
			// The area field must hold a Double, or the cast fails.
			area = (Double)record.getField(areaIdx).getUnderlyingValue();
		} else if(requiredArea){
			polygon = getPolygon(record);
			if(isProjectedData)
				area = this.geometryAPI.area2D(new Shape[]{polygon});
			else
				area = this.geometryAPI.area(new Shape[]{polygon});
		}
		if(hasCentroid){
			List<Double> polygonPoints = null;
			DataVal centroidVal = record.getField(centroidIdx);
			if (centroidVal.getDataType().equals(DataType.LIST)) {
				polygonPoints = (List<Double>) centroidVal.getUnderlyingValue();		
			}
			// The centroid must be a two-element [x, y] list, e.g. [3.0, 4.0] becomes Point(3.0,
			// 4.0); a three-element list or a non-list value throws INTERNAL_ERROR.
			if (polygonPoints == null || polygonPoints.size() != 2) {
				if (log.isEnabledFor(Level.ERROR)) {
					log.error("Illegal polygon points data. ");
				}
				throw new ACException(ACMessages.INTERNAL_ERROR);
			}
			centroid = new Point(polygonPoints.get(0), polygonPoints.get(1));
		}
		else{
			// Reuses the shape already built for the area so the geometry is parsed at most once
			// per record.
			if(polygon == null) polygon = getPolygon(record);
			centroid = this.geometryAPI.centroid(new Shape[]{polygon});
		}
		DataVal id = null;
		// id stays null when it is already carried in the geo keys.
		if(!this.geoKeyIncludeID){
			id = record.getField(geoIdIdx);
		}	

		List<DataVal> regionNamelist = new ArrayList<DataVal>();
		if(regionNameIdx != null && regionNameIdx.size() > 0){
			for(int i : regionNameIdx){
				regionNamelist.add(record.getField(i));
			}
		}
		CentroIdRecord rec = new CentroIdRecord(geoKeys, regionNamelist, centroid, area, id, requiredArea, hasArea);
		String key = StemdpUtils.genRecordKey(geoKeys);
		return new KeyedRecord(key, rec);
	}

	/**
	 * Converts the list-valued geometry field into a Shape chosen by geoType and polygonDeep. Any
	 * other depth for a type, a non-list value, or a missing polygon field throws.
	 */
	private Shape getPolygon(Record record) {
		if (polygonIdx < 0) {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Invalid POLYGON field");
			}
			throw new ACException(Messages.INVALID_POLYGON_FIELD);
		}

		DataVal polygonPointsVal = record.getField(polygonIdx);
		if (polygonPointsVal.getDataType().equals(DataType.LIST)) {
			ListVal polygon = (ListVal)polygonPointsVal;
			Shape shape = null;
			switch (this.geoType) {
			case POINT:
				// A point needs depth 0: [2.0, 5.0] gives Point(2.0, 5.0).
				if (this.polygonDeep == 0) {
					List<Double> coor = (List<Double>) polygon.getUnderlyingValue();
					Point pt = new Point(coor.get(0), coor.get(1));
					shape = pt;
				} else {
					throw new ACException(Messages.INVALID_GEO_TYPE, dataModel.getFields().getField(polygonIdx).getName());
				}
				break;
			case POLYGON:
			case MULTIPOLYGON:
				PolyShape.Path polygonPath = new PolyShape.Path();
				Polygon pg = new Polygon(new Point[]{});
				// At depth 1 every element is one coordinate pair, e.g. [[0,0],[4,0],[4,3]]
				// becomes a single three-point path.
				if (this.polygonDeep == 1) {
					for(int k = 0; k < polygon.size(); k++) {
						ListVal pgValue = ((ListVal) polygon.getElement(k));
						List<Double> co = (List<Double>) pgValue.getUnderlyingValue();
						polygonPath.addPoint(new Point(co.get(0), co.get(1)));
					}
					pg.addPath(polygonPath);
				} else if (this.polygonDeep == 2) {
					// Each part becomes its own path. For example
					// [[[0,0],[1,0]],[[5,5],[6,5]]] gives two paths of two points each.
					for(int k = 0; k < polygon.size(); k++) {
						ListVal mpgValue = ((ListVal) polygon.getElement(k));
						PolyShape.Path partPath = new PolyShape.Path();
						for(int j = 0; j < mpgValue.size(); j++) {
							ListVal pgValue = ((ListVal) mpgValue.getElement(j));
							List<Double> co = (List<Double>) pgValue.getUnderlyingValue();
							partPath.addPoint(new Point(co.get(0), co.get(1)));
						}
						pg.addPath(partPath);
					}
				} else {
					throw new ACException(Messages.INVALID_GEO_TYPE, dataModel.getFields().getField(polygonIdx).getName());
				}
				shape = pg;
				break;
			case LINESTRING:
			case MULTILINESTRING:
				PolyShape.Path linePath = new PolyShape.Path();
				Polyline ls = new Polyline(new Point[]{});
				// Line strings follow the same depth rules as polygons but build a Polyline, with
				// one path per part at depth 2.
				if (this.polygonDeep == 1) {
					for(int k = 0; k < polygon.size(); k++) {
						ListVal lineStringValue = ((ListVal) polygon.getElement(k));
						List<Double> co = (List<Double>) lineStringValue.getUnderlyingValue();
						linePath.addPoint(new Point(co.get(0), co.get(1)));
					}
					ls.addPath(linePath);
				} else if (this.polygonDeep == 2) {
					for(int k = 0; k < polygon.size(); k++) {
						ListVal mLineStringValue = ((ListVal) polygon.getElement(k));
						PolyShape.Path partLinePath = new PolyShape.Path();
						for(int j = 0; j < mLineStringValue.size(); j++) {
							ListVal lineStringValue = ((ListVal) mLineStringValue.getElement(j));
							List<Double> co = (List<Double>) lineStringValue.getUnderlyingValue();
							partLinePath.addPoint(new Point(co.get(0), co.get(1)));
						}
						ls.addPath(partLinePath);
					}
				} else {
					throw new ACException(Messages.INVALID_GEO_TYPE, dataModel.getFields().getField(polygonIdx).getName());
				}
				shape = ls;
				break;
			// Geometry types other than point, polygon and line string are rejected.
			default:
				throw new ACException(Messages.INVALID_POLYGON_FIELD);
			}
			return shape;
		}
		else {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Illegal polygon points data.");
			}
			throw new ACException(Messages.INVALID_POLYGON_FIELD);
		}
	}
}
