/*
 * Runs a spatiotemporal prediction training pipeline as a series of map-reduce jobs, keeping in
 * its fields every result that a later job or the final export needs. For each job,
 * createExecutionPlan builds a plan from the map and reduce shared data, which getMapSharedData
 * and getRedSharedData derive from those fields. handleFinalizerResult stores the job's finalizer
 * output back into the fields and into outputStats. Calls must follow the job order: missing-value
 * detection sets the locations, time range and record sets that every later job reads; refit
 * regression needs the spatial covariance from the goodness check; the model test needs the refit
 * beta and its covariance. export then writes the accumulated outputStats.
 */
package com.qualara.ac.stp.mr;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.MutableParameters;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.ac.acregres.ModelEffect;
import com.qualara.ac.acregres.RegParamAttributes;
import com.qualara.ac.acregres.RegSettings;
import com.qualara.ac.acregres.RegrParameter;
import com.qualara.ac.acregres.TestType;
import com.qualara.ac.acregres.modeltests.EffectAnalysisType;
import com.qualara.ac.acregres.modeltests.ModelEffectTest;
import com.qualara.ac.acregres.modeltests.ModelTestStats;
import com.qualara.ac.acregres.modeltests.TestStats;
import com.qualara.ac.acregres.modeltests.parallelmodeltests.ModelTestTypeIIIMRResult;
import com.qualara.ac.acregres.modeltests.parallelmodeltests.ModelTestTypeIIIPlan;
import com.qualara.ac.acregres.modeltests.parallelmodeltests.ModelTestTypeIIISharedData;
import com.qualara.ac.acstem.base.LocationCluster;
import com.qualara.ac.acstem.base.MinMaxValues;
import com.qualara.ac.acstem.base.ModelTestIIIStats;
import com.qualara.ac.acstem.base.ProvMeansState;
import com.qualara.ac.acstem.base.STLocations;
import com.qualara.ac.acstem.base.STPoint;
import com.qualara.ac.acstem.i18n.ACStemMessages;
import com.qualara.ac.stp.base.STPMessageService;
import com.qualara.ac.stp.base.STPUtils;
import com.qualara.ac.stp.base.SpatialCovarStructure;
import com.qualara.ac.stp.base.ZTestStats;
import com.qualara.ac.stp.exporter.OutputStats;
import com.qualara.ac.acstem.output.Timer;
import com.qualara.ac.stp.mr.detectmissing.InvalidSet;
import com.qualara.ac.stp.mr.detectmissing.LocationMeanModeResults;
import com.qualara.ac.stp.mr.detectmissing.Locations;
import com.qualara.ac.stp.mr.detectmissing.RecordSTIndexes;
import com.qualara.ac.stp.mr.detectmissing.Span;
import com.qualara.ac.stp.mr.fitautoregressive.AutoRegresiveRedShareData;
import com.qualara.ac.stp.mr.fitautoregressive.AutoRegresiveShareData;
import com.qualara.ac.stp.mr.fitmodelcheckgoodness.FitModelCheckRedResult;
import com.qualara.ac.stp.mr.fitmodelcheckgoodness.FitModelCheckRedShareData;
import com.qualara.ac.stp.mr.fitmodelcheckgoodness.FitModelCheckShareData;
import com.qualara.ac.stp.mr.fitregression.RegMapperShareData;
import com.qualara.ac.stp.mr.fitregression2.FitRegressionResult;
import com.qualara.ac.stp.mr.fitregression2.FitRegressionSharedData;
import com.qualara.ac.stp.mr.innerscore.InnerScoreMRresult;
import com.qualara.ac.stp.mr.innerscore.InnerScoreRedShareData;
import com.qualara.ac.stp.mr.refitarmodel.RefitARModelRedShareData;
import com.qualara.ac.stp.mr.refitregressionmodel.RefitRegRedResult;
import com.qualara.ac.stp.mr.refitregressionmodel.RefitRegressionMapShareData;
import com.qualara.ac.stp.mr.refitregressionmodel.RefitRegressionModelRedShareData;
import com.qualara.ac.stp.mr.traininginst.TrainingInstMapShareData;
import com.qualara.ac.stp.mr.traininginst.TrainingInstRedResult;
import com.qualara.ac.stp.mr.traininginst.TrainingInstRedShareData;
import com.qualara.ac.stp.parameters.STPSettings;
import com.qualara.analyticframework.api.ApplicationInfo;
import com.qualara.analyticframework.api.container.ContainerService;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.datamodel.DataModel;
import com.qualara.math.MissingValue;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;
import com.qualara.math.statistics.DistributionFunctions;
import com.qualara.utilities.functional.Tuple2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class is the controller of the computation of Spatiotemporal Prediction Map-Reduce processes executes in
 * distributed computing environment (DCE)
 */
public class Controller {
    /**
     * Used only by export, where it is handed to outputStats together with outputContainers.
     */
    ContainerService containerService;
    List<ReadableContainer> outputContainers;

    public String copyright() {
        return "Copyright Example Software Ltd. 2011";
    }
	
    ApplicationInfo appInfo = null;

    private VarList varList;
	private final DataModel dataModel;
	private STPSettings settings;

	private List<Integer> totalBlocks = new ArrayList<Integer>();

	
	private MutableParameters parameters;
	/**
	 * Collects the statistics, matrices and tests produced by the jobs; export writes it out as a
	 * whole.
	 */
	private OutputStats outputStats = new OutputStats();
	/**
	 * Set from the missing-value detection result; nearly every later shared data object and
	 * statistic reads the location count from it.
	 */
	private STLocations validLocations;
	/**
	 * Starts as an empty Span and is replaced by the time range that missing-value detection
	 * finds.
	 */
	private Span timeIndexRange = new Span();
	private Set<STPoint> invalidLocations;
	/**
	 * Replaced by missing-value detection only when recordsQ is non-empty, and set to null once
	 * TRAINING_INST has been handled.
	 */
	private LocationMeanModeResults locationMeans = new LocationMeanModeResults();
	private RecordSTIndexes recordsQZ;
	private RecordSTIndexes recordsQ;
	/**
	 * Regression coefficients from the first fit; fed to the AR model mapper and cleared once the
	 * refit regression result arrives.
	 */
	private double[] betaOfFitRegression;
	/**
	 * Allocated by the FIT_AR_MODEL result; REFIT_AR_MODEL overwrites its entries in place, so its
	 * length stays the one from the first AR fit.
	 */
	private double[] alphaOfAR;
	/**
	 * Built while preparing fit-regression shared data and reused for the AR mapper, the beta
	 * parameter attributes and the exported model effects.
	 */
	LiteDesignMatrix designMatrix = null;
	/**
	 * Set only on the enhanced fit-regression path; otherwise it keeps 0.0 when it reaches the
	 * POST_ESTIMATION reducer.
	 */
	private double yMean =0.0;
	/**
	 * Produced by the goodness-check result; its inverse matrices feed the refit and training
	 * reducers, and its parametric flag controls location clustering.
	 */
	private SpatialCovarStructure spaCovStr;
	private RegMapperShareData regMapperShareData;
	private AutoRegresiveShareData autoRegresiveShareData;
	/**
	 * Exists only while the REFIT_AR_MODEL result is handled; computetStatsANDpValue reads it
	 * during that time and it is then set to null.
	 */
	private DenseSymMatrix matVAlpha = null;
	/**
	 * Holds the first matLD.getNParameters() entries of the refit beta; fullBetaofRefitRegression
	 * holds the complete vector for the training reducer.
	 */
	private double[] betaofRefitRegression;
	private double[] fullBetaofRefitRegression;
	/**
	 * Scaled covariance of the refit beta, kept for the Type III effect tests after refit
	 * regression.
	 */
	private DenseSymMatrix matVBeta = null;
	/**
	 * Built when the REFIT_REGRESSION_MODEL reduce data is requested and read again for the refit
	 * result and the TRAINING_INST reducer.
	 */
	private LiteDesignMatrix matLD = null;
	private List<ModelTestIIIStats> testIII = null;
	/**
	 * Error degrees of freedom of the refit regression, passed on to the Type III tests.
	 */
	private int df_beta=0;
	/**
	 * Set to true once the design matrix has more parameters than the model-effect threshold, and
	 * never reset. While true, Type III tests run as the separate MODEL_TEST job rather than
	 * locally.
	 */
	private boolean ModelTestJob = false;
	private static final Logger log = Logger.getLogger(Controller.class);

	public Controller(ContainerService containerService, List<ReadableContainer> outputContainers, ApplicationInfo appInfo, DataModel dataModel, STPSettings theSettings, VarList theVarList, MutableParameters theParameters){
		this.containerService = containerService;
		this.outputContainers = outputContainers;
        this.appInfo = appInfo;
		this.dataModel = dataModel;
		this.settings = theSettings;
		this.varList = theVarList;
		this.parameters = theParameters;
	}

	/**
	 * The function is used to create execution plan for the required Map-Reduce job of Spatiotemporal Prediction.
	 * @param mrJob The MapReduceJob.
	 * @return The execution plan for the required job.
	 */
	public ExecutionPlan createExecutionPlan(MapReduceJob mrJob) {
		
		// Stays 0 when missing-value detection has not yet produced the valid locations.
		int locSize = 0;
		if (this.validLocations != null) {
			locSize = this.validLocations.getNLocations();
		}
		
		// the model effect test job has its own plan
		if(mrJob.name().equals(MapReduceJob.MODEL_TEST.name())) {
			// The shared data is built from betaofRefitRegression and matVBeta, so the refit
			// regression result must already have been handled.
			ModelTestTypeIIISharedData sd = (ModelTestTypeIIISharedData) getMapSharedData(mrJob);
			return new ModelTestTypeIIIPlan(sd, getEffectIndex(sd.getModelEffect()));
		}
		
		// Both shared data getters run on every call and can reassign fields such as designMatrix,
		// matLD and autoRegresiveShareData as a side effect.
		STPPlan result = new STPPlan(mrJob, parameters, settings, varList, getMapSharedData(mrJob), getRedSharedData(mrJob), timeIndexRange, 
				locSize, totalBlocks);
		return result;
	}

	/**
	 * This method creates regression settings for regression analysis based on user specified field indices, variable list and intercept inclusion setting.
	 *
	 * @param targetField
	 *            the index of target field.
	 * @param varList
	 *            the variable list.
	 * @param inputFields
	 *            the list of indices of input fields.
	 * @param intercept
	 *            the setting of inclusion of intercept.
	 * @return the RegSettings object.
	 */
	private RegSettings createRegSettings(final int targetField, VarList varList, List<Integer> inputFields,
			boolean intercept) {
		// Registers field indices exactly as given. For example, inputs [3, 5] where field 3 is
		// categorical with 4 categories produce addFactor(3, 4) and addCovariate(5).
		RegSettings regSettings = new RegSettings();
		regSettings.setDependent(targetField);

		if (varList == null) {
			// without a variable list every input is a covariate
			for (int i = 0; i < inputFields.size(); i++) {
				regSettings.addCovariate(inputFields.get(i).intValue());
			}
		} else {
			int nLevels;
			for (int i = 0; i < inputFields.size(); i++) {
				Integer varIndex = inputFields.get(i);
				if (varList.getVar(varIndex).isCategorical()) {
					// If a factor
					nLevels = varList.getVar(varIndex).getEncoder().getNumOfCategories();
					regSettings.addFactor(varIndex, nLevels);
				} else {
					// If a covariate
					regSettings.addCovariate(varIndex);
				}
			}
		}

		regSettings.setInterceptUse(intercept);

		return regSettings;
	}

	///////////// Getters for some parameters ///////////
	/**
	 * @return the variable list
	 */
	public VarList getVarList() {
		return varList;
	}

	/**
	 * @return the settings
	 */
	public STPSettings getSettings() {
		return settings;
	}

	/**
	 * @return the parameters
	 */
	public MutableParameters getParameters() {
		return parameters;
	}
	///////////// end of Getters for some parameters ///////////

	//////// Functions for constructing shared data as input of map function////////
	/**
	 * Create mapper shared data for fitting regression model
	 * @return mapper shared data for fitting regression model
	 */
	public RegMapperShareData createMapperShareDataForFitRegressionModel() {

		// Here the design matrix uses the dataset's own field indices, unlike
		// createLDForReFitRegRed, which uses positions in the input list.
		RegSettings regSettings = createRegSettings(settings.getTargetField(), varList, settings.getInputFieldList(), settings.isIntercept());
		designMatrix = new LiteDesignMatrix(regSettings.getFactors(), regSettings.getCovariates());
		designMatrix.setDepVar(regSettings.getDependent());
		
		// A return of -1 means the parameter layout could not be built; it is raised as an
		// internal error instead of continuing with a partial matrix.
		if (designMatrix.createMainEffectsParams(settings.getInputFieldList(), regSettings.getFactorSizes(), regSettings.isIntercept()) == -1) {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("failed to create main effects params.");
			}

			throw new ACException(ACMessages.INTERNAL_ERROR);
		}

		// Reads timeIndexRange and invalidLocations, so missing-value detection must already have
		// been handled.
		InvalidSet invalidSet = new InvalidSet(timeIndexRange, invalidLocations);
		regMapperShareData = new RegMapperShareData(invalidSet, designMatrix);
		
		return regMapperShareData;
	}
	
	/**
	 * Get the shared data object for fit regression model MR2.
	 * The design matrix is created from the variable list and the settings, and the invalid locations are included.
	 * @return The shared data object for fit regression model MR2.
	 */
	public ACSerializable getSharedDataOfFitRegression(){

		FitRegressionSharedData shareData = null;
		// Replaces the designMatrix field, which the AR mapper then uses on the enhanced path.
		designMatrix = STPUtils.createDesignMatrix(varList, settings);
		// For example, with a threshold of 100, a design of 120 parameters switches Type III
		// testing to the distributed MODEL_TEST job.
		if (designMatrix.getNParameters() > settings.getModelEffectThreshold()){
			ModelTestJob = true;
		}
		shareData= new FitRegressionSharedData(settings.getLocationFieldList(), invalidLocations, designMatrix);

		return shareData;

	}

	/**
	 * The function is used to get the map shared data of Spatiotemporal Prediction for the required Map-Reduce job in the training process.
	 * Note that some objects are passed as null even if they are parts of the shared data.
	 * @param mrJob The MapReduceJob.
	 * @return the map shared data of Spatiotemporal Prediction for the required Map-Reduce job.
	 */
	public ACSerializable getMapSharedData(MapReduceJob mrJob) {
		ACSerializable ret = null;
		
		// Jobs that are not listed, such as missing-value detection, get null map shared data.
		switch(mrJob){
		case FIT_REGRESSION_MODEL:
			ret = createMapperShareDataForFitRegressionModel();
			break;
			
		case FIT_AR_MODEL:
			// If enhance fit regression, the design matrix is created in STPUtils, not in regMapperShareData.
			// If not enhance fit regression, need to get design matrix from regMapperShareData.
			if (! settings.isEnhanceFitRegression()) {
				// On this path the matrix comes from regMapperShareData, so the
				// FIT_REGRESSION_MODEL map data must have been built earlier.
				designMatrix = regMapperShareData.getDesignMatrix();
			}
			// Kept in a field because the goodness check, the AR refit and post-estimation all
			// wrap this same object.
			autoRegresiveShareData = new AutoRegresiveShareData(validLocations, designMatrix, betaOfFitRegression);
			ret = autoRegresiveShareData;
			break;
		
		case FIT_MODEL_CHECK_GOODNESS:
			ret = new FitModelCheckShareData(autoRegresiveShareData, null);
			break;
			
		case REFIT_AR_MODEL:
			ret = new FitModelCheckShareData(autoRegresiveShareData, null);
			break;
			
		case REFIT_REGRESSION_MODEL:
			ret = new RefitRegressionMapShareData(validLocations, locationMeans, null);
			break;
			
		case TRAINING_INST:
			ret = new TrainingInstMapShareData(validLocations, locationMeans, timeIndexRange.getLarge(), settings.getArLag());
			break;
			
		case POST_ESTIMATION:
			// Puts the refit beta into the shared AR object in place, so the post-estimation
			// mapper scores with the refit coefficients.
			autoRegresiveShareData.setBeta(betaofRefitRegression);
			ret = new FitModelCheckShareData(autoRegresiveShareData, null);
			break;
			
		case MODEL_TEST:
			// df_beta is set only while the REFIT_REGRESSION_MODEL result is handled; before that
			// it is still 0.
			ret = getModelTestSharedData(df_beta);
			break;
		}

		return ret;
	}
	//////// end of Functions for constructing shared data as input of map function////////
	
	
	public LiteDesignMatrix createLDForReFitRegRed(){
		
		// Builds a design matrix whose factor and covariate indices are positions in the input
		// field list, not dataset field indices.
		List<Integer> factorsIndexList = new ArrayList<Integer>();
		List<Integer> factorsCategoriesList = new ArrayList<Integer>();
		List<Integer> covariatesIndexList = new ArrayList<Integer>();

		List<Integer> tempInputList = new ArrayList<Integer>();
		
		// This local shadows the designMatrix field, so the field is left unchanged.
		LiteDesignMatrix designMatrix = null;
		int nLevels = 0;
		for (int i = 0; i < settings.getInputFieldList().size(); i++) {
			Integer varIndex = settings.getInputFieldList().get(i);
			
			if (varList == null){
			// without a variable list every input is a covariate
				covariatesIndexList.add(i);
			}
			else{
				if (varList.getVar(varIndex).isCategorical()) {
				// If a factor
					nLevels = varList.getVar(varIndex).getEncoder().getNumOfCategories();
					// For example, inputs [7, 2, 9] where field 2 is categorical with 3 categories
					// give factors [1], levels [3], covariates [0, 2] and inputs [0, 1, 2].
					factorsIndexList.add(i);
					factorsCategoriesList.add(nLevels);
				} else {
				// If a covariate
					covariatesIndexList.add(i);
				}
			tempInputList.add(i);
			}
				

		}
		
		designMatrix = new LiteDesignMatrix(factorsIndexList, covariatesIndexList);
		// The dependent variable takes the position just after the inputs, which is 3 in the
		// three-input example.
		designMatrix.setDepVar(tempInputList.size());
		if (designMatrix.createMainEffectsParams(tempInputList, factorsCategoriesList, settings.isIntercept()) == -1) {
			if (log.isEnabledFor(Level.ERROR)) {
				log.error("failed to create main effects params.");
			}

			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
		
		return designMatrix;
	}
	//////// Functions for constructing shared data as input of reduce function////////
	public ACSerializable getRedSharedData(MapReduceJob mrJob) {
		// Jobs with no case here, such as FIT_REGRESSION_MODEL, MODEL_TEST and missing-value
		// detection, get null reduce shared data.
		ACSerializable ret = null;
		switch(mrJob){
		case FIT_AR_MODEL:
			ret = new AutoRegresiveRedShareData(recordsQZ);
			break;
			
		case FIT_MODEL_CHECK_GOODNESS:
			FitModelCheckRedShareData redShareDataFitModelCheck = new FitModelCheckRedShareData();
			redShareDataFitModelCheck.setAlphaArray(alphaOfAR);
			redShareDataFitModelCheck.setLocationSize(validLocations.getNLocations());
			ret = redShareDataFitModelCheck;
			break;
			
		case REFIT_AR_MODEL:
			// Needs spaCovStr, so the goodness-check result must have been handled first.
			ret = new RefitARModelRedShareData(spaCovStr.getHInverse(), recordsQZ);
			break;
			
		case REFIT_REGRESSION_MODEL:
			// Sets matLD as a side effect; the REFIT_REGRESSION_MODEL and TRAINING_INST results
			// depend on it, so this must run before those results are handled.
			matLD = createLDForReFitRegRed();
			ret = new RefitRegressionModelRedShareData(alphaOfAR, spaCovStr.getHInverse(), validLocations.getNLocations(), recordsQ, timeIndexRange, matLD);
			break;
			
		case TRAINING_INST:
			ret = new TrainingInstRedShareData(fullBetaofRefitRegression, spaCovStr.getHInvTransHInv(), validLocations, recordsQ, timeIndexRange, matLD);
			break;
		
		case POST_ESTIMATION:
			InnerScoreRedShareData redSD = new InnerScoreRedShareData();
			redSD.setAlphaArr(alphaOfAR);
			redSD.setyMean(yMean);
			ret = redSD;
			break;
		}
		
		return ret;
	}
	//////// end of Functions for constructing shared data as input of reduce function////////

	public void handleFinalizerResult(MapReduceJob mrJob, ACSerializable finalizerResult){
		// Casts the finalizer output to the type each job produces and stores what later jobs and
		// export need. A result of the wrong type throws ClassCastException.
		if (log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG))
			log.debug("handleFinalizerResult, mrJob = " + mrJob);
		
		switch(mrJob){
		case FIT_REGRESSION_MODEL:
			if (settings.isEnhanceFitRegression()){
				FitRegressionResult result = (FitRegressionResult)finalizerResult;
				// The enhanced path also reports the observed mean of valid y values, which is
				// later given to the post-estimation reducer.
				betaOfFitRegression = STPUtils.estimate(result.getProvMeans());
				yMean = result.getyMean();
				if (log.isDebugEnabled()){
					if (log.isEnabledFor(Level.DEBUG))
						log.debug("betaOfFitRegression value = " + Arrays.toString(betaOfFitRegression));
					if (log.isEnabledFor(Level.DEBUG))
						log.debug("Observed valid y mean:" + yMean);
				}			
			} else{
				ProvMeansState provMeansState = (ProvMeansState)finalizerResult;
				betaOfFitRegression = STPUtils.estimate(provMeansState.getProvMeans());
				if (log.isDebugEnabled()){
					if (log.isEnabledFor(Level.DEBUG))
						log.debug("Design matrix = " + regMapperShareData.getDesignMatrix().toString());
					if (log.isEnabledFor(Level.DEBUG))
						log.debug("betaOfFitRegression length = " + betaOfFitRegression.length);
					if (log.isEnabledFor(Level.DEBUG))
						log.debug("betaOfFitRegression value = " + Arrays.toString(betaOfFitRegression));
				}		
			}
			break;
			
		case FIT_AR_MODEL:
			ProvMeansState provMeansStateAuto = (ProvMeansState)finalizerResult;
			// The min/max state is checked against the compute tolerance; if it counts as the same
			// value, the regression is treated as a perfect fit and the run stops.
			if(provMeansStateAuto.getMinMaxValue().isSame(settings.getComputeTolerance()))
				throw new ACException(ACStemMessages.ALG_PERFECT_FIT_REG);
			alphaOfAR = STPUtils.estimate(provMeansStateAuto.getProvMeans());
			if (log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG)){
				log.debug("alfaOfAutoRegression length = " + alphaOfAR.length + ", alfaOfAutoRegression = " + Arrays.toString(alphaOfAR));
			}
			break;
			
		case FIT_MODEL_CHECK_GOODNESS:
			FitModelCheckRedResult redResult = (FitModelCheckRedResult)finalizerResult;
			if (redResult.isArPerfectFit()) {
				throw new ACException(ACStemMessages.ALG_PERFECT_FIT_AR);
			}

			// Pairwise distances between valid locations go into the spatial covariance estimate.
			DenseSymMatrix distMat = new DenseSymMatrix();
			validLocations.getAllDistances(distMat);
			spaCovStr = redResult.handleFinRes(validLocations.getNLocations(), distMat, settings);

			// The decay and homogeneity Z tests are reported only when the EOF setting is off.
			if (!settings.isEOF()) {
				outputStats.setTestOfDecayOverSpace(new ZTestStats("testOfDecayOverSpace", 1, spaCovStr.getTestZ1(),
						spaCovStr.getTestP1()));
				outputStats.getTestOfDecayOverSpace().setDecayStatistic(spaCovStr.getPhi());
				outputStats.getTestOfDecayOverSpace().setStdError(spaCovStr.getSePhi());

				// The homogeneity test is added only when its statistic is not a missing value.
				if (!MissingValue.isMissing(spaCovStr.getTestZ2())) {
					outputStats.setTestOfHomogeneityOfVariances(new ZTestStats("testHomogeneityOfVariances", 2,
							spaCovStr.getTestZ2(), spaCovStr.getTestP2()));
					outputStats.getTestOfHomogeneityOfVariances().setDf4Test2(spaCovStr.getDf4P2());
				}
			}

			// Exactly one covariance form is exported, the parametric one or the empirical one;
			// the other is set to null on spaCovStr.
			if (spaCovStr.isParametricModel()) {
				outputStats.setEOF(false);
				outputStats.getSpaCovMatData().setMatrixData(spaCovStr.getParamCovarMatrix());
				outputStats.setCovarParams(spaCovStr.getCovarParams());
				spaCovStr.SetCovar(null);
			} else {
				outputStats.setEOF(true);
				outputStats.getSpaCovMatData().setMatrixData(spaCovStr.getCovar());
				spaCovStr.setParamCovarMat(null);
			}

			// The diagonal is added to the stored correlations and the result is checked against
			// the range [-1, 1]. Post-estimation later reads this matrix back from outputStats for
			// clustering.
			DenseSymMatrix spaCorr = STPUtils.createCorrelationMatrixByAddDiagonal(spaCovStr.getCorr());
			// check correlation
			STPUtils.checkCorrelation(spaCorr, 1.0, -1.0);
			outputStats.getCorrelationCovMat().setMatrixData(spaCorr);
			spaCovStr.SetCorr(null);
			outputStats.setMaxValueInfo(spaCorr);
			outputStats.getInvCovMatData().setMatrixData(spaCovStr.getHInverse());
			if (log.isDebugEnabled()) {
				if (log.isEnabledFor(Level.DEBUG))
					log.debug("Correlation = " + spaCorr.toString());
				if (log.isEnabledFor(Level.DEBUG))
					log.debug("hInverse = " + spaCovStr.getHInverse().toString());
			}
			// After this point only the inverse matrices and the parametric flag of spaCovStr are
			// read.
			spaCovStr.setDistMat(null);
			spaCovStr.setnResidPairs(null);
			break;
			
		case REFIT_AR_MODEL:
			ProvMeansState provMeansStateRefitAR = (ProvMeansState)finalizerResult;
			List<CCBitSet> redunARList = new ArrayList<CCBitSet>();
			double[] rzzAndVz = new double[2];
			// estimate also fills redunARList with the redundancy indicator and rzzAndVz with its
			// two values.
			double[] alphaAug = STPUtils.estimate(provMeansStateRefitAR.getProvMeans(), redunARList, rzzAndVz);
			CCBitSet redunAR = redunARList.get(0);
			// Only the leading alphaOfAR.length entries of the augmented estimate become the AR
			// coefficients.
			System.arraycopy(alphaAug, 0, alphaOfAR, 0, alphaOfAR.length);
			
			//calculate t-statistics for alfaOfAutoRegression
			int L_star=redunAR.inRangeS(0, alphaOfAR.length);
			// L_star is taken over the alpha positions; qz_star is the whole-range value minus
			// L_star.
			int qz_star=redunAR.inRangeS(0, redunAR.size())-L_star;
			// For example, with 10 locations, 20 time points and lag 2, N*(T-lag) is 180. Then sse
			// = rzz*Vz*179, and with L_star 3 and qz_star 1, dfe is 176.
			double sse=rzzAndVz[0]*rzzAndVz[1]*(validLocations.getNLocations()*(timeIndexRange.count() - settings.getArLag())-1);
			double dfe=validLocations.getNLocations()*(timeIndexRange.count() - settings.getArLag())-(L_star+qz_star);
			matVAlpha = STPUtils.getV(provMeansStateRefitAR.getProvMeans(), settings.getArLag());
			// V is scaled by the error variance estimate sse/dfe to give the covariance of the AR
			// coefficients.
			matVAlpha.multiplyByNumber(sse/dfe);
			
			double[] t_stats_a = new double[alphaOfAR.length];
			double[] p_values_a = new double[alphaOfAR.length];
			
			// Reads matVAlpha, so it must run after matVAlpha has been scaled and before it is
			// cleared.
			int df_alpha = computetStatsANDpValue(t_stats_a, p_values_a, L_star, 1);
			
			outputStats.setDesignMatrix(designMatrix);
			outputStats.getAlphaCovMat().setMatrixData(matVAlpha);
			outputStats.setAlpha(alphaOfAR, redunAR.getSubset(0, alphaOfAR.length-1));
			outputStats.processParameterStats(false, matVAlpha.getDiagonal(), t_stats_a, p_values_a, df_alpha, settings.getConfidenceLevel());
		
			if (log.isDebugEnabled()){
				if (log.isEnabledFor(Level.DEBUG))
					log.debug("alphaAug length = " + alphaAug.length + ", alphaAug = " + Arrays.toString(alphaAug));
				if (log.isEnabledFor(Level.DEBUG))
					log.debug("alphaOfAR length = " + alphaOfAR.length + ", alphaOfAR = " + Arrays.toString(alphaOfAR));
				if (log.isEnabledFor(Level.DEBUG))
					log.debug("V Alpha rows = " + matVAlpha.getNRows() + ", V Alpha = " + matVAlpha.toString());
			}
			matVAlpha = null;
			break;
			
		case REFIT_REGRESSION_MODEL:
			RefitRegRedResult refitregResult = (RefitRegRedResult)finalizerResult;
			// Uses matLD, which is set only when the reduce shared data for this job was built.
			betaofRefitRegression = refitregResult.getBeta(matLD.getNParameters());
			betaOfFitRegression = null;
			fullBetaofRefitRegression = refitregResult.getFullBeta();
			CCBitSet redunReg = refitregResult.getRedun();
			double[] ryyAvy = refitregResult.getRyyAndVy();
			int D_star=redunReg.inRangeS(0, matLD.getNParameters());
			int q_star=redunReg.inRangeS(0, redunReg.size())-D_star;
			// Uses the same error-sum and degrees-of-freedom formulas as the AR refit, with D_star
			// and q_star counted over the beta range.
			double sse_reg=ryyAvy[0]*ryyAvy[1]*(validLocations.getNLocations()*(timeIndexRange.count() - settings.getArLag())-1);
			double dfe_reg=validLocations.getNLocations()*(timeIndexRange.count() - settings.getArLag())-(D_star+q_star);
			matVBeta = STPUtils.getV(refitregResult.getProvMeanState().getProvMeans(), matLD.getNParameters());
			matVBeta.multiplyByNumber(sse_reg/dfe_reg);
			
			double[] t_stats_b = new double[betaofRefitRegression.length];
			double[] p_values_b = new double[betaofRefitRegression.length];
			
			// Kept in a field because the MODEL_TEST shared data and the local Type III tests both
			// need it.
			df_beta = computetStatsANDpValue(t_stats_b, p_values_b, D_star, 2);
		
			outputStats.setBeta(betaofRefitRegression, redunReg.getSubset(0, matLD.getNParameters()-1));
			outputStats.processParameterStats(true, matVBeta.getDiagonal(), t_stats_b, p_values_b, df_beta, settings.getConfidenceLevel());
			
			// The parameter attributes are created from designMatrix only the first time; later
			// calls keep the existing ones.
			if(outputStats.getBetaOfRegParamAttributes() == null){
				List<RegrParameter> regParams = designMatrix.getParameters();
				List<RegParamAttributes> regParamAttributes = outputStats.createRegParamAttributes(varList, regParams);
				outputStats.setBetaOfRegParamAttributes(regParamAttributes);
			}
			
			outputStats.getBetaCovMatData().setMatrixData(matVBeta);

			if (log.isDebugEnabled()){
				if (log.isEnabledFor(Level.DEBUG))
					log.debug("betaofRefitRegression length = " + betaofRefitRegression.length + ",betaofRefitRegression value = " + Arrays.toString(betaofRefitRegression));
				if (log.isEnabledFor(Level.DEBUG))
					log.debug("VBeta value = " + matVBeta.toString());
			}
			
			// When the design exceeds the threshold, these tests come from the MODEL_TEST job
			// instead.
			if (settings.isComputeTypeIII() && ! ModelTestJob){
				if (log.isEnabledFor(Level.DEBUG))
					log.debug("Local Model Effect Test");
				
				testIII = new ArrayList<ModelTestIIIStats>();
				computeModelTestIIIStats(testIII, df_beta, null);
				outputStats.setTestIII(testIII);
			}
			
			break;
			
		case TRAINING_INST:
			// TRAINING_INST is the last consumer of the location means.
			locationMeans = null;
			TrainingInstRedResult trainingInstResult = (TrainingInstRedResult)finalizerResult;
			outputStats.getTrainData().setTrainData(trainingInstResult.getTrainingFields(outputStats.getBetaOfRegParamAttributes(), settings, varList), 
					trainingInstResult.getTrainingInst(timeIndexRange.getLarge(), settings.getArLag()));
			break;
			
		case POST_ESTIMATION:
			InnerScoreMRresult res = (InnerScoreMRresult)finalizerResult;
			// The MSE and adjusted R-square use the missing-record count and the redundancy
			// indicator over the whole beta vector.
			outputStats.setMSE(res.getMse(validLocations.getNLocations(), timeIndexRange.count(), recordsQ.calculateSize(), 
					outputStats.getBetaOfRedundancyIndicator().inRangeS(0, outputStats.getBetaOfRedundancyIndicator().size())));
			outputStats.setRSquare(res.getRSquare());
			outputStats.setAdjustRSquare(res.getAdjustRSquare(validLocations.getNLocations(), timeIndexRange.count(), recordsQ.calculateSize(), 
					outputStats.getBetaOfRedundancyIndicator().inRangeS(0, outputStats.getBetaOfRedundancyIndicator().size())));
			
			if (log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG))
				log.debug("MSE="+ outputStats.getMSE() + ", RSquare=" + outputStats.getRSquare() + ", AdjustRSquare=" + outputStats.getAdjustRSquare());
			
			// Clustering runs only for the non-parametric covariance form, when it is requested
			// and there are fewer than three location fields.
			if (!spaCovStr.isParametricModel() && settings.isComputeLocationCluster()  && settings.getLocationFieldList().size() < 3) {
				// spaCorr is the variable declared in the goodness-check case; Java shares it
				// across cases but it is not assigned here, so it must be set again.
				spaCorr = outputStats.getCorrelationCovMat().getCovMatData();
				List<LocationCluster> clusters = LocationCluster.mergeLocationCluster(spaCorr, settings.getSimilarityThreshold(), settings.getTopNCluster());
				// Finding no cluster produces a warning, not an error.
				if (clusters.size() == 0) {
					STPMessageService.getIntance().sendWarningMessage(ACStemMessages.ALG_NO_LOCATION_CLUSTER);
				} else {
					outputStats.setLocationClusters(clusters);
				}
			}
			break;
		case MODEL_TEST:
			ModelTestTypeIIIMRResult modelTestResult = (ModelTestTypeIIIMRResult)finalizerResult;
			// The merged distributed result must be completed before its Type III statistics are
			// read.
			modelTestResult.computeAfterMR();
			if (log.isEnabledFor(Level.DEBUG))
				log.debug("MR Model Effect Test");
			
			testIII = new ArrayList<ModelTestIIIStats>();
			// Passing the distributed statistics makes computeModelTestIIIStats skip the local
			// test.
			computeModelTestIIIStats(testIII, df_beta, modelTestResult.getTypeIIITestStats());
			outputStats.setTestIII(testIII);
			break;
		case MISSING_VALUE_DETECTING:
			Locations locations = (Locations)finalizerResult;
			// Finalizes the valid and invalid location sets before they are read out.
			locations.generateFinalValidAndInvalidLocatios(varList, getSettings());
			
			 validLocations = locations.getValidLocationList();
			 timeIndexRange = locations.getTimeIndexRange();
			 invalidLocations = locations.getInvalidLocations();

			recordsQ = locations.getRecordsQ();
			recordsQZ = locations.getRecordsQZ();
			// With no records in recordsQ, the previous locationMeans instance is kept.
			if (recordsQ.calculateSize() > 0) 
				locationMeans = locations.getLocationMeans();
			
			if (log.isDebugEnabled()){
				if (log.isEnabledFor(Level.DEBUG))
					log.debug("validLocations = " + validLocations.toString());
				if (log.isEnabledFor(Level.DEBUG))
					log.debug("timeIndexRange = " + timeIndexRange.toString());
				if (log.isEnabledFor(Level.DEBUG))
					log.debug("invalidLocations = " + invalidLocations.toString());
				if (log.isEnabledFor(Level.DEBUG))
					log.debug("recordsQ = " + recordsQ.toString() + ", recordsQZ = " + recordsQZ.toString());
				if (log.isEnabledFor(Level.DEBUG))
					log.debug("locationMeans = " + locationMeans.toString());
			}
			
			
			break;
		}
	}
	
    /**
     * Builds one effect per input, preceded by the intercept when one is used, together with each
     * effect's start column and column count in beta. For example, intercept, covariate and a
     * 3-level factor give start columns [0, 1, 2] and counts [1, 1, 3]. The Type III tests are run
     * locally when modelTestStats is null. The corrected-model row comes first, then one row per
     * effect.
     */
    private void computeModelTestIIIStats(List<ModelTestIIIStats> testIII, int df, ModelTestStats modelTestStats) {
    	if (log.isEnabledFor(Level.DEBUG))
    		log.debug("computeModelTestIIIStats");
    	
        TestStats pStats = null;
        String testID = "";
		ModelTestIIIStats s= null;
        RegSettings regSetting = new RegSettings();
        regSetting.setDistributionType(DistributionType.NORMAL);
        regSetting.setTestType(TestType.F_TEST);
        regSetting.setInterceptUse(false);
        
        int nIncludedEffects = settings.getInputFieldList().size();
        List<ModelEffect> effects = new ArrayList<ModelEffect>(nIncludedEffects);
        List<Integer> indicesForGMatrix = new ArrayList<Integer>();
        List<Integer> numForGMatrix = new ArrayList<Integer>();
        
        Integer varIndex;
		int indexForG=0;
		if (settings.isIntercept()) {
			// if add intercept to test
			ModelEffect efa = new ModelEffect();
			efa.addCovariate(0);  // constant term is covariate 0
			regSetting.addModelEffect(efa);
			effects.add(efa);
			indicesForGMatrix.add(0);
			numForGMatrix.add(1);
			indexForG = 1;
		} 
		
        for (int i = 0; i < nIncludedEffects; i++) {
            varIndex = settings.getInputFieldList().get(i);
			ModelEffect ef = new ModelEffect();
			if (varList.getVar(varIndex).isCategorical()) {
				// If a factor
				int nLevels = varList.getVar(varIndex).getEncoder()
						.getNumOfCategories();
				// Effect indices are shifted by one because index 0 is the constant term.
				ef.addNewFactor(i + 1);
				indicesForGMatrix.add(indexForG);
				indexForG += nLevels;
				numForGMatrix.add(nLevels);
			} else {
				// If a covariate
				ef.addCovariate(i + 1);
				indicesForGMatrix.add(indexForG);
				indexForG += 1;
				numForGMatrix.add(1);
			}
			regSetting.addModelEffect(ef);
			effects.add(ef);
        }
        
        //beta
        List<Double> paramEstim = new ArrayList<Double>(betaofRefitRegression.length);
        for (int i=0; i<betaofRefitRegression.length; i++) {
        	paramEstim.add(betaofRefitRegression[i]);
        }
        
        //V Beta
        DenseSymMatrix covarMatrix = matVBeta.clone();
        
        if (log.isEnabledFor(Level.DEBUG))
        	log.debug("new ModelEffectTest");
        
        // The same covariance clone is passed in both covariance positions.
        ModelEffectTest modelEffectTest = new ModelEffectTest(regSetting, effects, paramEstim, 
                indicesForGMatrix, numForGMatrix, EffectAnalysisType.TYPEIII, covarMatrix, covarMatrix, 
                null, DistributionType.NORMAL, 2,
                null, df);
        
        // Without distributed statistics the test is computed here; a false result is raised as an
        // internal error.
        if (modelTestStats==null) {
        	
        	if (log.isEnabledFor(Level.DEBUG))
            	log.debug("before test");
            boolean result = modelEffectTest.testModelEffect(); 
            
            if (log.isEnabledFor(Level.DEBUG))
            	log.debug("end test");
            
            if (!result) 
                throw new ACException("testModelEffect", ACMessages.INTERNAL_ERROR);
        }
        
        // corrected model (or model without intercept)
        ModelTestStats modelTestStats_corre = modelEffectTest.getCorrectedModelTestStats(null);
        
        if (log.isEnabledFor(Level.DEBUG))
        	log.debug("end corrected model or model");
        
        if (modelTestStats_corre==null) 
            throw new ACException("getCorrectedModelTestStats", ACMessages.INTERNAL_ERROR);
        
            pStats = modelTestStats_corre.getTestStats(0);
            
            // The first output row is the whole-model test; it is named "Corrected Model" when an
            // intercept is present.
            if (settings.isIntercept())
				testID = "Corrected Model";
			else
				testID = "Model";
			s = new ModelTestIIIStats(testID, pStats.getSig(), pStats.getWald(),
					(int) pStats.getDF(), (int)pStats.getDF2());
			testIII.add(s);
            
            if (modelTestStats==null) {
	            modelTestStats = modelEffectTest.getTypeIIITestStats();
	            
	            if (modelTestStats==null) 
	                throw new ACException("getTypeIIITestStats", ACMessages.INTERNAL_ERROR);
            }
            
        // Test eff maps to an input field by its position, shifted by one when the intercept
        // occupies test 0. For example, with an intercept and inputs A and B, the tests are named
        // Intercept, A, B.
        for (int eff=0; eff<modelTestStats.getNumberOfTests(); eff++) {
			if (settings.isIntercept()) {
				if (eff != 0)
					testID = varList
					.getVar(settings.getInputFieldList().get(eff - 1)).getName();
				else
					testID = "Intercept";
			} else {
				testID = varList.getVar(settings.getInputFieldList().get(eff)).getName();
			}
			
			pStats = modelTestStats.getTestStats(eff);
			s = new ModelTestIIIStats(testID, pStats.getSig(), pStats.getWald(),
					(int) pStats.getDF(), (int)pStats.getDF2());

			testIII.add(s);
		}
    }
    
    // create modeltestsharedata.
    private ModelTestTypeIIISharedData getModelTestSharedData(int df) {
        // Builds the effects and column layout the same way as computeModelTestIIIStats, so the
        // two loops must stay in step for the test indices to match. It needs
        // betaofRefitRegression and matVBeta to be set.
        RegSettings regSetting = new RegSettings();
        regSetting.setDistributionType(DistributionType.NORMAL);
        regSetting.setTestType(TestType.F_TEST);
        regSetting.setInterceptUse(false);
        
        
        int nIncludedEffects = settings.getInputFieldList().size();
		List<ModelEffect> effects = new ArrayList<ModelEffect>(nIncludedEffects);
		List<Integer> indicesForGMatrix = new ArrayList<Integer>();
		List<Integer> numForGMatrix = new ArrayList<Integer>();

		Integer varIndex;
		int indexForG=0;
		if (settings.isIntercept()) {
			// if add intercept to test
			ModelEffect efa = new ModelEffect();
			efa.addCovariate(0);  // constant term is covariate 0
			regSetting.addModelEffect(efa);
			effects.add(efa);
			indicesForGMatrix.add(0);
			numForGMatrix.add(1);
			indexForG = 1;
		} 
		for (int i = 0; i < nIncludedEffects; i++) {
            varIndex = settings.getInputFieldList().get(i);
			ModelEffect ef = new ModelEffect();
			if (varList.getVar(varIndex).isCategorical()) {
				// If a factor
				int nLevels = varList.getVar(varIndex).getEncoder()
						.getNumOfCategories();
				ef.addNewFactor(i + 1);
				indicesForGMatrix.add(indexForG);
				indexForG += nLevels;
				numForGMatrix.add(nLevels);
			} else {
				// If a covariate
				ef.addCovariate(i + 1);
				indicesForGMatrix.add(indexForG);
				indexForG += 1;
				numForGMatrix.add(1);
			}
			regSetting.addModelEffect(ef);
			effects.add(ef);
        }
        
        //beta
        List<Double> paramEstim = new ArrayList<Double>(betaofRefitRegression.length);
        for (int i=0; i<betaofRefitRegression.length; i++) {
        	paramEstim.add(betaofRefitRegression[i]);
        }
        
        //V Beta
        DenseSymMatrix covarMatrix = matVBeta.clone();
        // Here the degrees of freedom travel in regSetting instead of as a separate argument.
        regSetting.setDF(df);
        
        // The cast holds because effects was created as an ArrayList.
        return new ModelTestTypeIIISharedData(regSetting, (ArrayList<ModelEffect>)effects, paramEstim, 
                indicesForGMatrix, numForGMatrix, covarMatrix, covarMatrix, 
                null, 2,
                null, null, null);
    }
    
    public ArrayList<Integer> getEffectIndex(List<ModelEffect> effects) {
    	// Returns 0 to size-1, for example [0, 1, 2] for three effects, and an empty list for no
    	// effects.
    	ArrayList<Integer> index = new ArrayList<Integer>();
    	for (int i=0; i<effects.size(); i++) {
    		index.add(i);
    	}
    	
    	return index;
    }

	/**
	 * Check ARResidual, if it is a constant throw an exception.
	 * @param sMatrix
	 * @param tMatrix
	 * @param tol the tolerance for treating the ratios as the same
	 */
	public static void checkConstARResidual(double[] sMatrix, double[] tMatrix, double tol) {
		// Compares the ratios s[i]/t[i] over the entries where t[i] is non-zero; if every t is
		// zero, no check is made.
		int length = sMatrix.length;
		MinMaxValues minMax = null; 
		int i = 0;
		for (i = 0; i < length; i++) {
			if (tMatrix[i] != 0.0) {
				// The first usable ratio seeds the min/max tracker. For example, s = [2, 4, 6] and
				// t = [1, 2, 3] give the ratio 2 throughout, so a perfect AR fit is reported.
				minMax = new MinMaxValues(sMatrix[i] / tMatrix[i]);
				break;
			}
		}
		
		if (minMax != null) {
			for (; i < length; i++) {
				if (tMatrix[i] != 0.0)
					minMax.update(sMatrix[i] / tMatrix[i]);
			}
			
			if(minMax.isSame(tol)) { 
				throw new ACException(ACStemMessages.ALG_PERFECT_FIT_AR); 
			}
		}
	}

    /**
     * Export the results
     *
     * @throws IOException
     *             on error happened in export.
     */
    public void export() throws IOException {

        // remove jobType parameter
        parameters.removeParameter("jobType");


        // Export reads fields set by earlier jobs: the valid locations, the time range,
        // designMatrix, recordsQ and invalidLocations.
        outputStats.setLocations(this.validLocations);

        String timeVarName = varList.getVar(settings.getTimeIndexField()).getName();

        // The timer spans the smallest and largest time index found by missing-value detection.
        Timer timer = new Timer(timeVarName, timeIndexRange.getSmall(), timeIndexRange.getLarge());
        outputStats.setTimer(timer);

        outputStats.setRegrModelEffects(designMatrix.getModelEffects());
        outputStats.setNumOfMissingRecords(this.recordsQ.calculateSize());
        outputStats.setNumOfExcludeLocations(this.invalidLocations.size());
        
        outputStats.exportSTP(varList, settings, appInfo, dataModel, parameters, this.containerService, this.outputContainers);
        
    }
	
	/**
	 * Compute t_stats and p_value
	 * @param tStats
	 * @param pValue
	 * @param df_par
	 * @param type 1: for alfa type 2: for beta
	 * @return the degrees of freedom, or -1 if the input is invalid
	 */
	private int computetStatsANDpValue(double[] tStats, double[] pValue, int df_par, int type) {
		// Null arrays and an unknown type both return -1, and the arrays are left unchanged.
		if (tStats == null || pValue == null) {
			return -1;
		}
		
		int df=0;
		double[] stdArr=null;
		int minV, maxV, sigmaNt;
        List<Tuple2<Integer, Integer>> locs;
		DenseSymMatrix vMat=null;
		if (type == 1) {
			maxV = timeIndexRange.getLarge();
			minV = timeIndexRange.getSmall() + settings.getArLag();
			
			// For example, 10 locations, 20 time points and lag 2 give 180. Taking away 5 QZ
			// records in the lagged time range and df_par 3 gives df 172.
			sigmaNt = (validLocations.getNLocations()*(timeIndexRange.count() - settings.getArLag()));
			for (int i=minV; i<=maxV; i++) {
				locs =recordsQZ.getLocationsByTime(i);
				sigmaNt -= locs.size();
			}
			df = (sigmaNt - df_par);
			stdArr = alphaOfAR;
			vMat = this.matVAlpha;
		} else if (type == 2) {
			// For example, 10 locations times 20 time points minus 8 missing records and df_par 4
			// gives 188.
			df = (validLocations.getNLocations()*timeIndexRange.count() - this.recordsQ.calculateSize() - df_par);
			stdArr = this.betaofRefitRegression;
			vMat = this.matVBeta;
		} else {
			return -1;
		}
		
		double[] vMatDig = vMat.getDiagonal();

		for (int i=0; i<tStats.length; i++) {
			// Entries with non-positive variance keep whatever value the caller's arrays already
			// hold.
			if (vMatDig[i]<=0) continue;
			tStats[i] = stdArr[i] / Math.sqrt(vMatDig[i]);
			// Two-sided p-value; for example, t = 2.0 with 188 degrees of freedom gives about
			// 0.047.
			pValue[i] = 2.0*(1 - DistributionFunctions.cdfT(Math.abs(tStats[i]), df));
		}
		
		return df;
	}

	/**
	 * True once getSharedDataOfFitRegression has found more parameters than the model-effect
	 * threshold.
	 */
	public boolean isModelTestJob() {
		return ModelTestJob;
	}


}
