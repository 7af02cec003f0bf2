/*
 * Holds the results of a fitted parametric survival regression model and turns them into plot
 * data. setInference copies sigma and theta from the inference and builds the parameter list, with
 * one intercept parameter per stratum when the model is stratified. compuateCurvePoint lays out a
 * time grid and, for each sigma, fills density, hazard and survival arrays through
 * compuateCurvePoint4aSigma, which gets its location value from computeYMean. computeYMean
 * rebuilds the covariate and factor mean maps on every call, so getPlotByContVarMeans and
 * getPlotByCatVarMeans only work after a curve or boundary computation has run. setInference must
 * come before getSigma, curve or boundary calls, since they read the stored inference.
 */
package com.qualara.ac.paramregresmodel.output;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.acjson.admm.ADMMIterationInfo;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acregres.FactorCounts;
import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.ac.acregres.ModelEffect;
import com.qualara.ac.acregres.RegrParameter;
import com.qualara.ac.acregres.RegrParameterStats;
import com.qualara.ac.paramregresmodel.base.ModelParamsCache;
import com.qualara.ac.paramregresmodel.base.PRMUtility;
import com.qualara.ac.paramregresmodel.base.enums.DistributionType;
import com.qualara.ac.paramregresmodel.base.enums.FrailtyDistribution;
import com.qualara.ac.paramregresmodel.settings.PRMSettings;
import com.qualara.datarecord.DataVal;
import com.qualara.math.MissingValue;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings, distribution type and frailty type come from the inherited getSettings, getDistType
 * and getFrailtyDistType.
 */
public class ActiveRegModelOutput extends InactiveRegModelOutput{
	/**
	 * setInference may add values to the encoders of strata variables and write those variables
	 * back into this list, so the list is changed in place.
	 */
	private VarList varList = null;
	
	//reg parameters
	private double[] paramEstimates;
	private List<RegrParameter> parameters;
	private List<RegrParameterStats> paramStats;
	/**
	 * Set by the constructor and read by computeYMean for model effects and parameter offsets; it
	 * is kept apart from the inference's own design matrix.
	 */
	private LiteDesignMatrix designMatrix = null;
	private Inference inference = null;
	private DenseSymMatrix hessianMatrix = null;	

	//var records count info
	private double totalCasesCount;
	/**
	 * One value per stratum, or a single value; getSigma swaps in ones for the exponential
	 * distribution.
	 */
	private double[] sigma = null;
	/**
	 * Frailty values indexed like sigma; an empty array makes compuateCurvePoint pass NaN, which
	 * turns off the frailty adjustment.
	 */
	private double[] theta = null;

	private double totalFreqWeight; 	
	private double dropCaseCount;	
	private double dropFreqWeight;   	
	private double missingCaseCount; 	
	private double missingFreqWeight;   
	private double nonPositiveCaseCount; 
	private double nonPositiveFreqWeight; 
	private double conflictsCaseCount;
	private double casesAfter1stFailCount;
	private double casesAfter1stFailWeight;
	private double conflictsFreqWeight;
	private double unmappedCaseCount;
	private double unmappedFreqWeight;
	
	private double totalSubCount;
	private double dropSubCount;
	
	//Factor count
	private FactorCounts factorCounts;
	
	//Event info
	private double failureCaseCount;
	private double failureFreqWeight; 
	private double leftCaseCount;
	private double leftFreqWeight; 
	private double rightCaseCount;
	private double rightFreqWeight;
	private double intervalCaseCount;
	private double intervalFreqWeight;
	
	// calculate qqPlot 
	private QQPlot qqPlot = null;
	
	// calculate CoxSnell residuals and negLogSurv(-log(survival)).  
	private double[] residuals = null;
	private double[] negLogSurv = null;
	
	//Calculate output curve data
	private double[] time = null;
	private double maxT;
	private double minT;
	public static final String DENSITY = "density";
	public static final String HAZARD = "hazard";
	public static final String SURVIVAL = "survival";
	public static final String SEPLINE_PARAM_INDEX = "seplineParamIndex";
	/**
	 * Outer list has one entry per sigma index; the inner list has one map per sep-line category,
	 * or a single map; compuateCurvePoint appends, so repeated calls add to it.
	 */
	private List<List<HashMap<String, double[]>>> curveOutputData = new ArrayList<List<HashMap<String, double[]>>>();
	
	//get Final InitParam
	private double[] finalInitParam = null;
	
	//get Iteration History
	private List<ADMMIterationInfo> interatorHist = null;
	
	//Result for SFM test
	private double chiSquare4SFMTest = MissingValue.getMissing();
	/**
	 * Both SFM test results stay missing until setResult4SFMTest is called.
	 */
	private double sig4SFMTest = MissingValue.getMissing();
	
	//cache
	private ModelParamsCache cache = null;
	
	//Mean of categorical covariances
	private Map<Integer, double[]> plotByCatVarMeans = null;
	//Mean of continuous covariances
	private Map<Integer, Double> plotByContVarMeans = null;


	/**
	 * Inference, counts and weights are not set here and must be supplied through the setters
	 * before curves are computed.
	 */
	protected ActiveRegModelOutput(PRMSettings prmSettings, 
			DistributionType distributionType,
		 	VarList varList, LiteDesignMatrix designMatrix) {
		super(prmSettings, distributionType);
		this.varList = varList;
		this.designMatrix = designMatrix;
	}
	
	/**
	 * Besides storing the inference, it copies its sigma and theta and sets parameters and
	 * paramStats, replacing any values set earlier through setRegrParams or setParamStats.
	 */
	public void setInference(Inference theInference) {
		
		this.inference = theInference;			
		setSigma(theInference.getSigma());
		setTheta(theInference.getTheta());
		// For a strata model the array holds one intercept per stratum in the first alpah0Len
		// slots, then the design matrix parameters from index 1 on, dropping the single intercept
		// at index 0. Example: 3 strata and 5 parameters give length 7, slots 0 to 2 for strata
		// and 3 to 6 for parameters 1 to 4.
		if (inference.isStrataModel()) {
			int alpah0Len = inference.getIndex2Stratum().size();
			int orgParamSize = theInference.getDesignMatrix().getParameters().size();
			RegrParameter[] parameterstemp = null;
			
			parameterstemp = new RegrParameter[orgParamSize - 1 + alpah0Len];
			
			// Stratum parameters are only built when there is no subject field; otherwise their
			// slots stay null.
			if (getSettings().getSubjectFieldIndex() == -1) {	
				Map<Integer, List<DataVal>> index2Stratum = inference.getIndex2Stratum();
				int[] strataFieldIndex = getSettings().getStrataFieldIndexes();
					// Each map key is used as an array slot, so the keys must run from 0 to the
					// stratum count minus one.
					for (Map.Entry<Integer, List<DataVal>> entry : index2Stratum.entrySet()) {
						
						RegrParameter alpha = new RegrParameter();
						// A stratum value unknown to its encoder is added to it, and the variable
						// is stored back so toEncodedValues below can encode that value.
						for (int j = 0; j < entry.getValue().size(); j++) {
							Variable var = varList.getVar(strataFieldIndex[j]);
								CategoricalEncoder encoder = (CategoricalEncoder)(var.getEncoder());
								if (!encoder.isValidValue(entry.getValue().get(j))) {
									encoder = PRMUtility.addMissingValueToEncoder(encoder, entry.getValue().get(j));
									var.setEncoder(encoder);
									varList.setVar(strataFieldIndex[j], var);
								}
							}

						List<DataVal> values = PRMUtility.toEncodedValues(
								entry.getValue(), strataFieldIndex, varList);
						
						for (int j = 0; j < values.size(); j++) {
								// A null encoded value is recorded with the variable's category
								// count as its level.
								if ((values.get(j) == null) || (values.get(j).isNull())) {
									Variable var = varList.getVar(strataFieldIndex[j]);
									int num = var.getEncoder().getNumOfCategories();
									alpha.addFactor(strataFieldIndex[j], num);
								} else {
									// The encoded value is read through its string form and cut to
									// an int level.
									Double value = Double.valueOf(values.get(j).getUnderlyingValue().toString());
									alpha.addFactor(strataFieldIndex[j], value.intValue());
								}						
						}
						parameterstemp[entry.getKey()] = alpha;	
					}
			}
			List<RegrParameter> params = theInference.getDesignMatrix().getParameters();
			for (int i = 1; i < orgParamSize; i++) {
				parameterstemp[inference.getIndex2Stratum().size() + i - 1] = params.get(i);
			}
			
			parameters = ACUtils.toList(parameterstemp);
		} else {		
			// Without strata the design matrix parameter list is used as it is, with no copy.
			parameters = theInference.getDesignMatrix().getParameters();
		}
		
		this.paramStats = theInference.getParamStatsList();
	}
	
	public Inference getInference() {
		return inference;
	}
	
	public List<RegrParameter> getParameters() {
		return parameters;
	}
	
	/**
	 * Builds a seven-digit zero-padded name, e.g. index 42 gives "P0000042".
	 */
	public String getParamName(int ind) {
		String paramName = String.format("P%07d", ind);
		return paramName;
	}
	
	public double[] getParamEstimates() {
		return paramEstimates;
	}

	public void setParamEstimates(double[] paramEstimates) {
		this.paramEstimates = paramEstimates;
	}

	public List<RegrParameterStats> getParamStats() {
		return paramStats;
	}

	public void setParamStats(List<RegrParameterStats> paramStats) {
		this.paramStats = paramStats;
	}
	
	/**
	 * Delegates to the inference, so setInference must have been called.
	 */
	public List<RegrParameterStats> getScaleParamStats() {
		return inference.getScaleParamStats();
	}

	public VarList getVarList() {
		return varList;
	}

	public void setVarList(VarList varList) {
		this.varList = varList;
	}

	public void setDesignMatrix(LiteDesignMatrix designM) {
		this.designMatrix = designM;
	}
	
	public LiteDesignMatrix getDesignMatrix() {
		return designMatrix;
	}
	
	public void setHessianMatrix(DenseSymMatrix hessianM) {
		this.hessianMatrix = hessianM;
	}
	
	public DenseSymMatrix getHessianMatrix() {
		return hessianMatrix;
	}
	
	public double getDroppedCaseCount() {
		return dropCaseCount;
	}


	public double getMissingCaseCount() {
		return missingCaseCount;
	}


	public double getNonPositiveitiveCaseCount() {
		return nonPositiveCaseCount;
	}

	public double getConflictsCaseCount() {
		return conflictsCaseCount;
	}
	
	public double getCasesAfter1stFailCount() {
		return casesAfter1stFailCount;
	}

	public double getUnMappedCaseCount() {
		return unmappedCaseCount;
	}

	public double getDroppedFreqWeight() {
		return dropFreqWeight;
	}


	public double getMissingFreqWeight() {
		return missingFreqWeight;
	}


	public double getNonPositiveitiveFreqWeight() {
		return nonPositiveFreqWeight;
	}

	public double getConflictsFreqWeight() {
		return conflictsFreqWeight;
	}
	
	public double getCasesAfter1stFailWeight() {
		return casesAfter1stFailWeight;
	}

	public double getUnMappedFreqWeight() {
		return unmappedFreqWeight;
	}
	
	public double getTotalCaseCount() {
		return totalCasesCount;
	}
	
	public double getFailureCaseCount() {
		return failureCaseCount;
	}
	
	public double getLeftCaseCount() {
		return leftCaseCount;
	}

	public double getRightCaseCount() {
		return rightCaseCount;
	}

	public double getIntervalCaseCount() {
		return intervalCaseCount;
	}

	public double getTotalFreqWeight() {
		return totalFreqWeight;
	}
	
	public double getFailureFreqWeight() {
		return failureFreqWeight;
	}
	
	public double getLeftFreqWeight() {
		return leftFreqWeight;
	}

	public double getRightFreqWeight() {
		return rightFreqWeight;
	}
	
	public double getIntervalFreqWeight() {
		return intervalFreqWeight;
	}
	

	public void setDropFreqWeight(double dropFreqWeight) {
		this.dropFreqWeight = dropFreqWeight;
	}

	public void setMissingFreqWeight(double missingFreqWeight) {
		this.missingFreqWeight = missingFreqWeight;
	}

	public void setNonPositiveitiveFreqWeight(double nonPosFreqWeight) {
		this.nonPositiveFreqWeight = nonPosFreqWeight;
	}
	
	public void setConflictsFreqWeight(double conflictsFreqWeight) {
		this.conflictsFreqWeight = conflictsFreqWeight;
	}
	
	public void setCasesAfter1stFailWeight(double after1stFailCaseWeight) {
		this.casesAfter1stFailWeight = after1stFailCaseWeight;
	}
	

	public void setUnMappedFreqWeight(double unmappedFreqWeight) {
		this.unmappedFreqWeight = unmappedFreqWeight;
	}
	
	public void setTotalFreqWeight(double totalFreqWeight) {
		this.totalFreqWeight = totalFreqWeight;
	}
	
	public void setFailureFreqWeight(double failureFreqWeight) {
		this.failureFreqWeight = failureFreqWeight;
	}

	public void setLeftFreqWeight(double leftFreqWeight) {
		this.leftFreqWeight = leftFreqWeight;
	}

	public void setRightFreqWeight(double rightFreqWeight) {
		this.rightFreqWeight = rightFreqWeight;
	}
	
	public void setIntervalFreqWeight(double intervalFreqWeight) {
		this.intervalFreqWeight = intervalFreqWeight;
	}

	public void setTotalCasesCount(double totalCasesCount) {
		this.totalCasesCount = totalCasesCount;
	}
	
	public void setFailureCasesCount(double failureCasesCount) {
		this.failureCaseCount = failureCasesCount;
	}
	
	public void setLeftCasesCount(double leftCasesCount) {
		this.leftCaseCount = leftCasesCount;
	}

	public void setRightCasesCount(double rightCasesCount) {
		this.rightCaseCount = rightCasesCount;
	}
	
	public void setIntervalCasesCount(double intervalCasesCount) {
		this.intervalCaseCount = intervalCasesCount;
	}
	
	public void setDropCaseCount(double dropCaseCount) {
		this.dropCaseCount = dropCaseCount;
	}


	public void setMissingCaseCount(double missingCaseCount) {
		this.missingCaseCount = missingCaseCount;
	}


	public void setNonPositiveitiveCaseCount(double nonPosCaseCount) {
		this.nonPositiveCaseCount = nonPosCaseCount;
	}
	
	public void setConflictsCaseCount(double conflictsCaseCount) {
		this.conflictsCaseCount = conflictsCaseCount;
	}
	
	public void setCasesAfter1stFailCount(double after1stFailCaseCount) {
		this.casesAfter1stFailCount = after1stFailCaseCount;
	}
	

	public void setUnMappedCaseCount(double unmappedCaseCount) {
		this.unmappedCaseCount = unmappedCaseCount;
	}

	public void setFactorCounts(FactorCounts factorCounts) {
		this.factorCounts = factorCounts;
	}

	public double getTotalSubCount() {
		return totalSubCount;
	}

	public void setTotalSubCount(double totalSubCount) {
		this.totalSubCount = totalSubCount;
	}

	public double getDropSubCount() {
		return dropSubCount;
	}

	public void setDropSubCount(double dropSubCount) {
		this.dropSubCount = dropSubCount;
	}
	
	public FactorCounts getFactorCounts() {
		return factorCounts;
	}
	
	public QQPlot getQqPlot() {
		return qqPlot;
	}

	public void setQqPlot(QQPlot qqPlot) {
		this.qqPlot = qqPlot;
	}

	public void setCoxSnellData(double[] residuals, double[] negLogSurv) {
		this.residuals = residuals;
		this.negLogSurv = negLogSurv;
	}
	
	public double[] getResiduals() {
		return residuals;
	}

	public double[] getNegLogSurv() {
		return negLogSurv;
	}
	
	public double[] getTime() {
		return time;
	}
	
	/**
	 * Names follow the order of the covariate indexes, matching the arrays returned by
	 * getPlotByContVarMeans; null when there are no covariates.
	 */
	public String[] getPlotByContVarNames() {
		int[] orgIndexes = factorCounts.getCovariates();
		if (orgIndexes == null) {
			return null;
		}
		String[] contVarNames = new String[orgIndexes.length];
		for (int i = 0; i < orgIndexes.length; i++) {
			contVarNames[i] = varList.getVar(orgIndexes[i]).getName();
		}
		return contVarNames;
	}
	
	/**
	 * Reads plotByContVarMeans, which computeYMean fills. replaceIndex picks a value from each
	 * replacement list: an entry (4, [10.0, 20.0]) with replaceIndex 1 sets covariate 4 to 20.0.
	 * If several entries name the same covariate, the last one wins.
	 */
	public double[] getPlotByContVarMeans(int replaceIndex) {
		int[] orgIndexes = factorCounts.getCovariates();
		if (orgIndexes == null) {
			return null;
		}
		double[] contVarMeans = new double[orgIndexes.length];
		List<Tuple2<Integer,List<Double>>> SepLinereplaceListList = getSettings().getSepLineReplaceList();
		for (int i = 0; i < orgIndexes.length; i++) {
			contVarMeans[i] = plotByContVarMeans.get(orgIndexes[i]);

			if (SepLinereplaceListList != null && SepLinereplaceListList.size() != 0) {
				for (int j = 0; j < SepLinereplaceListList.size(); j++) {
					Tuple2<Integer,List<Double>> tuple2List = SepLinereplaceListList.get(j);
					if (tuple2List.first == orgIndexes[i]) {
						contVarMeans[i] = tuple2List.second.get(replaceIndex);						
					}
				}
			}

		}
		return contVarMeans;
	}
	
	/**
	 * Names follow the order of the factor indexes, matching the list from getPlotByCatVarMeans;
	 * null when there are no factors.
	 */
	public String[] getPlotByCatVarNames() {
		int[] orgIndexes = factorCounts.getFactors();
		if (orgIndexes == null) {
			return null;
		}
		String[] catVarNames = new String[orgIndexes.length];
		for (int i = 0; i < orgIndexes.length; i++) {
			catVarNames[i] = varList.getVar(orgIndexes[i]).getName();
		}
		return catVarNames;
	}
	
	/**
	 * The arrays come straight from plotByCatVarMeans, so the one-hot changes below also rewrite
	 * the stored means.
	 */
	public ArrayList<double[]> getPlotByCatVarMeans(int levelIndex, int replaceIndex) {
		int[] orgIndexes = factorCounts.getFactors();
		if (orgIndexes == null) {
			return null;
		}
		
		ArrayList<double[]> catVarMeans = new ArrayList<double[]>();
		for (int i = 0; i < orgIndexes.length; i++) {	
			double[] means = plotByCatVarMeans.get(orgIndexes[i]);
			
			// The sep-line factor becomes one-hot at levelIndex, e.g. 3 levels and levelIndex 1
			// give [0, 1, 0].
			if (orgIndexes[i] == getSettings().getSepLineFiledIndex()) {
				Arrays.fill(means, 0.0);
				means[levelIndex] = 1.0;
			}
			
			//apply sepLineReplaceList
			int sepLineRepIndex = -1;
			int sepLineRepLevel = -1;
			List<Tuple2<Integer,List<Double>>> SepLinereplaceListList = getSettings().getSepLineReplaceList();
			if (SepLinereplaceListList != null && SepLinereplaceListList.size() != 0) {
				for (int j = 0; j < SepLinereplaceListList.size(); j++) {
					Tuple2<Integer,List<Double>> tuple2List = SepLinereplaceListList.get(j);
					if (tuple2List.first == orgIndexes[i]) {
						sepLineRepIndex = tuple2List.first;
						sepLineRepLevel = tuple2List.second.get(replaceIndex).intValue();						
					}
				}
			}
			if (orgIndexes[i] == sepLineRepIndex) {
				Arrays.fill(means, 0.0);
				means[sepLineRepLevel] = 1.0;
			}
			
			catVarMeans.add(means);
		}
		return catVarMeans;
	}

	public List<List<HashMap<String, double[]>>> getCurveData() {
		return curveOutputData;
	}
	
	public void setTime(double[] time) {
		this.time = time;
	}
	
	/**
	 * Records the range, builds the time grid, then adds one group of curves per sigma to
	 * curveOutputData.
	 */
	public void compuateCurvePoint(double minT, double maxT) { 
		int pointNumber = getSettings().getOutputCurvePointNum();
		this.setMaxT(maxT);
		this.setMinT(minT);

		//evenly spaced X axis values between minT and maxT
		double step = (maxT - minT) / (pointNumber - 1);
		time = new double[pointNumber];
		for (int i = 0; i < pointNumber; i++) {
			time[i] = minT + i * step;
		}
		
		double[] sigmas = getSigma();
		double[] theta = getTheta();

		for (int i = 0; i < sigmas.length; i++) {
			int sepIndex = getSettings().getSepLineFiledIndex();	
			List<HashMap<String, double[]>> grpData = new ArrayList<HashMap<String, double[]>>();
			double thetaVal = Double.NaN;
			// With no theta values the frailty value stays NaN and compuateCurvePoint4aSigma skips
			// the frailty step.
			if (theta.length != 0) {
				thetaVal = theta[i];
			}
			
			boolean featureSel = getSettings().getFeatureSel();
			// Without feature selection the sep-line field only has to be set; with feature
			// selection it must also be one of the predictor fields. Either way one curve set is
			// made per category of that field.
			if ((!featureSel && sepIndex != -1) ||
				(featureSel && ACUtils.toList(getSettings().getPredictorFieldIndexes()).contains(sepIndex))) {
				
				Encoder encoder = varList.getVar(sepIndex).getEncoder();
				for (int j = 0; j < encoder.getNumOfCategories(); j++) {
					HashMap<String, double[]> aSepCurOutputData = new HashMap<String, double[]>();
					double[] density = new double[pointNumber];
					double[] hazard = new double[pointNumber];
					double[] survival = new double[pointNumber];
					// The map goes in so computeYMean can store the sep-line parameter index
					// beside the curves.
					compuateCurvePoint4aSigma(i, sigmas[i], thetaVal, pointNumber, time, density, hazard, survival, 
					                          sepIndex, j, aSepCurOutputData);
		
					aSepCurOutputData.put(DENSITY, density);
					aSepCurOutputData.put(HAZARD, hazard);
					aSepCurOutputData.put(SURVIVAL,	survival);
					grpData.add(aSepCurOutputData);
				}
			} else { // for non-sepLine cases.
				HashMap<String, double[]> aSepCurOutputData = new HashMap<String, double[]>();
				double[] density = new double[pointNumber];
				double[] hazard = new double[pointNumber];
				double[] survival = new double[pointNumber];
				// Index -1 and a null map mean every factor keeps its weighted mean and no
				// parameter index is recorded.
				compuateCurvePoint4aSigma(i, sigmas[i], thetaVal, pointNumber, time, density, hazard, survival, 
				                          -1, -1, null);
	
				aSepCurOutputData.put(DENSITY, density);
				aSepCurOutputData.put(HAZARD, hazard);
				aSepCurOutputData.put(SURVIVAL,	survival);
				grpData.add(aSepCurOutputData);
			}
			
			curveOutputData.add(grpData);
		}
	}
	
	// compute survival function. Based the parameter values and time value.
	public double computeBoundarySurvivalFunction(double time, boolean isRightBoundary) { 
	
		int sepIndex = getSettings().getSepLineFiledIndex();
		boolean featureSel = this.getSettings().getFeatureSel();
		double[] vSigmas = getSigma();
		double res = isRightBoundary ? 0.0 : 1.0; 
		for (int i = 0; i < vSigmas.length; i++) {
			double sigma = vSigmas[i];
			Encoder encoder = null;
			int encodeNum = 1;
			if ((!featureSel && sepIndex != -1) ||
				(featureSel && ACUtils.toList(getSettings().getPredictorFieldIndexes()).contains(sepIndex))) {
				encoder = varList.getVar(sepIndex).getEncoder();
				encodeNum = encoder.getNumOfCategories();
			}
			for (int j = 0; j < encodeNum; j++) {
				double survival = 0.0;
				// A throwaway map, needed because computeYMean writes the sep-line parameter index
				// into it.
				HashMap<String, double[]> aSepCurOutputData = new HashMap<String, double[]>();
				double uBar = 0.0;
				if (encoder == null) {
					uBar = computeYMean(i, -1, -1, null);									
				} else { 
					uBar = computeYMean(i, sepIndex, j, aSepCurOutputData);
				}
				 
				DistributionType distributionType = getDistType();
				double beta = MissingValue.getMissing();
				double alphaBar = MissingValue.getMissing();
				// Smallest normal double; survival values at or below it in size are set to 0.
				double DBL_MIN = 2.2250738585072014E-308;
				if (!distributionType.equals(DistributionType.EXPONENTIAL)) {
					beta = 1.0/sigma;
				}
				
				if (distributionType.equals(DistributionType.EXPONENTIAL)) {
					double lamdaBar = Math.exp(-uBar);
				   	survival = Math.exp(-lamdaBar*time);
				}
				else if (distributionType.equals(DistributionType.WEIBULL)) {
					alphaBar = Math.exp(uBar);
					double tDivSigmaMean = time/alphaBar;
					double survivalVal = Math.exp(-Math.pow(tDivSigmaMean, beta)) ;					
					survival = Math.abs(survivalVal) > DBL_MIN ? survivalVal : 0.0;
				}
				else if (distributionType.equals(DistributionType.LOGNORMAL)) {
					// Survival is one minus FuncFai of the standardized log time scaled by
					// 1/sqrt(2π).
					double phi = 1.0/Math.sqrt(2*Math.PI)*PRMUtility.FuncFai((Math.log(time)-uBar)/sigma);
					survival = 1 - phi;
				}
				else if (distributionType.equals(DistributionType.LOGLOGISTIC)) {
					alphaBar = Math.exp(uBar);
					double survivalVal = 1.0/(1.0+Math.pow(time/alphaBar, beta)) ;
					survival = Math.abs(survivalVal) > DBL_MIN ? survivalVal : 0.0;
				}
				
				if ((isRightBoundary && survival > res) || 
					(!isRightBoundary && survival < res))
					res = survival;			
			}
		}
		return res;
	}
	
		
	/**
	 * Fills the caller's density, hazard and survival arrays in place for one sigma index; beta is
	 * 1/sigma and alphaBar is exp(uBar) where the distribution uses them.
	 */
	private void compuateCurvePoint4aSigma(int index, double sigma, double theta, int pointNumber, double[] time, 
	                                       double[] density, double[] hazard, double[] survival,
	                                       int sepLineFiledIndex, int sepLineFiledCatIndex,								 
	                                       HashMap<String, double[]> aSepCurOutputData) {
		
		double beta = MissingValue.getMissing();
		double alphaBar = MissingValue.getMissing();
		double DBL_MIN = 2.2250738585072014E-308;
		double uBar = computeYMean(index, sepLineFiledIndex, sepLineFiledCatIndex, aSepCurOutputData);
		DistributionType distributionType = getDistType();
		FrailtyDistribution frailtyDistribution = getFrailtyDistType();
		if (!distributionType.equals(DistributionType.EXPONENTIAL)) {
			beta = 1.0/sigma;
		}
		
		// Exponential: lambda is exp(-uBar), survival exp(-lambda t), hazard lambda at every
		// point, and density lambda times survival.
		if (distributionType.equals(DistributionType.EXPONENTIAL)) {
			double lamdaBar = Math.exp(-uBar);
		   
			for (int i = 0; i < pointNumber; i++) {
				survival[i] = Math.exp(-lamdaBar*time[i]);
				hazard[i] = Math.exp(-uBar);
				density[i] = lamdaBar * survival[i];
			}
		}
		else if (distributionType.equals(DistributionType.WEIBULL)) {
			alphaBar = Math.exp(uBar);
			double betaDivAplhaBar = beta/alphaBar;		
			for (int i = 0; i < pointNumber; i++) {
				double tDivSigmaMean = time[i]/alphaBar;;
				double survivalVal = Math.exp(-Math.pow(tDivSigmaMean, beta)) ;
				survival[i] = Math.abs(survivalVal) > DBL_MIN ? survivalVal : 0.0;
				double hazardVal =  betaDivAplhaBar*Math.pow(tDivSigmaMean, beta-1);	
				hazard[i] = Math.abs(hazardVal) > DBL_MIN ? hazardVal : 0.0;
				double densityVal = survival[i] * hazard[i];
				density[i] = Math.abs(densityVal) > DBL_MIN ? densityVal : 0.0;
			}
		}
		else if (distributionType.equals(DistributionType.LOGNORMAL)) {
			for (int i = 0; i < pointNumber; i++) {
				double phi = 1.0/Math.sqrt(2*Math.PI)*PRMUtility.FuncFai((Math.log(time[i])-uBar)/sigma);
				// Density is the normal density of log time with mean uBar and scale sigma,
				// divided by time.
				double densityVal = Math.exp(-(Math.log(time[i])-uBar)*(Math.log(time[i])-uBar)/2.0/sigma/sigma)/Math.sqrt(2*Math.PI)/sigma/time[i];
				density[i] = Math.abs(densityVal) > DBL_MIN ? densityVal : 0.0;
				survival[i] = 1 - phi;
				// Below the tolerance, hazard is divided by the tolerance to keep the ratio
				// bounded as survival nears zero.
				if (survival[i] < getSettings().getTolerance()) {
					hazard[i] = density[i] / getSettings().getTolerance();
				} else {
					hazard[i] = density[i] / survival[i];
				}
			}
		}
		else if (distributionType.equals(DistributionType.LOGLOGISTIC)) {
			alphaBar = Math.exp(uBar);
			for (int i = 0; i < pointNumber; i++) {
				double survivalVal = 1.0/(1.0+Math.pow(time[i]/alphaBar, beta));
				survival[i] = Math.abs(survivalVal) > DBL_MIN ? survivalVal : 0.0;
				double hazardVal = beta/alphaBar*Math.pow(time[i]/alphaBar, beta-1)*survival[i];
				hazard[i] = Math.abs(hazardVal) > DBL_MIN ? hazardVal : 0.0;
				double densityVal = hazard[i]*survival[i];
				density[i] = Math.abs(densityVal) > DBL_MIN ? densityVal : 0.0;
			}
		}
		
		// Rewrites hazard and survival for the frailty; density is not changed. Points with zero
		// survival are skipped, since their log is undefined.
		if (!Double.isNaN(theta) && theta > 0) { // if frailty parameter is valid
			for (int i = 0; i < pointNumber; i++) {
				if (survival[i] > 0) {
					// Gamma: u = 1 - theta log S, hazard divided by u and survival u^(-1/theta).
					// Example: theta 1 and S e^-1 give u 2, survival 0.5 and half the hazard.
					if (frailtyDistribution == FrailtyDistribution.Gamma) {
						double tmpVal = (1 - theta * Math.log(survival[i]));
						hazard[i] *= Math.pow(tmpVal, -1);
						survival[i] = Math.pow(tmpVal, -1 / theta);
					} else {
						// Other frailty: u = 1 - 2 theta log S, hazard times u^-0.5 and survival
						// exp((1 - sqrt(u))/theta).
						double tmpVal = (1 - 2 * theta * Math.log(survival[i]));
						hazard[i] *= Math.pow(tmpVal, -0.5);
						survival[i] =  Math.exp( (1- Math.pow(tmpVal, 0.5))/theta);
					}
				}
			}
		}
	}
	
	public void setRegrParams(List<RegrParameter> params) {
		this.parameters = params;
	}

	/**
	 * Returns the linear predictor at a mean covariate profile: alpha[index] plus, per effect, the
	 * parameter times the covariate mean, or the sum over levels of parameter times weighted level
	 * share. The mean maps are rebuilt on each call, so getPlotBy readers see the values from the
	 * last call.
	 */
	private double computeYMean(int index, int sepLineFiledIndex, int sepLineFiledCatIndex, HashMap<String, double[]> aSepCurOutputData) {
		double[] orgCovMeans = factorCounts.getMeanCovarValues();
		int[] orgIndexes = factorCounts.getCovariates();
		plotByContVarMeans = new HashMap<Integer, Double>();
		if (orgIndexes != null) {
			for (int i = 0; i < orgIndexes.length; i++) {
				plotByContVarMeans.put(orgIndexes[i], orgCovMeans[i]);	
			}
		}
	
		
		List<double[]> orgCatCounts = factorCounts.getWFactorCategCounts();
		int[] orgFactrors = factorCounts.getFactors();
		plotByCatVarMeans = new HashMap<Integer, double[]>();
		if (orgFactrors != null) {
			for (int i = 0; i < orgFactrors.length; i++) {
				int factor = orgFactrors[i];
				double[] means = new double[orgCatCounts.get(i).length];
				for (int j = 0; j < orgCatCounts.get(i).length; j++) {
					// Level shares are weighted counts over the total weighted count, e.g. counts
					// [30, 70] with total 100 give [0.3, 0.7].
					means[j] = orgCatCounts.get(i)[j] / factorCounts.getTotalWCount();
				}
				plotByCatVarMeans.put(factor, means);
			}
		}
		
		List<Tuple2<Integer,Double>> sepLineRep = getSettings().getSepLineReplace();
		// A replacement sets a continuous mean to the given value, or makes a factor one-hot at
		// the value's int part; variables with no existing mean entry are left out.
		if (getSettings().isApplySepLineReplace() && sepLineRep != null) {
			for (int i = 0; i < sepLineRep.size(); i++) {			
				if (varList.getVar(sepLineRep.get(i).first).isContinuous()) {
					if (plotByContVarMeans.get(sepLineRep.get(i).first) != null) {
						plotByContVarMeans.put(sepLineRep.get(i).first, sepLineRep.get(i).second);
					}
				} else if (varList.getVar(sepLineRep.get(i).first).isCategorical()
						&& plotByCatVarMeans.get(sepLineRep.get(i).first) != null) {
					int pos = sepLineRep.get(i).second.intValue();
					double[] means = plotByCatVarMeans.get(sepLineRep.get(i).first);
					for (int j = 0; j < means.length; j++) {
						if (pos != j) {
							means[j] = 0.0;
						} else {
							means[j] = 1.0;
						}
					}
				}
			}
		}
		
		// The sep-line factor must be present among the factors, or the lookup returns null.
		if (sepLineFiledIndex != -1) {
			double[] means = plotByCatVarMeans.get(sepLineFiledIndex);
			for (int i = 0; i < means.length; i++) {
				if (i != sepLineFiledCatIndex) {
					means[i] = 0.0;
				} else {
					means[i] = 1.0;
				}
			}
		}
		
		double[] alpha = inference.getAlpha();
		// The start value for this sigma index; for a strata model the first alpha entries are the
		// per-stratum intercepts.
		double y = alpha[index];
		CCBitSet redun = getInference().getRedun();
		List<ModelEffect> effects = designMatrix.getModelEffects();	
		for (int i = 0; i < effects.size(); i++) {
			ModelEffect effect = effects.get(i);
			// Effects with no covariates and no factors add nothing here, since the start value
			// already holds the intercept.
			if (effect.getNCovariates() == 0 && effect.getNFactors() == 0) {
				//do nothing
			} else {
				int firstIndex = designMatrix.getFirstParam4Effect(i);
				// Only the first factor, or the first covariate, of an effect is used, and the
				// effect's parameters start at firstIndex.
				if (effect.getNCovariates() == 0) {
					ArrayList<Integer> factors = effect.getFactors();
					int factor = factors.get(0);		
					double[] catMean = plotByCatVarMeans.get(factor);
					for (int k = 0; k < catMean.length; k++) {
						// Only terms whose bit in redun is set add to y.
						if (redun.get(firstIndex + k)) {
							y += alpha[firstIndex + k] * catMean[k];
						}
						// Stores the design-matrix parameter index for this sep-line category; a
						// match needs a real field index, which is only passed together with a
						// non-null map.
						if (factor == sepLineFiledIndex && k == sepLineFiledCatIndex) {
							aSepCurOutputData.put(SEPLINE_PARAM_INDEX, new double[] {firstIndex + k});  
						}
					}
				} else {
					if (redun.get(firstIndex)) {
						y += alpha[firstIndex] * plotByContVarMeans.get(effect.getCovariates().get(0));
					}
				}
			}
		}
		
		return y;
	}
	
	public void setIterationHistory(List<ADMMIterationInfo> history) {
		this.interatorHist = history;
	}
	
	public List<ADMMIterationInfo> getIterationHistory() {
		return this.interatorHist;
	}
	
	public void setFinalInitParam(double[] finalInitParam) {
		this.finalInitParam = finalInitParam;
	}
	
	public double[] getFinalInitParam() {
		return this.finalInitParam;
	}
	
	public void setResult4SFMTest(double chiSquare4SFMTest, double sig4SFMTest) {
		this.chiSquare4SFMTest = chiSquare4SFMTest;
		this.sig4SFMTest = sig4SFMTest;
	}
	
	public double getChiSquare4SFMTest() {
		return this.chiSquare4SFMTest;
	}
	
	public double getSig4SFMTest() {
		return this.sig4SFMTest;
	}
	
	/**
	 * The exponential distribution has no scale parameter, so it returns ones, one per stratum or
	 * a single one; this path reads the inference, so setInference must have run.
	 */
	public double[] getSigma() {
		double[] sigmasFinal = null;
		if (getDistType().equals(DistributionType.EXPONENTIAL)) {
			if (this.getInference().isStrataModel()) {
				Map<Integer, List<DataVal>> index2Stratum = this.getInference().getIndex2Stratum();
				sigmasFinal = new double[index2Stratum.size()];
				for (int i = 0; i < sigmasFinal.length; i++) {
					sigmasFinal[i] = 1.0;
				}
			} else {
				sigmasFinal = new double[] {1.0};
			}
		} else {
			sigmasFinal = sigma;
		}
		return sigmasFinal;
	}
	
	public void setSigma(double[] sigma) {
		this.sigma= sigma;
	}
	
	public double[] getTheta() {
		return theta;
	}
	
	public void setTheta(double[] theta) {
		this.theta = theta;
	}
	
	public ModelParamsCache getCache() {
		return cache;
	}
	
	public void setCache(ModelParamsCache cache) {
		this.cache = cache;
	}
	public double getMaxT() {
		return maxT;
	}
	public void setMaxT(double maxT) {
		this.maxT = maxT;
	}
	public double getMinT() {
		return minT;
	}
	public void setMinT(double minT) {
		this.minT = minT;
	}
	
}
