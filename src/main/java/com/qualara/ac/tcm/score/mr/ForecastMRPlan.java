/*
 * Builds a map-only task-parallel plan: getMapStream describes one mapper component fed by one
 * input container, and getReduceStream returns null. getMapperInstructions splits the TCM and AR
 * entry names into MapInstruction objects, which are serialized as the mapper instructions. The
 * split reads maxMapCapacity, which only setProperties changes, so it stays at 1 unless the job
 * properties are set before the instructions are requested. The shared data passed to the
 * constructor or to setSharedData reaches the mappers through getMapperSharedData. The component
 * id and module used in getMapStream match those returned by getMapperTargetComponent.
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
 * Implementation of the Forecast ,model parallelization is turned on
 * 
 */
public class ForecastMRPlan implements TaskParallelPlan, MapperSharedData, MappersShareDataSource, JobAware, JobDimension{
	private static final Logger log = Logger.getLogger(ForecastMRPlan.class);

	private Parameters parameters = null;
	private TCMScoreSettings settings = null;
	protected Properties properties;
	/**
	 * Upper bound on parallel map tasks, read from max.map.parallel.tasks in setProperties. With
	 * the default of 1, entriesOfEachMapper starts as the whole TCM list size before the
	 * maxMapForecastAbility cap is applied.
	 */
	protected int maxMapCapacity = 1;
	protected int maxReduceCapacity = 1;

	/**
	 * Largest number of TCM names one instruction may take; the constructor replaces the initial
	 * 200 with settings.getMapMaxForecastModels().
	 */
	private int maxMapForecastAbility = 200;
	
	private List<String> tcmEntryNameList;
	/**
	 * May be null or empty; getMapperInstructions and getNumberOfTargets check it for null before
	 * use.
	 */
	private List<String> arEntryNameList;
	
	private ContainerChannel containerChannel;
	/**
	 * Payload serialized into the mapper shared data; setSharedData can replace it after
	 * construction.
	 */
	private ACSerializable mapSharedData = null;

	/**
	 * Constructor
	 * 
	 * @param parameters
	 * @param settings
	 * @param tcmEntryNameList
	 * @param arEntryNameList
	 * @param containerChannel
	 * @param mapSharedData
	 */
	public ForecastMRPlan(Parameters parameters, TCMScoreSettings settings,
			List<String> tcmEntryNameList, List<String> arEntryNameList,
			ContainerChannel containerChannel, ACSerializable mapSharedData) {
		this.parameters = parameters;
		this.settings = settings;

		this.tcmEntryNameList = tcmEntryNameList;
		this.arEntryNameList = arEntryNameList;

		this.containerChannel = containerChannel;
		this.mapSharedData = mapSharedData;
		
		// Requires settings to be non-null.
		this.maxMapForecastAbility = settings.getMapMaxForecastModels();
	}

	@Override
	public ExecutionStream getMapStream() {
		if(log.isEnabledFor(Level.DEBUG))
		   log.debug("getMapStream start");
		
		ExecutionStream.Builder builder = new ExecutionStream.Builder();
		builder.setComponents(createMapComponents());
		builder.setDataConnections(createMapDataConnections());

		// Maps input id 0, the only component built by createMapComponents, to the plan's
		// container channel.
		IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>(){{
			this.mapId("0", ForecastMRPlan.this.containerChannel);
		}};

		builder.setApplicationInputContainers(contMap);
		builder.setApplicationInputData(null);
		
		if(log.isEnabledFor(Level.DEBUG))
			log.debug("getMapStream end");
		return builder.build();
	}
    
	@Override
	public ExecutionStream getReduceStream() {
		// No reduce stream is built, although getNumReducersHint still returns 1.
		return null;
	}

	/**
	 * Returns a tuple that describes the map task instructions.
	 *
	 * @return the map task instructions along with their additional stream data
	 */
	@Override
	public Tuple2<String, Collection<InputStream>> getMapperInstructions() {
		if(log.isEnabledFor(Level.DEBUG))
		   log.debug("getMapperInstructions()");
		
		List<ACSerializable> instructions = new ArrayList<ACSerializable>(0);
		// One instruction carries every TCM name followed by every AR name, so a single mapper
		// handles all of them.
		if(settings.isMultiStpesForecast()){//if multi stage forecast, would forecast all entry in one map
			//bind all entry name together
			MapInstruction mapInstruction = new MapInstruction();
			for(String name : this.tcmEntryNameList){
				mapInstruction.addEntryName(name);
			}
			if(arEntryNameList != null && arEntryNameList.size() != 0){
				for(String arName : arEntryNameList){
					mapInstruction.addEntryName(arName);
				}
			}
			instructions.add(mapInstruction);
		}else{
			// Above a capacity of 1, TCM names are divided over capacity minus 1 mappers. For
			// example, 10 names with capacity 4 gives 10/3 = 3 names per mapper, while capacity 1
			// gives all 10 names to one mapper.
			int entriesOfEachMapper = 0;
			if(this.maxMapCapacity == 1){
				entriesOfEachMapper = this.tcmEntryNameList.size()/this.maxMapCapacity;
			}else{
				entriesOfEachMapper = this.tcmEntryNameList.size()/(this.maxMapCapacity-1);
			}
			// This cap bounds instruction size. With a cap of 200 and 1000 names at capacity 1,
			// each instruction gets 200 names, which makes 5 instructions.
			if(entriesOfEachMapper > maxMapForecastAbility){
				entriesOfEachMapper = maxMapForecastAbility;
			}
			
			if(log.isEnabledFor(Level.DEBUG))
				log.debug("Each mapper targets:"+entriesOfEachMapper);
			
			
			// num counts the names in the current instruction, and a new instruction starts
			// whenever num is back to 0. So 10 names at 3 per mapper yield groups of 3, 3, 3 and
			// 1. A quotient of 0 resets num after every name, which gives one name per
			// instruction.
			int num = 0;
			MapInstruction mapInstruction = null;
			//create map task based on total input entries and each maps capacity 
			for(String name : this.tcmEntryNameList){
				if(num == 0){
					mapInstruction = new MapInstruction();
					instructions.add(mapInstruction);
				}
				num++;
				if(num >= entriesOfEachMapper){
					mapInstruction.addEntryName(name);
					num = 0;
				}else{
					mapInstruction.addEntryName(name);
				}
			}
			
			// AR names are spread over the instructions already built; no new instructions are
			// created for them.
			if(arEntryNameList != null && arEntryNameList.size() != 0){
				int arEntriesOfEachMapper = 0;
				// When there are more AR names than instructions and more than one instruction,
				// each chunk size comes from instructions minus 1: 10 AR names over 4 instructions
				// gives 10/3 = 3. Otherwise each chunk holds one name.
				if(arEntryNameList.size() > instructions.size() 
						&& instructions.size() != 1){//get available maps and get entries each map  
					arEntriesOfEachMapper = arEntryNameList.size()/(instructions.size()-1);
				}else{
					arEntriesOfEachMapper = 1;
				}
				
				// Chunks go out round-robin, wrapping with the modulo. Chunks of 3, 3, 3 and 1
				// land on instructions 0 to 3. Five AR names over 4 instructions give one-name
				// chunks, so instruction 0 receives a second name.
				int index = 0;
				int indexOfMapInstruct = 0;
				while(index < arEntryNameList.size()){
					//add up to arEntriesOfEachMapper AR entries to the current instruction
					for(int i=0; i<arEntriesOfEachMapper; i++){
						if(index < arEntryNameList.size()){
							((MapInstruction)instructions.get(indexOfMapInstruct % instructions.size())).addEntryName(arEntryNameList.get(index));
						}else{
							break;
						}
						index++;
					}
					indexOfMapInstruct++;
				}
			}
		}
		
		// Serializes the whole instruction list under the key mapInstructions.
		return ComponentUtils.asInstructions("mapInstructions", instructions);
	}
	
	private Components createMapComponents() {
		// Id 0 here must match the id mapped in getMapStream and connected in
		// createMapDataConnections.
		return new Components(new StreamComponent[]{ComponentUtils.createStreamComponent("0", "tcm_score_mapper", "tcm", parameters)});
	}
	
	private DataConnections createMapDataConnections() {
		DataConnections result = new DataConnections();
		result = result.connect("0", "application");
		return result;
	}

	private Components createReducerComponents() {
		return new Components(new StreamComponent[]{ComponentUtils.createStreamComponent("0", "tcm_score_reducer", "tcm", parameters)});
	}
	
	private DataConnections createReduceDataConnections() {
		DataConnections connections = new DataConnections();
		connections = connections.connect("0", "application");
		return connections;
	}
	 
	public void setProperties(Properties jobProperties) {
		if(log.isEnabledFor(Level.DEBUG))
			log.debug("JobAware setProperties: " + jobProperties);

		this.properties = jobProperties;
		if (properties != null) {
			// Only Integer values are taken; a value stored as a String such as "4" leaves the
			// current capacity unchanged.
			Object value = properties.get("max.map.parallel.tasks");
			if (value != null && (value instanceof Integer)) {
				maxMapCapacity = (Integer) value;
			}
			if(log.isEnabledFor(Level.DEBUG))
				log.debug("Max map capacity: " + maxMapCapacity);

			value = properties.get("max.reduce.parallel.tasks");
			if (value != null && (value instanceof Integer)) {
				maxReduceCapacity = (Integer) value;
			}
			if(log.isEnabledFor(Level.DEBUG))
				log.debug("Max reduce capacity: " + maxReduceCapacity);
		}
	}

	@Override
	public Tuple2<String, InputStream> getMapperSharedData() {
		// Serializes whatever mapSharedData holds at call time, so a setSharedData call only
		// counts if it comes before this.
		return TCMScoreUtils.generateSharedData("mapSharedData", this.mapSharedData);
	}
    
    @Override
    public ComponentId getMapperTargetComponent(){
        // Module tcm and component tcm_score_mapper match the component created in
        // createMapComponents.
        return new ComponentId(){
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
	
	/**
	 * Set shared data
	 * 
	 * @param mapSharedData
	 */
	public void setSharedData(ACSerializable mapSharedData){
		this.mapSharedData = mapSharedData;
	}
	
	public int getMaxMapCapacity(){
		return this.maxMapCapacity;
	}
	
	public int getMaxReduceCapacity(){
		return this.maxReduceCapacity;
	}
	
	@Override
	public Integer getNumMappersHint() {
		return null;
	}

	@Override
	public Integer getNumReducersHint() {
		//we expect only one reducer
		return 1;
	}
	
	/**
	 * Total of TCM and AR names; tcmEntryNameList must be non-null because its size is read
	 * unconditionally.
	 */
	public int getNumberOfTargets() {
        int num = this.tcmEntryNameList.size();
        if(arEntryNameList != null){
            num += arEntryNameList.size();
        }
        return num;
    }
}
