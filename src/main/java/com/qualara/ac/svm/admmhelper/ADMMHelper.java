/*
 * Builds the parameters and delegate execution plan that hand SVM estimation to an "admm"
 * director, and converts data passed between the SVM code and that director's mapper and reducer.
 * getEstimatePlan gathers client parameters, penalty groups, initial estimates and optional
 * redundancy flags into a fresh parameter set, then wraps it in a plan with no input containers.
 * toADMMMapperChannel feeds accumulated statistics and cached records to the mapper,
 * extractResultFromADMMMapper reads estimates back from the mapper's first record, and
 * extractResultFromADMMReducer reads the final estimates from the reducer's JSON output. Lists of
 * values are wrapped in IterableParamValues so they can be stored as list parameters.
 */
package com.qualara.ac.svm.admmhelper;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.acbase.channels.CachedRecords;
import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acjson.admm.ADMMOptimHistory;
import com.qualara.ac.acjson.admm.ADMMOutputJsonHelper;
import com.qualara.ac.acregres.RegSettings;
import com.qualara.ac.svm.base.SVMUtility;
import com.qualara.ac.svm.estimation.SVMAccumStats;
import com.qualara.ac.svm.estimation.SVMAccumStatsFactory;
import com.qualara.ac.svm.model.SVMDesignMatrix;
import com.qualara.ac.svm.model.SVMOutputStats;
import com.qualara.ac.svm.settings.SVMSettings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.BoolParamValue;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.ContainerIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.plans.DelegateExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.Record;
import com.qualara.math.statistics.CCBitSet;
import com.qualara.utilities.io.IOUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ADMMHelper {

    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    /**
     * The client's parameters are not changed but nested whole under "clientParameter" in a new
     * set. initParam must not be null, since its length sets numOfParameters and each element
     * becomes an initial value; initRedun may be null. Iteration limits are copied only when the
     * client supplied them.
     */
    public static ExecutionPlan getEstimatePlan(MutableParameters parameters,
            ContainerService containerService,
            ACSerializable mapperSharedData,
            SVMSettings settings,
            double[] initParam,
            CCBitSet initRedun) {

        // Starting from an empty parameter array means only the entries set below reach the
        // director.
        MutableParameters admm = new MutableParameters(new Parameter[0]);

        //pass on parameters passed by the client through opaque parameter
        admm.setParameter(new Parameter("clientParameter",
                new StructParamValue(parameters)));

        admm.setParameter(new Parameter("clientModuleID",
                new StringParamValue("svm")));

        admm.setParameter(new Parameter("clientMapperComponentID",
                new StringParamValue("svm_mapper")));

        //everything is estimated as analytic
        admm.setParameter(new Parameter("objectiveFunction",
        new StringParamValue("Analytic")));

        // The penalty function is passed by its toString form.
        admm.setParameter(new Parameter("penaltyFunction",
                new StringParamValue(settings.getPenaltyFunction().toString())));

        // Adds penaltyGroupStartingParams, derived from the regression design.
        setParameters4Penalty(admm, settings);

        setInitialParameters(admm, initParam);
        
        // Without redundancy information neither ifSetInitRedundancyInfo nor initRedundancyInfo is
        // set.
        if (initRedun != null) {
        	setRedundancy(admm, initRedun);
        }

        admm.setParameter(new Parameter("numOfParameters",
                new IntParamValue(initParam.length)));

        admm.setParameter(new Parameter("threshold4LargeP",
                new IntParamValue(settings.getLargePThreshold())));

        admm.setParameter(new Parameter("lambda",
                new RealParamValue(settings.getLambda())));

        admm.setParameter(new Parameter("ifExportsIterHistory",
                new BoolParamValue(settings.isExportIterHistory())));

        // Fixed value, not taken from the settings or the client parameters.
        admm.setParameter(new Parameter("epsilonP",
                new RealParamValue(1e-6)));

        // The same Parameter object is copied, so name and value are unchanged; a limit the client
        // did not give stays unset.
        if (parameters.getParameter("maxNumOfOuterIterations") != null) {
            admm.setParameter(parameters.getParameter("maxNumOfOuterIterations"));
        }
        
        if (parameters.getParameter("maxNumOfInnerIterations") != null) {
            admm.setParameter(parameters.getParameter("maxNumOfInnerIterations"));
        }
        
        if (parameters.getParameter("maxNumOfInnerIterations4LBFGS") != null) {
            admm.setParameter(parameters.getParameter("maxNumOfInnerIterations4LBFGS"));
        }
        
        if (parameters.getParameter("maxNumOfLineSearchIterations") != null) {
            admm.setParameter(parameters.getParameter("maxNumOfLineSearchIterations"));
        }

        // isLargeP chooses the solver: Newton-Raphson when false, L-BFGS when true.
        if (!settings.isLargeP()) {
            admm.setParameter(new Parameter("optimizationMethod",
                    new StringParamValue("Newton-Raphson")));
        } else {
            admm.setParameter(new Parameter("optimizationMethod",
                    new StringParamValue("L-BFGS")));
        }

        return createEstimatePlan(admm, containerService, mapperSharedData);
    }

    /**
     * Converts each estimate to a real value in array order and sets ifSetInitialParams to true
     * with the list; an empty array still sets the flag, with an empty list.
     */
    private static void setInitialParameters(MutableParameters parameters,
            double[] initParam) {

        List<ParamValue> listParam = new ArrayList<ParamValue>();
        for (double val : initParam) {
            ParamValue paramVal = new RealParamValue(val);
            listParam.add(paramVal);

        }
            parameters.setParameter(new Parameter("ifSetInitialParams", new BoolParamValue(true)));
            parameters.setParameter(new Parameter("initialParameters",
            new ListParamValue(new IterableParamValues(listParam))));
    }
    
    /**
     * Produces one boolean for each index below initRedun.size(), in order; for example, if size()
     * is 3 and only bit 1 is set, the list is [false, true, false].
     */
    private static void setRedundancy( MutableParameters parameters,
    		 CCBitSet initRedun) {
		List<ParamValue> listRedun = new ArrayList<ParamValue>();
		for (int i = 0; i < initRedun.size(); i++) {
    		ParamValue paramVal = new BoolParamValue(initRedun.get(i));
    		listRedun.add(paramVal);
    	}
    		parameters.setParameter(new Parameter("ifSetInitRedundancyInfo", new BoolParamValue(true)));
            parameters.setParameter(new Parameter("initRedundancyInfo",
            new ListParamValue(new IterableParamValues(listRedun))));
    }

    /**
     * The plan names both module and director "admm" and returns the same parameter object on
     * every call; with no input container channel the director receives only these parameters.
     */
    private static ExecutionPlan createEstimatePlan(final Parameters parameter,
            final ContainerService containerService,
            final ACSerializable mapperSharedData) {

        ExecutionPlan plan =
                new DelegateExecutionPlan() {

                    @Override
                    public String getModuleId() {
                        return "admm";
                    }

                    @Override
                    public String getDirectorId() {
                        return "admm";
                    }

                    @Override
                    public Parameters getParameters() {
                        return parameter;
                    }

                    @Override
                    public ContainerChannel getInputContainers() {
                        //no input container channel
                        return null;
                    }
                };

        return plan;
    }

    /**
     * The returned traversable yields the statistics channel first and the cached-record channel
     * second.
     */
    public static Traversable<RecordChannel> toADMMMapperChannel(SVMAccumStats result, CachedRecords cachedRecords) {
        return new ToADMMMapperRecordChannels(result, cachedRecords);
    }

    /**
     * Extract step info from mapper.
     *
     * @param recordIterator records returned by the mapper
     * @param settings the SVM settings
     * @param result the accumulated statistics to update, or null to create new ones
     */
    public static SVMAccumStats extractResultFromADMMMapper(RecordIterator recordIterator,
            SVMSettings settings,
            SVMAccumStats result) {

        // Only the first record is read; any further records in the iterator are ignored.
        Record rec = recordIterator.next();
        double[] estParams = null;

        final int idx = 0;
        // The first field must hold the estimates as a list; any other type leaves estParams null,
        // and that null is still passed on below.
        DataVal val = rec.getField(idx);
        //NB: Here it is assumed that the first field holds the estimated
        //    parameters as a list
        if (val.getDataType() == DataVal.DataType.LIST) {
            estParams = SVMUtility.toDoubleArray((ListVal) val);
        }

        // A stats object is created only when none was given; either way its estimates are
        // replaced, so a non-null argument is the object returned.
        if (result == null) {
            result = SVMAccumStatsFactory.createAccumStats(estParams, settings);
        }

        result.setEstParams(estParams);

        return result;
    }

    /**
     * Acts only on CONTAINER results; other result types leave outputStats untouched. It throws
     * JSON_NOT_EXISTING when there is no container or no admmOutput.json entry, and otherwise sets
     * both the optimisation history and the parameter estimates.
     */
    public static void extractResultFromADMMReducer(DirectorExecutionResults.Result result,
            SVMOutputStats outputStats) {
        if (result.getType() == DirectorExecutionResults.Result.ResultType.CONTAINER) {

            //1. Read channel
            ContainerChannel containerChannel = result.asContainerChannel();
            ContainerIterator inContainerIterator = containerChannel.getContainerIterator();

            //2. read out containers
            ReadableContainer container = null;

            // Only the first container of the channel is taken; later ones are not read.
            if (inContainerIterator.hasNext()) {
                ReadableContainer inContainer = inContainerIterator.next();
                container = inContainer;
            }


            if (container == null) {
                throw new ACException(ACMessages.JSON_NOT_EXISTING);
            }

            // The finally block closes the container on every path after opening, including when
            // the entry is missing.
            container.open();
            try {
                ContainerReadEntry entry = container.getEntry("admmOutput.json");
                if (entry == null) {
                    throw new ACException(ACMessages.JSON_NOT_EXISTING);
                }
                InputStream inputStream = entry.getData();
                // A null stream skips parsing, leaving outputStats unchanged without an error.
                if (inputStream != null) {
                    try {
                        JSONObject obj = JSONObject.parse(inputStream);

                        // The parsed history's global variable supplies the parameter estimates
                        // set just below.
                        ADMMOptimHistory admmoutputjson = ADMMOutputJsonHelper.toADMMOutputJson(obj);
                        outputStats.setAdmmOutputJson(admmoutputjson);
                        
                        
            			//set parameter estimates
                        outputStats.setParamEstimates(ACUtils.toDArray(admmoutputjson.getGlobalVar()));


                    } catch (IOException e) {
                        // Read or parse failures surface as ACException with JSON_PARSE_ERROR.
                        throw new ACException(ACMessages.JSON_PARSE_ERROR);
                    }
                }
            } finally {
                IOUtils.close(new Closeable[]{container});
            }
        }
    }

    /**
     * Builds the design matrix from the regression settings to learn where each predictor's block
     * of parameters begins, and passes those indices as penaltyGroupStartingParams. With an
     * intercept a leading 0 is added as its own group: if getBeginPredParams gives {1, 3}, the
     * list is [0, 1, 3]; without an intercept it would be [1, 3].
     */
    public static void setParameters4Penalty(MutableParameters parameters, SVMSettings settings) {
        RegSettings regSettings = settings.getRegSettings();

        SVMDesignMatrix designMatrix = new SVMDesignMatrix(regSettings.getFactors(),
                regSettings.getCovariates(), regSettings.getFactorSizes(), regSettings
                .isIntercept(), regSettings.getDependent());
        int nPredictors = designMatrix.getNPredictors();
        int[] vBeginPredParams = designMatrix.getBeginPredParams();
        int[] startingIndices = null;
        int start = 0;
        // start shifts predictor entries by one so slot 0 is left for the intercept.
        if (regSettings.isIntercept()) {
            startingIndices = new int[nPredictors + 1];
            startingIndices[0] = 0;
            start = 1;
        } else {
            startingIndices = new int[nPredictors];
        }
        // vBeginPredParams must hold at least nPredictors entries.
        for (int i = 0; i < nPredictors; i++) {
        	startingIndices[i + start] = vBeginPredParams[i];
        }
        
        List<ParamValue> listParam = new ArrayList<ParamValue>();
        for (int val : startingIndices) {
            ParamValue paramVal = new IntParamValue(val);
            listParam.add(paramVal);

        }
        
        parameters.setParameter(new Parameter("penaltyGroupStartingParams",
        new ListParamValue(new IterableParamValues(listParam))));
    }
}
