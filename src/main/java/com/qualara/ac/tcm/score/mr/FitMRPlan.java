/*
 * Plans the fit step as a map-only job: the map stream holds one tcm_score_mapper component in
 * module tcm, and there is no reduce stream. Its id "0" is both wired to the application and bound
 * to the input container. getMapperInstructions splits the entry names into MapInstruction
 * batches, sized from the map capacity and the models per file and clamped between the settings'
 * minimum and maximum. setProperties reads the cluster capacities from the job properties, so it
 * must run before getMapperInstructions to affect batch size; otherwise the defaults of 1 apply.
 * The shared data given at construction is serialized for the mappers under "mapSharedData".
 */
package com.qualara.ac.tcm.score.mr;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.tcm.score.base.TCMScoreUtils;
import com.qualara.ac.tcm.score.parameter.TCMScoreSettings;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.plans.TaskParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.JobAware;
import com.qualara.analyticframework.directorapi.plans.mixins.JobDimension;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.MappersShareDataSource;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Execution plan of TCM Score fit step in map/reduce mode. 
 */
public class FitMRPlan implements TaskParallelPlan, MapperSharedData,
		MappersShareDataSource, JobAware, JobDimension {

	private Logger log = Logger.getLogger(FitMRPlan.class);

	/**
	 * Shared data which will be passed to all mappers
	 */
	private ACSerializable mapSharedData = null;
	
	/**
	 * Execution parameters
	 */
	private Parameters parameters = null;
	
	/**
	 * TCM Score settings
	 */
	private TCMScoreSettings settings = null;

	/*
	 * Job properties
	 */
	protected Properties properties;

	/**
	 * Max map capacity of cluster
	 */
	protected int maxMapCapacity = 1;

	/**
	 * Max reduce capacity of cluster
	 */
	protected int maxReduceCapacity = 1;

	/**
	 * Number of models a mapper can fit, at most
	 */
	private int maxMapFitAbility = 200;

	/**
	 * Number of models a mapper can fit, at least
	 */
	private int minMapFitAbility = 50;

	/**
	 * List of target entry names a mapper can handle
	 */
	private List<String> entryNameList;

	/**
	 * Channel of input container
	 */
	private ContainerChannel containerChannel;
	
	/**
	 * Constructor
	 * @param parameters
	 * @param settings
	 * @param entryNameList
	 * @param containerChannel
	 * @param mapSharedData
	 */
	public FitMRPlan(Parameters parameters, TCMScoreSettings settings,
			List<String> entryNameList, ContainerChannel containerChannel,
			ACSerializable mapSharedData) {
		this.parameters = parameters;
		this.settings = settings;
		this.entryNameList = entryNameList;
		this.containerChannel = containerChannel;
		this.mapSharedData = mapSharedData;
		
		maxMapFitAbility = settings.getMapMaxFitModels();
		minMapFitAbility = settings.getMapMinFitModels();
	}

	/**
	 * @see com.qualara.analyticframework.directorapi.plans.TaskParallelPlan#getMapStream()
	 */
	public ExecutionStream getMapStream() {

		if (log.isEnabledFor(org.apache.log4j.Level.DEBUG)) {
			log.debug("getMapStream start");
		}

		ExecutionStream.Builder builder = new ExecutionStream.Builder();		
		builder.setComponents(createMapComponents());
		builder.setDataConnections(createMapDataConnections());
		// Anonymous subclass whose instance initializer maps id "0" to this plan's input channel;
		// the id must match the component id in createMapComponents.
		IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>() {
			{
				mapId("0", FitMRPlan.this.containerChannel);
			}
		};

		builder.setApplicationInputContainers(contMap);
		// The map stream reads only from the input container, with no separate application input
		// data.
		builder.setApplicationInputData(null);

		if (log.isEnabledFor(org.apache.log4j.Level.DEBUG)) {
			log.debug("getMapStream end");
		}

		return builder.build();
	}

	/**
	 * @see com.qualara.analyticframework.directorapi.plans.TaskParallelPlan#getReduceStream()
	 */
	public ExecutionStream getReduceStream() {
		return null;
	}

	/**
	 * Create components of map
	 */
	private Components createMapComponents() {

		// The id "0", component name and module must stay in step with getMapperTargetComponent
		// and the container mapping in getMapStream.
		return new Components(new StreamComponent[] { ComponentUtils
				.createStreamComponent(
						"0",
						"tcm_score_mapper",
						"tcm", parameters) });
	}

	/**
	 * Create connections of data in map
	 */
	private DataConnections createMapDataConnections() {
		DataConnections result = new DataConnections();
		result = result.connect("0", "application");
		return result;
	}

	/**
	 * @see com.qualara.analyticframework.directorapi.plans.mixins.JobDimension#getNumMappersHint()
	 */
	public Integer getNumMappersHint() {
		return null;
	}

	/**
	 * @see com.qualara.analyticframework.directorapi.plans.mixins.JobDimension#getNumReducersHint()
	 */
	public Integer getNumReducersHint() {
		return 1;
	}

	/**
	 * @see com.qualara.analyticframework.directorapi.plans.mixins.JobAware#setProperties(java.util.Properties)
	 */
	public void setProperties(Properties jobProperties) {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("JobAware properties: " + jobProperties);
		}

		properties = jobProperties;

		if (properties != null) {
			Object value;

			value = properties
					.get("max.map.parallel.tasks");
			// Only Integer values are taken; a missing key or a value of another type, such as the
			// string "8", leaves the capacity unchanged.
			if (value != null && value instanceof Integer) {
				maxMapCapacity = (Integer) value;
			}
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("Max map capacity: " + maxMapCapacity);
			}

			value = properties
					.get("max.reduce.parallel.tasks");
			if (value != null && value instanceof Integer) {
				maxReduceCapacity = (Integer) value;
			}
			if (log.isEnabledFor(Level.DEBUG)) {
				log.debug("Max reduce capacity: " + maxReduceCapacity);
			}
		}
	}

	/**
	 * @see com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData#getMapperSharedData()
	 */
	public Tuple2<String, InputStream> getMapperSharedData() {

		return TCMScoreUtils.generateSharedData(
				"mapSharedData", mapSharedData);
	}

	/**
	 * @see com.qualara.analyticframework.directorapi.plans.mixins.MappersShareDataSource#getMapperTargetComponent()
	 */
	public ComponentId getMapperTargetComponent() {
		return new ComponentId() {
			public String getModuleId() {
				return "tcm";
			}

			public String getComponentId() {
				return "tcm_score_mapper";
			}
		};
	}

	/**
	 * @see com.qualara.analyticframework.directorapi.plans.mixins.MappersShareDataSource#getMapperInstructions()
	 */
	public Tuple2<String, Collection<InputStream>> getMapperInstructions() {
		List<ACSerializable> instructions = new ArrayList<ACSerializable>(0);

		/**
		 * Calc how many target entries in a model data file
		 */
		int modelsOfOneFile = settings.getOneTCMXMLModels();
		int entriesOfEachMapper = 0;

		/**
		 * Calc number of entries of each fit map instruction
		 */
		if (maxMapCapacity == 1) {
			// With capacity 1 the total is used as is; otherwise one map slot is left out of the
			// divisor, which also avoids dividing by zero. For example, 30 entries at 2 models per
			// file with capacity 5 give 30*2/4 = 15.
			entriesOfEachMapper = entryNameList.size() * modelsOfOneFile
					/ maxMapCapacity;
		} else {
			entriesOfEachMapper = entryNameList.size() * modelsOfOneFile
					/ (maxMapCapacity - 1);
		}
		if (entriesOfEachMapper > maxMapFitAbility) {
			entriesOfEachMapper = maxMapFitAbility;
		}
		// The minimum is applied after the maximum, so it wins if the settings put the minimum
		// above the maximum; in the example, 15 rises to a minimum of 50.
		if (entriesOfEachMapper < minMapFitAbility) {
			entriesOfEachMapper = minMapFitAbility;
		}

		int num = 0;
		MapInstruction mapInstruction = null;
		for (String name : entryNameList) {

			if (log.isDebugEnabled()
					&& log.isEnabledFor(org.apache.log4j.Level.DEBUG)) {
				log.debug("---------entry name:" + name);
			}

			// A new instruction starts whenever the count has been reset, and the count grows by
			// the models per file. With a batch size of 50 and 2 models per file, a batch closes
			// after 25 names, so 30 names give batches of 25 and 5. Both branches add the name;
			// only the reset differs.
			if (num == 0) {
				mapInstruction = new MapInstruction();
				instructions.add(mapInstruction);
			}
			num += modelsOfOneFile;
			if (num >= entriesOfEachMapper) {
				mapInstruction.addEntryName(name);
				num = 0;
			} else {
				mapInstruction.addEntryName(name);
			}
		}

		// Appends one instruction with no entry names when the settings ask for the input data to
		// be output.
		if (settings.isOutputInputData()) {
			instructions.add(new MapInstruction());
		}

		return ComponentUtils.asInstructions(
				"mapInstructions", instructions);
	}

	/**
	 * Counts entry names, not models: 30 entries at 2 models per file still return 30.
	 */
	public int getNumberOfTargets() {

		return entryNameList.size();
	}

}
