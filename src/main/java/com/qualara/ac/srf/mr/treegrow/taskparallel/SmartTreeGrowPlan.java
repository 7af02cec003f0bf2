/*
 * Plans a map-only job that spreads tree growing over several mappers. The constructor takes the
 * caller's tree lists and settings. setProperties reads the map capacity and then calls
 * genInstructions, which splits the trees into SmartTreeGrowInstruction objects, one per mapper,
 * and records how many mappers are needed. getNumMappersHint reports that count,
 * getMapperInstructions serializes the instructions, and the reducer hint of zero matches the null
 * reduce stream. genInstructions runs only once, because of hasInstructions, and it removes trees
 * from the caller's trees and nReachedTrees lists and appends to inModelTrees.
 */
package com.qualara.ac.srf.mr.treegrow.taskparallel;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.srf.tree.RFTree;
import com.qualara.ac.srf.utils.SRFUtility;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.IdMapping;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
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
 * Task parallel plan that distributes tree growing instructions over the mappers.
 */
public class SmartTreeGrowPlan implements TaskParallelPlan, MapperSharedData, JobDimension, JobAware,
		MappersShareDataSource {
	
	private static Logger log = Logger.getLogger(SmartTreeGrowPlan.class);
	
	//Map capacity from director
	protected int maxMapCapacity =1;
	//Reduce capacity from director
	protected int maxReduceCapacity =1;
	//Hadoop job parameters sets
	protected Parameters parameters;

	// Shared data passed to all mappers
	protected ACSerializable mapSharedData = null;
	// Tree models,used as instructions for mappers
	protected List<RFTree> trees;

	/**
	 * These lists, like trees, are the caller's own objects, so moves made by genInstructions are
	 * visible to the caller afterwards.
	 */
	protected List<RFTree> inModelTrees;
	protected List<RFTree> nReachedTrees;

	/**
	 * Null until genInstructions runs, then one entry per mapper.
	 */
	protected List<SmartTreeGrowInstruction> instructions;
	
	protected boolean useStopRule6 =false;
	protected boolean requiredStepWise = false;
	/**
	 * In the multi-mapper branch this caps the number of round-robin rounds, and in the
	 * single-mapper branch it caps how many trees the one instruction takes.
	 */
	protected int stepWise = 5;

	/**
	 * Stays 1 until genInstructions replaces it with the number of instructions it plans.
	 */
	protected int needMapper = 1; //by default
	protected boolean hasInstructions = false; //instructions have already been generated
	private int totalTrees = 0;
	private long totalSize = Long.MAX_VALUE; // MB
	private boolean isDebug = false;
	
	/**
	 * Non-null only when nReachedTrees had entries at construction, and getMapStream attaches
	 * input containers only in that case.
	 */
	private List<ReadableContainer> mapperInputContainer;

	public SmartTreeGrowPlan(MutableParameters pars,
			ACSerializable mapSharedData,
			List<RFTree> modelTrees,
			List<RFTree> inModelTrees,
			List<RFTree> nReachedTrees,
			List<ReadableContainer> inputContainer,
			boolean useStopRule6,
			boolean requiredStepWise,
			int stepWise,
			int totalTrees,
			long totalSize) {

		this.parameters = pars;
		this.mapSharedData = mapSharedData;
		this.trees = modelTrees;
		this.inModelTrees = inModelTrees;
		this.nReachedTrees = nReachedTrees;
		if(this.nReachedTrees == null) {
			this.nReachedTrees = new ArrayList<RFTree>();
		}
		this.requiredStepWise = requiredStepWise;
		this.stepWise = stepWise;
		this.useStopRule6 = useStopRule6;
		
		// The value is cast to BoolParamValue, so a "debug" parameter holding another value type
		// throws ClassCastException here.
		Parameter debug = this.parameters.getParameter("debug");
		if(debug != null) {
			BoolParamValue value = (BoolParamValue) debug.getValue();
			this.isDebug = value.getValue();
		}
		this.totalTrees = totalTrees;
		// Convert from bytes to MB
		this.totalSize = totalSize / 1024 / 1024;
		
		if(this.nReachedTrees.size() > 0) {
			this.mapperInputContainer = inputContainer;
		}
	}
	
	@Override
	public ExecutionStream getMapStream() {

		final Parameters params = this.parameters;
		
		ExecutionStream.Builder builder = new ExecutionStream.Builder();
		builder.setComponents(new Components(new StreamComponent[] {
				new StreamComponent() {
					{
						id = "0";
						componentId = "srf_mapper";
						moduleId = "srf";
						parameters = params;
					}
				} 
		}));
		// Connects the single mapper component, id "0", to the "application" endpoint.
		builder.setDataConnections(new DataConnections().connect("0", "application"));
		if(this.mapperInputContainer != null) {
			// Exposes the stored containers to component "0" as one channel, returning them in
			// list order.
			IdMapping<ContainerChannel> contMap = new IdMapping<ContainerChannel>() {
				{
					mapId("0", new ContainerChannel() {
						@Override
						public ContainerIterator getContainerIterator() {
							return new ContainerIterator() {
								// Counts the containers returned so far, so next returns the
								// element at count - 1 after incrementing.
								int count = 0;
								public boolean hasNext() {
									return count < mapperInputContainer.size();
								}
								public ReadableContainer next() {
									count++;
									return mapperInputContainer.get(count - 1);
								}
								public float getProgress() {
									return 0f;
								}
							};
						}
						@Override
						public String getName() {
							return "srfMapperContainerInChannel";
						}
					});
				}
			};
			builder.setApplicationInputContainers(contMap);
		}else {
			builder.setApplicationInputContainers(null);
		}
		
		builder.setApplicationInputData(null);
		return builder.build();
	}

	@Override
	public ExecutionStream getReduceStream() {

		// No reduce stream is built, matching the reducer hint of zero.
		return null;
	}

	@Override
	public void setProperties(Properties props) {
		if (log.isEnabledFor(Level.INFO)) {
			log.info("JobAware properties: " + props);
		}
		if (props != null) {
			// If props is null or the property is absent, maxMapCapacity stays 1, and
			// genInstructions then puts all work into a single instruction.
			Integer value = ACMapReduceUtils.getIntProperty("max.map.parallel.tasks", props);
			if (value != null) {
				maxMapCapacity = value;
			}
		}

		// Instructions are built here, right after the capacity is known, so needMapper already
		// holds the planned count when getNumMappersHint runs after this call.
		genInstructions();
	}

	@Override
	public Integer getNumMappersHint() {
		
		if (log.isEnabledFor(Level.INFO)) {
			log.info("getNumMappersHint:" + needMapper);
		}

		// Tells Director how many mappers are needed
		return needMapper;
	}

	@Override
	public Integer getNumReducersHint() {
		// No reduce task
		return 0;
	}

	@Override
	public Tuple2<String, InputStream> getMapperSharedData() {
		return SRFUtility.generateSharedData("mapSharedDataChannel", mapSharedData);
	}

	@Override
	public ComponentId getMapperTargetComponent() {

		//return String moduleid,String componentid
		return new ComponentId() {
			@Override
			public String getModuleId() {
				return "srf";
			}
			@Override
			public String getComponentId() {

				return "srf_mapper";
			}
		};
	}

	@Override
	public Tuple2<String, Collection<InputStream>> getMapperInstructions() {
		
		// Does nothing if setProperties already built the instructions; otherwise it builds them
		// with whatever maxMapCapacity holds at this point.
		genInstructions();

		if (log.isEnabledFor(Level.INFO)) {
			log.info("getMapperInstructions:" + instructions.size());
		}

		if (this.isDebug && this.instructions != null) {
			StringBuffer buf = new StringBuffer();
			buf.append("MapperInstructions:{\n");
			for (int i = 0; i < instructions.size(); i++) {
				buf.append("instruction[");
				buf.append(i);
				buf.append("]:");
				buf.append(instructions.get(i).toString());
				if(i != instructions.size() -1){
					buf.append(",\n");
				}
			}
			buf.append("\n}");
			
			if (log.isEnabledFor(Level.INFO)) {
				// Dump the generated mapper instructions
				log.info(buf.toString());
			}
		}

		// The instructions are passed to the mappers under the name "mapInstructions".
		return ComponentUtils.asInstructions("mapInstructions", instructions);
	}
	
	@Override
	public int getNumberOfTargets() {
		if (log.isEnabledFor(Level.INFO)) {
			log.info("getNumberOfTargets:" + this.totalTrees);
		}
		return this.totalTrees;
	}

	private void genInstructions() {
		
		// The guard makes later calls reuse the first result, which matters because the first run
		// has already removed trees from the caller's lists.
		if (!hasInstructions) {

			instructions = new ArrayList<SmartTreeGrowInstruction>();
			hasInstructions = true;
			if (trees.size() > 0) {
				if (maxMapCapacity > 1) {
					
					needMapper = 0;
					int modelMaxMap = maxMapCapacity;
					
					// In step-wise or rule-6 mode one mapper is reserved for an instruction that
					// holds no model trees, only the evaluation lists, and modelMaxMap counts the
					// mappers that remain for trees. For example, a capacity of 4 leaves 3.
					if(requiredStepWise || useStopRule6) {
						modelMaxMap = maxMapCapacity - 1;
						
						// Outside rule 6 every reached tree except the last is appended to
						// inModelTrees in order. For example, with 3 reached trees the first two
						// move over and one stays.
						if(!useStopRule6 && nReachedTrees.size() > 1) {
							int moveSize = nReachedTrees.size();
							for(int i=1; i<moveSize; i++) {
								inModelTrees.add(nReachedTrees.remove(0));
							}
						}
						
						SmartTreeGrowInstruction ins = new SmartTreeGrowInstruction();
						ins.setInModelTrees(inModelTrees);
						ins.setNReachedTrees(nReachedTrees);
						
						instructions.add(ins);
						
						needMapper ++;
					}
					
					
					int inTree = trees.size();
					// treeLess is true only when there are fewer trees than tree mappers, and then
					// each tree gets its own instruction.
					boolean treeLess = modelMaxMap > inTree;
					if (!treeLess) {
						int eachMapperTree = 0;
						int base = instructions.size();
						// Tree i goes to the instruction at index base + i % modelMaxMap, after
						// any reserved one, and that instruction is created on first use.
						for (int i = 0; i < inTree; i++) {
							int k = i % modelMaxMap;
							if (instructions.size() <= base + k) {
								SmartTreeGrowInstruction ins = new SmartTreeGrowInstruction();
								ins.addModelTree(trees.remove(0));
								instructions.add(ins);
							} else {
								instructions.get(base + k).addModelTree(trees.remove(0));
							}
							// Rounds are counted at k == 0, and the loop stops after handing out
							// the first tree of round stepWise + 1. For example, with modelMaxMap
							// 2 and stepWise 5, 11 trees are handed out and index base gets 6.
							if(k == 0) {
								eachMapperTree ++;
								// Trees still in the list after the break stay in the caller's
								// trees list for a later plan.
								if(eachMapperTree > stepWise) {
									break;
								}
							}
							
						}
						// This counts every slot in modelMaxMap, which equals the number of
						// instructions created whenever the first round completes.
						needMapper += modelMaxMap;
					} else {
						// For example, a capacity of 8 with a reserved mapper gives modelMaxMap 7,
						// and 4 trees then give 4 instructions and needMapper 1 + 4 = 5.
						needMapper += inTree;
						for (int i = 0; i < inTree; i++) {
							SmartTreeGrowInstruction ins = new SmartTreeGrowInstruction();
							ins.addModelTree(trees.remove(0));
							instructions.add(ins);
						}
					}

				}else {
					needMapper = 1;
					// With a single mapper at most stepWise trees are taken. For example, 12 trees
					// and stepWise 5 hand out 5 trees and leave 7 in trees.
					int count = trees.size() < stepWise ? trees.size():stepWise;
					
					SmartTreeGrowInstruction ins = new SmartTreeGrowInstruction();
					for(int i=0; i<count; i++) {
						ins.addModelTree(trees.remove(0));
					}
					if(useStopRule6 || requiredStepWise) {
						if(!useStopRule6 && nReachedTrees.size() > 1) {
							int moveSize = nReachedTrees.size();
							for(int i=1; i<moveSize; i++) {
								inModelTrees.add(nReachedTrees.remove(0));
							}
						}
						ins.setInModelTrees(inModelTrees);
						ins.setNReachedTrees(nReachedTrees);
					}else {
						// Without step-wise or rule 6 the instruction carries no evaluation lists.
						ins.setInModelTrees(null);
						ins.setNReachedTrees(null);
					}
					instructions.add(ins);
				
				}
			} else {
				// Evaluation only process
				if (useStopRule6) {
					SmartTreeGrowInstruction ins = new SmartTreeGrowInstruction();
					ins.setInModelTrees(inModelTrees);
					ins.setNReachedTrees(nReachedTrees);
					instructions.add(ins);
					needMapper = 1;
				} else {
					if (nReachedTrees.size() > 1) {
						int moveSize = nReachedTrees.size();
						for (int i = 1; i < moveSize; i++) {
							inModelTrees.add(nReachedTrees.remove(0));
						}
					}

					SmartTreeGrowInstruction ins = new SmartTreeGrowInstruction();
					ins.setInModelTrees(inModelTrees);
					ins.setNReachedTrees(nReachedTrees);
					instructions.add(ins);
					needMapper = 1;

				}
				if (log.isEnabledFor(Level.INFO)) {
					log.info("Evaluation only process!");
				}
			}
		}

	}

}
