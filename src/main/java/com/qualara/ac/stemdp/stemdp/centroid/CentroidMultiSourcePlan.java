/*
 * Describes a data-parallel job for centroids. Each map task runs the "centroid_mapper" component
 * and each reduce task runs "centroid_reducer", both inside a stream named from the layout-data
 * parameter. The shared RangeTimeFieldResult is serialized and sent to the mapper as
 * "mapSharedDataChannel", the channel CentroidMapComponent reads its allowed key set from. The
 * number of reducers is bounded by both the number of geo keys and the reduce capacity set through
 * setProperties.
 */
package com.qualara.ac.stemdp.stemdp.centroid;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.stemdp.stemdp.rangetimefield.RangeTimeFieldResult;
import com.qualara.ac.stemdp.stemdp.settings.StemdpParamParser;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.IterationDataPointer;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.utilities.functional.Tuple2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CentroidMultiSourcePlan 
	implements DataParallelPlan, 
	JobDimension, JobAware, IterationDataPointer, MapperSharedData {

	protected java.util.Properties properties;
	protected int maxMapCapacity = 1; 
	protected int maxReduceCapacity = 1; 
	private long totalBlocks = 1L;
	protected Parameters parameters;
	protected IterationDataPointer.Source[] sources;
	private StemdpParamParser parser;
	protected ACSerializable mapSharedData = null;
	/**
	 * At least 1, raised in the constructor to the number of geo keys in the shared data.
	 */
	private int geoSize = 1;

	public CentroidMultiSourcePlan(Parameters parameters,
			IterationDataPointer.Source[] sources, ACSerializable sharedData) {
		this.parameters = parameters;
		this.sources = sources;
		this.mapSharedData = sharedData;
		if(mapSharedData != null) {
			// Non-null shared data must be a RangeTimeFieldResult, or this cast fails.
			RangeTimeFieldResult rangeResult = (RangeTimeFieldResult)mapSharedData;
			int size = rangeResult.getGeoKeySet().size();
			if(size > geoSize) geoSize = size;
		}
		parser = new StemdpParamParser(parameters);
	}

	public ExecutionStream getMapStream() {
		final String streamName = parser.getLayoutDataStreamName();
		// A single component with id "0" whose output is connected to "application".
		ExecutionStream stream = new ExecutionStream(streamName, new Components(new StreamComponent[]{
				new StreamComponent() {
					{
						this.id = "0";
						this.componentId = "centroid_mapper";
						this.moduleId = "stemdp";
						this.parameters = CentroidMultiSourcePlan.this.parameters;
					}} }), new DataConnections().connect("0", "application"), null);

		return stream;
	}

	public ExecutionStream getReduceStream() {
		//reducer
		String streamName = parser.getLayoutDataStreamName();
		ExecutionStream stream = new ExecutionStream(streamName, new Components(new StreamComponent[]{
				new StreamComponent() {
					{
						this.id = "0";
						this.componentId = "centroid_reducer";
						this.moduleId = "stemdp";
						this.parameters = CentroidMultiSourcePlan.this.parameters;
					}} }), new DataConnections().connect("0", "application"), null);

		return stream;
	}

	/**
	 * Null gives no mapper count hint.
	 */
	public Integer getNumMappersHint() {
		return null;
	}

	/**
	 * Returns the smaller of geoSize and maxReduceCapacity: 40 keys with capacity 8 gives 8, 3
	 * keys gives 3, and no shared data gives 1.
	 */
	public Integer getNumReducersHint() {
		if(geoSize > this.maxReduceCapacity) 
			return this.maxReduceCapacity;
		return geoSize;
	}

	/**
	 * Capacities are taken only when stored as Integer and total blocks only as Long; any other
	 * type, a missing key or null props keeps the default of 1.
	 */
	public void setProperties(java.util.Properties props){
		this.properties = props;
        Object value;
        if (this.properties != null) {
            value = properties.get("max.map.parallel.tasks");
            if (value != null && value instanceof Integer) {
            	this.maxMapCapacity = (Integer)value;
            }
            value = properties.get("max.reduce.parallel.tasks");
            if (value != null && value instanceof Integer) {
            	this.maxReduceCapacity = (Integer)value;
            }
            value = properties.get("total.blocks");
            if (value != null && value instanceof Long) {
            	this.totalBlocks = (Long)value;
            }
        }
	}

	public int getMaxMapCapacity() {
		return this.maxMapCapacity;
	}

	public int getMaxReduceCapacity() {
		return this.maxReduceCapacity;
	}

	public long getTotalBlocks() {
		return this.totalBlocks;
	}

	public Source[] readDataFromInputs() {
		return sources;
	} 

	public Tuple2<String, InputStream> getMapperSharedData() {
		return generateSharedData("mapSharedDataChannel", mapSharedData);
	}

	/**
	 * Serializes data into memory and returns the name with a stream over those bytes; null data
	 * returns null, so no shared data is produced, and an IOException becomes SERIALIZATION_ERROR.
	 */
	public static Tuple2<String, InputStream> generateSharedData(
			String name, ACSerializable data) {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		DataOutput dataOutput = new DataOutputStream(outStream);
		try {
			if (data == null)
				return null;
			data.writeObject(dataOutput);
		} catch (IOException e) {
			throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
		}
		ByteArrayInputStream inStream = new ByteArrayInputStream(
				outStream.toByteArray());
		return new Tuple2<String, InputStream>(name, inStream);
	}	

	/**
	 * Directs the shared data to the centroid_mapper component of the stemdp module.
	 */
	public ComponentId getMapperTargetComponent() {
		return new ComponentId() {

			public String getModuleId() {
				return "stemdp";
			}

			public String getComponentId() {
				return "centroid_mapper";
			}
		};
	}		
}
