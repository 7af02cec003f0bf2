/*
 * Builds a map-only job that runs the tcm_score_mapper component in module tcm over the given
 * container channel, and splits the entry names across several map instructions. The framework
 * passes job properties to setProperties, which sets maxMapCapacity. getMapperInstructions then
 * combines that capacity with the settings to size each mapper's batch, so the properties must be
 * set before instructions are requested. Every mapper gets the same serialized default shared
 * data, and the number of targets equals the number of entry names.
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
 * 
 * MapReduce plan of updating TCM models.
 * 
 */
public class ReestimateMRPlan implements TaskParallelPlan, MapperSharedData,
		MappersShareDataSource, JobAware,JobDimension {
	private Logger log = Logger.getLogger(ReestimateMRPlan.class);
	private Parameters parameters = null;
	private TCMScoreSettings settings = null;
	protected Properties properties;
	protected int maxMapCapacity = 1;
	protected int maxReduceCapacity = 1;
	/**
	 * Upper bound on models per mapper; the constructor always replaces this default with the
	 * settings value.
	 */
	private int maxMapAbility = 200;
	/**
	 * Lower bound on models per mapper; it is applied after the upper bound, so it wins when the
	 * settings value is below 50.
	 */
	private int minMapAbility = 50;
	private List<String> entryNameList;
	private ContainerChannel containerChannel;
	
	public ReestimateMRPlan(Parameters parameters, TCMScoreSettings settings, List<String> entryNameList,ContainerChannel containerChannel){
		this.parameters = parameters;
		this.settings = settings;		
		this.entryNameList = entryNameList;
		this.containerChannel = containerChannel;
		maxMapAbility = settings.getMapMaxReestimateModels();
		
	}

	@Override
	public ExecutionStream getMapStream() {
		ExecutionStream.Builder builder = new ExecutionStream.Builder();
		builder.setComponents(createMapComponents());
		builder.setDataConnections(createMapDataConnections());
		// The anonymous subclass binds input container id "0" to the constructor's channel; "0" is
		// also the id of the single map component.
		IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>() {
			{
				mapId("0", containerChannel);
			}
		};
		builder.setApplicationInputContainers(contMap);
		builder.setApplicationInputData(null);
		return builder.build();
	}

	private Components createMapComponents() {
		return new Components(
				new StreamComponent[] { ComponentUtils.createStreamComponent(
						"0", "tcm_score_mapper", "tcm",parameters) });
	}

	private DataConnections createMapDataConnections() {
		DataConnections result = new DataConnections();
		result = result.connect("0", "application");
		return result;
	}

	@Override
	public ExecutionStream getReduceStream() {
		// This plan has no reduce stage.
		return null;
	}

	@Override
	public Integer getNumMappersHint() {
		return null;
	}

	@Override
	public Integer getNumReducersHint() {
		return null;
	}

	@Override
	public void setProperties(Properties arg0) {
		if (log.isEnabledFor(Level.DEBUG)) 
			log.debug("JobAware properties: " + arg0);
		
		this.properties = arg0;
		if(properties != null) {
			
			// Only an Integer value is taken; a missing key or a value of another type, such as
			// the string "4", leaves the default of 1.
			Object value = properties.get("max.map.parallel.tasks");
			if(value != null && value instanceof Integer) {
				maxMapCapacity = (Integer) value;
			}
			
			if(log.isEnabledFor(Level.DEBUG)) {
				log.debug("Max map capacity: " + maxMapCapacity);
			}
			
			value = properties.get("max.reduce.parallel.tasks");
			if(value != null && value instanceof Integer) {
				maxReduceCapacity = (Integer) value;
			}
			
			if(log.isEnabledFor(Level.DEBUG)) {
				log.debug("Max reduce capacity: " + maxReduceCapacity);
			}
		}
	}

	@Override
	public Tuple2<String, Collection<InputStream>> getMapperInstructions() {
		List<ACSerializable> instructions = new ArrayList<ACSerializable>(0);

		// The batch quota counts models, not files, and each entry contributes modelsOfOneFile
		// models. The divisor is one less than the map capacity, except when the capacity is 1.
		int modelsOfOneFile = this.settings.getOneTCMXMLModels();
		int entriesOfEachMapper = 0;
		if (this.maxMapCapacity == 1) {
			entriesOfEachMapper = this.entryNameList.size() * modelsOfOneFile
					/ this.maxMapCapacity;
		} else {
			entriesOfEachMapper = this.entryNameList.size() * modelsOfOneFile
					/ (this.maxMapCapacity - 1);
		}
		// Example: 40 entries of 5 models with capacity 3 give 200 / 2 = 100, which is kept if the
		// settings cap is at least 100; 10 such entries give 25, which is raised to the floor of
		// 50.
		if (entriesOfEachMapper > this.maxMapAbility) {
			entriesOfEachMapper = this.maxMapAbility;
		}
		if (entriesOfEachMapper < this.minMapAbility) {
			entriesOfEachMapper = this.minMapAbility;
		}
		
		int num = 0;
		MapInstruction mapInstruction = null;
		for(String name:this.entryNameList) {
			if(!name.endsWith(".xml")) {
				name += ".xml";
			}
			if(log.isDebugEnabled() && 
					log.isEnabledFor(Level.DEBUG)) {
				log.debug("---------entry name:" + name);
			}
			
			// A zero counter opens a new instruction before the entry is added, so the entry that
			// reaches the quota still goes into the current instruction. With a quota of 100 and 5
			// models per file, files 1 to 20 form the first instruction and file 21 opens the
			// second.
			if(num == 0) {
				mapInstruction = new MapInstruction();
				instructions.add(mapInstruction);
			}
			num += modelsOfOneFile;
			if(num >= entriesOfEachMapper) {
				mapInstruction.addEntryName(name);
				num = 0;
			}else {
				mapInstruction.addEntryName(name);
			}
		}
		// The entry list must be non-empty; otherwise no instruction was created and get(0) throws
		// IndexOutOfBoundsException. Only the first mapper receives these three extra files.
		MapInstruction mapInstruct = (MapInstruction)instructions.get(0);
		mapInstruct.addEntryName("StatXML.xml");
		mapInstruct.addEntryName("TCMGraph.json");
		mapInstruct.addEntryName("TSDPOutput.json");

		return ComponentUtils.asInstructions("mapInstructions", instructions);
	}

	@Override
	public Tuple2<String, InputStream> getMapperSharedData() {
		// A freshly constructed TCMScoreSharedData has no forecast steps and no key information,
		// so the payload carries only the tag, a zero step count and two false flags.
		return TCMScoreUtils.generateSharedData("mapSharedData",
				new TCMScoreSharedData());
	}

	@Override
	public ComponentId getMapperTargetComponent() {
		// Must name the same module and component as createMapComponents so the instructions reach
		// that mapper.
		return new ComponentId() {
			
			@Override
			public String getModuleId() {
				return "tcm";
			}
			
			@Override
			public String getComponentId() {
				return "tcm_score_mapper";
			}
		};
	}

	@Override
	public int getNumberOfTargets() {
		// Counts one target per entry name; the three extra files added to the first instruction
		// are not counted.
		return entryNameList.size();
	}

}
