/*
 * Runs a spatio-temporal model as a chain of map-reduce jobs. For each job, it builds the
 * execution plan and the map and reduce shared data from the fields it holds. It then folds the
 * job's finalizer result back into those fields and into the output statistics. Shared data for a
 * later job reads state that earlier jobs set: locations and record sets come from
 * MISSING_DETECTING, beta and the design matrix from FIT_REGRESSION, alpha from the AR fits, and
 * the spatial covariance from ESTIMATE_COVARIANCE. So the plan for a job must be requested only
 * after its predecessors' results are consumed. export writes everything gathered once the chain
 * is done.
 */
package com.qualara.ac.ppm.mr;

import com.qualara.ac.acbase.parameter.MutableParameters;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.ac.acregres.ModelEffect;
import com.qualara.ac.acregres.RegParamAttributes;
import com.qualara.ac.acregres.RegSettings;
import com.qualara.ac.acregres.RegrParameter;
import com.qualara.ac.acregres.TestType;
import com.qualara.ac.acregres.modeltests.parallelmodeltests.ModelTestTypeIIIMRResult;
import com.qualara.ac.acregres.modeltests.parallelmodeltests.ModelTestTypeIIIPlan;
import com.qualara.ac.acregres.modeltests.parallelmodeltests.ModelTestTypeIIISharedData;
import com.qualara.ac.acstem.base.LocationCluster;
import com.qualara.ac.acstem.base.ProvMeansState;
import com.qualara.ac.acstem.base.STPoint;
import com.qualara.ac.acstem.i18n.ACStemMessages;
import com.qualara.ac.stp.mr.detectmissing.Span;
import com.qualara.ac.acstem.output.Timer;
import com.qualara.ac.ppm.base.PPMLocations;
import com.qualara.ac.ppm.base.PPMMessageService;
import com.qualara.ac.ppm.base.PPMSpatialCovar;
import com.qualara.ac.ppm.base.PPMUtils;
import com.qualara.ac.stp.mr.detectmissing.LocationMeanModeResults;
import com.qualara.ac.ppm.mr.detectmissing.Locations;
import com.qualara.ac.stp.mr.detectmissing.RecordSTIndexes;
import com.qualara.ac.ppm.mr.estimatecovariance.EstimateCovMapShareData;
import com.qualara.ac.ppm.mr.estimatecovariance.EstimateCovRedResult;
import com.qualara.ac.ppm.mr.estimatecovariance.EstimateCovRedShareData;
import com.qualara.ac.stp.mr.fitautoregressive.AutoRegresiveRedShareData;
import com.qualara.ac.ppm.mr.fitarmodel.AutoRegresiveShareData;
import com.qualara.ac.ppm.mr.fitregression.FitRegressionPlan;
import com.qualara.ac.ppm.mr.fitregression.FitRegressionResult;
import com.qualara.ac.ppm.mr.fitregression.FitRegressionSharedData;
import com.qualara.ac.stp.mr.innerscore.InnerScoreMRresult;
import com.qualara.ac.stp.mr.innerscore.InnerScoreRedShareData;
import com.qualara.ac.stp.mr.refitarmodel.RefitARModelRedShareData;
import com.qualara.ac.ppm.mr.refitregression.RefitRegRedResult;
import com.qualara.ac.ppm.mr.refitregression.RefitRegressionMapShareData;
import com.qualara.ac.ppm.mr.refitregression.RefitRegressionModelRedShareData;
import com.qualara.ac.ppm.mr.traininginst.TrainingInstMapShareData;
import com.qualara.ac.ppm.mr.traininginst.TrainingInstRedResult;
import com.qualara.ac.ppm.mr.traininginst.TrainingInstRedShareData;
import com.qualara.ac.ppm.output.OutputStats;
import com.qualara.ac.ppm.settings.PPMSettings;
import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;
import com.qualara.math.statistics.DistributionFunctions;
import com.qualara.utilities.functional.Tuple2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class Controller {

    ContainerService containerService;
    List<ReadableContainer> outputContainers;
    ApplicationInfo appInfo = null;
    private VarList varList;
    private final DataModel dataModel;
    private PPMSettings settings;
    /**
     * Never filled in this class; it is handed unchanged to every PPMPlan.
     */
    private List<Integer> totalBlocks = new ArrayList<Integer>();
    private MutableParameters parameters;

    private OutputStats outputStats = new OutputStats();
    /**
     * Stays null until MISSING_DETECTING is consumed. Until then getExecutionPlan reports zero
     * locations.
     */
    private PPMLocations validLocations;
    /**
     * Starts as an empty Span and is replaced by the time range found in MISSING_DETECTING.
     */
    private Span timeIndexRange = new Span();
    private Set<STPoint> invalidLocations;

    /**
     * Keeps this empty default unless MISSING_DETECTING finds at least one record in recordsQ.
     */
    private LocationMeanModeResults locationMeans = new LocationMeanModeResults();
    private RecordSTIndexes recordsQZ;
    private RecordSTIndexes recordsQ;

    /**
     * designMatrix is built when FIT_REGRESSION map data is requested. matLD is built when
     * REFIT_REGRESSION reduce data is requested, and that job's result handling reads it.
     */
    LiteDesignMatrix designMatrix = null;
    LiteDesignMatrix matLD = null;

    /**
     * First set from the FIT_REGRESSION result, then replaced by the refit estimate in
     * REFIT_REGRESSION.
     */
    private double[] beta;
    private double yMean = 0.0;
    private AutoRegresiveShareData arSharedData;

    /**
     * Set by FIT_AR_MODEL, then overwritten in place by REFIT_AR_MODEL, so its length stays fixed
     * after the first fit.
     */
    private double[] alpha;

    private PPMSpatialCovar spatialCovar;

    /**
     * Scaled covariance of the refit alpha and beta estimates. Their diagonals feed the t
     * statistics.
     */
    private DenseSymMatrix matVAlpha = null;
    private DenseSymMatrix matVBeta = null;
    private double[] fullBeta;

    /**
     * Error degrees of freedom from the REFIT_REGRESSION t-tests. The Type III tests reuse it.
     */
    private int df_beta = 0;

    /**
     * Set to true while building FIT_REGRESSION map data. It tells postComputation whether Type
     * III tests were left to a separate MODEL_TEST job.
     */
    private boolean ModelTestJob = false;

    private static final Logger log = Logger.getLogger(Controller.class);

    public Controller(ContainerService containerService,
            List<ReadableContainer> outputContainers,
            ApplicationInfo appInfo, DataModel dataModel,
            PPMSettings theSettings, VarList theVarList,
            MutableParameters theParameters) {
        this.containerService = containerService;
        this.outputContainers = outputContainers;
        this.appInfo = appInfo;
        this.dataModel = dataModel;
        this.settings = theSettings;
        this.varList = theVarList;
        this.parameters = theParameters;

    }

    /**
     * Picks the plan type by job. FIT_REGRESSION and MODEL_TEST get dedicated plans; every other
     * job gets a PPMPlan with both shared-data objects. Requesting map shared data can change this
     * object's state (see getMapSharedData).
     */
    public ExecutionPlan getExecutionPlan(MapReduceJob mrJob) {
        ExecutionPlan result = null;
        int locSize = 0;

        // Before MISSING_DETECTING has been consumed there are no locations, so plans are built
        // with a location count of 0.
        if (this.validLocations != null) {
            locSize = this.validLocations.getNLocations();
        }
        if (mrJob == MapReduceJob.FIT_REGRESSION) {
            result = new FitRegressionPlan(this.parameters,
                    this.getMapSharedData(mrJob));
        } else {
            // MODEL_TEST returns its own plan right away. It takes only map shared data plus one
            // index per model effect, and no reduce data.
            if (mrJob.name().equals(MapReduceJob.MODEL_TEST.name())) {
                ModelTestTypeIIISharedData sd = (ModelTestTypeIIISharedData) this
                        .getMapSharedData(mrJob);
                return new ModelTestTypeIIIPlan(sd,
                        this.getEffectIndex(sd.getModelEffect()));
            }
            result = new PPMPlan(mrJob, this.parameters, this.settings,
                    this.varList, this.getMapSharedData(mrJob),
                    this.getRedSharedData(mrJob), this.timeIndexRange,
                    locSize, this.totalBlocks);
        }
        return result;
    }

    public VarList getVarList() {
        return this.varList;
    }

    public MutableParameters getParameters() {
        return this.parameters;
    }

    /**
     * Stores each job's finalizer result in the fields later jobs and export read. The cast in
     * each case must match the job's result type, or a ClassCastException follows. Once
     * POST_ESTIMATION is consumed, the post-computations run on the finished statistics.
     */
    public void consumeFinalizerResult(MapReduceJob mrJob,
            ACSerializable finalizerResult) {
        switch (mrJob) {
        case MISSING_DETECTING: {

            Locations locations = (Locations) finalizerResult;

            // The final valid and invalid location split must be generated before the lists, time
            // range and record sets below are read from it.
            locations.generateFinalValidAndInvalidLocatios(this.varList,
                    this.settings);

            this.validLocations = locations.getValidLocationList();
            this.timeIndexRange = locations.getTimeIndexRange();
            this.invalidLocations = locations.getInvalidLocations();

            this.recordsQ = locations.getRecordsQ();
            this.recordsQZ = locations.getRecordsQZ();

            // Location means are only taken over when some records fall in recordsQ. Otherwise the
            // empty default stays.
            if (this.recordsQ.calculateSize() > 0) {
                this.locationMeans = locations.getLocationMeans();
            }

            log.debug("validLocations = "
                    + this.validLocations.toString());
            log.debug("timeIndexRange = "
                    + this.timeIndexRange.toString());
            log.debug("invalidLocations = "
                    + this.invalidLocations.toString());
            log.debug("recordsQ = " + this.recordsQ.toString()
                    + ", recordsQZ = " + this.recordsQZ.toString());
            log.debug("locationMeans = "
                    + this.locationMeans.toString());
        }
            break;
        case FIT_REGRESSION: {
            FitRegressionResult result = (FitRegressionResult) finalizerResult;

            // Initial regression coefficients, estimated from the provisional means the job
            // accumulated. This beta feeds FIT_AR_MODEL map data.
            this.beta = PPMUtils.estimate(result.getProvMeans());
            this.yMean = result.getyMean();

        }
            break;

        case FIT_AR_MODEL: {

            ProvMeansState provMeansStateAuto = (ProvMeansState) finalizerResult;
            // The run stops with a perfect-fit error when the state's min/max value counts as the
            // same under the compute tolerance.
            if (provMeansStateAuto.getMinMaxValue().isSame(
                    this.settings.getComputeTolerance()) == true) {
                throw new ACException(
                        ACStemMessages.ALG_PERFECT_FIT_REG);
            }
            this.alpha = PPMUtils.estimate(provMeansStateAuto.getProvMeans());

            break;
        }

        case ESTIMATE_COVARIANCE: {

            EstimateCovRedResult redResult = (EstimateCovRedResult) finalizerResult;
            if (redResult.isArPerfectFit()) {
                throw new ACException(
                        ACStemMessages.ALG_PERFECT_FIT_AR);
            }
            DenseSymMatrix distMat = new DenseSymMatrix();
            this.validLocations.getAllDistances(distMat);
            // The spatial covariance is derived from the reduce result for the current number of
            // valid locations. The reduce data for REFIT_AR_MODEL, REFIT_REGRESSION and
            // TRAINING_INST reads this object.
            this.spatialCovar = redResult.handleFinRes(
                    this.validLocations.getNLocations(), this.settings);

            this.outputStats.getSpaCovMatData().setMatrixData(
                    this.spatialCovar.getCovar());

            // The correlation matrix is built with an added diagonal and then checked against the
            // bounds 1.0 and -1.0 before it is stored for output and for location clustering.
            DenseSymMatrix spatialCorr = PPMUtils
                    .createCorrelationMatrixByAddDiagonal(this.spatialCovar
                            .getCorr());

            PPMUtils.checkCorrelation(spatialCorr, 1.0, -1.0);

            this.outputStats.getCorrelationCovMat().setMatrixData(spatialCorr);

            this.outputStats.setMaxValueInfo(spatialCorr);

            log.debug("Correlation = "
                    + spatialCorr.toString());

            this.outputStats.getInvCovMatData().setMatrixData(
                    this.spatialCovar.getHInverse());

            log.debug("hInverse = "
                    + this.spatialCovar.getHInverse().toString());
            break;
        }
        case REFIT_AR_MODEL: {
            ProvMeansState provMeansStateRefitAR = (ProvMeansState) finalizerResult;

            List<CCBitSet> redunARList = new ArrayList<CCBitSet>();
            double[] rzzAndVz = new double[2];

            // The estimate call fills redunARList and rzzAndVz as out-parameters. get(0) below
            // relies on it adding at least one bit set.
            double[] alphaAug = PPMUtils.estimate(
                    provMeansStateRefitAR.getProvMeans(), redunARList, rzzAndVz);
            CCBitSet redunAR = redunARList.get(0);
            // Only the first alpha.length entries of the augmented estimate are kept as alpha. Any
            // trailing entries are dropped.
            System.arraycopy(alphaAug, 0, this.alpha, 0, this.alpha.length);
            // L_star counts over the alpha part of the redundancy set and qz_star over the rest,
            // so together they equal the count over the whole set.
            int L_star = redunAR.inRangeS(0, this.alpha.length);
            int qz_star = redunAR.inRangeS(0, redunAR.size()) - L_star;
            // With 10 locations, a time count of 20 and AR lag 2, the usable cells are
            // 10*(20-2)=180. Then sse = rzz*vz*179, and with L_star+qz_star=5, dfe=175, so VAlpha
            // is scaled by sse/175.
            double sse = rzzAndVz[0]
                    * rzzAndVz[1]
                    * ((this.validLocations.getNLocations())
                            * (this.timeIndexRange.count() - this.settings
                                    .getArLag()) - 1);
            double dfe = this.validLocations.getNLocations()
                    * (this.timeIndexRange.count() - this.settings.getArLag())
                    - (L_star + qz_star);
            this.matVAlpha = PPMUtils.getV(
                    provMeansStateRefitAR.getProvMeans(),
                    this.settings.getArLag());
            this.matVAlpha.multiplyByNumber(sse / dfe);

            double[] t_stats_a = new double[this.alpha.length];
            double[] p_values_a = new double[this.alpha.length];
            // Type 1 selects the AR degrees of freedom, alpha and matVAlpha. The returned df is
            // passed on to the parameter statistics.
            int df_alpha = computetStatsANDpValue(t_stats_a, p_values_a, L_star,
                    1);

            this.outputStats
                    .setDesignMatrix(this.designMatrix);
            this.outputStats.getAlphaCovMat().setMatrixData(this.matVAlpha);

            this.outputStats.setAlpha(this.alpha,
                    redunAR.getSubset(0, this.alpha.length - 1));

            this.outputStats.processParameterStats(false,
                    this.matVAlpha.getDiagonal(),
                    t_stats_a,
                    p_values_a,
                    df_alpha,
                    this.settings
                            .getConfidenceLevel());
            log.debug("alphaAug:"
                    + Arrays.toString(this.alpha));
            log.debug("alphaOfAR:"
                    + Arrays.toString(this.alpha));
            log.debug("V Alpha:"
                    + this.matVAlpha.toString());

            break;
        }

        case REFIT_REGRESSION: {
            RefitRegRedResult refitregResult = (RefitRegRedResult) finalizerResult;

            // matLD must already exist, and it only does once REFIT_REGRESSION reduce data has
            // been requested. Otherwise this line fails on null.
            this.beta = refitregResult.getBeta(this.matLD.getNParameters());
            this.fullBeta = refitregResult.getFullBeta();
            CCBitSet redunReg = refitregResult.getRedun();
            double[] ryyAvy = refitregResult.getRyyAndVy();

            int D_star = redunReg.inRangeS(0, this.matLD.getNParameters());
            int q_star = redunReg.inRangeS(0, redunReg.size()) - D_star;
            // Same error-variance scaling as in REFIT_AR_MODEL, with D_star+q_star as the number
            // of estimated parameters.
            double sse_reg = ryyAvy[0]
                    * ryyAvy[1]
                    * (this.validLocations.getNLocations()
                            * (this.timeIndexRange.count() - this.settings
                                    .getArLag()) - 1);
            double dfe_reg = this.validLocations.getNLocations()
                    * (this.timeIndexRange.count() - this.settings.getArLag())
                    - (D_star + q_star);
            this.matVBeta = PPMUtils.getV(refitregResult
                    .getProvMeanState().getProvMeans(),
                    this.matLD.getNParameters());
            this.matVBeta.multiplyByNumber(sse_reg / dfe_reg);

            double[] t_stats_b = new double[this.beta.length];
            double[] p_values_b = new double[this.beta.length];
            // Type 2 selects the regression df, beta and matVBeta. The df is kept for the Type III
            // tests.
            this.df_beta = computetStatsANDpValue(t_stats_b, p_values_b, D_star, 2);

            this.outputStats.setBeta(this.beta,
                    redunReg
                            .getSubset(0,
                                    this.matLD.getNParameters() - 1));

            this.outputStats.processParameterStats(true,
                    this.matVBeta.getDiagonal(), t_stats_b, p_values_b,
                    df_beta,this.settings.getConfidenceLevel());

            // Regression parameter attributes are built only once and then reused. TRAINING_INST
            // reads them to build its field list.
            if (this.outputStats
                    .getBetaOfRegParamAttributes() == null) {
                List<RegrParameter> regParams = this.designMatrix
                        .getParameters();
                List<RegParamAttributes> regParamAttributes = this.outputStats
                        .createRegParamAttributes(this.varList, regParams);
                this.outputStats.setBetaOfRegParamAttributes(regParamAttributes);
            }

            this.outputStats.getBetaCovMatData().setMatrixData(this.matVBeta);
            log.debug("beta:"
                    + Arrays.toString(this.beta));
            log.debug("VBeta:"
                    + this.matVBeta.toString());
            break;
        }
        case TRAINING_INST: {
            TrainingInstRedResult trainingInstResult = (TrainingInstRedResult) finalizerResult;
            // Depends on REFIT_REGRESSION having run, for the beta parameter attributes, and on
            // the upper end of the time range.
            this.outputStats
                    .getTrainData()
                    .setTrainData(
                            trainingInstResult
                                    .getTrainingFields(
                                            this.outputStats
                                                    .getBetaOfRegParamAttributes(),
                                            this.settings, this.varList),
                            trainingInstResult.getTrainingInst(
                                    this.timeIndexRange.getLarge(),
                                    this.settings.getArLag()));
            break;
        }
        case POST_ESTIMATION: {
            InnerScoreMRresult res = (InnerScoreMRresult) finalizerResult;
            // MSE and adjusted R-square both use the location count, the time count, the number of
            // recordsQ records and the count over the whole beta redundancy indicator.
            this.outputStats.setMSE(res.getMse(
                    this.validLocations.getNLocations(),
                    this.timeIndexRange.count(), this.recordsQ.calculateSize(),
                    this.outputStats.getBetaOfRedundancyIndicator().inRangeS(0,
                            this.outputStats.getBetaOfRedundancyIndicator().size())));
            this.outputStats.setRSquare(res.getRSquare());
            this.outputStats.setAdjustRSquare(res.getAdjustRSquare(
                    this.validLocations.getNLocations(),
                    this.timeIndexRange.count(), this.recordsQ.calculateSize(),
                    this.outputStats.getBetaOfRedundancyIndicator().inRangeS(0,
                            this.outputStats.getBetaOfRedundancyIndicator().size())));

            break;
        }
        case MODEL_TEST: {
            ModelTestTypeIIIMRResult modelTestResult = (ModelTestTypeIIIMRResult) finalizerResult;
            // The MR result must finish its own computation before its Type III statistics are
            // read.
            modelTestResult.computeAfterMR();
            log.debug("MR Model Effect Test");
            this.outputStats.setTestIII(PPMUtils
                    .computeModelTestIIIStats(this.df_beta, this.beta,
                            this.matVBeta, this.settings, this.varList,
                            modelTestResult.getTypeIIITestStats()));
            break;
        }
        default:
            break;
        }

        // Runs after the switch, so clustering and in-line Type III tests see MSE and R-square
        // already set.
        if (mrJob == MapReduceJob.POST_ESTIMATION) {
            this.postComputation();
        }
    }

    /**
     * Needs MISSING_DETECTING and FIT_REGRESSION to have been consumed, because it reads the time
     * range, recordsQ, invalidLocations and designMatrix.
     */
    public void export() throws IOException {

        this.outputStats.setLocations(this.validLocations);

        String timeVarName = this.varList
                .getVar(this.settings.getTimeIndexField()).getName();
        Timer timer = new Timer(timeVarName, this.timeIndexRange.getSmall(),
                this.timeIndexRange.getLarge());
        this.outputStats.setTimer(timer);
        this.outputStats
                .setRegrModelEffects(this.designMatrix.getModelEffects());
        this.outputStats.setNumOfMissingRecords(this.recordsQ.calculateSize());
        this.outputStats.setNumOfExcludeLocations(this.invalidLocations.size());

        this.outputStats.exportPPM(this.varList, this.settings, this.appInfo,
                this.dataModel, this.parameters, this.containerService,
                this.outputContainers);
    }

    /**
     * Builds the map-side shared data for a job from the fields set so far. Some cases also change
     * state: FIT_REGRESSION builds designMatrix and may set ModelTestJob, FIT_AR_MODEL stores
     * arSharedData, and POST_ESTIMATION updates its beta. Jobs not listed get null.
     */
    public ACSerializable getMapSharedData(MapReduceJob mrJob) {
        ACSerializable ret = null;

        switch (mrJob) {
        case FIT_REGRESSION:
            this.designMatrix = PPMUtils.createDesignMatrix(this.varList,
                    this.settings);
            // When the design has more parameters than the model-effect threshold and Type III
            // tests are requested, the tests run as a separate MODEL_TEST job instead of in
            // postComputation.
            if (this.designMatrix.getNParameters() > this.settings
                    .getModelEffectThreshold()
                    && this.settings.isComputeTypeIII()) {
                this.ModelTestJob = true;
            }
            ret = new FitRegressionSharedData(
                    this.settings.getLocationFieldList(),
                    this.invalidLocations,
                    this.designMatrix,
                    this.settings.getAreaSizeField(),
                    this.settings.getTargetCountThreshold());
            break;
        case FIT_AR_MODEL:
            // The same AR shared object is reused by ESTIMATE_COVARIANCE, REFIT_AR_MODEL and
            // POST_ESTIMATION, so it must be created here first.
            this.arSharedData = new AutoRegresiveShareData(
                    this.validLocations, this.designMatrix, this.beta);
            ret = this.arSharedData;
            break;
        case ESTIMATE_COVARIANCE:
            ret = new EstimateCovMapShareData(this.arSharedData, null);
            break;
        case REFIT_AR_MODEL:
            ret = new EstimateCovMapShareData(this.arSharedData, null);
            break;
        case REFIT_REGRESSION:
            ret = new RefitRegressionMapShareData(this.validLocations,
                    this.locationMeans, null);
            break;
        case TRAINING_INST:
            ret = new TrainingInstMapShareData(this.validLocations,
                    this.locationMeans, this.timeIndexRange.getLarge());
            break;
        case POST_ESTIMATION:
            // Puts the refit beta into the reused AR shared object before scoring, since it was
            // built with the initial beta.
            this.arSharedData.setBeta(this.beta);
            ret = new EstimateCovMapShareData(this.arSharedData, null);
            break;
        case MODEL_TEST:
            // Uses df_beta, so REFIT_REGRESSION must have been consumed first.
            ret = this.getModelTestSharedData(this.df_beta);
            break;
        default:
            break;
        }
        return ret;
    }

    /**
     * Builds the reduce-side shared data for a job; jobs not listed, including FIT_REGRESSION and
     * MODEL_TEST, get null. The REFIT_AR_MODEL, REFIT_REGRESSION and TRAINING_INST cases read
     * spatialCovar, which ESTIMATE_COVARIANCE sets.
     */
    public ACSerializable getRedSharedData(MapReduceJob mrJob) {
        ACSerializable ret = null;
        switch (mrJob) {
        case FIT_AR_MODEL:
            ret = new AutoRegresiveRedShareData(this.recordsQZ);
            break;
        case ESTIMATE_COVARIANCE: {
            EstimateCovRedShareData redShareDataFitModelCheck = new EstimateCovRedShareData();
            redShareDataFitModelCheck.setAlphaArray(this.alpha);
            redShareDataFitModelCheck.setLocationSize(this.validLocations
                    .getNLocations());
            ret = redShareDataFitModelCheck;
            break;
        }
        case REFIT_AR_MODEL:
            ret = new RefitARModelRedShareData(this.spatialCovar.getHInverse(),
                    this.recordsQZ);
            break;
        case REFIT_REGRESSION:
            // Also keeps the refit design matrix in matLD, where the REFIT_REGRESSION result
            // handling reads its parameter count.
            this.matLD = PPMUtils.createRefitRegDesignMatrix(this.varList,
                    this.settings);
            ret = new RefitRegressionModelRedShareData(this.alpha,
                    this.spatialCovar.getHInverse(),
                    this.validLocations.getNLocations(), this.recordsQ,
                    this.timeIndexRange, this.matLD);
            break;
        case TRAINING_INST:
            ret = new TrainingInstRedShareData(this.fullBeta,
                    this.spatialCovar.getHInvTransHInv(), this.validLocations,
                    this.recordsQ, this.timeIndexRange, this.matLD);
            break;
        case POST_ESTIMATION: {
            InnerScoreRedShareData redSD = new InnerScoreRedShareData();
            redSD.setAlphaArr(this.alpha);
            redSD.setyMean(this.yMean);
            ret = redSD;
            break;
        }

        default:
            break;
        }

        return ret;
    }

    /**
     * Fills tStats and pValue for alpha (type 1) or beta (type 2) and returns the residual degrees
     * of freedom. It returns -1 when an array is null or the type is unknown. Entries whose
     * variance-diagonal value is not positive are skipped and keep their existing values.
     */
    private int computetStatsANDpValue(double[] tStats, double[] pValue,
            int df_par, int type) {
        if (tStats == null || pValue == null) {
            return -1;
        }
        int df = 0;
        double[] stdArr = null;
        DenseSymMatrix vMat = null;
        if (type == 1) {
            // Type 1 counts cells from time small+lag to large and subtracts recordsQZ records at
            // each time. With 10 locations, a time count of 20 and lag 2, that is 180 cells; 4
            // such records and df_par=5 give df=171.
            int maxV = this.timeIndexRange.getLarge();
            int minV = this.timeIndexRange.getSmall() + this.settings.getArLag();
            int sigmaNt = this.validLocations.getNLocations()
                    * (this.timeIndexRange.count() - this.settings.getArLag());
            for (int i = minV; i <= maxV; i++) {
                List<Tuple2<Integer, Integer>> locs = this.recordsQZ
                        .getLocationsByTime(i);
                sigmaNt -= locs.size();
            }
            df = sigmaNt - df_par;
            stdArr = this.alpha;
            vMat = this.matVAlpha;
        } else if (type == 2) {
            // Type 2 uses all time points. With 10 locations, a time count of 20, 4 recordsQ
            // records and df_par=6, df=190.
            df = this.validLocations.getNLocations()
                    * this.timeIndexRange.count() - this.recordsQ.calculateSize()
                    - df_par;
            stdArr = this.beta;
            vMat = this.matVBeta;
        } else {
            return -1;
        }

        double[] vMatDig = vMat.getDiagonal();

        // The loop runs over tStats.length, so the chosen estimate array and the matrix diagonal
        // must be at least that long.
        for (int i = 0; i < tStats.length; i++) {
            if (vMatDig[i] <= 0) {
                continue;
            }
            tStats[i] = stdArr[i] / Math.sqrt(vMatDig[i]);
            // Two-sided p-value from Student's t with df degrees of freedom: 2*(1-cdfT(|t|, df)).
            pValue[i] = 2.0 * (1.0 - DistributionFunctions.cdfT(
                    Math.abs(tStats[i]), df));
        }
        return df;

    }

    /**
     * Runs after POST_ESTIMATION. It optionally groups locations from the stored correlation
     * matrix, and computes Type III tests in-line when no separate MODEL_TEST job was scheduled.
     */
    private void postComputation() {
        if (this.settings.isComputeLocationCluster()) {
            List<LocationCluster> clusters = LocationCluster
                    .mergeLocationCluster(this.outputStats
                            .getCorrelationCovMat().getCovMatData(),
                            this.settings.getSimilarityThreshold(),
                            this.settings.getTopNCluster());
            // An empty cluster list only raises a warning. No clusters are stored in that case.
            if (clusters.size() == 0) {
                PPMMessageService
                        .getIntance()
                        .sendWarningMessage(
                                ACStemMessages.ALG_NO_LOCATION_CLUSTER);
            } else {
                this.outputStats.setLocationClusters(clusters);
            }
        }
        if (this.settings.isComputeTypeIII() && !this.ModelTestJob) {
            // A null MR result is passed because the tests here come straight from beta, matVBeta
            // and df_beta.
            this.outputStats.setTestIII(PPMUtils.computeModelTestIIIStats(
                    this.df_beta, this.beta, this.matVBeta, this.settings,
                    this.varList, null));
        }
    }

    public boolean isModelTestJob() {
        return this.ModelTestJob;
    }

    /**
     * Builds the Type III test input from the refit regression: a normal, F-test setting, one
     * model effect per input field (plus one for the intercept if requested), the beta estimates,
     * and matVBeta. The intercept flag is left off in the settings because the intercept is added
     * as an explicit effect.
     */
    private ModelTestTypeIIISharedData getModelTestSharedData(int df) {
        RegSettings regSetting = new RegSettings();
        regSetting.setDistributionType(DistributionType.NORMAL);
        regSetting.setTestType(TestType.F_TEST);
        regSetting.setInterceptUse(false);

        int nIncludedEffects = this.settings.getInputFieldList().size();
        List<ModelEffect> effects = new ArrayList<ModelEffect>(
                nIncludedEffects);
        // For each effect, indicesForGMatrix holds its first column in the parameter vector and
        // numForGMatrix its column count.
        List<Integer> indicesForGMatrix = new ArrayList<Integer>();
        List<Integer> numForGMatrix = new ArrayList<Integer>();
        int indexForG = 0;
        if (this.settings.isIntercept()) {
            ModelEffect efa = new ModelEffect();
            efa.addCovariate(0); // 0 means Intercept
            regSetting.addModelEffect(efa);
            effects.add(efa);
            indicesForGMatrix.add(0);
            numForGMatrix.add(1);
            indexForG = 1;
        }
        // With an intercept, a 3-level categorical input and then a continuous one, the starts are
        // 0, 1, 4, the widths are 1, 3, 1, and indexForG ends at 5.
        for (int i = 0; i < nIncludedEffects; i++) {
            Integer varIndex = this.settings.getInputFieldList().get(i);
            ModelEffect ef = new ModelEffect();
            if (this.varList.getVar(varIndex.intValue()).isCategorical()) {
                int nLevels = this.varList.getVar(varIndex.intValue())
                        .getEncoder().getNumOfCategories();
                ef.addNewFactor(i + 1); // 0 means Intercept, so the index
                // should be i + 1;
                indicesForGMatrix.add(indexForG);

                indexForG += nLevels;
                numForGMatrix.add(nLevels);
            } else {
                // Effect numbering uses i + 1 whether or not an intercept is present, because 0 is
                // reserved for the intercept.
                ef.addCovariate(i + 1);
                indicesForGMatrix.add(indexForG);

                indexForG += 1;
                numForGMatrix.add(1);
            }
            regSetting.addModelEffect(ef);
            effects.add(ef);
        }

        List<Double> paramEstim = new ArrayList<Double>(this.beta.length);
        for (int i = 0; i < this.beta.length; i++) {
            paramEstim.add(this.beta[i]);
        }
        // One clone of matVBeta is passed twice, in both covariance positions.
        DenseSymMatrix covarMatrix = this.matVBeta.clone();
        regSetting.setDF(df);
        // The cast holds because effects is created as an ArrayList above.
        return new ModelTestTypeIIISharedData(regSetting,
                (ArrayList<ModelEffect>) effects, paramEstim,
                indicesForGMatrix, numForGMatrix, covarMatrix, covarMatrix,
                null, 2, null, null, null);

    }

    /**
     * Returns the positions 0 through size-1 of the given effects, so every effect is tested, in
     * list order. An empty list yields an empty index list.
     */
    public ArrayList<Integer> getEffectIndex(List<ModelEffect> effects) {
        ArrayList<Integer> index = new ArrayList<Integer>();
        for (int i = 0; i < effects.size(); i++) {
            index.add(i);
        }
        return index;

    }

}
