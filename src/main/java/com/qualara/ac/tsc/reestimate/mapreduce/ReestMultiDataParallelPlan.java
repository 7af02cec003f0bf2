/*
 * Describes a map-reduce job over multivariate targets: which mapper and reducer components run,
 * what shared data each side receives, and how many reducers to ask for. The constructor takes the
 * MapReduceState and ReduceShareData and fixes the reducer count from the state at 1000 targets
 * per reducer. getMapStream and getReduceStream each build a one-component stream wired to the
 * application over the same container channel, and setProperties records the maximum reduce
 * capacity from the job properties.
 */
package com.qualara.ac.tsc.reestimate.mapreduce;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.mr.ACJobAware;
import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.tsc.settings.Settings;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.ReducerSharedData;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Data parallelism using map-reduce.
 */
public class ReestMultiDataParallelPlan implements DataParallelPlan, MapperSharedData, ReducerSharedData,
        JobDimension, JobAware
{

	private static Logger log = Logger.getLogger(ReestMultiDataParallelPlan.class);

	Properties properties = null;

	private Parameters parameters;
    private MapReduceState mapSharedData;
    private ReduceShareData redSharedData;
    private ContainerChannel containerChannel = null;
	
	/**
	 * Read from the job properties in setProperties; 0 until then.
	 */
	private int maxReduceCapacity;
	private int numberOfReducer = -1;

    public ReestMultiDataParallelPlan( MutableParameters parameters, ACSerializable mapSharedData, ACSerializable redSharedData, ContainerChannel containerChannel, Settings settings )
    {
        this.parameters = parameters;
        // The casts expect the map and reduce data to be a MapReduceState and a ReduceShareData;
        // other types throw ClassCastException.
        this.mapSharedData = (MapReduceState)mapSharedData;
        this.redSharedData = (ReduceShareData)redSharedData;
        this.containerChannel = containerChannel;
		// The count is cached in the state, so later getNumOfReducer calls on it return this value
		// even with another limit; 2500 univariate targets and no groups give 3 reducers.
		int numOfTargetPerReducer = 1000;
		numberOfReducer = this.mapSharedData.getNumOfReducer(numOfTargetPerReducer);
    }

    @Override
    public ComponentId getMapperTargetComponent()
    {
        // Names the mapper by module "tsc" and component "reest_multi_mapper", the same ids
        // getMapStream uses.
        return new ComponentId()
        {
            @Override
            public String getModuleId() {
                return "tsc";
            }

            @Override
            public String getComponentId() {
                return "reest_multi_mapper";
            }
        };
    }

    @Override
    public ComponentId getReducerTargetComponent()
    {
        // Matches the reducer component built in getReduceStream.
        return new ComponentId()
        {
            @Override
            public String getModuleId() {
                return "tsc";
            }

            @Override
            public String getComponentId() {
                return "reest_multi_reducer";
            }
        };
    }

    /**
     * Supply the Mapper with the data it needs to complete its work.
     */
    @Override
    public Tuple2<String, InputStream> getMapperSharedData()
    {
    	if ( log.isEnabledFor(Level.DEBUG) )
    		log.debug(mapSharedData);

    	// Mappers get the state under "mapSharedDataChannel"; reducers get the ReduceShareData
    	// under "redSharedDataChannel".
    	return ACMapReduceUtils.generateSharedData("mapSharedDataChannel", mapSharedData);
    }

    @Override
    public Tuple2<String, InputStream> getReducerSharedData()
    {
    	if ( log.isEnabledFor(Level.DEBUG) )
    		log.debug(redSharedData);

        return ACMapReduceUtils.generateSharedData("redSharedDataChannel", redSharedData);
    }

    @Override
    public ExecutionStream getMapStream()
    {
		List<StreamComponent> streamComponentList
		= new ArrayList<StreamComponent>(2);
		// Component id "0" is the key used both in the data connection and in the input container
		// mapping below.
		streamComponentList.add(ComponentUtils.createStreamComponent("0", "reest_multi_mapper", "tsc", this.parameters));

		ExecutionStream.Builder builder = new ExecutionStream.Builder();
		builder.setComponents(new Components(streamComponentList));
		builder.setDataConnections( new DataConnections().connect("0", "application") );
		// Anonymous subclass whose initializer maps component "0" to the plan's container channel
		// as its input.
		IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>() {
			{ mapId("0", containerChannel); }
		};
		builder.setApplicationInputContainers(contMap);

		return builder.build();
    }

    @Override
    public ExecutionStream getReduceStream()
    {
		List<StreamComponent> streamComponentList
		= new ArrayList<StreamComponent>(2);
		// Same wiring as getMapStream, with the reducer component in place of the mapper.
		streamComponentList.add(ComponentUtils.createStreamComponent("0", "reest_multi_reducer", "tsc", this.parameters));

		ExecutionStream.Builder builder = new ExecutionStream.Builder();
		builder.setComponents(new Components(streamComponentList));
		builder.setDataConnections( new DataConnections().connect("0", "application") );
		IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>() {
			{ mapId("0", containerChannel); }
		};
		builder.setApplicationInputContainers(contMap);

		return builder.build();
    }


    @Override
    public Integer getNumMappersHint()
    {
    	return null;
    }

    @Override
    public Integer getNumReducersHint()
    {
    	// Returns the reducer count from the constructor; maxReduceCapacity is used only while
    	// that count is still -1.
    	if ( numberOfReducer != -1 )
    		return numberOfReducer;

        return maxReduceCapacity;
    }//getNumReducersHint


	@Override
	public void setProperties(Properties arg0) {
		if ( log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG) )
			log.debug("JobAware properties: " + arg0);
		Properties properties = arg0;
		
		// ACJobAware derives the reduce capacity from the job properties.
		ACJobAware jobAware = new ACJobAware(properties);
		maxReduceCapacity = jobAware.getMaxReduceCapacity();
    }


	public int getMaxReduceCapacity() {
		return maxReduceCapacity;
	}
} //ReestMultiDataParallelPlan
