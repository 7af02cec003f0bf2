/*
 * Plans a root-cause analysis job for one target. The mapper stream runs an "rca_mapper"
 * component, and the reducer stream runs an "rca_reducer" component sharing the same parameters.
 * The candidate series are the target's predictors, which the graph returns for oldestGeneration.
 * getInstructions groups them into instructions built once and cached; each carries the target.
 * The reducer hint and the mapper instructions both depend on that cache and on the capacities
 * from setProperties, so properties should be set before either is requested.
 */
package com.qualara.ac.tcm.analysis.mapreduce;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.MutableParameters;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tcm.TargetPredictorGraph;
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
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class RCAPlan implements TaskParallelPlan, MappersShareDataSource, JobDimension, JobAware {
	private static Logger log = Logger.getLogger(RCAPlan.class);

	protected MutableParameters parameters;
	private ContainerChannel containerChannel;
	
	private int maxMapCapacity = 1;
	/**
	 * Caps the reducer hint and keeps its default of 1 unless setProperties supplies an Integer.
	 */
	protected int maxReduceCapacity = 1;
	private int maxMapAbility = 100;
	private int minMapAbility = 10;
	
	private FieldID target;
	private int oldestGeneration;
	
	private TargetPredictorGraph graph;
	
	private List<ACSerializable> instructions;
	
	/**
	 * getNumberOfTargets multiplies by 100 / 10 = 10, unlike ODPlan's factor of 1.
	 */
	private int TOEC = 10;
	
	public RCAPlan(final Parameters params, final ContainerChannel containerChannel, 
			final TargetPredictorGraph graph, final FieldID target, final int oldestGeneration) {
		this.parameters = new MutableParameters(params);
		this.containerChannel = containerChannel;
		this.graph = graph;
		this.target = target;
		this.oldestGeneration = oldestGeneration;
	}
	
	@Override
	public Tuple2<String, Collection<InputStream>> getMapperInstructions() {
		return ComponentUtils.asInstructions("mapInstructions", getInstructions());
	}	
	
	@Override
	public ExecutionStream getMapStream() {
		final ExecutionStream.Builder builder = new ExecutionStream.Builder();
		
		builder.setComponents(
			new Components(
				new StreamComponent() {{ // Declare mapping components
					this.id = "0";
					this.componentId = "rca_mapper";
					this.moduleId = "tcm";
					this.parameters = RCAPlan.this.parameters;
				}}
			)
		);
		builder.setDataConnections(new DataConnections().connect("0", "application")); // Connect mapper to the application
		
		IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>() {{			
			this.mapId("0", RCAPlan.this.containerChannel); // Bind data container to the first port a mapper has 
		}};
		
		builder.setApplicationInputContainers(contMap);
		builder.setApplicationInputData(null);
		builder.setName("MAPPER");
		
		return builder.build();
	}
	
	@Override
	public ExecutionStream getReduceStream() {
		// The reducer stream has no input-container mapping; it is passed as null, unlike the
		// mapper stream.
		return new ExecutionStream("REDUCER",
				new Components(
						new StreamComponent() {{
							this.id = "0";
							this.componentId = "rca_reducer";
							this.moduleId = "tcm";
							this.parameters = RCAPlan.this.parameters;
						}}
				),
				new DataConnections().connect("0", "application"),
				null
		);
	}

	@Override
	public Integer getNumMappersHint() {
		return null;
	}

	@Override
	public Integer getNumReducersHint() {
		// Calling getInstructions here builds the cache if it does not exist yet, so capacities
		// set after this call are ignored.
		final int totalBlocks = this.getInstructions().size();
		// Truncated square root of the instruction count, capped at maxReduceCapacity. With 9
		// instructions and the default capacity of 1, sqrt gives 3 and the cap gives 1; with
		// capacity 8 the result is 3.
		int result = (int) Math.sqrt(totalBlocks);
		if (result > this.maxReduceCapacity) {
			result = this.maxReduceCapacity;
		}
		if(log.isEnabledFor(Level.DEBUG))
			log.debug("Reducers hint: " + result);
		
		return result;
	}

	@Override
	public void setProperties(final Properties props) {
		if(log.isDebugEnabled())
			if(log.isEnabledFor(Level.DEBUG))
				log.debug("JobAware properties: " + props);
	
		if (props != null) {
			// Each key is honoured only when it holds an Integer, so String values from a
			// properties file leave the defaults in place.
			Object value = props.get("max.map.parallel.tasks");
			if(value != null && value instanceof Integer) {				
				this.maxMapCapacity = (Integer)value;
			}
			
			value = props.get("max.reduce.parallel.tasks");
			if(value != null && value instanceof Integer) {				
				this.maxReduceCapacity = (Integer)value;
			}
			
			if(log.isDebugEnabled()) {
				if(log.isEnabledFor(Level.DEBUG))
					log.debug("Max map capacity: " + this.maxMapCapacity);
				if(log.isEnabledFor(Level.DEBUG))
					log.debug("Max reduce capacity: " + this.maxReduceCapacity);
			}
		}
		
	}	
	
	private List<ACSerializable> getInstructions() {
		if (this.instructions == null) {

			this.instructions = new ArrayList<ACSerializable>();
			// The predictor indexes are turned into a HashSet of FieldIDs, so duplicate series
			// collapse and batches follow hash iteration order, not graph order.
			final Set<Integer> indexSet = this.graph.getPredictorIndexSet(this.target.toString(), this.oldestGeneration);
			Set<FieldID> series = new HashSet<FieldID>(indexSet.size());
			for(Integer index: indexSet) {
				series.add(new FieldID(this.graph.getSeries(index)));
			}
			
			if(log.isDebugEnabled())
				if(log.isEnabledFor(Level.DEBUG))
					log.debug("The candidate series " + series.size() + " : " + series);
			
			// Same sizing as ODPlan, clamped to between 10 and 100. With 40 series and capacity 3,
			// that is 40 / 2 = 20 per batch, giving 2 instructions.
			int numPerMapper;
			if (this.maxMapCapacity <= 1) {
				numPerMapper = series.size();
			} else {				
				numPerMapper = series.size() / (this.maxMapCapacity - 1);	 // spread the series over the available mappers
			}
				
			if (numPerMapper > this.maxMapAbility) {
				numPerMapper = this.maxMapAbility;
			} else if (numPerMapper < this.minMapAbility) {
				numPerMapper = this.minMapAbility;
			}			
						
			int n = 0;
			// Every instruction carries the same target; only the series lists differ. An empty
			// predictor set still yields one instruction.
			AnalysisInstruction ins = new AnalysisInstruction(this.target);
			this.instructions.add(ins);
			for (FieldID targetID : series) {
				if (n >= numPerMapper) {
					ins = new AnalysisInstruction(this.target);
					this.instructions.add(ins);
					n = 0;
				}
				n++;
				ins.addSeries(targetID);
			}
			
			if(log.isEnabledFor(Level.DEBUG))
				log.debug("The needed mappers: " + this.instructions.size());
		}
		return this.instructions;
	}
	
	@Override
	public int getNumberOfTargets() {
		// Queries the graph again instead of using the cache. It counts predictor indexes rather
		// than the deduplicated series, so 7 predictors give 7 * 10 = 70.
		return this.graph.getPredictorIndexSet(this.target.toString(), this.oldestGeneration).size() * (100 / this.TOEC);
	}
}
