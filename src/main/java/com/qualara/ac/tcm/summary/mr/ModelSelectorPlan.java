package com.qualara.ac.tcm.summary.mr;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.tcm.score.mr.MapInstruction;
import com.qualara.ac.tcm.summary.parameter.SummarySetting;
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
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * ModelSelectorPlan for MR
 *
 */
public class ModelSelectorPlan implements TaskParallelPlan, JobAware, JobDimension {
    private static final Logger log = Logger.getLogger(ModelSelectorPlan.class);
	
	protected Properties properties;
	private Parameters parameters = null;
	/**
	 * Both capacities stay 1 until setProperties supplies Integer values.
	 */
	protected int maxMapCapacity = 1;
	protected int maxReduceCapacity = 1;
	
	//for max select ability for each mapper
	private int maxMapSelectAbility = 1000;
	private int minMapSelectAbility = 200;
	
	//summary setting
	private SummarySetting setting = null;
	//tcmxml container
	private ContainerChannel containerChannel;
	//target list for map
	private List<String> modelList = null;
	
	/**
	 * constructor of ModelSelector Plan
	 * @param parameters parameters for mapper
	 * @param setting summary setting
	 * @param containerChannel tcm model xml input container
	 * @param modelList target list for map
	 */
	public ModelSelectorPlan(Parameters parameters, SummarySetting setting,
			ContainerChannel containerChannel, List<String> modelList)
	{
		this.parameters = parameters;
		this.setting = setting;
		this.containerChannel = containerChannel;
		this.modelList = modelList;
		
		// Replaced by the setting's value, so the field initializer only applies if this line
		// changes.
		this.minMapSelectAbility = this.setting.getMinMapSelectModels();
	}
	
	/**
     * Returns the map stream.
     */
	public ExecutionStream getMapStream() {
		ExecutionStream.Builder builder = new ExecutionStream.Builder();
		builder.setComponents(createMapComponents());
		builder.setDataConnections(createMapDataConnections());
		IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>() {
			{
			    mapId("0", containerChannel);
			}
		};
		builder.setApplicationInputContainers(contMap);
		builder.setApplicationInputData(null);
		return builder.build();
	}
	
	/**
	 * returns reduce stream
	 */
	public ExecutionStream getReduceStream() {
		// This plan runs only a map stage and has no reduce stream.
		return null;
	}
	
	/**
     * Get the numMappers hint.
     * 
     * @return null, no hint is given.
     */
	public Integer getNumMappersHint() {
		return null;
	}
	
	/**
     * Get the numReducers hint.
     * 
     * @return null, no hint is given.
     */
	public Integer getNumReducersHint() {
		return null;
	}
	
	/**
	 * Set application properties and read the max map and reduce capacity from them.
	 * @param props the properties.
	 */
	public void setProperties(Properties props) {
		properties = props;

        if (properties != null) {
            // get the max capacity
            Object value = properties.get("max.map.parallel.tasks");
            // Only Integer values are read; a value stored as the String "8" is ignored and the
            // default of 1 is kept.
            if (value != null && value instanceof Integer) {
                maxMapCapacity = (Integer) value;
            }
            if(log.isEnabledFor(Level.DEBUG)){
            	log.debug("Max map capacity: " + maxMapCapacity);
            }
            
            value = properties.get("max.reduce.parallel.tasks");
            if (value != null && value instanceof Integer) {
                maxReduceCapacity = (Integer) value;
            }
            if(log.isEnabledFor(Level.DEBUG)){
            	log.debug("Max reduce capacity: " + maxReduceCapacity);
            }
        }		
	}
	
	/**
     * Returns the mapper instruction collection, splitting the model list
     * into one instruction per mapper.
     * 
     * @return the mapper instruction collection.
     */
	public Tuple2<String, Collection<InputStream>> getMapperInstructions() {
		List<ACSerializable> instructions = new ArrayList<ACSerializable>(0);
		//for each map the target number to be process
		int entriesOfEachMapper = 0;
		// With capacity 1 the whole list goes to one mapper; otherwise the list is divided by
		// capacity minus one. For example, 5000 models with capacity 5 gives 5000 / 4 = 1250,
		// which is then clamped to 1000.
		if (maxMapCapacity == 1) {
			entriesOfEachMapper = modelList.size() / maxMapCapacity;
		} else {
			entriesOfEachMapper = modelList.size() / (maxMapCapacity - 1);
		}
		if (entriesOfEachMapper > maxMapSelectAbility) {
			entriesOfEachMapper = maxMapSelectAbility;
		}
		// The minimum is applied after the maximum, so it wins when the minimum is larger.
		if (entriesOfEachMapper < minMapSelectAbility) {
			entriesOfEachMapper = minMapSelectAbility;
		}
		
		if(log.isEnabledFor(Level.DEBUG)){
			log.debug("Each mapper targets:" + entriesOfEachMapper);
		}

		// A new instruction starts whenever num is 0, and num resets after entriesOfEachMapper
		// names. With 450 names at 200 each this gives chunks of 200, 200 and 50. An empty list
		// gives no instructions.
		int num = 0;
		MapInstruction mapInstruction = null;
		for(String name : modelList) {
			if(num == 0) {
				mapInstruction =
	                new MapInstruction();
	            instructions.add(mapInstruction);
			}
			
			// Both branches add the name; the only difference is the counter reset that closes the
			// chunk.
			if ((++num) >= entriesOfEachMapper) {
				mapInstruction.addEntryName(name);
	            num = 0;
			} else {
				mapInstruction.addEntryName(name);
			}
		}
		return ComponentUtils.asInstructions("mapInstructions", instructions);
	}
	
	private Components createMapComponents() {
		return new Components(new StreamComponent[]{
				ComponentUtils.createStreamComponent("0", "summary_mapper", "tcm", parameters)});
	}
	
	private DataConnections createMapDataConnections() {
		DataConnections result = new DataConnections();
		return result;
	}
	
    /**
     * 0 when modelList is null.
     */
    public int getNumberOfTargets() {
        // Return the number of targets
        int num = 0;
		if (modelList != null) {
			num += modelList.size();
		}
        return num;
    }
}
