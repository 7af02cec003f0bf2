/*
 * Describes a map/reduce job in which the map stage runs the "tsc" module's
 * sa_data_parallel_mapper component and the reduce stage its sa_reducer component, both reading
 * the same container channel. It also splits the target series into numbered reducer groups and
 * ships that key-to-targets map, together with the input variable list, as shared data to both
 * stages. The grouping is computed once and cached. Because it depends on maxReduceCapacity, which
 * stays 1 unless setProperties has run, setProperties must be called before either shared-data
 * request for the capacity to count.
 */
package com.qualara.ac.tsc.analysis.mapreduce;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.mr.ACJobAware;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tsc.analysis.parameter.SASettings;
import com.qualara.ac.tsc.score.base.ContainerParser;
import com.qualara.ac.tsc.score.base.ScoreUtils;
import com.qualara.ac.tsc.score.mapreduce.ScoreSharedData;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.IdMapping;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Defines the data parallel plan for TSC analysis.
 *
 */
public class SADataPlan implements DataParallelPlan, JobDimension,
    MapperSharedData, ReducerSharedData, JobAware{

	private static Logger log = Logger.getLogger(SADataPlan.class);

    private MutableParameters parameters;
    private SASettings settings = null;
    private ContainerChannel containerChannel;
    private ContainerParser conParser = null;
    private List<FieldID> targetFieldList = null;
    private Map<String, List<String>> keyTargetsInfo = null;
    private int maxMapCapacity = 1;
    private int maxReduceCapacity = 1;
    private int maxReduceAbility = 200;
    private VarList inputVarList = null;

    public SADataPlan(MutableParameters parameters,
        SASettings settings, ContainerChannel containerChannel, List<FieldID> targetFieldList, VarList inputVarList, ContainerParser conParser) {
        this.parameters = parameters;
        this.settings = settings;
        this.containerChannel = containerChannel;
        this.targetFieldList = targetFieldList;
        this.inputVarList = inputVarList;
        this.conParser = conParser;
        // Replaces the default of 200 with the configured cap on how many targets one reducer
        // group may hold.
        this.maxReduceAbility = settings.getReduceMaxModels();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ExecutionStream getMapStream() {
        ExecutionStream.Builder builder = new ExecutionStream.Builder();

        // The anonymous subclass sets the component's fields in its instance initializer; id "0"
        // must match the id used in the data connection and container mapping below.
        builder.setComponents(new Components(new StreamComponent[] {new StreamComponent() {
            {
                id = "0";
                componentId = "sa_data_parallel_mapper";
                moduleId = "tsc";
                parameters = SADataPlan.this.parameters;
            }
        }}));

        builder.setDataConnections(new DataConnections().connect("0", "application"));

        IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>() {
            {
                mapId("0", SADataPlan.this.containerChannel);
            }
        };

        builder.setApplicationInputContainers(contMap);
        // The map stage is given no application input data here; the container mapping above is
        // the only input set.
        builder.setApplicationInputData(null);

        return builder.build();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ExecutionStream getReduceStream() {
        ExecutionStream.Builder builder = new ExecutionStream.Builder();

        builder.setComponents(createReducerComponents());
        builder.setDataConnections(createReduceDataConnections());

        IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>() {
            {
                mapId("0", SADataPlan.this.containerChannel);
            }
        };

        builder.setApplicationInputContainers(contMap);

        return builder.build();
    }

    private Components createReducerComponents() {
        // Uses id "0" so it lines up with createReduceDataConnections and the container mapping in
        // getReduceStream.
        return new Components(new StreamComponent[] {
            ComponentUtils.createStreamComponent("0", "sa_reducer",
                "tsc", parameters)});
    }

    private DataConnections createReduceDataConnections() {
        DataConnections connections = new DataConnections();
        connections = connections.connect("0", "application");
        return connections;
    }

	@Override
	public void setProperties(Properties props) {
		if(log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG)){
			log.debug("JobAware properties: " + props);
		}
		// Only the map and reduce capacities are taken from the job properties; the reduce
		// capacity later sets the group size in getSharedKeyTargetsInfo.
		ACJobAware jobAware = new ACJobAware(props);
		this.maxMapCapacity = jobAware.getMaxMapCapacity();
		this.maxReduceCapacity = jobAware.getMaxReduceCapacity();
	}


	@Override
	public Tuple2<String, InputStream> getReducerSharedData() {
		// getSharedKeyTargetsInfo fills the field itself, so its return value is not needed here;
		// later calls reuse the cached map.
		if(keyTargetsInfo == null) {
			getSharedKeyTargetsInfo();
		}

    // The name string is the only difference from the mapper's shared data; both carry the same
    // grouping and variable list.
    return ScoreUtils.generateSharedData("DataParallelReduceSharedData", new ScoreSharedData(keyTargetsInfo, inputVarList));
	}

	@Override
	public ComponentId getReducerTargetComponent() {
		return new ComponentId() {

			@Override
			public String getModuleId() {
				return "tsc";
			}

			@Override
			public String getComponentId() {
				return "sa_reducer";
			}
		};
	}

	@Override
	public Tuple2<String, InputStream> getMapperSharedData() {
		if(keyTargetsInfo == null) {
			getSharedKeyTargetsInfo();
		}

    return ScoreUtils.generateSharedData("DataParallelMapSharedData", new ScoreSharedData(keyTargetsInfo, inputVarList));
	}

	@Override
	public ComponentId getMapperTargetComponent() {
		return new ComponentId() {

			@Override
			public String getModuleId() {
				return "tsc";
			}

			@Override
			public String getComponentId() {
				return "sa_data_parallel_mapper";
			}
		};
	}

	@Override
	public Integer getNumMappersHint() {
		// No hint is given for the count of mappers or reducers.
		return null;
	}

	@Override
	public Integer getNumReducersHint() {
		return null;
	}


	/**
	 * Splits targetFieldList, in order, into groups keyed "0", "1" and so on, with each group
	 * sized to the ceiling of targets divided by reduce capacity and capped at maxReduceAbility.
	 * For example, 10 targets with capacity 4 give (10+3)/4 = 3 per group: "0", "1" and "2" hold 3
	 * targets each and "3" holds 1. A cap of 2 would give five groups of 2, more groups than the
	 * reduce capacity. An empty target list yields an empty map.
	 */
	private Map<String, List<String>> getSharedKeyTargetsInfo() {
		if(keyTargetsInfo == null) {
			keyTargetsInfo = new HashMap<String, List<String>>();
			int entriesOfEachMapper = 0;
			// When the divisor is 1, plain and ceiling division give the same result, so either
			// branch puts all targets in one group unless the cap applies.
			if(maxReduceCapacity == 1) {
				entriesOfEachMapper = targetFieldList.size() / maxReduceCapacity;
			} else {
				entriesOfEachMapper = (targetFieldList.size() + maxReduceCapacity - 1) / maxReduceCapacity;
			}
      if (entriesOfEachMapper > maxReduceAbility) {
        entriesOfEachMapper = maxReduceAbility;
      }
			int num = 0;
			List<String> targetList = null;
      int reducerID = 0;
			for(FieldID name : targetFieldList) {
				// A new list is created and registered under the next reducer ID only when the
				// previous group has just filled, so no empty groups are created.
				if(num == 0) {
					targetList = new ArrayList<String>();
					keyTargetsInfo.put(Integer.toString(reducerID), targetList);
          reducerID++;
				}
				num++;
				// Both branches add the name; reaching the group size only resets the counter so
				// the next target opens a new group. A group size of 0 makes every target its own
				// group.
				if(num >= entriesOfEachMapper) {
          targetList.add(name.toString());
          num = 0;
        } else {
          targetList.add(name.toString());
        }
			}
		}
		return keyTargetsInfo;
	}
}
