/*
 * Plans an outlier-detection job. The map stream runs one "od_mapper" component that reads from
 * the container channel, and getReduceStream returns null. getMapperInstructions serializes the
 * batches that getInstructions builds on first use. Batch size depends on maxMapCapacity from
 * setProperties, so properties must arrive before the instructions are first requested. One
 * constructor copies a few outlier-detection parameters for a single target, chosen by the
 * standard-time flag; the other takes all parameters and a list of targets.
 */
package com.qualara.ac.tcm.analysis.mapreduce;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.MutableParameters;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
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

public class ODPlan implements TaskParallelPlan, MappersShareDataSource, JobDimension, JobAware {
	private static Logger log = Logger.getLogger(ODPlan.class);
	
	protected MutableParameters parameters;
	private ContainerChannel containerChannel;
	
	private List<FieldID> targetIDs;
	
	/**
	 * Stays 1 unless setProperties supplies an Integer, which makes getInstructions put every
	 * target into batches of up to maxMapAbility.
	 */
	private int maxMapCapacity = 1;
	private int maxMapAbility = 100;
	private int minMapAbility = 10;
	
	/**
	 * getNumberOfTargets multiplies by 100 / TOEC using integer division, so 100 gives a factor of
	 * 1. Any value above 100 gives 0, and 0 throws ArithmeticException.
	 */
	private int TOEC = 100;
	
	private List<ACSerializable> instructions;
	
	/**
	 * Builds a reduced parameter set from isDataEncoded, maxLag, the start and end bounds for the
	 * chosen time mode (each only if present), and threshold.
	 */
	public ODPlan(final Parameters params, final ContainerChannel containerChannel, boolean isStdTime, final FieldID targetID) {
		this.containerChannel = containerChannel;
		
		final List<Parameter> lstParams = new ArrayList<Parameter>();
		lstParams.add(params.getParameter("isDataEncoded"));
		lstParams.add(params.getParameter("maxLag"));
		StructParamValue paramValue = params.getValueOf("outlierDetection", StructParamValue.class);

		if (isStdTime) {
			if (paramValue.get("stdStartTime") != null) {
				lstParams.add(paramValue.get("stdStartTime"));
			}					
			if (paramValue.get("stdEndTime") != null) {
				lstParams.add(paramValue.get("stdEndTime"));
			}				
		} else {
			if (paramValue.get("nonStdStartTime") != null) {
				lstParams.add(paramValue.get("nonStdStartTime"));
			}					
			if (paramValue.get("nonStdEndTime") != null) {
				lstParams.add(paramValue.get("nonStdEndTime"));
			}					
		}

		// Added without the null check applied to the time bounds above.
		lstParams.add(paramValue.get("threshold"));
		
		this.parameters = new MutableParameters(lstParams);			
		
		this.targetIDs = new ArrayList<FieldID>(1);
		this.targetIDs.add(targetID);
	}

	/**
	 * The target list is stored by reference, not copied.
	 */
	public ODPlan(final Parameters params, final ContainerChannel containerChannel, final List<FieldID> targetIDs) {
		this.containerChannel = containerChannel;
		this.targetIDs = targetIDs;
		
		this.parameters = new MutableParameters(params);
	}
	
	@Override
	public Tuple2<String, Collection<InputStream>> getMapperInstructions() {		
		return ComponentUtils.asInstructions("mapInstructions", getInstructions());
	}	
	
	@Override
	public ExecutionStream getMapStream() {
		final ExecutionStream.Builder builder = new ExecutionStream.Builder();
		
		// The component id "0" must match the id in the data connection and in the container
		// mapping below.
		builder.setComponents(new Components(new StreamComponent() {{ // Declare mapping components
			this.id = "0";
			this.componentId = "od_mapper";
			this.moduleId = "tcm";
			// The mapper shares this plan's parameter object rather than a copy.
			this.parameters = ODPlan.this.parameters;
		}}));
		builder.setDataConnections(new DataConnections().connect("0", "application")); // Connect mapper to the application
		
		IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>() {{			
			this.mapId("0", ODPlan.this.containerChannel); // Bind data container to the first port a mapper has 
		}};
		
		builder.setApplicationInputContainers(contMap);

		builder.setApplicationInputData(null);
		return builder.build();
	}
	
	@Override
	public ExecutionStream getReduceStream() {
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

	/**
	 * Only an Integer value under "max.map.parallel.tasks" is taken; other types and absent keys
	 * keep the default.
	 */
	@Override
	public void setProperties(final Properties properties) {
		
		if(log.isDebugEnabled())
			if(log.isEnabledFor(Level.DEBUG))
				log.debug("JobAware properties: " + properties);
	
		if (properties != null) {
			Object value = properties.get("max.map.parallel.tasks");
			if(value != null && value instanceof Integer) {				
				this.maxMapCapacity = (Integer)value;
			}					
			if(log.isEnabledFor(Level.DEBUG))
				log.debug("Max map capacity: " + this.maxMapCapacity);
		}		
	}

	/*
	 * Number of targets, scaled by the TOEC factor.
	 */
	@Override
	public int getNumberOfTargets() {
		// With TOEC = 100 this is just the number of targets; for example, 3 targets give 3 * 1 =
		// 3.
		return this.targetIDs.size() * (100 / this.TOEC);
	}
	
	/**
	 * Builds the batches once and caches them, so later property changes do not alter them. The
	 * batch size is clamped to between 10 and 100. With 250 targets and capacity 6, that is 250 /
	 * 5 = 50 per batch, giving 5 instructions. With capacity 1, the 250 clamp to 100, giving 100,
	 * 100 and 50. These instructions carry no target.
	 */
	private List<ACSerializable> getInstructions() {
		if (this.instructions == null) {
			this.instructions = new ArrayList<ACSerializable>();
			
			int numPerMapper;
			if (this.maxMapCapacity <= 1) {
				numPerMapper = this.targetIDs.size();
			} else {				
				numPerMapper = this.targetIDs.size() / (this.maxMapCapacity - 1);	 // spread the targets over the available mappers
			}
				
			if (numPerMapper > this.maxMapAbility) {
				numPerMapper = this.maxMapAbility;
			} else if (numPerMapper < this.minMapAbility) {
				numPerMapper = this.minMapAbility;
			}
			
			int n = 0;
			// The first instruction is added before the loop, so an empty target list still yields
			// one empty instruction.
			AnalysisInstruction ins = new AnalysisInstruction();
			this.instructions.add(ins);
			for (FieldID targetID : this.targetIDs) {
				// Opens a new instruction once the current one holds numPerMapper series; n counts
				// series in the current one.
				if (n >= numPerMapper) {
					ins = new AnalysisInstruction();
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
	
}
