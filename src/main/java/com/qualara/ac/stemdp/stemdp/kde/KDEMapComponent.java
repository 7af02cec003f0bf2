/*
 * Joins each centroid, either a regular grid point or a layout centroid, with every
 * point-occurrence record and produces kernel density values per time step for that centroid. init
 * reads the parameters and picks regular mode or layout mode. setInputData sorts the input
 * channels by name, parses the point data model, the date-time settings and the centroid data
 * model, then fixes a bandwidth and builds the KDE. getRecordChannels exposes one output channel
 * whose iterator pulls centroids lazily; for each centroid it re-reads and time-sorts all point
 * records and emits KDERecords keyed by that centroid's geo keys. The iterator relies on fields
 * filled by setInputData, so init and setInputData must both run before the output is read.
 */
package com.qualara.ac.stemdp.stemdp.kde;

import com.qualara.ac.acbase.ACComponentDescriptor;
import com.qualara.ac.acbase.ACConstants.State;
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
import com.qualara.ac.stemdp.stemdp.base.LengthUnitConverter;
import com.qualara.ac.stemdp.stemdp.base.StemdpUtils;
import com.qualara.ac.stemdp.stemdp.base.WKTParser;
import com.qualara.ac.stemdp.stemdp.i18n.Messages;
import com.qualara.ac.stemdp.stemdp.range.RangeResult;
import com.qualara.ac.stemdp.stemdp.settings.BandWidthUnit;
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
import com.qualara.datamodel.BaseFieldContent;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.GeoElement;
import com.qualara.datamodel.Range;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.geometry.GeometryAPI;
import com.qualara.geometry.Point;
import com.qualara.geometry.impl.EsriGeometryImpl;
import com.qualara.utilities.control.Progressable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class KDEMapComponent implements AnalyticComponent, RecordProducer, Progressable {
	private static final Logger log = Logger.getLogger(KDEMapComponent.class);

	private RecordChannel pointOccChannel;
	private RecordChannel centroidChannel;
	private RecordChannel sharedChannel;
	/**
	 * Moves from Loaded to Initialized in init, then to Running and to Finished or Failed in
	 * setInputData, which does nothing unless the state is Initialized.
	 */
	private State state = State.Loaded;

	/**
	 * In regular mode this holds exactly two coordinate names, X then Y; in layout mode it holds
	 * the layout geo key names, which are matched against centroid field names.
	 */
	private List<String> keyList;
	private List<Integer> geoIdxList; //to get the geoKeys
	private Parameters parameters;
	private StemdpParamParser paramParser;
	private KDE kde;
	private GeometryAPI geometryAPI = new EsriGeometryImpl();
	private RecordIterator centroidIter;

	/**
	 * Set by the output iterator for each centroid and read both by next() and by
	 * genNonEquiJoinRecord, so it always refers to the centroid being emitted.
	 */
	private GeoKeys curGeoKeys = null;
	private String areaFieldName = "";
	private String newXCoordName = "";
	private String newYCoordName = "";
	private String wkidPt = "";	//wkid of point occurrence
	private String wkidLayout = "";	//wkid of layout
	private String geoIdName = "";

	private boolean isCanceled = false;
	private boolean useDefaultBandWidth = false;
	private boolean isProjectedData = true;
	private boolean geoIncludeID = false;
	private boolean hasArea = false;
	private boolean isDone = false;
	private boolean isRegPointData = false;
	private int coorIdx = -1;	//coordinates field idx in pointOcc channel
	private int centroidXIdx = -1; // (X) latitude or x field idx in centroid channel
	private int centroidYIdx = -1; // (Y) longitude or y field idx in centroid channel
	private int areaIdx = -1;
	private int freqWeightIdx = -1;
	private int geoIdIdx = -1;
	/**
	 * Smaller positive extent of the centroid X and Y ranges; it is the base for the default
	 * bandwidth.
	 */
	private double shortestExtend = 0;
	/**
	 * Multiplier taken from the point WKT and applied to distances only when the user gives an
	 * explicit bandwidth.
	 */
	private double projUnitValue = 1.0;

	protected transient DateTimeNormalizerEx dtNormalizer;
	protected DateTimeConvertor inputConvertor;

	@Override
	public ComponentDescriptor getDescriptor() {
		return new ACComponentDescriptor("stemdp", "KDE_mapper", "Mapper component for KDE computation",
				SupportedParameters.getSupportedParameters());
	}

	@Override
	public void init(ComponentContext context, Parameters param) {
		parameters = new MutableParameters(param);
		paramParser = new StemdpParamParser(parameters);

		String layoutChannelName = paramParser.getLayoutDataStreamName();
		// A missing or empty layout stream name selects regular point mode.
		if(layoutChannelName == null || layoutChannelName.equals("")){
			isRegPointData = true;
		}

		if(isRegPointData){
			this.keyList = paramParser.getRegularCoordinatesNameList();
			if(keyList == null || keyList.size() != 2){
				throw new ACException(Messages.INVALID_COORDINATES_FIELD_LIST);
			}
			newXCoordName = keyList.get(0);
			newYCoordName = keyList.get(1);
			areaFieldName = paramParser.getRegularAreaFieldName();
		}
		else{
			// Layout area field falls back from the new area name, to the regular area name, to
			// the layout's own area field.
			areaFieldName = paramParser.getNewAreaFieldName();
			if(areaFieldName == null || areaFieldName.equals("")){
				String fieldName = paramParser.getRegularAreaFieldName();
				if(fieldName == null || fieldName.equals("")){
					fieldName = paramParser.getLayoutAreaFieldName();
				}
				areaFieldName = fieldName;
			}

			List<String> coordinates = paramParser.getNewCoordinatesFieldName();
			if (coordinates != null && coordinates.size() == 2) {
				newXCoordName = coordinates.get(0);
				newYCoordName = coordinates.get(1);
			} else {
				newXCoordName = "centroidOutputDataModelLatitude";
				newYCoordName = "centroidOutputDataModelLongitude";
			}

			this.keyList = paramParser.getLayoutGeoKeyList();
			geoIdName = paramParser.getLayoutGeoIdFieldName();
			// When the geo id is one of the keys it travels inside the geo keys, so geoIdIdx stays
			// -1 and no separate geoId is read for each record.
			if (keyList.contains(geoIdName)) {
				geoIncludeID = true;
			}
		}

		// An empty or null area name leaves hasArea false, and output records then carry an area
		// value of -1.0.
		if (areaFieldName != null && !areaFieldName.equals("")) {
			hasArea = true;
		}

		state = State.Initialized;
	}

	@Override
	public void release() {
	}

	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> inputContainers) {
	}

	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputData) {
		// Guarded by state so setup runs once; a second call finds Finished or Failed and does
		// nothing.
		if (state == State.Initialized) {
			state = State.Running;
			try {
				if (inputData != null) {
					Traversable<RecordChannel> recordChannels = inputData.build();
					while (recordChannels.hasNext()) {
						RecordChannel channel = recordChannels.next();
						String name = channel.getName();
						// Checks run in this order, so a channel that matches both the centroid
						// names and the point stream name is taken as the centroid channel.
						if (name.equals("director.input.2") || name.equals("director.input.1") || paramParser.getRegularDataStreamName().equals(name)) {
							centroidChannel = channel;
						} else if (paramParser.getPointOccDataStreamName().equals(name)) {
							pointOccChannel = channel;
						}
						else if(name.equals("mapSharedDataChannel")){
							sharedChannel = channel;
						}
					}

					// Only checked when inputData is given; with null input no channel is assigned
					// and the setup block below is skipped.
					if (pointOccChannel == null) {
						throw new ACException(Messages.SETTING_NO_POINT_OCC_DATA);
					}
				}

				if (centroidChannel != null && pointOccChannel != null) {
					// The centroid iterator is created once here and shared by the output
					// iterator, so centroids are consumed a single time across all reads of the
					// output.
					centroidIter = centroidChannel.getRecordIterator();

					// parse point occurrences datamodel
					DataModel pointOccDataModel = pointOccChannel.getDataModel();
					VarList varList = VarListHelper.createVarList(pointOccDataModel, parameters);
					SettingParser settingParser = new SettingParser(varList, parameters, pointOccDataModel);
					StemdpSettings settings = settingParser.parseAndvalidate(SettingParser.DataSetType.POINT_OCCURRENCE_DATA);

					// create date time convertor
					int timeField = settings.getPointOccTimeField();
					// A negative time field index means the point data has no time field, so its
					// storage is Unknown.
					VariableStorage storageForDTField;
					if (timeField < 0)
						storageForDTField = VariableStorage.Unknown;
					else
						storageForDTField = varList.getVar(settings.getPointOccTimeField()).getStorage();
					dtNormalizer = new DateTimeNormalizerEx(settings.getInputConvertorSettings(), timeField, storageForDTField,
							settings.getPointOccCycFieldList());
					// The input convertor built here defines the valid time range and the number
					// of time points used by calcTimeIndex.
					settings.createDateTimeConvertors(paramParser.getActualStartTime(), paramParser.getActualEndTime());
					inputConvertor = settings.getInputConvertor();
					freqWeightIdx = settings.getPointOccFrequencyWeightField();

					// Only the first coordinate field is used. coorIdx must be set before
					// parsePointGeo reads it, and parsePointGeo must run before
					// parseCentroidDataModle because it sets wkidPt, which the layout coordinate
					// labels are compared with.
					coorIdx = settings.getPointOccCoorFieldIdxList().get(0);

					//parse point occurrence geoElement
					parsePointGeo();

					// parse regular centroids or layout bundles
					//geoIdxList initialized in parseCentroidDataModle, please keep the calling sequence
					parseCentroidDataModle();

					double bandWidth = paramParser.getPointOccBandWidth();
					BandWidthUnit bandWidthUnit = paramParser.getPointOccBandWidthUnit();
					// A missing unit or a non-positive width switches to the default bandwidth,
					// which also turns off distance unit conversion later.
					if (bandWidthUnit == null || bandWidth <= 0) {
						useDefaultBandWidth = true;
					}

					if (useDefaultBandWidth || (wkidLayout.isEmpty() && wkidPt.isEmpty())) {
						// Example: a shortestExtend of 600 with a 5 percent setting gives 30; with
						// no percent it gives 600 / 30 = 20. A zero extent gives 0 and raises
						// ONLY_ONE_CENTROID.
						double bandWidthPercnet = paramParser.getPointOccBandWidthPercent();
						if (bandWidthPercnet > 0) {
							bandWidth = (shortestExtend * bandWidthPercnet) / 100.0;
						} else {
							bandWidth = shortestExtend / 30.0;
						}

						if (bandWidth <= 0) {
							throw new ACException(Messages.ONLY_ONE_CENTROID);
						}
					}

					kde = new KDE(bandWidth);
				}
			} 
			catch (ACException e) {
				// ACExceptions are rethrown unchanged and anything else is wrapped as
				// UNKNOWN_ERROR; both paths mark the component Failed first.
				state = State.Failed;
				if (log.isEnabledFor(Level.ERROR)) {
					log.error("Error occurred:" + e + "Error message:" + e.getMessage(), e);
				}
				throw e;
			} 
			catch (Exception e) {
				state = State.Failed;
				if (log.isEnabledFor(Level.ERROR)) {
					log.error("Set input data error: " + e);
				}
				throw new ACException(e, ACMessages.UNKNOWN_ERROR);
			}
			// Reached even when no centroid channel was found, in which case kde stays null.
			state = State.Finished;
		}
	}

	/**
	 * Loads every point record into memory and sorts them by ascending normalized time.
	 * Collections.sort is stable, so records with equal times keep their input order.
	 */
	private Iterator<Record> getSortPointIterator(RecordIterator pointIter) {
		List<Record> newRecords = new LinkedList<Record>();
		while (pointIter.hasNext()) {
			newRecords.add(pointIter.next());
		}
		Collections.sort(newRecords, new Comparator<Record>() {

			@Override
			public int compare(Record rec1, Record rec2) {
				// The comparator returns only the sign of the time difference, which avoids the
				// rounding problems of casting a double difference to int.
				if (rec1 == rec2)
					return 0;
				double time1 = dtNormalizer.getNormDateTime(rec1);
				double time2 = dtNormalizer.getNormDateTime(rec2);
				double subVal = time1 - time2;
				if (subVal == 0)
					return 0;
				else
					return subVal > 0 ? 1 : -1;
			}
		});
		return newRecords.iterator();
	}

	private void parsePointGeo() {

		DataModel dataModel = pointOccChannel.getDataModel();
		Field field = dataModel.getFields().getField(coorIdx);
		BaseFieldContent bfc = field.getBaseFieldContent();

		// With no field content or geo element, the defaults stay in place: projected data, empty
		// wkidPt and a unit value of 1.0.
		if (bfc != null) {
			GeoElement pointOccGeoElem = bfc.getGeoElement();
			if (pointOccGeoElem != null) {

				if (pointOccGeoElem.getIsProjected() != null) {
					isProjectedData = pointOccGeoElem.getIsProjected();
				}

				Integer wkid = pointOccGeoElem.getWkid();
				if (wkid != null) {
					wkidPt = wkid.toString();
				}

				String wktString = pointOccGeoElem.getWkt();
				//get projection unit from wkt
				if(wktString != null)
				{
					WKTParser wktParser = new WKTParser(wktString);
					BandWidthUnit bandWidthUnit= paramParser.getPointOccBandWidthUnit();

					// The unit is validated only when a WKT exists: degrees are rejected for
					// projected data, and meter, feet or mile for geographic data.
					if(bandWidthUnit != null)
					{
						if(isProjectedData)
						{
							//throw exception: invalid unit for PCS
							if(bandWidthUnit.equals(BandWidthUnit.DEGREE))
							{
								throw new ACException(Messages.INVALID_UNIT_FOR_PCS);
							}
						}
						else
						{
							//throw exception: invalid unit for GCS
							if(bandWidthUnit.equals(BandWidthUnit.METER) ||
									bandWidthUnit.equals(BandWidthUnit.FEET) ||
									bandWidthUnit.equals(BandWidthUnit.MILE))
							{
								throw new ACException(Messages.INVALID_UNIT_FOR_GCS);
							}
						}
					}
					projUnitValue  = wktParser.getProjectionUnitValue();
				}

			}
		}
	}

	/**
	 * Scans the centroid fields once to record the coordinate, area, geo id and geo key indices,
	 * and takes the X and Y extents from each field's Range, or else from the merged
	 * shared-channel ranges, where entry 1 is the max and entry 0 the min.
	 */
	private void parseCentroidDataModle() {
		DataModel dm = centroidChannel.getDataModel();
		Fields fields = dm.getFields();
		geoIdxList = new LinkedList<>();
		double extend_X = 0.0;
		double extend_Y = 0.0;

		// Read before the loop so the shared channel is traversed only once; it is null when no
		// shared channel exists or it has no records.
		Map<String, ArrayList<DataVal>> mapInputFields = getInputFieldsRange();

		for (int i = 0; i < fields.getNumberOfFields(); i++) {
			String name = fields.getField(i).getName();

			// Checks run in order, so a name equal to a coordinate name is never treated as the
			// area, geo id or key field.
			if (name.equals(newXCoordName)) {
				centroidXIdx = i;
				BaseFieldContent conX = fields.getField(i).getBaseFieldContent();

				if (conX != null) {
					Range r = conX.getRange();
					if (r != null) {
						extend_X = r.getMaxValue().doubleValue() - r.getMinValue().doubleValue();
					} else if (mapInputFields != null) {

						double maxX = (double) mapInputFields.get(newXCoordName).get(1).getUnderlyingValue();
						double minX = (double) mapInputFields.get(newXCoordName).get(0).getUnderlyingValue();
						extend_X = maxX - minX;
					}
				} else if (mapInputFields != null) {
					double maxX = (double) mapInputFields.get(newXCoordName).get(1).getUnderlyingValue();
					double minX = (double) mapInputFields.get(newXCoordName).get(0).getUnderlyingValue();
					extend_X = maxX - minX;
				}

				// In layout mode the coordinate field's display label must equal the point wkid,
				// or the join is rejected; in regular mode the coordinate indices themselves serve
				// as the geo keys.
				if(!isRegPointData)
				{
					wkidLayout = fields.getField(i).getDisplayLabel();
					if (!wkidLayout.equals(wkidPt)) {
						throw new ACException(Messages.SETTING_POINT_OCC_BUNDLE_NOT_IN_PROJECTION);
					}
				}
				else
				{
					geoIdxList.add(centroidXIdx);
				}
			} 
			else if (name.equals(newYCoordName)) {
				centroidYIdx = i;
				BaseFieldContent conY = fields.getField(i).getBaseFieldContent();

				if (conY != null) {
					Range r = conY.getRange();
					if (r != null) {
						extend_Y = r.getMaxValue().doubleValue() - r.getMinValue().doubleValue();
					} else if (mapInputFields != null) {
						double maxY = (double) mapInputFields.get(newYCoordName).get(1).getUnderlyingValue();
						double minY = (double) mapInputFields.get(newYCoordName).get(0).getUnderlyingValue();
						extend_Y = maxY - minY;
					}
				} else if (mapInputFields != null) {
					double maxY = (double) mapInputFields.get(newYCoordName).get(1).getUnderlyingValue();
					double minY = (double) mapInputFields.get(newYCoordName).get(0).getUnderlyingValue();
					extend_Y = maxY - minY;
				}

				if(!isRegPointData)
				{
					wkidLayout = fields.getField(i).getDisplayLabel();
					if (!wkidLayout.equals(wkidPt)) {
						throw new ACException(Messages.SETTING_POINT_OCC_BUNDLE_NOT_IN_PROJECTION);
					}
				}
				else
				{
					geoIdxList.add(centroidYIdx);
				}
			} 
			else if (name.equals(areaFieldName)) {
				areaIdx = i;
			}
			else if(name.equals(geoIdName) && !geoIncludeID && !isRegPointData){
				geoIdIdx = i;
			}
			else if (keyList.contains(name) && !isRegPointData) {
				geoIdxList.add(i);
			}
		}

		// Picks the smaller positive extent, or the only positive one. Example: X 400, Y 250 gives
		// 250; X 0, Y 250 gives 250. Both zero leaves 0, and a negative extent raises
		// INTERNAL_ERROR.
		if (extend_X != 0 || extend_Y != 0) {
			if (extend_X == 0 && extend_Y > 0)
				shortestExtend = extend_Y;
			else if (extend_Y == 0 && extend_X > 0)
				shortestExtend = extend_X;
			else if (extend_X > 0 && extend_Y > 0) {
				if (extend_X < extend_Y)
					shortestExtend = extend_X;
				else
					shortestExtend = extend_Y;
			} else{
				throw new ACException(ACMessages.INTERNAL_ERROR);
			}
		}
	}

	@Override
	public void cancel() {
		isCanceled = true;
	}

	/**
	 * Each getDataModel call builds a fresh KDERecordModel from the centroid model, and the
	 * channel name joins the centroid and point channel names.
	 */
	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		RecordChannel rc = new RecordChannel() {
			@Override
			public DataModel getDataModel() {
				KDERecordModel dataModel = new KDERecordModel(keyList, areaFieldName, geoIdName, centroidChannel.getDataModel(), paramParser, isRegPointData);
				dataModel.createDataModel();
				return dataModel;
			}

			@Override
			public String getName() {
				return centroidChannel.getName() + ":" + pointOccChannel.getName();
			}

			@Override
			public RecordIterator getRecordIterator() {

				// recIts holds the pending output records of the current centroid; a new centroid
				// is read only after they run out.
				return new RecordIterator() {
					Iterator<Record> recIts = null;

					@Override
					public boolean hasNext() {
						if (isCanceled) {
							return false;
						}
						if (recIts != null && recIts.hasNext()) {
							return true;
						}

						// Centroids that yield no geo keys are skipped, and the loop stops at the
						// first centroid with keys, building all of its records at once.
						while (centroidIter.hasNext()) {
							Record centroidRecord = centroidIter.next();
							if (geoIdxList != null) {
								GeoKeys geoKeys = new GeoKeys();
								curGeoKeys = geoKeys.getGeoKeys(centroidRecord, geoIdxList);
							}

							if (curGeoKeys != null) {
								recIts = genNonEquiJoinRecord(centroidRecord);
								break;
							}
						}

						// Exhausted when no centroid remains to produce records.
						isDone = recIts == null || !recIts.hasNext();
						return !isDone;
					}

					@Override
					public Record next() {
						// Assumes hasNext was called first, since that call sets curGeoKeys and
						// recIts.
						String key = StemdpUtils.genRecordKey(curGeoKeys);
						return recIts != null ? new KeyedRecord(key, recIts.next()) : null;
					}

					@Override
					public float getProgress() {
						// Reports 0 while the current centroid still has records and 100
						// otherwise; it does not count centroids.
						return recIts != null && recIts.hasNext() ? 0 : 100;
					}
				};
			}
		};
		return AFUtils.toTraversable(rc);
	}

	/**
	 * Groups consecutive time-sorted points by time index and emits one record per group, with the
	 * frequency-weighted mean kernel sum(k*f)/sum(f). Example: at index 2 a kernel of 0.4 with f=1
	 * and 0.2 with f=3 give (0.4+0.6)/4 = 0.25; the first point at index 3 then emits index 2 with
	 * a kde of 0.25.
	 */
	private Iterator<Record> genNonEquiJoinRecord(Record record) {
		Record pointOccRec = null;
		List<Record> newRecords = new LinkedList<>();
		long validPointOccRecNum = 0;
		double kdeAccumulation = 0.0;
		double kdeVal = 0.0;
		double time = 0;	// placeholder time value, never updated
		boolean isLastPointRec = false;
		boolean isFirstPointRec = true;
		long timeIndex = 0;
		long preTimeIndex = 0;

		double centroidX = (double) record.getField(centroidXIdx).getUnderlyingValue();
		double centroidY = (double) record.getField(centroidYIdx).getUnderlyingValue();

		DataVal geoId = null;
		if(!geoIncludeID && !isRegPointData){
			geoId = record.getField(geoIdIdx);
		}

		double value = -1.0;
		if (hasArea) {
			value = (double) record.getField(areaIdx).getUnderlyingValue();
		}

		KDERecord kdeRec = null;

		Iterator<Record> pointOccIter = getSortPointIterator(this.pointOccChannel.getRecordIterator());

		while (pointOccIter.hasNext()) {
			pointOccRec = pointOccIter.next();

			// get the time index
			timeIndex = calcTimeIndex(pointOccRec);

			// calcTimeIndex returns 0 for an invalid time, so only the 1-based indices
			// 1..numOfPoints are kept.
			if (timeIndex == 0 || timeIndex > this.inputConvertor.getNumOfPoints()) {
				// it's out of time range
				continue;
			}

			// Points with a null coordinate value are skipped instead of failing.
			List<Double> coor = getCoordinates(coorIdx, pointOccRec);
			if (coor == null)
				continue;

			// preTimeIndex starts from the first in-range point that has coordinates, even if its
			// kernel later turns out to be zero.
			if (isFirstPointRec) {
				preTimeIndex = timeIndex;
				isFirstPointRec = false;
			}

			// Planar distance for projected data and geodesic distance for geographic data.
			double dist = 0;
			if (isProjectedData) {
				dist = geometryAPI.distance2D(new Point(centroidX, centroidY), new Point(coor.get(0), coor.get(1)));
			} else {
				dist = geometryAPI.distance(new Point(centroidX, centroidY), new Point(coor.get(0), coor.get(1)));
			}

			//convert distance unit
			if(!useDefaultBandWidth)
			{
				// For an explicit bandwidth, the distance is multiplied by the projection unit
				// value and divided by the user unit's ratio before it is compared through the
				// kernel.
				try {
					//convert user's bandwidthunit to degree or meters
					double ratio = LengthUnitConverter.convertToStdUnit(paramParser.getPointOccBandWidthUnit().toString());
					//convert distance value to degree or meters based on input point occurrence dataset
					dist *= projUnitValue / ratio;
					} catch (Exception e) {
					e.printStackTrace();
				}
			}

			kdeVal = this.kde.computeKernelValue(dist);
			// Points whose kernel value is not positive add nothing and do not affect grouping.
			if (kdeVal <= 0) {
				continue;
			}

			// Marks that at least one point produced a positive kernel value.
			isLastPointRec = true;
			int freqency = 1;
			if (freqWeightIdx >= 0) {
				// The weight is read as a Double and truncated, so 2.7 counts as 2; a weight of
				// zero or less skips the point.
				freqency = ((Double) pointOccRec.getField(freqWeightIdx).getUnderlyingValue()).intValue();
			}

			if (freqency <= 0) {
				continue;
			}
			else if (timeIndex == preTimeIndex) {
				validPointOccRecNum += freqency;
				kdeAccumulation += kdeVal * freqency;
			} else {
				// Nothing is pending yet, for example when the start index came from a zero-kernel
				// point, so a new group starts without emitting an empty record.
				if (kdeAccumulation == 0 && validPointOccRecNum == 0) {
					kdeAccumulation = kdeVal * freqency;
					validPointOccRecNum = freqency;
					preTimeIndex = timeIndex;
					continue;
				}
				double kde = kdeAccumulation / validPointOccRecNum;
				
				Point newPoint = null;
				if (!isRegPointData) {
					//only centroid has geometry
					newPoint = new Point(centroidX, centroidY);
				}
				// The finished group is written at preTimeIndex with a count of 1, then the
				// current point starts the next group.
				kdeRec = new KDERecord(curGeoKeys, newPoint, time, preTimeIndex, kde, 1, value, geoId, hasArea);

				preTimeIndex = timeIndex;
				kdeAccumulation = kdeVal * freqency;
				validPointOccRecNum = freqency;

				newRecords.add(kdeRec);
			}
		}

		// Every centroid gets a final record. If weights accumulated, it carries the last group's
		// index and mean with a count of 1; otherwise index 1, kde 0 and count 0.
		long index = 0;
		double kde = 0.0;
		int num = 0;
		if (isLastPointRec) {
			if (validPointOccRecNum > 0) {
				index = (timeIndex == preTimeIndex) ? timeIndex : preTimeIndex;
				num = 1;
				kde = kdeAccumulation / validPointOccRecNum;
			} else {
				index = 1;
			}
		} else {
			index = 1;
		}

		Point newPoint = null;
		if (!isRegPointData) {
			//only layout centroids carry a geometry
			newPoint = new Point(centroidX, centroidY);
		}
		kdeRec = new KDERecord(curGeoKeys, newPoint, time, index, kde, num, value, geoId, hasArea);
		newRecords.add(kdeRec);

		return newRecords.iterator();
	}

	@Override
	public float getProgress() {
		return 0;
	}

	/**
	 * Returns null for a missing value so the caller skips the point; a list that does not hold
	 * exactly two values raises a type mismatch, and a non-list value raises INTERNAL_ERROR.
	 */
	private List<Double> getCoordinates(int coordinatesIdx, Record pointOccRec) {
		DataVal coordinatesVal = pointOccRec.getField(coordinatesIdx);
		if (coordinatesVal == null || coordinatesVal.getUnderlyingValue() == null)
			return null;

		List<Double> coordinates = (List<Double>) coordinatesVal.getUnderlyingValue();

		if (coordinatesVal.getDataType().equals(DataVal.DataType.LIST)) {
			if (coordinates.size() != 2) {
				if (log.isEnabledFor(Level.ERROR)) {
					log.error("Illegal coordinates data: coordinates list lenght is not 2.");
				}
				throw new ACException(Messages.SETTING_COORDINATE_TYPE_MISMATCH);
			}
			return coordinates;
		} else {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("Illegal coordinates data: coordinates is not list type.");
			}
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
	}

	/**
	 * Converts a record's normalized time to a 1-based index, so mapTime2Index 0 becomes 1, and
	 * keeps 0 for times the convertor rejects.
	 */
	private long calcTimeIndex(Record record) {
		long index = 0;
		double time = dtNormalizer.getNormDateTime(record);
		if (this.inputConvertor.isValid(time)) {
			index = this.inputConvertor.mapTime2Index(time) + 1;
		}
		return index;
	}

	//get input data fields range from shared data channel
	private Map<String, ArrayList<DataVal>> getInputFieldsRange()
	{
		// Merges every RangeResult in the shared channel into the first one read and returns its
		// field map, or null when the channel is absent or empty.
		if(sharedChannel != null)
		{
			RangeResult range = null;
			RecordIterator iter = this.sharedChannel.getRecordIterator();

			//Traverse shared data channel
			while(iter.hasNext())
			{
				Record keyedRecord = iter.next();
				if(range == null)
				{
					range = ACSerializationUtils.readObject(RangeResult.class, keyedRecord);
				}
				else
				{
					RangeResult mapResult = ACSerializationUtils.readObject(RangeResult.class, keyedRecord);
					range.merge(mapResult);
				}
			}
			return range != null ? range.getInputFieldsMap() : null;
		}
		return null;
	}
}
