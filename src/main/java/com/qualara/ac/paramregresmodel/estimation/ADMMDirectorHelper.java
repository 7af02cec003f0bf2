package com.qualara.ac.paramregresmodel.estimation;

import com.ibm.json.java.JSONObject;
import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.acbase.tuple.Tuple3;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acjson.admm.ADMMOptimHistory;
import com.qualara.ac.acjson.admm.ADMMOutputJsonHelper;
import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.ac.acregres.ModelEffect;
import com.qualara.ac.paramregresmodel.base.enums.DistributionType;
import com.qualara.ac.paramregresmodel.settings.PRMParameterNames;
import com.qualara.analyticframework.api.container.ContainerReadEntry;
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
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.plans.DelegateExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.ParallelExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.IterationDataPointer;
import com.qualara.math.statistics.CCBitSet;
import com.qualara.utilities.io.IOUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Hands the estimation of the parametric regression to the ADMM director (admm/admm), one run per
 * candidate distribution: ADMM's mappers run the PRM mapper (lta/prm_map, job ESTIMATION) for the
 * negative log-likelihood, its gradient and Hessian at the parameters they send, and each run
 * writes its optimization history to a container named prmOutput_DIST_MODEL.json (DIST the
 * distribution type, MODEL AFT or RLT), which the controller reads back by that name.
 */
public class ADMMDirectorHelper {

    /** The PRM parameters copied to ADMM under its own names. */
    private static final String[][] OPTIM_PARAMS = {
            { PRMParameterNames.PARAM_MAX_ITERATIONS, "maxNumOfInnerIterations" },
            { PRMParameterNames.PARAM_CHECK_OBJFUN_CRIT, "checkObjFunCrit" },
            { PRMParameterNames.PARAM_CHECK_PARAM_CRIT, "checkParamCrit" },
            { PRMParameterNames.PARAM_CHECK_HESSIAN_CRIT, "checkHessianCrit" },
            { PRMParameterNames.PARAM_OBJFUN_CRIT_CHANGETYPE, "objFunCriteriaChangeType" },
            { PRMParameterNames.PARAM_PARAM_CRIT_CHANGETYPE, "paramCriteriaChangeType" },
            { PRMParameterNames.PARAM_HESSIAN_CRIT_CHANGETYPE, "hessianCriteriaChangeType" },
            { PRMParameterNames.PARAM_OBJFUN_CONVER_CRIT, "epsilonF" },
            { PRMParameterNames.PARAM_PARAM_CONVER_CRIT, "epsilonP" },
            { PRMParameterNames.PARAM_HESSIAN_CONVER_CRIT, "epsilonH" },
            { PRMParameterNames.PARAM_EPSILON_ABS, "epsilonAbs" },
            { PRMParameterNames.PARAM_EPSILON_REL, "epsilonRel" } };

    private ADMMDirectorHelper() {
    }

    /**
     * The ADMM parameters of each candidate distribution. initParam holds the intercepts (one per
     * stratum), the coefficients and, unless the distribution is exponential, one scale; an
     * exponential candidate drops the scale, the others get one scale per stratum (AFT) started
     * at the square root of the given scale, since the AFT models estimate tau with sigma =
     * tau^2. Recurrent-event (RLT) runs estimate log sigma and log theta (the controller takes
     * their exp): the start of sigma, the residual standard deviation, goes in as its log, that of
     * theta as it is; an exponential candidate has no sigma.
     */
    public static List<MutableParameters> generateMulParam(MutableParameters parameters, List<Double> initParam,
            CCBitSet initRedun, int stratumSize, List<DistributionType> distNames, LiteDesignMatrix designMatrix) {
        List<MutableParameters> result = new ArrayList<MutableParameters>();
        boolean isRLT = isRecurrent(parameters);
        int nCoef = designMatrix.getNParameters() + stratumSize - 1;
        boolean hasScale = initParam.size() > nCoef;
        for (DistributionType dist : distNames) {
            List<Double> params = new ArrayList<Double>();
            CCBitSet redun = new CCBitSet();
            if (isRLT) {
                for (int i = 0; i < initParam.size(); i++) {
                    boolean sigma = initParam.size() == nCoef + 2 && i == nCoef;
                    if (!sigma || dist != DistributionType.EXPONENTIAL) {
                        params.add(sigma ? Math.log(initParam.get(i)) : initParam.get(i));
                        redun.append(initRedun == null || i >= initRedun.size() || initRedun.get(i));
                    }
                }
            } else {
                for (int i = 0; i < nCoef; i++) {
                    params.add(initParam.get(i));
                    redun.append(initRedun == null || i >= initRedun.size() || initRedun.get(i));
                }
                if (dist != DistributionType.EXPONENTIAL) {
                    double scale = hasScale ? initParam.get(initParam.size() - 1) : 1.0;
                    double tau = scale > 0 ? Math.sqrt(scale) : 1.0;
                    for (int s = 0; s < stratumSize; s++) {
                        params.add(tau);
                        redun.append(true);
                    }
                }
            }
            result.add(makeADMMParameters(parameters, dist, isRLT, params, redun));
        }
        return result;
    }

    private static boolean isRecurrent(Parameters parameters) {
        Parameter subject = parameters.getParameter(PRMParameterNames.PARAM_SUBJECT_FIELD);
        if (subject == null || subject.getValue() == null) {
            return false;
        }
        Object raw = subject.getValue().getRawValue();
        boolean withSubject = raw != null && !raw.toString().isEmpty();
        Parameter aftWithSubject = parameters.getParameter("isAftWithSubject");
        boolean aft = aftWithSubject != null && aftWithSubject.getValue() instanceof BoolParamValue
                && ((BoolParamValue) aftWithSubject.getValue()).getValue();
        return withSubject && !aft;
    }

    private static String distParamValue(DistributionType dist) {
        switch (dist) {
        case EXPONENTIAL:
            return PRMParameterNames.PARAMVAL_DIST_EXPONENTIAL;
        case LOGNORMAL:
            return PRMParameterNames.PARAMVAL_DIST_LOGNORMAL;
        case LOGLOGISTIC:
            return PRMParameterNames.PARAMVAL_DIST_LOGLOGISTIC;
        default:
            return PRMParameterNames.PARAMVAL_DIST_WEIBULL;
        }
    }

    private static MutableParameters makeADMMParameters(MutableParameters parameters, DistributionType dist,
            boolean isRLT, List<Double> params, CCBitSet redun) {
        MutableParameters client = new MutableParameters(parameters);
        client.setParameter(Parameter.makeStringParam(PRMParameterNames.PARAM_DISTRIBUTION, distParamValue(dist)));

        MutableParameters admm = new MutableParameters(new Parameter[0]);
        admm.setParameter(new Parameter("clientParameter", new StructParamValue(client)));
        admm.setParameter(Parameter.makeStringParam("clientModuleID", "lta"));
        admm.setParameter(Parameter.makeStringParam("clientMapperComponentID", "prm_map"));
        admm.setParameter(Parameter.makeStringParam("objectiveFunction", "Analytic"));
        admm.setParameter(Parameter.makeStringParam("penaltyFunction", "None"));
        admm.setParameter(new Parameter("numOfParameters", new IntParamValue(params.size())));

        List<ParamValue> values = new ArrayList<ParamValue>();
        for (Double value : params) {
            values.add(new RealParamValue(value.doubleValue()));
        }
        admm.setParameter(new Parameter("ifSetInitialParams", new BoolParamValue(true)));
        admm.setParameter(new Parameter("initialParameters", new ListParamValue(values)));

        List<ParamValue> flags = new ArrayList<ParamValue>();
        for (int i = 0; i < redun.size(); i++) {
            flags.add(new BoolParamValue(redun.get(i)));
        }
        admm.setParameter(new Parameter("ifSetInitRedundancyInfo", new BoolParamValue(true)));
        admm.setParameter(new Parameter("initRedundancyInfo", new ListParamValue(flags)));

        Parameter threshold = parameters.getParameter(PRMParameterNames.PARAM_THRESHOLD_PREDICTOR_NUM);
        boolean largeP = false;
        if (threshold != null && threshold.getValue() != null) {
            Object raw = threshold.getValue().getRawValue();
            if (raw instanceof Number) {
                largeP = params.size() >= ((Number) raw).intValue();
            }
        }
        admm.setParameter(Parameter.makeStringParam("optimizationMethod", largeP ? "L-BFGS" : "Newton-Raphson"));
        for (String[] names : OPTIM_PARAMS) {
            Parameter p = parameters.getParameter(names[0]);
            if (p != null && p.getValue() != null) {
                admm.setParameter(new Parameter(names[1], p.getValue()));
            }
        }
        admm.setParameter(Parameter.makeStringParam("containerEntryName",
                "prmOutput_" + dist.name() + "_" + (isRLT ? "RLT" : "AFT") + ".json"));
        return admm;
    }

    /**
     * One ADMM run (admm/admm) per parameter set, side by side. isOrigData says whether the runs
     * read the source data; else they read the subjects' records of the data preparation.
     */
    public static ExecutionPlan getMulParalEstimatePlan(List<MutableParameters> params, final boolean isOrigData) {
        List<ExecutionPlan> plans = new ArrayList<ExecutionPlan>();
        for (final MutableParameters admmParams : params) {
            plans.add(new DelegateExecutionPlan() {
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
                    return admmParams;
                }

                @Override
                public ContainerChannel getInputContainers() {
                    return null;
                }
            });
        }
        class Estimation extends ParallelExecutionPlan implements IterationDataPointer {
            Estimation(List<ExecutionPlan> plans) {
                super(plans);
            }

            @Override
            public Source[] readDataFromInputs() {
                return isOrigData ? null : preparedSubjects();
            }
        }
        return new Estimation(plans);
    }

    /**
     * The input of the jobs after a recurrent-events data preparation: what its director passed
     * on after the data preparation job, plan 1 (after the summary, plan 0).
     */
    public static IterationDataPointer.Source[] preparedSubjects() {
        return new IterationDataPointer.Source[] { new IterationDataPointer.IterationSource() {
            @Override
            public int get() {
                return 1;
            }
        } };
    }

    /**
     * The optimization history of every ADMM run in the results (entry admmOutput.json of each
     * container), paired with its container's name.
     */
    public static List<Tuple2<String, ADMMOptimHistory>> extractResultFromADMM(DirectorExecutionResults results) {
        List<Tuple2<String, ADMMOptimHistory>> list = new ArrayList<Tuple2<String, ADMMOptimHistory>>();
        for (DirectorExecutionResults.Result result : results) {
            if (result.getType() != DirectorExecutionResults.Result.ResultType.CONTAINER) {
                continue;
            }
            ContainerIterator containers = result.asContainerChannel().getContainerIterator();
            while (containers.hasNext()) {
                ReadableContainer container = containers.next();
                container.open();
                try {
                    ContainerReadEntry entry = container.getEntry("admmOutput.json");
                    if (entry == null) {
                        throw new ACException(ACMessages.JSON_NOT_EXISTING);
                    }
                    InputStream in = entry.getData();
                    JSONObject json = JSONObject.parse(in);
                    list.add(new Tuple2<String, ADMMOptimHistory>(container.getName(),
                            ADMMOutputJsonHelper.toADMMOutputJson(json)));
                } catch (IOException e) {
                    throw new ACException(ACMessages.JSON_PARSE_ERROR);
                } finally {
                    IOUtils.close(new Closeable[] { container });
                }
            }
        }
        return list;
    }

    /**
     * The effects that keep a nonzero estimate, with the estimates kept and their positions. The
     * estimates are laid out as the intercepts (stratumSize of them, always kept), the parameters
     * of the design's effects after its intercept, then scaleParamSize scale parameters (always
     * kept). An effect all of whose parameters are 0 is dropped with them.
     */
    public static Tuple3<ArrayList<ModelEffect>, ArrayList<Double>, ArrayList<Integer>> generateOutputEffects(
            LiteDesignMatrix designMatrix, List<Double> estimates, int stratumSize, int scaleParamSize) {
        ArrayList<ModelEffect> effects = new ArrayList<ModelEffect>();
        ArrayList<Double> values = new ArrayList<Double>();
        ArrayList<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < stratumSize; i++) {
            values.add(estimates.get(i));
            positions.add(i);
        }
        List<ModelEffect> modelEffects = designMatrix.getModelEffects();
        for (int e = 0; e < modelEffects.size(); e++) {
            ModelEffect effect = modelEffects.get(e);
            if (effect.isIntercept()) {
                continue;
            }
            int first = designMatrix.getFirstParam4Effect(e);
            int count = designMatrix.getNParams4Effect(e);
            boolean nonZero = false;
            for (int k = 0; k < count; k++) {
                if (estimates.get(first + k + stratumSize - 1) != 0.0) {
                    nonZero = true;
                    break;
                }
            }
            if (!nonZero) {
                continue;
            }
            effects.add(effect);
            for (int k = 0; k < count; k++) {
                int pos = first + k + stratumSize - 1;
                values.add(estimates.get(pos));
                positions.add(pos);
            }
        }
        for (int i = estimates.size() - scaleParamSize; i < estimates.size(); i++) {
            values.add(estimates.get(i));
            positions.add(i);
        }
        return new Tuple3<ArrayList<ModelEffect>, ArrayList<Double>, ArrayList<Integer>>(effects, values, positions);
    }
}
