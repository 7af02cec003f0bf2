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

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * CountAndSample plan director assembles a plan that will use the aggregate module to count
 * records and then optionally sample the records if the total count is above the samplingCount
 * parameter that is specified by the user.
 *
 */
public class CountAndSamplePlanDirector implements IterativeExecutionDirector, DataModelConsumer, PostOperationsAssist {

	private static final Logger log = Logger.getLogger(CountAndSamplePlanDirector.class);

	//parameter names
	protected static final String SAMPLING_COUNT = "samplingCount";
	protected static final String RANDOM_SEED = "randomSeed";
	protected static final String USE_RECORD_COUNTS_IF_AVAILABLE = "useRecordCountsIfAvailable";

	/**
	 * Set only when the sampling plan is handed out. Both finished() and canPiggyback() read it,
	 * so no further plan is requested after that pass.
	 */
	private boolean samplingIsComplete = false;
	private Long seed = null;
	private Long samplingCount = null;
	/**
	 * A null value means the total count is not known yet, and getExecutionPlan() then returns the
	 * aggregate count plan. It is set either in init() from the data model counts or in
	 * postAnalyze() from the aggregate result.
	 */
	private Double samplingRatio = null;
	private DataModel dataModel;

    /**
     * Gets the descriptor for this director.
     *
     * @return The directors descriptor
     */
    public DirectorDescriptor getDescriptor() {
        return new DirectorDescriptor() {

            public String getDescription() {
                return "Count and sample director";
            }

            public String getVendor() {
                return "ibm";
            }

            public String getCopyright() {
                return null;
            }

            public String getVersion() {
                return "0.1";
            }

            public Parameters getSupportedParameters() {

            	return new Parameters(
                	new ExpectParam(SAMPLING_COUNT, new ExpectIntParam() {
                		{
                			//sampling count must be strictly greater than 0
                			minValue = 0L;
                			greaterThanOrEquals = false;
                		}
                	}, false),
                	new ExpectParam(RANDOM_SEED, new ExpectIntParam(), false),
                    new ExpectParam(USE_RECORD_COUNTS_IF_AVAILABLE, new ExpectBoolParam(false), true)
	            );
	        }

            public String getDirectorId() {
                return "director";
            }

            public String getModuleId() {
                return "countAndSample";
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    public void setDataModel(DataModel dataModel) {
        this.dataModel = dataModel;
    }

    /**
     * {@inheritDoc}
     */
    public void init(Parameters parameters, DirectorContext context) {

    	//get the sampling values
    	Parameter samplingCount =  parameters.getParameter(SAMPLING_COUNT);
    	// Assumes the parameter is present and holds an IntParamValue, because there is no null
    	// check here. Otherwise the cast or the dereference throws.
    	this.samplingCount = ((IntParamValue) samplingCount.getValue()).getValue();

    	//get the random seed
    	Parameter seed = parameters.getParameter(RANDOM_SEED);
    	this.seed = ((IntParamValue) seed.getValue()).getValue();

    	//get the use record counts if available parameter
    	Parameter useRecordCountsParameter = parameters.getParameter(USE_RECORD_COUNTS_IF_AVAILABLE);
    	// The flag may be absent or have no value. Only an explicit true lets the data model
    	// counts replace the counting pass.
    	if (useRecordCountsParameter != null && useRecordCountsParameter.getValue() != null && ((BoolParamValue) useRecordCountsParameter.getValue()).getValue()) {
    		//check if record counts are provided with the data model
    		//if they are then compute the sampling ratio and build the sampling plan
    		log.debug("Checking for record count information in the datamodel");
    		// When the flag is true, setDataModel() must have run before init(). A count of 0 is
    		// accepted and gives a ratio of 0.0, so nothing is sampled and no count pass runs. A
    		// fractional count is truncated by longValue().
    		if (this.dataModel.getRecordCounts() != null && this.dataModel.getRecordCounts().getUnweightedCounts() != null && this.dataModel.getRecordCounts().getUnweightedCounts() >= 0.0) {
    			log.debug(new StringBuilder("Found RecordCount with value: ").append(this.dataModel.getRecordCounts().getUnweightedCounts().longValue()).toString());
    			computeSamplingRatio(this.dataModel.getRecordCounts().getUnweightedCounts().longValue());
    		}
    	}
    }

    /**
     * Returns the next execution plan, either an aggregate plan or a sampling plan.
     */
    public ExecutionPlan getExecutionPlan() {
        // If init() already found the count, the very first plan is the sampling plan, so the
        // director finishes in one iteration.
        if (samplingRatio == null) {
        	//we still don't know the sampling ratio so assemble an aggregate plan to get the total count
        	return makeAggregatePlan();
        } else {
        	//we have sampling ratio now so return the sampling plan
        	samplingIsComplete = true;
        	// The flag is set before returning, so finished() is true once this plan has been
        	// handed out.
        	return makeSamplingPlan();
        }
    }

    /**
     *
     * Create an aggregate plan
     */
    private DelegateExecutionPlan makeAggregatePlan() {
        DelegateExecutionPlan aggregatePlan = new DelegateExecutionPlan() {

            public String getModuleId() {
                return "aggregate";
            }

            public String getDirectorId() {
                return "director";
            }

            public Parameters getParameters() {
                return new Parameters(new Parameter("output", new ListParamValue(new ParamValue[]{
                	new StructParamValue(Parameter.makeStringParam("function",  "count"))
                })));
            }

            public ContainerChannel getInputContainers() {
                return null;
            }
        };

        return aggregatePlan;
    }

    /**
     * Create the sampling plan
     *
     * @return sampling plan
     */
    private ExecutionPlan makeSamplingPlan() {

    	DataParallelPlan samplingPlan = new DataParallelPlan() {

    		/**
    		 * Mapper, this is just going to be the sampling component as we don't need any reducers
    		 */
    		public ExecutionStream getMapStream() {
    			return new ExecutionStream(
        			new Components(
        				new StreamComponent() {
        					{
        						id = "0";
        						componentId = "samplingModel";
        						moduleId = "samplingComponent";
        						// The ratio and seed are read when getMapStream() is called, not
        						// when the plan is created.
        						parameters = new Parameters(
        							new Parameter("samplingRatio", new RealParamValue(samplingRatio)),
        							new Parameter("randomSeed", new IntParamValue(seed))
        						);
        					}
        				}
        			),
        			new DataConnections().connect("0", "application"),
        			null
        		);
    		}

    		/**
    		 * No reduce stream, we really just need the map stream which in this
    		 * case is just going to be the sampling model.  This will return
    		 * a data model and not an aggregate result (as if we had a reducer)
    		 *
    		 * @return null
    		 */
    		public ExecutionStream getReduceStream() {    			
    			return null;
    		}
    	};

        return samplingPlan;
    }

    public DirectorExecutionResults postAnalyze(DirectorExecutionResults previousResults) {

    	// Only the result of the aggregate pass is read. Once the ratio is known, the sampling
    	// pass results are returned untouched.
    	if (samplingRatio == null) {

    		Iterator<DirectorExecutionResults.Result> resultsIterator = previousResults.iterator();
        	if (resultsIterator.hasNext()) {

        		RecordIterator iterator = resultsIterator.next().asRecordChannel().getRecordIterator();

        		//get the aggregate result from the iterator, which will be the aggregated message list
                if (iterator.hasNext()) {
                	// The first field of the first record is taken as the count and must be an
                	// IntVal.
                	long recordCount = ((IntVal) iterator.next().getField(0)).getVal();
                	computeSamplingRatio(recordCount);
                } else {
                	// An empty aggregate result counts as zero records, which gives a ratio of
                	// 0.0.
                	computeSamplingRatio(0L);
                }

        	} else {
        		computeSamplingRatio(0L);
        	}
        }

    	return previousResults;
    }

    /**
     * Compute the sampling ratio based on record count.  If record count is lower than the sampling count then set ratio to 1.0
     *
     * @param recordCount
     */
    private void computeSamplingRatio(long recordCount) {

    	// Example: samplingCount 1000 with 4000 records gives 1000 / 4000 = 0.25. With 1000 or
    	// fewer records the ratio is 1.0, which keeps every record. A count of zero or less gives
    	// 0.0.
    	if (recordCount > 0L && this.samplingCount < recordCount) {
            this.samplingRatio = samplingCount.doubleValue() / recordCount;
            log.debug(new StringBuilder("Sampling Ratio = ").append(this.samplingCount).append(" / ").append(recordCount).append(" = ").append(this.samplingRatio).toString());
        } else if (recordCount > 0L) {
        	this.samplingRatio = 1.0;
        	log.debug(new StringBuilder("Sampling Ratio = 1.0 (samplingCount = ").append(this.samplingCount).append(", count = ").append(recordCount).toString());
        } else {
        	this.samplingRatio = 0.0;
        	log.debug(new StringBuilder("Sampling Ratio = 0.0 (samplingCount = ").append(this.samplingCount).append(", count = ").append(recordCount).toString());
        }
    }

    /**
     * We are done when we have gotten the sampling ratio and executed the sampling plan
     */
    public boolean finished() {
        return samplingIsComplete;
    }

    /**
     * Hint of two iterations: one to count the records and one to sample them.
     */
	public int getNumIterationsHint() {
		// This is only a hint. The run takes one iteration when the data model already supplies
		// the count.
		return 2;
	}

	/**
	 * we can piggyback only when the sampling plan has been handed out
	 */
	public boolean canPiggyback() {
		// Piggybacking is allowed only after the sampling plan is handed out, and stays allowed
		// from then on.
		return samplingIsComplete;
	}
}
