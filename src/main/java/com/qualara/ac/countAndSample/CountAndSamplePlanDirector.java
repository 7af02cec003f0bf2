package com.qualara.ac.countAndSample;

import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectBoolParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectIntParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.directorapi.DataModelConsumer;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.IterativeExecutionDirector;
import com.qualara.analyticframework.directorapi.PostOperationsAssist;
import com.qualara.analyticframework.directorapi.plans.DataParallelPlan;
import com.qualara.analyticframework.directorapi.plans.DelegateExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;

import java.util.Iterator;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is an director that runs two {@link ExecutionPlan execution plans} -- one that aggregates to count records
 *  and another to sample records. It is a two-iteration director, but after the first iteration it may have an 
 *  execution-free piggyback iteration.
 *  
 * The input is assumed to be only one participating container.
 *  
 */
public class CountAndSamplePlanDirector implements IterativeExecutionDirector, DataModelConsumer, PostOperationsAssist{

	private static final Logger log = LogManager.getLogger(CountAndSamplePlanDirector.class);

	
	/** String for setting the randomSeed parameter */
	protected static final String RANDOM_SEED = "randomSeed";
	protected static final String SAMPLING_COUNT = "samplingCount";
	protected static final String USE_RECORD_COUNTS_IF_AVAILABLE = "useRecordCountsIfAvailable";

	/** Whether sampling has completed */
	private boolean samplingIsComplete = false;
	private Long seed = null;
	/**
	 * Target number of records to keep. It is divided by the record count to give samplingRatio.
	 */
	private Long samplingCount = null;
	/**
	 * Stays null until a record count is known. Null means the counting plan is still needed.
	 */
	private Double samplingRatio = null;
	
	private DataModel dataModel;
	
	@Override
	public DirectorDescriptor getDescriptor() {
		DirectorDescriptor descriptor = new DirectorDescriptor() {
			
			@Override
			public String getDescription() {
				return "Count and sample director";
			}
			
			@Override
			public String getVendor() {
				return "examplecorp";
			}
			
			@Override
			public String getCopyright() {
				return null;
			}

			@Override
			public String getVersion() {
				return "0.1";
			}

			/* (non-Javadoc)
			 * @see com.qualara.analyticframework.directorapi.DirectorDescriptor#getSupportedParameters()
			 */
			@Override
			public Parameters getSupportedParameters() {
				return new Parameters(
						new ExpectParam(SAMPLING_COUNT, new ExpectIntParam() {{
								minValue = Long.valueOf(0L);
								greaterThanOrEquals = false;
							}},
						false),
						
						new ExpectParam(RANDOM_SEED, new ExpectIntParam(), false),
						
						new ExpectParam(USE_RECORD_COUNTS_IF_AVAILABLE, new ExpectBoolParam(false), true)
				);
			}

			/* (non-Javadoc)
			 * @see com.qualara.analyticframework.directorapi.DirectorDescriptor#getDirectorId()
			 */
			@Override
			public String getDirectorId() {
				return "director";
			}

			@Override
			public String getModuleId() {
				return "countAndSample"; 
			}
			
		};
		return descriptor;
	}

	@Override
	public void setDataModel(DataModel dataModel){
		this.dataModel = dataModel;
	}

	@Override
	public void init(Parameters parameters, DirectorContext context) {
		Parameter samplingCountParam = parameters.getParameter(SAMPLING_COUNT);
		this.samplingCount = ((IntParamValue)samplingCountParam.getValue()).getValue();
		
		Parameter randomSeedParam = parameters.getParameter(RANDOM_SEED);
		this.seed = ((IntParamValue)randomSeedParam.getValue()).getValue();
		
		//Check to see if we should use the record counts if they are available
		Parameter useRecordCountsParam = parameters.getParameter(USE_RECORD_COUNTS_IF_AVAILABLE);
		// dataModel is dereferenced when this flag is true, so setDataModel must have run before
		// init. Only a count of zero or more is used, and zero leads to a ratio of 0.
		if(	useRecordCountsParam != null && useRecordCountsParam.getValue() != null &&
			((BoolParamValue)useRecordCountsParam.getValue()).getValue()){
			
			if(log.isEnabled(Level.DEBUG)){
				log.debug("Checking for record count information in the datamodel");
			}
			
			//Get the pre-computed, unweighted record count
			if(	dataModel.getRecordCounts() != null &&
				dataModel.getRecordCounts().getUnweightedCounts() != null &&
				dataModel.getRecordCounts().getUnweightedCounts() >= 0){
				
				if(log.isEnabled(Level.DEBUG)){
					log.debug("Found RecordCount with value: " + dataModel.getRecordCounts().getUnweightedCounts().longValue());
				}
				
				//Compute the sampling ratio based on the actual record count
				this.computeSamplingRatio(dataModel.getRecordCounts().getUnweightedCounts().longValue());
			}
		}
	}

	/*
	 * Until a sampling ratio is known, the records are counted with an aggregate plan;
	 * once the ratio is known, the sampling plan is returned and the director is finished.
	 */
	@Override
	public ExecutionPlan getExecutionPlan() {
		// If init already found a record count, the ratio is set and the counting pass is skipped,
		// so the sampling plan is the first and only plan.
		if(samplingRatio == null){
			return makeAggregatePlan();
		}else{
			// Set before returning, so finished() and canPiggyback() report true right after this
			// call. At most one sampling plan is issued.
			samplingIsComplete = true;
			return makeSamplingPlan();
		}
	}
	
	/**
	 * Creates a plan that delegates to the aggregate module to count the records.
	 */
	private DelegateExecutionPlan makeAggregatePlan() {

		// Create the inner class that implements the get execution plan and returns it
		DelegateExecutionPlan aggregatePlan = new DelegateExecutionPlan() {
			
			@Override
			public String getModuleId() {
				return "aggregate";
			}
			
			@Override
			public String getDirectorId() {
				return "director";
			}
			
			@Override
			public Parameters getParameters() {
				// One output with the count function, so the result record carries that count as
				// field 0, which postAnalyze reads back.
				return new Parameters(new Parameter("output", new ListParamValue(new ParamValue[] {
						new StructParamValue(new Parameter[] {
								Parameter.makeStringParam("function", "count")
						})
				})));
			}

			@Override
			public ContainerChannel getInputContainers() {
				//Use default -- all containers to aggregator
				return null;
			}
		};
		return aggregatePlan;
	}
	
	/**
	 * The Java implementation of the map version of sampling.
	 */
	private ExecutionPlan makeSamplingPlan() {
		DataParallelPlan samplingPlan = new DataParallelPlan() {
			
			@Override
			public ExecutionStream getMapStream() {
				return new ExecutionStream(
					new Components(
						new StreamComponent() {{
							id = "0";
							componentId = "samplingModel";
							moduleId = "samplingComponent";
							// samplingRatio is read when the stream is built. getExecutionPlan
							// only builds this plan after the ratio is set, so it is not null
							// here.
							parameters = new Parameters(
								new Parameter("samplingRatio", new RealParamValue(samplingRatio)),
								new Parameter("randomSeed", new IntParamValue(seed))
							);
						}}
					),
					new DataConnections()
						.connect("0", "application"),
					null
				);
			}
			
			@Override
			public ExecutionStream getReduceStream() {
				// There is no reduce stage, so the map stream's output is the sampled data.
				return null;
			}
		};
		return samplingPlan;
	}
	
	
	
	
	
	

	@Override
	public DirectorExecutionResults postAnalyze(DirectorExecutionResults previousResults) {		
		//Compute counts
		if(samplingRatio == null){
			
			// Only the first result and its first record are read. Field 0 holds the single count
			// output requested by makeAggregatePlan.
			Iterator<DirectorExecutionResults.Result> resultsIterator = previousResults.iterator();
			// No result, or a result with no records, is treated as a count of zero.
			if(resultsIterator.hasNext()){
				RecordIterator iterator = resultsIterator.next().asRecordChannel().getRecordIterator();
				if(iterator.hasNext()){
					long recordCount = ((IntVal)iterator.next().getField(0)).getVal();
							
					//Compute sampling ratio
					computeSamplingRatio(recordCount);
			
				}else{
					//Compute sampling ratio
					computeSamplingRatio(0);
				}
			}else{
				//Compute sampling ratio
				computeSamplingRatio(0);				
			}
		}
		
		// Results pass through unchanged. Once a ratio is set, later calls change nothing.
		return previousResults;
	}
	
	/** Compute the sampling ratio based on the record count*/
	private void computeSamplingRatio(long recordCount){
		//Compute sampling ratio
		if(recordCount > 0 && this.samplingCount < recordCount){
			// Sampling only happens when the count exceeds samplingCount. For example, a
			// samplingCount of 1000 against 50000 records gives a ratio of 0.02.
			this.samplingRatio = ((double)this.samplingCount)/((double)recordCount);

			if(log.isEnabled(Level.DEBUG)){
				log.debug("Sampling Ratio = " + this.samplingCount + " / " + recordCount + " = " + this.samplingRatio);
			}
		}else if(recordCount > 0){
			// A count no larger than samplingCount keeps every record.
			this.samplingRatio = 1d;

			if(log.isEnabled(Level.DEBUG)){
				log.debug("Sampling Ratio = 1.0 (samplingCount = " + this.samplingCount + ", count = " + recordCount);
			}
		}else{		
			// Reached for a zero count and also for a negative one, so an empty input yields a
			// sampling plan that keeps nothing.
			this.samplingRatio = 0d;

			if(log.isEnabled(Level.DEBUG)){
				log.debug("Sampling Ratio = 0.0 (samplingCount = " + this.samplingCount + ", count = " + recordCount);
			}
		}	
	}
	
	@Override
	public boolean finished() {
		// Becomes true as soon as the sampling plan is returned, not after it has run.
		return this.samplingIsComplete;
	}
	
	/* (non-Javadoc)
	 * @see com.qualara.analyticframework.directorapi.IterativeExecutionDirector#getNumIterationsHint()
	 */
	@Override
	public int getNumIterationsHint() {
		// Two iterations
		return 2;
	}
	
	/* (non-Javadoc)
	 * @see com.qualara.analyticframework.directorapi.IterativeExecutionDirector#canPiggyback()
	 */
	@Override
	public boolean canPiggyback() {
		// Piggybacking is allowed only once the sampling plan has been handed out.
		return this.samplingIsComplete;
	}

}
