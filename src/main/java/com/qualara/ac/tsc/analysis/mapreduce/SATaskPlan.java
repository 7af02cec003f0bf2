/*
 * Builds a map-only plan for a parallel job. A single "sa_mapper" stream component reads from one
 * input container, no reduce stream is built, and zero reducers are requested. setProperties reads
 * the job's map capacity, and getMapperInstructions uses it to split the target fields into
 * batches, one MapInstruction per batch. Call setProperties before getMapperInstructions, or the
 * default capacity of 1 applies.
 */
package com.qualara.ac.tsc.analysis.mapreduce;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.mr.ACJobAware;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tsc.analysis.parameter.SASettings;
import com.qualara.ac.tsc.score.base.ContainerParser;
import com.qualara.ac.tsc.score.mapreduce.MapInstruction;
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
import com.qualara.analyticframework.directorapi.plans.mixins.MappersShareDataSource;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SATaskPlan implements TaskParallelPlan, MappersShareDataSource,
		JobAware, JobDimension {

	private Logger log = Logger.getLogger(SATaskPlan.class);

	private Parameters parameters = null;

	private SASettings settings = null;

	protected Properties properties;

	/**
	 * Stays 1 until setProperties replaces it with the job's value.
	 */
	protected int maxMapCapacity = 1;

	protected int maxReduceCapacity = 1;
	
	/**
	 * Upper bound on targets per mapper instruction; the computed batch size is clamped between
	 * this and minMapForecastAbility.
	 */
	private int maxMapForecastAbility = 200;
	
	private int minMapForecastAbility = 50;
	
	private List<FieldID> targetList;
	
	private ContainerParser conParser = null;
	
	private ContainerChannel containerChannel;

	public SATaskPlan(Parameters parameters, SASettings settings, List<FieldID> targetList, ContainerChannel containerChannel) {
		super();
		this.parameters = parameters;
		this.settings = settings;
		this.targetList = targetList;
		this.containerChannel = containerChannel;
	}	

	@Override
	public ExecutionStream getMapStream() {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("getMapStream start");
		}
		ExecutionStream.Builder builder = new ExecutionStream.Builder();
		builder.setComponents(createMapComponents());
		builder.setDataConnections(createMapDataConnections());
		// The instance initializer registers the channel under id "0", the same id given to the
		// single mapper component.
		IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>() {
			{
				mapId("0", containerChannel);
			}
		};
		builder.setApplicationInputContainers(contMap);
		// No application input data is supplied; the mapper reads only through the container
		// channel.
		builder.setApplicationInputData(null);

		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("getMapStream end");
		}
		return builder.build();
	}

	private Components createMapComponents() {
		return new Components(new StreamComponent[] {
				ComponentUtils.createStreamComponent("0", "sa_mapper", "tsc", parameters) });
	}

	/**
	 * 设置map与reduce之间的数据流向关系。
	 */
	private DataConnections createMapDataConnections() {
		DataConnections result = new DataConnections();
		return result;
	}

	@Override
	public ExecutionStream getReduceStream() {
		return null;
	}

	@Override
	public Integer getNumMappersHint() {		
		return null;
	}

	/**
	 * Zero reducers and a null reduce stream make the job map-only.
	 */
	@Override
	public Integer getNumReducersHint() {
		return 0;
	}

	@Override
	public void setProperties(Properties props) {
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("JobAware properties: " + props);
		}

		this.properties = props;
		// ACJobAware derives both capacities from the job properties; the map capacity later sizes
		// the mapper batches.
		ACJobAware jobAware = new ACJobAware(properties);
		maxMapCapacity = jobAware.getMaxMapCapacity();
		maxReduceCapacity = jobAware.getMaxReduceCapacity();

	}

	@Override
	public Tuple2<String, Collection<InputStream>> getMapperInstructions() {
		// With no targets there is nothing to distribute, so null is returned instead of an empty
		// instruction set.
		if(targetList == null || targetList.size() == 0 ){
			return null;
		}

		List<ACSerializable> instructions = new ArrayList<ACSerializable>(0);
		
		int entriesOfEachMapper = 0;
		// When capacity is above 1, one map slot is left out of the split. For example, 1000
		// targets and capacity 11 give 1000/10 = 100 per mapper; 300 targets and capacity 1 give
		// 300, clamped to 200.
		if(maxMapCapacity == 1){
			entriesOfEachMapper = targetList.size()/maxMapCapacity;
		}else{
			entriesOfEachMapper = targetList.size()/(maxMapCapacity -1);
		}
		
		if(entriesOfEachMapper > maxMapForecastAbility){
			entriesOfEachMapper = maxMapForecastAbility;
		}
		if(entriesOfEachMapper < minMapForecastAbility){
			entriesOfEachMapper = minMapForecastAbility;
		}
		if (log.isEnabledFor(Level.DEBUG)) {
			log.debug("Each mapper targets:" + entriesOfEachMapper);
		}
		
		int num = 0;		
		MapInstruction mapInstruction = null;
		// num counts entries in the current instruction. When it reaches the batch size it resets,
		// and the next target opens a new instruction, so the last instruction may be partial (300
		// targets at 200 each give 200 and 100).
		for(FieldID target : targetList){
			if(num == 0){
				mapInstruction = new MapInstruction();
				instructions.add(mapInstruction);
			}
			
			if(++num >= entriesOfEachMapper){
				mapInstruction.addEntryName(target.toString());
				num = 0;
			}else{
				mapInstruction.addEntryName(target.toString());
			}
		}
		

		return ComponentUtils.asInstructions("mapInstructions", instructions);
	}
	
	/**
	 * Returns 0 when the target list is null.
	 */
	public int getNumberOfTargets(){
		int num = 0;
		if(targetList != null){
			num += targetList.size();
		}
		return num;
	}

}
