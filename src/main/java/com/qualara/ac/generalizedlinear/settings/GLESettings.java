package com.qualara.ac.generalizedlinear.settings;

import com.qualara.ac.acmath.optimizer.common.OptimSettings;
import com.qualara.ac.acregres.DependentType;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.acregres.LinkFunctionType;
import com.qualara.ac.acregres.ModelEffect;
import com.qualara.ac.acregres.RefCategType;
import com.qualara.ac.acregres.RegModelType;
import com.qualara.ac.acregres.RegSettings;
import com.qualara.ac.acregres.SortOrderType;
import com.qualara.ac.generalizedlinear.base.MapReduceJob;

/**
 * The settings of the generalized linear engine: the regression settings (target, factors,
 * covariates, effects, weights, intercept) plus the distribution and link function, the scale
 * and ancillary parameters, the optimizer settings and the settings of automatic model
 * selection (variable selection, interaction detection, penalized estimation).
 */
public class GLESettings extends RegSettings {

	private static final long serialVersionUID = 3570211853140662185L;

	private LinkFunctionType linkFunctionType = LinkFunctionType.IDENTITY;
	private double linkParam = 1.0;
	/** Tweedie power or fixed negative binomial ancillary parameter */
	private double distParam = 0.0;
	private ScaleParaEstType scaleParaEstType = ScaleParaEstType.MLE;
	private double scaleParaFixedValue = 1.0;
	private ScaleParaEstType negBinomAncParaEst = ScaleParaEstType.FIXED;
	private boolean estPhi = false;
	private boolean estNegbinK = false;
	/** false when the distribution is to be selected automatically */
	private boolean isSetDist = true;
	private MapReduceJob jobType = MapReduceJob.UNKNOWN;
	private DependentType dependentType = DependentType.SINGLE;
	private int trialsField = -1;
	private int offsetField = -1;
	private SortOrderType targetSortOrder = SortOrderType.ASCENDING;
	private SortOrderType factorSortOrder = SortOrderType.ASCENDING;
	private RefCategType targetRefLevel = RefCategType.LAST_CATEG;
	private int targetRefLevelValue = 0;
	private double sigLevel = 0.05;
	private boolean nonNegRegression = false;
	private boolean detectTwoWayInteraction = false;
	private OptimSettings optSettings = new OptimSettings();
	private ADMMSettings admmSettings = new ADMMSettings();
	private VarSelectSettings varSelectSettings = new VarSelectSettings();
	private InterDetectSettings interDetectSettings = new InterDetectSettings();
	private AutoModelSelectSettings autoModelSelectSettings = new AutoModelSelectSettings();

	public GLESettings() {
		setModelType(RegModelType.GENERALIZED_LINEAR);
	}

	public LinkFunctionType getLinkFunctionType() {
		return linkFunctionType;
	}

	public void setLinkFunctionType(LinkFunctionType linkFunctionType) {
		this.linkFunctionType = linkFunctionType;
	}

	public double getLinkParam() {
		return linkParam;
	}

	public void setLinkParam(double linkParam) {
		this.linkParam = linkParam;
	}

	public double getDistParam() {
		return distParam;
	}

	public void setDistParam(double distParam) {
		this.distParam = distParam;
	}

	public ScaleParaEstType getScaleParaEstType() {
		return scaleParaEstType;
	}

	public void setScaleParaEstType(ScaleParaEstType scaleParaEstType) {
		this.scaleParaEstType = scaleParaEstType;
	}

	public double getScaleParaFixedValue() {
		return scaleParaFixedValue;
	}

	public void setScaleParaFixedValue(double scaleParaFixedValue) {
		this.scaleParaFixedValue = scaleParaFixedValue;
	}

	public ScaleParaEstType getNegBinomAncParaEst() {
		return negBinomAncParaEst;
	}

	public void setNegBinomAncParaEst(ScaleParaEstType negBinomAncParaEst) {
		this.negBinomAncParaEst = negBinomAncParaEst;
	}

	/**
	 * @return whether the scale parameter phi is estimated with the regression parameters (the
	 *         last estimated parameter is then log(phi))
	 */
	public boolean isEstPhi() {
		return estPhi;
	}

	public void setEstPhi(boolean estPhi) {
		this.estPhi = estPhi;
	}

	/**
	 * @return whether the negative binomial ancillary parameter k is estimated with the
	 *         regression parameters (the last estimated parameter is then log(k))
	 */
	public boolean isEstNegbinK() {
		return estNegbinK;
	}

	public void setEstNegbinK(boolean estNegbinK) {
		this.estNegbinK = estNegbinK;
	}

	/**
	 * Sets estPhi and estNegbinK from the distribution and the estimation types: phi is estimated
	 * by maximum likelihood for the normal, gamma, inverse Gaussian and Tweedie distributions, k
	 * for the negative binomial one when its ancillary parameter is estimated.
	 */
	public void updateEstimatedAncillary() {
		DistributionType dist = getDistributionType();
		estNegbinK = dist == DistributionType.NEG_BINOMIAL && negBinomAncParaEst == ScaleParaEstType.MLE;
		estPhi = scaleParaEstType == ScaleParaEstType.MLE
				&& (dist == DistributionType.NORMAL || dist == DistributionType.GAMMA
						|| dist == DistributionType.INVERSE_GAUSS || dist == DistributionType.TWEEDIE);
	}

	public boolean getIsSetDist() {
		return isSetDist;
	}

	public void setIsSetDist(boolean isSetDist) {
		this.isSetDist = isSetDist;
	}

	public MapReduceJob getJobType() {
		return jobType;
	}

	public void setJobType(MapReduceJob jobType) {
		this.jobType = jobType;
	}

	public DependentType getDependentType() {
		return dependentType;
	}

	public void setDependentType(DependentType dependentType) {
		this.dependentType = dependentType;
	}

	/**
	 * @return the index of the trials field (events/trials binomial), -1 if none
	 */
	public int getTrialsField() {
		return trialsField;
	}

	public void setTrialsField(int trialsField) {
		this.trialsField = trialsField;
	}

	/**
	 * @return the index of the offset field, -1 if none
	 */
	public int getOffsetField() {
		return offsetField;
	}

	public void setOffsetField(int offsetField) {
		this.offsetField = offsetField;
	}

	public SortOrderType getTargetSortOrder() {
		return targetSortOrder;
	}

	public void setTargetSortOrder(SortOrderType targetSortOrder) {
		this.targetSortOrder = targetSortOrder;
	}

	public SortOrderType getFactorSortOrder() {
		return factorSortOrder;
	}

	public void setFactorSortOrder(SortOrderType factorSortOrder) {
		this.factorSortOrder = factorSortOrder;
	}

	public RefCategType getTargetRefLevel() {
		return targetRefLevel;
	}

	public void setTargetRefLevel(RefCategType targetRefLevel) {
		this.targetRefLevel = targetRefLevel;
	}

	/**
	 * @return the category index (in the data's encoder) of the reference category when the
	 *         reference level is VALUE_CATEG
	 */
	public int getTargetRefLevelValue() {
		return targetRefLevelValue;
	}

	public void setTargetRefLevelValue(int targetRefLevelValue) {
		this.targetRefLevelValue = targetRefLevelValue;
	}

	/**
	 * @return true for a binomial model of a single categorical (0/1 coded) dependent
	 */
	public boolean isSingleDependentForBinomial() {
		return getDistributionType() == DistributionType.BINOMIAL && dependentType == DependentType.SINGLE;
	}

	public double getSigLevel() {
		return sigLevel;
	}

	public void setSigLevel(double sigLevel) {
		this.sigLevel = sigLevel;
	}

	public boolean getNonNegRegression() {
		return nonNegRegression;
	}

	public void setNonNegRegression(boolean nonNegRegression) {
		this.nonNegRegression = nonNegRegression;
	}

	public boolean isDetectTwoWayInteraction() {
		return detectTwoWayInteraction;
	}

	public void setDetectTwoWayInteraction(boolean detectTwoWayInteraction) {
		this.detectTwoWayInteraction = detectTwoWayInteraction;
	}

	/**
	 * @return true if every effect is a main effect (one factor, or one covariate taken once)
	 */
	public boolean isAllMainModelEffect() {
		for (ModelEffect me : getModelEffects()) {
			if (!me.isMainEffect()) {
				return false;
			}
		}
		return true;
	}

	public OptimSettings getOptSettings() {
		return optSettings;
	}

	public ADMMSettings getADMMSettings() {
		return admmSettings;
	}

	public VarSelectSettings getVarSelectSettings() {
		return varSelectSettings;
	}

	public InterDetectSettings getInterDetectSettings() {
		return interDetectSettings;
	}

	public AutoModelSelectSettings getAutoModelSelectSettings() {
		return autoModelSelectSettings;
	}

	/**
	 * Settings of variable selection and of penalized estimation through ADMM.
	 */
	public static class ADMMSettings {
		private VariableSelectionMethod variableSelectionMethod = VariableSelectionMethod.FORWARD_STEPWISE;
		private boolean userSpecPenaltyParams = false;
		private double penaltyParamLambda = 1.0;
		private double penaltyParamLambda1 = 1.0;
		private double penaltyParamLambda2 = 1.0;
		private int largePThreshold = 5000;
		private int numOfLambdaSearchPoints = 10;
		private boolean lambdaWarmSelection = false;

		public VariableSelectionMethod getVariableSelectionMethod() {
			return variableSelectionMethod;
		}

		public void setVariableSelectionMethod(VariableSelectionMethod method) {
			this.variableSelectionMethod = method;
		}

		public boolean getUserSpecPenaltyParams() {
			return userSpecPenaltyParams;
		}

		public void setUserSpecPenaltyParams(boolean userSpecPenaltyParams) {
			this.userSpecPenaltyParams = userSpecPenaltyParams;
		}

		public double getPenaltyParamLambda() {
			return penaltyParamLambda;
		}

		public void setPenaltyParamLambda(double lambda) {
			this.penaltyParamLambda = lambda;
		}

		public double getPenaltyParamLambda1() {
			return penaltyParamLambda1;
		}

		public void setPenaltyParamLambda1(double lambda1) {
			this.penaltyParamLambda1 = lambda1;
		}

		public double getPenaltyParamLambda2() {
			return penaltyParamLambda2;
		}

		public void setPenaltyParamLambda2(double lambda2) {
			this.penaltyParamLambda2 = lambda2;
		}

		/**
		 * @return the number of parameters from which a model counts as large: forward stepwise
		 *         is then replaced by LASSO, and estimation goes through ADMM
		 */
		public int getLargePThreshold() {
			return largePThreshold;
		}

		public void setLargePThreshold(int largePThreshold) {
			this.largePThreshold = largePThreshold;
		}

		public int getNumOfLambdaSearchPoints() {
			return numOfLambdaSearchPoints;
		}

		public void setNumOfLambdaSearchPoints(int numOfLambdaSearchPoints) {
			this.numOfLambdaSearchPoints = numOfLambdaSearchPoints;
		}

		public boolean getLambdaWarmSelection() {
			return lambdaWarmSelection;
		}

		public void setLambdaWarmSelection(boolean lambdaWarmSelection) {
			this.lambdaWarmSelection = lambdaWarmSelection;
		}
	}

	/**
	 * Settings of forward stepwise variable selection and of sampling before model selection.
	 */
	public static class VarSelectSettings {
		private boolean useVariableSelection = false;
		private double sampleThres = 100000;
		private int simpleSampleSize = 100000;
		private int stratifiedSampleSize = 100000;
		private int varSelectMaxEffect = Integer.MAX_VALUE;
		private int varSelectMaxStep = Integer.MAX_VALUE;
		private double fStatCritIn = 0.05;
		private double fStatCritOut = 0.1;

		public boolean getUseVariableSelection() {
			return useVariableSelection;
		}

		public void setUseVariableSelection(boolean useVariableSelection) {
			this.useVariableSelection = useVariableSelection;
		}

		/**
		 * @return the number of cases above which model selection works on a sample
		 */
		public double getSampleThres() {
			return sampleThres;
		}

		public void setSampleThres(double sampleThres) {
			this.sampleThres = sampleThres;
		}

		public int getSimpleSampleSize() {
			return simpleSampleSize;
		}

		public void setSimpleSampleSize(int simpleSampleSize) {
			this.simpleSampleSize = simpleSampleSize;
		}

		public int getStratifiedSampleSize() {
			return stratifiedSampleSize;
		}

		public void setStratifiedSampleSize(int stratifiedSampleSize) {
			this.stratifiedSampleSize = stratifiedSampleSize;
		}

		public int getVarSelectMaxEffect() {
			return varSelectMaxEffect;
		}

		public void setVarSelectMaxEffect(int varSelectMaxEffect) {
			this.varSelectMaxEffect = varSelectMaxEffect;
		}

		public int getVarSelectMaxStep() {
			return varSelectMaxStep;
		}

		public void setVarSelectMaxStep(int varSelectMaxStep) {
			this.varSelectMaxStep = varSelectMaxStep;
		}

		/**
		 * @return the significance level for an effect to enter
		 */
		public double getFStatCritIn() {
			return fStatCritIn;
		}

		public void setFStatCritIn(double fStatCritIn) {
			this.fStatCritIn = fStatCritIn;
		}

		/**
		 * @return the significance level above which an effect is removed
		 */
		public double getFStatCritOut() {
			return fStatCritOut;
		}

		public void setFStatCritOut(double fStatCritOut) {
			this.fStatCritOut = fStatCritOut;
		}
	}

	/**
	 * Settings of two-way interaction detection.
	 */
	public static class InterDetectSettings {
		private int maxParamNum = 5000;
		private int interEffConductThres = 100;
		private int interEffSelectThres = 20;

		/**
		 * @return the largest number of parameters the model may have with its interactions
		 */
		public int getMaxParamNum() {
			return maxParamNum;
		}

		public void setMaxParamNum(int maxParamNum) {
			this.maxParamNum = maxParamNum;
		}

		/**
		 * @return the largest number of main effects for which interactions are searched
		 */
		public int getInterEffConductThres() {
			return interEffConductThres;
		}

		public void setInterEffConductThres(int interEffConductThres) {
			this.interEffConductThres = interEffConductThres;
		}

		/**
		 * @return the largest number of interactions that are added
		 */
		public int getInterEffSelectThres() {
			return interEffSelectThres;
		}

		public void setInterEffSelectThres(int interEffSelectThres) {
			this.interEffSelectThres = interEffSelectThres;
		}
	}

	/**
	 * Settings of the loop of automatic distribution, link and effect selection.
	 */
	public static class AutoModelSelectSettings {
		private double autoDetecStopTol = 1.0E-4;
		private int autoDetecMaxIter = 2;
		private int m3 = 100;
		private int m4 = 20;

		public double getAutoDetecStopTol() {
			return autoDetecStopTol;
		}

		public void setAutoDetecStopTol(double autoDetecStopTol) {
			this.autoDetecStopTol = autoDetecStopTol;
		}

		public int getAutoDetecMaxIter() {
			return autoDetecMaxIter;
		}

		public void setAutoDetecMaxIter(int autoDetecMaxIter) {
			this.autoDetecMaxIter = autoDetecMaxIter;
		}

		/**
		 * @return the largest number of effects for which the enhancement stage runs
		 */
		public int getM3() {
			return m3;
		}

		public void setM3(int m3) {
			this.m3 = m3;
		}

		/**
		 * @return the largest number of effects whose interactions the enhancement stage tries
		 */
		public int getM4() {
			return m4;
		}

		public void setM4(int m4) {
			this.m4 = m4;
		}
	}
}
