/*
 * Produces point counts per region and per time step by joining each layout region against point
 * occurrence records. setInputData must follow init: it picks the layout, point and shared
 * channels by name, resolves field indices and geometry settings from both data models, and builds
 * the date-time normalizer and input convertor. getRecordChannels then exposes one channel whose
 * iterator walks layout records lazily and keeps only those whose geo keys appear in the shared
 * key set. For each kept record it emits the CountRecords built by genNonEquiJoinRecord. Mutable
 * fields such as geoKeys, regionNamelist and polygonVal carry the current layout record's state
 * between hasNext, next and the join helpers.
 */
package com.qualara.ac.stemdp.stemdp.count;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acbase.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertor;
import com.qualara.ac.stemdp.stemdp.base.DateTimeNormalizerEx;
import com.qualara.ac.stemdp.stemdp.base.GeoKeys;
import com.qualara.ac.stemdp.stemdp.base.StemdpUtils;
import com.qualara.ac.stemdp.stemdp.base.WKTParser;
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
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.GeoElement;
import com.qualara.datamodel.GeometryType;
import com.qualara.datarecord.DataVal;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Cancellation is cooperative: cancel only sets isCanceled, which the output iterator checks at
 * each hasNext, after which it reports no more records.
 */
public class CountMapComponent implements AnalyticComponent, RecordProducer, Progressable {

	private static final Logger log = Logger.getLogger(CountMapComponent.class);

	/**
	 * init moves this from Loaded to Initialized, and setInputData moves it to Running and then to
	 * Finished or Failed; setInputData does nothing unless the state is Initialized, so a second
	 * call is ignored.
	 */
	private ACConstants.State state = ACConstants.State.Loaded;

	private Parameters parameters;

	private RecordChannel pointOccChannel;
	private RecordChannel layoutChannel;
	/**
	 * Geo keys of the layout record whose batch is being emitted; hasNext replaces it while
	 * scanning and next turns it into the record key, so it must stay in step with recIts.
	 */
	private GeoKeys geoKeys = new GeoKeys();

	private DataModel layoutDataModel;

	private List<String> layoutGeoList;
	private List<String> regionNameList;
	private List<Integer> coorFieldList;
	private List<Integer> layoutGeoIdx = null;

	private GeometryAPI geometryAPI = new EsriGeometryImpl();

	private StemdpParamParser paramParser;

	private boolean isDone = false;
	private boolean geoKeyIncludeID = false;
	/**
	 * Defaults to true and changes only when the layout geometry has both a wkid and a non-empty
	 * WKT; it chooses area2D over area when no area field is used.
	 */
	private boolean isProjectedData = true;
	private boolean isCanceled = false;
	private boolean hasCentroid = false;
	
	/**
	 * True only when no new area field name is given but a layout area field name is; the area is
	 * then read from the layout record instead of computed.
	 */
	private boolean hasRegionSize = false;
	
	private Integer wkid = null;

	private int areaIdx;
	private int centroidIdx = -1;
	private int polygonFieldIdx = -1;
	private int freqWeightIdx = -1;

	private int geoIdIdx = -1;
	
	/**
	 * Nesting depth of the polygon field: 0 for a single point, 1 for one list of coordinate
	 * pairs, 2 for a list of such lists; getPolygon rejects any other value.
	 */
	private int polygonDeep = -1;
	
	private GeometryType geoType;
	/**
	 * Shape of the layout record being joined; getPolygon's result is stored here before
	 * parseCentroid, which falls back to this shape's centroid.
	 */
	private Shape polygonVal = null;
	
	protected DateTimeNormalizerEx dtNormalizer;
	protected DateTimeConvertor inputConvertor;
	
	private RecordIterator layoutIter;
	/**
	 * Geo keys read from the shared channel; only layout records whose keys are in this set
	 * produce output.
	 */
	private Set<GeoKeys> regGeoKeySet;
	private List<Integer> regionNameIdx = new LinkedList<Integer>();
	/**
	 * Region name values of the current layout record, rebuilt for each matching record and passed
	 * into every CountRecord that record yields.
	 */
	private List<DataVal> regionNamelist = new ArrayList<DataVal>();

	@Override
	public void cancel() {
		isCanceled = true;
	}

	@Override
	public float getProgress() {
		return 0;
	}

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("stemdp", "count_mapper",
				"Mapper component for COUNT computation", SupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(final ComponentContext context, final Parameters param) {
		this.parameters = new MutableParameters(param);
		this.paramParser = new StemdpParamParser(parameters);
		String newAreaName = this.paramParser.getNewAreaFieldName();
		// A non-empty new area field name wins: the area is then computed from geometry even if a
		// layout area field is also named.
		if(newAreaName != null && !newAreaName.equals("")){
			this.hasRegionSize = false;
		}else{
			newAreaName = this.paramParser.getLayoutAreaFieldName();
			if(newAreaName != null && !newAreaName.equals("")){
				this.hasRegionSize = true;
			}
		}
		String centroidFiledName = this.paramParser.getLayoutCentroidFieldName();
		if(centroidFiledName == null || centroidFiledName.equals("")){
			// setInputData later sets hasCentroid to true when the settings resolve a centroid
			// field index, whatever the name check decided here.
			this.hasCentroid = false;
		}
		this.state = ACConstants.State.Initialized;
	}

	@Override
	public void release() {
	}

	@Override
	public void setInputContainers(final TraversableBuilder<ContainerChannel> containers) {
	}

	@Override
	public void setInputData(final TraversableBuilder<RecordChannel> inputData) {
		if (this.state == ACConstants.State.Initialized) {
			this.state = ACConstants.State.Running;
			try {
				if (inputData != null) {
					Traversable<RecordChannel> recordChannels = inputData.build();
					while (recordChannels.hasNext()) {
						RecordChannel channel = recordChannels.next();
						String name = channel.getName();
						// Channels are matched by name against the configured stream names; a
						// channel matching neither these nor the shared channel name is ignored.
						if (paramParser.getLayoutDataStreamName().equals(name)) {
							layoutChannel = channel;
						} else if (paramParser.getPointOccDataStreamName().equals(name)) {
							pointOccChannel = channel;
						}else if("mapSharedDataChannel".equals(name)){
                            RecordIterator recordIter = channel.getRecordIterator();
                            // Only the first record of the shared channel is read; it holds the
                            // serialized RangeTimeFieldResult whose geo key set filters the layout
                            // records.
                            Record keyedRecord = recordIter.next();
                            RangeTimeFieldResult rangeResult = ACSerializationUtils.readObject(RangeTimeFieldResult.class, keyedRecord);
                            regGeoKeySet = rangeResult.getGeoKeySet();
						}
					}

					if (layoutChannel == null) {
						throw new ACException(Messages.SETTING_NO_SPATIAL_DATA);
					}
					if (pointOccChannel == null) {
						throw new ACException(Messages.SETTING_NO_POINT_OCC_DATA);
					}
				}

				// With null inputData both channels stay null, the setup is skipped and the state
				// still ends as Finished.
				if (layoutChannel != null && pointOccChannel != null) {
					layoutIter = layoutChannel.getRecordIterator();
					layoutDataModel = layoutChannel.getDataModel();
					VarList varList = VarListHelper.createVarList(layoutDataModel, parameters);
					SettingParser settingParser = new SettingParser(varList, parameters, layoutDataModel);
					StemdpSettings settings = settingParser.parseAndvalidate(SettingParser.DataSetType.LAYOUT_DATA);
					
					layoutGeoList = settings.getLayoutGeoKeyList();
					regionNameList = settings.getLayoutRegionNameList();
					/**drop region name fields that are already geo keys*/
					if(regionNameList != null && regionNameList.size() > 0){
						// Removal is by String value, so each geo key name is dropped from
						// regionNameList if present; the region name index list is pruned the same
						// way below.
						for(String key : layoutGeoList){
							if(regionNameList.contains(key)){
								regionNameList.remove(key);
							}
						}
					}
					layoutGeoIdx = settings.getLayoutGeoKeyIdxList();
					regionNameIdx = settings.getLayoutRegionNameIdxList();
					if(regionNameIdx != null && regionNameIdx.size() > 0){
						Iterator it = layoutGeoIdx.iterator();
						while(it.hasNext()){
							// ob is declared Object, so remove binds to remove(Object) and the index
							// is removed from regionNameIdx by value and not by position.
							Object ob = it.next();
							if(regionNameIdx.contains(ob)){
								regionNameIdx.remove(ob);
							}
						}
					}
					polygonFieldIdx = settings.getLayoutPolygonField();
					areaIdx = settings.getLayoutAreaField();
					geoIdIdx = settings.getLayoutGeoIdField();

					// -1 means the settings found no geo ID field; the join reads the id from it
					// unless it is one of the geo keys.
					if(geoIdIdx == -1){
						throw new ACException(Messages.INVALID_ID_FIELD);
					}
					// When the ID field is itself a geo key, its value already travels in geoKeys,
					// so genNonEquiJoinRecord passes a null id.
					if(layoutGeoIdx.contains(geoIdIdx)){
						geoKeyIncludeID = true;
					}
					
					centroidIdx = settings.getLayoutCentroidField();
					if(centroidIdx >= 0){
						this.hasCentroid = true;
					}
					
					// parseLayoutGeo must run before parsePointGeo, because the point check
					// compares against the wkid it stores.
					Field field = layoutDataModel.getFields().getField(polygonFieldIdx);
					parseLayoutGeo(field);
					
					DataModel pointDataModel = pointOccChannel.getDataModel();
					
					varList = VarListHelper.createVarList(pointDataModel, parameters);
					settingParser = new SettingParser(varList, parameters, pointDataModel);
					settings = settingParser.parseAndvalidate(SettingParser.DataSetType.POINT_OCCURRENCE_DATA);

					coorFieldList = settings.getPointOccCoorFieldIdxList();
					// Only the first coordinate field index is used; a negative value means no
					// coordinate field was resolved.
					if (coorFieldList.get(0) < 0) {
						throw new ACException(Messages.INVALID_COORDINATE_FIELD);
					}
					
					parsePointGeo(field, pointDataModel);
					
					freqWeightIdx =  settings.getPointOccFrequencyWeightField();
					
					int timeField = settings.getPointOccTimeField();
                    VariableStorage storageForDTField;
                    // Without a time field, the normalizer is given Unknown storage.
                    if (timeField < 0) {
                        storageForDTField = VariableStorage.Unknown;
                    } else {
                        storageForDTField = varList.getVar(settings.getPointOccTimeField()).getStorage();
                    }
                    dtNormalizer = new DateTimeNormalizerEx(
                    		settings.getInputConvertorSettings(), timeField, storageForDTField, settings.getPointOccCycFieldList());
                    // The convertors depend on the actual start and end times; inputConvertor then
                    // maps normalized times to the indices used by calcTimeIndex.
                    settings.createDateTimeConvertors(paramParser.getActualStartTime(), paramParser.getActualEndTime());
                    inputConvertor = settings.getInputConvertor();
					
				}
			} catch (ACException e) {
				this.state = ACConstants.State.Failed;
				if (log.isEnabledFor(Level.ERROR)) {
					log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
				}
				throw e;
			} catch (Exception e) {
				state = ACConstants.State.Failed;
				if (log.isEnabledFor(Level.ERROR)) {
					log.error("Set input data error: " + e);
				}
				throw new ACException(e, ACMessages.UNKNOWN_ERROR);
			}
			this.state = ACConstants.State.Finished;
		}
	}
	
	/**
	 * Drains the whole point iterator into memory and sorts it in ascending order of normalized
	 * date-time, so the join sees time steps in order. Collections.sort is stable, so records with
	 * equal times keep their input order.
	 */
	private Iterator<Record> getSortPointIterator(final RecordIterator pointIter){
		final List<Record> newRecords = new LinkedList<Record>();
		while(pointIter.hasNext()){
			 newRecords.add(pointIter.next());
		}
		Collections.sort(newRecords, new Comparator<Record>(){
			@Override
			public int compare(final Record rec1, final Record rec2){
				if (rec1 == rec2) {
					return 0;  
				}
				double time1 = dtNormalizer.getNormDateTime(rec1);
				double time2 = dtNormalizer.getNormDateTime(rec2);
				// The difference is reduced to its sign rather than cast to int, which would
				// truncate gaps of under one unit to zero.
				double subVal = time1 - time2;
				if(subVal == 0.0){
					return 0;
				}
				return subVal > 0.0?1:-1;
			}
		});
		return newRecords.iterator();
	}

	/**
	 * Reads the depth, geometry type and wkid from the polygon field's geo metadata; a null field,
	 * missing base content or missing geo element each fail with an ACException.
	 */
	private void parseLayoutGeo(final Field field){
		if(field != null){
			polygonDeep = field.getDepth();
			if(field.getBaseFieldContent() != null){
				GeoElement geoElem = field.getBaseFieldContent().getGeoElement();
				if(geoElem != null){
					this.geoType = geoElem.getType();
					this.wkid = geoElem.getWkid();
					
					String wktString = geoElem.getWkt();
					if (this.wkid != null && wktString != null && !wktString.equals("")) {
						WKTParser wktParser = new WKTParser(wktString);
						this.isProjectedData = wktParser.isProjectedData();
					}
				}else{
					throw new ACException(Messages.INVALID_GEO_TYPE, field.getName());
				}
			}else{
				throw new ACException(Messages.INVALID_GEO_TYPE, field.getName());
			}
		}else{
			throw new ACException(Messages.INVALID_POLYGON_FIELD);
		}
	}
	
	/**
	 * Checks the point coordinate field against the layout projection. Only when the point side
	 * has both a wkid and a non-empty WKT must its wkid equal the layout wkid, so a point field
	 * without projection data passes. A null layout wkid with a point wkid present also fails.
	 */
	private void parsePointGeo(final Field field, final DataModel pointDataModel){
		Field ptField = pointDataModel.getFields().getField(coorFieldList.get(0));
		if(ptField != null){
			if(ptField.getBaseFieldContent() != null){
				GeoElement geoElem = ptField.getBaseFieldContent().getGeoElement();
				if(geoElem != null){
					Integer wkidPt = geoElem.getWkid();
					String wktPt = geoElem.getWkt();
					if(wkidPt != null && wktPt != null && !wktPt.equals("")){
						if(!wkidPt.equals(wkid)){
							throw new ACException(Messages.SETTING_POINT_OCC_BUNDLE_NOT_IN_PROJECTION);
						}else{
							/**if wkid is same then do nothing*/
						}
					}
				}
			}
		}else{
			throw new ACException(Messages.INVALID_COORDINATE_FIELD);
		}
	}
	
	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {

		// All channels returned by repeated calls share layoutIter, which is advanced and never
		// reset, so the layout records are read once in total.
		RecordChannel rc = new RecordChannel() {
			@Override
			public DataModel getDataModel() {
				CountRecordModel outputDataModel = new CountRecordModel(layoutGeoList, 
						regionNameList,layoutDataModel, geoIdIdx, paramParser);
				return outputDataModel;
			}

			@Override
			public String getName() {
				// The name is the layout and point channel names joined by a colon, for example
				// "regions:points".
				return layoutChannel.getName() + ":" + pointOccChannel.getName();
			}

			@Override
			public RecordIterator getRecordIterator() {
				return new RecordIterator() {
					Iterator<Record> recIts = null;

					@Override
					public boolean hasNext() {
						if (isCanceled) {
							return false;
						}
						// While the current layout record's batch has records left, no new layout
						// record is read.
						if (recIts != null && recIts.hasNext()) {
							return true;
						} else {
							Record layoutRecord = null;
							boolean validRecord = false;
							// Skips layout records whose geo keys are null or not in regGeoKeySet;
							// the loop stops at the first match and leaves the rest of layoutIter
							// for later calls.
							while (layoutIter.hasNext()) {
								validRecord = false;
								layoutRecord = layoutIter.next();
				            	geoKeys = geoKeys.getGeoKeys(layoutRecord, layoutGeoIdx);

								if(geoKeys != null){
									if(regGeoKeySet.contains(geoKeys)){
										regionNamelist = new ArrayList<DataVal>();
										if(regionNameIdx != null && regionNameIdx.size() > 0){
											for(int i : regionNameIdx){
												regionNamelist.add(layoutRecord.getField(i));
											}
										}
										validRecord = true;
										break;
									}
								}
							}
							// If no match was found, the old exhausted recIts stays, so isDone
							// becomes true and iteration ends.
							if(layoutRecord != null && validRecord){
								recIts = genNonEquiJoinRecord(layoutRecord);
							}
							isDone = recIts == null || !recIts.hasNext();

						}
						return !isDone;
					}

					@Override
					public Record next() {
						// The key comes from the geoKeys of the layout record whose batch is being
						// emitted; the method returns null if no batch was ever built.
						String key = StemdpUtils.genRecordKey(geoKeys);
						return recIts != null ? new KeyedRecord(key, recIts.next()) : null;
					}

					@Override
					public float getProgress() {
						// Reports 0 while the current batch has records and 100 otherwise; it does
						// not track progress across layout records.
						return recIts != null && recIts.hasNext() ? 0 : 100f;
					}
				};
			}
		};
		return AFUtils.toTraversable(rc);
	}

	/**
	 * Joins one layout region with the point occurrences. It re-reads the point channel, sorts it
	 * by time, and keeps points inside the region whose time index lies in 1..getNumOfPoints. It
	 * then sums them per time index; each run of equal indices becomes one CountRecord when the
	 * index changes, and the pending run is emitted at the end.
	 */
	private Iterator<Record> genNonEquiJoinRecord(final Record layoutRec) {
		List<Double> coor;
		int coordinatesIdx = coorFieldList.get(0);
		int withinPointNum = 0;
		boolean isLastPointRec = false;
		boolean isFirstPointRec = true;
		long timeIndex = 0;
		long preTimeIndex = 0;
		List<Record> newRecords = new LinkedList<Record>();
		DataVal id = null;
		if(!geoKeyIncludeID){
			id = layoutRec.getField(geoIdIdx);
		}
		// polygonVal must be set here before parseCentroid, which uses it when there is no
		// centroid field.
		polygonVal = getPolygon(layoutRec);
		double areaVal = -1.0;
		if(hasRegionSize){
			// hasRegionSize comes from a configured name, but the field index may still be
			// unresolved; that case fails with METADATA_VAR_IS_MISSING.
			if( areaIdx < 0 ){
				throw new ACException(ACMessages.METADATA_VAR_IS_MISSING, new Object[]{paramParser.getLayoutAreaFieldName()});
			}
			// The area value is parsed from its string form, so a non-numeric value throws
			// NumberFormatException.
			areaVal = Double.parseDouble(layoutRec.getField(areaIdx).toString());
		}else if(isProjectedData){
			areaVal = geometryAPI.area2D(polygonVal);
		} else {
			areaVal = geometryAPI.area(polygonVal);
		}

		Point centroid = parseCentroid(layoutRec);
		
		double xCoordinate = centroid.getX();
		double yCoordinate = centroid.getY();
		CountRecord countRec = null;
		// Each layout record calls getRecordIterator again and sorts what it returns.
		RecordIterator pt = pointOccChannel.getRecordIterator();
		Iterator<Record> pointOccIter = getSortPointIterator(pt);
		while (pointOccIter.hasNext()) {
			Record pointOccRec = pointOccIter.next();
			
			coor = getCoordinates(coordinatesIdx, pointOccRec);

			if (coor == null) {
				continue;
			}
			
			/**get time index*/
			timeIndex = calcTimeIndex(pointOccRec);

			// calcTimeIndex returns 0 for times the convertor rejects; indices beyond
			// getNumOfPoints lie outside the output range and are dropped too.
			if (timeIndex == 0 || (timeIndex > inputConvertor.getNumOfPoints())) {
				continue;
			}
			if (geometryAPI.contain(polygonVal, new Point(coor.get(0), coor.get(1)))) {
				// Set as soon as any point falls in the region, even if its weight is later
				// ignored.
				isLastPointRec = true;
				if(isFirstPointRec){
					preTimeIndex = timeIndex;
					isFirstPointRec = false;
				}
				if(timeIndex == preTimeIndex){
					if(freqWeightIdx >= 0){ 
						// The weight is read as a Double and truncated by intValue; for example
						// 2.7 counts as 2 and -0.5 as 0, so only weights of -1.0 or lower are
						// skipped as negative.
						double count = ((Double)pointOccRec.getField(freqWeightIdx).getUnderlyingValue()).intValue();
						if(count < 0){ // if the count is less than 0, then that count point is ignored
							continue;
						}
						withinPointNum = withinPointNum + (int) count;
					}else{
						withinPointNum = withinPointNum + 1;
					}
				}else{
					// The index changed, so the finished run is emitted for preTimeIndex and a new
					// run starts. Example with no weight field and inside points at indices 2, 2,
					// 3: the run at 2 reaches 2, the point at 3 emits (2, 2) and starts a run of 1
					// at 3, and the end of the method emits (3, 1).
					countRec = new CountRecord(geoKeys, regionNamelist, preTimeIndex, withinPointNum, areaVal, xCoordinate, yCoordinate, id);
					newRecords.add(countRec);
					if(freqWeightIdx >= 0){
						double count = ((Double)pointOccRec.getField(freqWeightIdx).getUnderlyingValue()).intValue();
						if(count < 0){ // if the count is less than 0, then that count point is ignored
							// A negative weight on the first point of a new run still moves
							// preTimeIndex, so the new run starts at 0 and later points at this
							// index add to it.
							withinPointNum = 0;
							preTimeIndex = timeIndex;
							continue;
						}
						withinPointNum = (int) count;
					}else{
						withinPointNum = 1;
					}
					 preTimeIndex = timeIndex;
				}
			}
		}
		long index = 0;
		int count = 0;
		// If no point was inside, or the last run ended with a count of 0, a record with index 1
		// and count 0 is added, so each joined region yields at least one CountRecord.
		if (isLastPointRec) {
			if(withinPointNum > 0){
				index = timeIndex == preTimeIndex ? timeIndex : preTimeIndex;
				count = withinPointNum;
			}
			else{
				index = 1;
			}
		} else {
			index = 1;
		}
		countRec = new CountRecord(geoKeys, regionNamelist, index, count, areaVal, xCoordinate, yCoordinate, id);
		newRecords.add(countRec);
		return newRecords.iterator();
	}
	/**Reads the centroid from the centroid field when one is set, otherwise computes it from the current polygon*/
	private Point parseCentroid(final Record record){
		Point centroid = null;
		// The centroid field must hold a list of exactly two numbers; anything else is logged and
		// fails as INTERNAL_ERROR.
		if(hasCentroid){
			List<Double> polygonPoints = null;
			DataVal centroidVal = record.getField(centroidIdx);
			if (centroidVal.getDataType().equals(DataVal.DataType.LIST)) {
				polygonPoints = (List<Double>) centroidVal.getUnderlyingValue();
			}
			if (polygonPoints == null || polygonPoints.size() != 2) {
				if (log.isEnabledFor(Level.ERROR)) {
					log.error("Illegal polygon points data: " + polygonPoints);
				}
				throw new ACException(ACMessages.INTERNAL_ERROR);
			}
			centroid = new Point(polygonPoints.get(0), polygonPoints.get(1));
		}else{
			// Uses polygonVal, so this relies on getPolygon having been called first for the same
			// record, as genNonEquiJoinRecord does.
			centroid = geometryAPI.centroid(polygonVal);
		}
		return centroid;
	}
	
	/**Builds the layout shape from the polygon field of the record*/
	private Shape getPolygon(final Record record){
		// A negative polygon field index cannot be read from the record, so it fails early with
		// INVALID_POLYGON_FIELD.
		if(polygonFieldIdx < 0){
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Invalid POLYGON field");
			}
			throw new ACException(Messages.INVALID_POLYGON_FIELD);
		}
		DataVal polygonPointsVal = record.getField(polygonFieldIdx);
		if (polygonPointsVal.getDataType().equals(DataVal.DataType.LIST)) {
			ListVal polygonFieldValue = (ListVal) polygonPointsVal;
			Shape shape = null;
			List<Double> coor;
			// For depth 2 each part gets its own path.
			switch(geoType){
			case POINT:
				// A point layout must have depth 0 and a value of the form [x, y]; any extra
				// elements are ignored.
				if(polygonDeep ==0){
					coor = (List<Double>) polygonFieldValue.getUnderlyingValue();
					Point pt = new Point(coor.get(0), coor.get(1));
					shape = pt;
				}else{
					throw new ACException(Messages.INVALID_GEO_TYPE, layoutDataModel.getFields().getField(polygonFieldIdx).getName());
				}
				break;
			case MULTILINESTRING:
			case LINESTRING:
				PolyShape.Path linePath = new PolyShape.Path();
				Polyline ls = new Polyline(new Point[0]);
				ListVal lineStringValue;
				if(polygonDeep ==1){
					// At depth 1, each element is one [x, y] pair, added in order to a single
					// path.
					for (int k = 0; k < polygonFieldValue.size(); k++) {
						lineStringValue = (ListVal) polygonFieldValue.getElement(k);
						coor = (List<Double>) lineStringValue.getUnderlyingValue();
						linePath.addPoint(new Point(coor.get(0), coor.get(1)));
					}
				} else if(polygonDeep ==2){
					ListVal mLineStringValue;
					for (int k = 0; k < polygonFieldValue.size(); k++) {
						// The finished path is added only when the next part starts, and the last
						// one after the loop; for example, [[[0,0],[1,0]],[[5,5],[6,5]]] gives two
						// paths of two points each.
						if(k > 0){
							ls.addPath(linePath);
							linePath = new PolyShape.Path();
						}
						mLineStringValue = (ListVal) polygonFieldValue.getElement(k);
						for(int j=0; j<mLineStringValue.size(); j++){
							lineStringValue = (ListVal)mLineStringValue.getElement(j);
							coor = (List<Double>) lineStringValue.getUnderlyingValue();
							linePath.addPoint(new Point(coor.get(0), coor.get(1)));
						}
					}
				}else{
					throw new ACException(Messages.INVALID_GEO_TYPE, layoutDataModel.getFields().getField(polygonFieldIdx).getName());
				}
				ls.addPath(linePath);
				shape = ls;
				break;
			case MULTIPOLYGON:
			case POLYGON:
				PolyShape.Path polygonPath = new PolyShape.Path();
				Polygon pg = new Polygon(new Point[0]);
				ListVal pgValue;
				// Uses the same layout as the line case: depth 1 builds one ring and depth 2 one
				// ring per part, so a MULTIPOLYGON with depth 1 yields a single ring.
				if(polygonDeep ==1){
					for (int k = 0; k < polygonFieldValue.size(); k++) {
						pgValue = (ListVal) polygonFieldValue.getElement(k);
						coor = (List<Double>) pgValue.getUnderlyingValue();
						polygonPath.addPoint(new Point(coor.get(0), coor.get(1)));
					}
				} else if(polygonDeep ==2){
					ListVal mpgValue;
					for (int k = 0; k < polygonFieldValue.size(); k++) {
						if(k > 0){
							pg.addPath(polygonPath);
							polygonPath = new PolyShape.Path();
						}
						mpgValue = (ListVal) polygonFieldValue.getElement(k);
						for(int j=0; j<mpgValue.size(); j++){
							pgValue = (ListVal)mpgValue.getElement(j);
							coor = (List<Double>) pgValue.getUnderlyingValue();
							polygonPath.addPoint(new Point(coor.get(0), coor.get(1)));
						}
					}
				}else{
					throw new ACException(Messages.INVALID_GEO_TYPE, layoutDataModel.getFields().getField(polygonFieldIdx).getName());
				}
				pg.addPath(polygonPath);
				shape = pg;
				break;
			// Geometry types other than point, line and polygon kinds fail as
			// INVALID_POLYGON_FIELD.
			default:
				throw new ACException(Messages.INVALID_POLYGON_FIELD);
			}
			return shape;
		} else {
			// A non-list polygon value fails; the log message includes the current geoKeys, which
			// identify the layout record being joined.
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Illegal polygon points data: " + polygonFieldIdx + ", geoKeys: " + geoKeys.toString());
			}
			throw new ACException(Messages.INVALID_POLYGON_FIELD);

		}		
	}
	
	@SuppressWarnings("unchecked")
	private List<Double> getCoordinates(final int coordinatesIdx, final Record pointOccRec) {
		List<Double> coordinates;
		DataVal coordinatesVal = pointOccRec.getField(coordinatesIdx);

		if(coordinatesVal != null && coordinatesVal.getUnderlyingValue() != null){

			coordinates = (List<Double>) coordinatesVal.getUnderlyingValue();
			if (!coordinatesVal.getDataType().equals(DataVal.DataType.LIST)) {
				if (log.isEnabledFor(Level.ERROR)) {
					log.error("Illegal coordinates data: coordinates is not list type.");
				}
				throw new ACException(ACMessages.INTERNAL_ERROR);
			}
			if (coordinates.size() != 2) {
				if (log.isEnabledFor(Level.ERROR)) {
					log.error("Illegal coordinates data: coordinates list lenght is not 2.");
				}
				throw new ACException(Messages.SETTING_COORDINATE_TYPE_MISMATCH);
			}
		}else{
			return null;
		}

		return coordinates;
	}

	/**
	 * Maps a record's normalized time to a 1-based time-step index, where 0 means the convertor
	 * rejected the time. For example, mapTime2Index giving 4.0 yields 5, and because the cast
	 * truncates, 4.9 also yields 5.
	 */
	private long calcTimeIndex(final Record record) {

		double time = dtNormalizer.getNormDateTime(record);
		long index = 0;

		if (inputConvertor.isValid(time)) {
			index = (long) inputConvertor.mapTime2Index(time) + 1;

		}
		return index;
	}

}
