/*
 * Holds the tuning values for an ADMM run: outer-loop stopping against primal and dual residuals,
 * the inner optimizer and its line search, separation checks, the augmented-Lagrangian rho
 * settings and the penalty setup. Each field starts at the default given in its declaration, and
 * after construction only its own setter changes it. No setter validates its input, so ranges,
 * ordering between related values and nulls are left to callers. Getters hand back the stored
 * value itself, so the penalty-group list and the no-penalty array are shared with whoever set or
 * read them; the copy constructor is where fresh containers for those two are built.
 */
package com.qualara.ac.admm.setting;

import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.acmath.optimizer.linesearch.LineSearchMethod;
import com.qualara.ac.acmath.optimizer.linesearch.LineSearchTermRule;

import java.util.ArrayList;
import java.util.List;

/**
 * Instances are plain mutable holders with no synchronization, so one object shared between
 * threads needs outside coordination whenever a setter is called.
 */
public class OptimSettings {
	/**
	 * Stored in optimMethod with Automatic as default; no code here maps the text values in
	 * ParameterConstants (such as "L-BFGS") to these constants, so renaming a constant does not
	 * change the accepted text.
	 */
	public static enum OptimizationMethod {
		NewtonRaphson,
		LBFGS,
		Automatic,
		ClientDefined
	};

	/**
	 * Stored in checkSepOperation, default Both, next to the separate on/off flag
	 * isCheckingForSeparation, whose default is false.
	 */
	public static enum CheckForSeparationOperations {
		Complete,
		QuasiComplete,
		Both
	}
	
	/**
	 * Stored in outOptConvergenceType, default Both; epsilonAbsolute and epsilonRelative are the
	 * two outer tolerances kept beside it.
	 */
	public static enum OuterOptimConvergenceType {		
		PrimalResidual,
		DualResidual,
		Both
	};
	/**
	 * Used twice: once as the single penaltyType for the whole run (default NoPenalty), and again
	 * as the first element of each tuple in penaltyGroupStartingParams.
	 */
	public static enum PenaltyType {
		NoPenalty,
		L1Regularization,
		L2Regularization,
		L1PlusL2Regularization
	}
	/**
	 * One value each is kept for the objective, parameter and Hessian criteria, and all three
	 * default to Absolute.
	 */
	public static enum CritChangeType {
		Absolute,
		Relative
	};
	
	/**
	 * Stays -1 until setNumOfThreads is called. That setter is package-private, so only classes in
	 * com.qualara.ac.admm.setting can change this value.
	 */
	private int numOfThreads = -1;
	private OptimizationMethod optimMethod = OptimizationMethod.Automatic;
	private OuterOptimConvergenceType outOptConvergenceType = OuterOptimConvergenceType.Both;
	/**
	 * Cap on outer iterations, default 20, kept apart from the inner caps maxIter and
	 * maxIter4LBFGS.
	 */
	private int maxNumOfOuterIters = 20;
	private double epsilonAbsolute = 1e-4;
	private double epsilonRelative = 1e-2;
	/**
	 * Number of stored update pairs for L-BFGS, default 5.
	 */
	private int lenOfHistory4LBFGS = 5;
	private boolean hasInitialParams = false;
	/**
	 * Defaults to 1 and the copy constructor carries it over.
	 */
	private int numOfParams = 1;
	private int threshold4LargeP = 5000;
	
	/**
	 * If check convergence criteria based on objective function
	 */
	private boolean checkObjFunCrit = false;
	/**
	 * If check convergence criteria based on parameter
	 */
	private boolean checkParamCrit = true;
	/**
	 * If check convergence criteria based on Hessian matrix
	 */
	private boolean checkHessianCrit = false;
	/**
	 * Each of the three criteria has a threshold, a change type and an on/off flag; with the
	 * defaults only the parameter criterion is switched on, at 1e-4 absolute, while the objective
	 * and Hessian thresholds are kept but unused by their flags.
	 */
	private double objFunConverCrit = 1e-4;
	private CritChangeType objFunChangeType = CritChangeType.Absolute;
	private double paramConverCrit = 1e-4;
	private CritChangeType paramChangeType = CritChangeType.Absolute;
	private double hessianConverCrit = 1e-4;
	private CritChangeType hessianChangeType = CritChangeType.Absolute;
	/**
	 * Two independent inner caps: 100 by default, and 500 in the L-BFGS variant.
	 */
	private int maxIter = 100;
	private int maxIter4LBFGS = 500;
	private int maxLineSearchIter = 20;
	/**
	 * If each halving divides the step by two, five halvings from the initial step 1.0 end at 1/32
	 * = 0.03125.
	 */
	private int maxStepHalvings = 5;
	private double initStepInLineSearch = 1.0;
	/**
	 * Stored together with initStepInLineSearch; the default 4000.0 is far above the default
	 * initial step of 1.0.
	 */
	private double upperBoundInLineSearch = 4000.0;
	private double compTol = 1e-12;
	private boolean isCheckingForSeparation = false;
	private CheckForSeparationOperations checkSepOperation = CheckForSeparationOperations.Both;
	private int startIterForCS = 20;

	/**
	 * Tolerances for the separation checks; quasiMin (1e-3) is below quasiMax (0.99) by default,
	 * but the setters do not keep that order.
	 */
	private double completeSepTol = 1.0e-2;
	private double quasiSepCholDiagTol = 3.16e-4;
	private double quasiMin = 1e-3;
	private double quasiMax = 0.99;
	private double denomIncr = 1e-6;
	private boolean allSHValues = false;
	
	/**
	 * Defaults pair cubic interpolation with the Wolfe termination rule; lineSearchTau 0.5 and
	 * lineSearchZeta 0.1 are stored with them.
	 */
	private LineSearchMethod lineSearchMethod = LineSearchMethod.CUBIC_INTERPOL;
	private LineSearchTermRule lineSearchTermRule = LineSearchTermRule.WOLFE;
	private double lineSearchTau = 0.5;
	private double lineSearchZeta = 0.1;

	/**
	 * Scaling parameter in Augmented Lagrangian to transform constrained
	 * optimization into un-constrained one
	 */
	private double rho = 1.0;
	/**
	 * If rho stays fixed
	 */
	private boolean isRhoFixed = true;
	/**
	 * Ratio of residual in primal updates to change rho in dual updates
	 */
	private double paramMu = 10.0;
	/**
	 * Both 2.0 by default; if applied as multiplicative factors, a rho of 1.0 would move to 2.0 on
	 * an increase or 0.5 on a decrease.
	 */
	private double tauIncr = 2.0;
	private double tauDecr = 2.0;

	/**
	 * Coefficient of L1 regularization, lambda
	 */
	private double lambda = 1.0;
	/**
	 * Two coefficients beside lambda, each 1.0 by default; PenaltyType.L1PlusL2Regularization is
	 * the only penalty kind with two terms.
	 */
	private double lambda1 = 1.0;
	private double lambda2 = 1.0;					
	private PenaltyType penaltyType = PenaltyType.NoPenalty;
	/**
	 * Null by default, meaning no groups were set; each tuple holds a penalty kind and an Integer,
	 * and the setter stores the caller's list without copying.
	 */
	private List<Tuple2<PenaltyType, Integer>> penaltyGroupStartingParams = null;
	/**
	 * Null by default; like the list above, the setter keeps the caller's array itself.
	 */
	private int[] noPenaltyGroups = null;
	private boolean ifExportsIterHistory = false;
	private boolean fastADMM = true;
	
	/**
	 * Non-negative LS regression
	 */
	private boolean nonNegRegression = false;

	/**
	 * Whether an intercept is used
	 */
	private boolean isUseIntercept = false;
	/**
	 * Same text as ParameterConstants.PARAMVAL_CONTAINER_ENTRY_DEFAULT_NAME but a separate
	 * literal, so changing one does not change the other.
	 */
	private String containerEntryName = "admmOutput.json";
	
	/**
	 * Leaves every field at the default from its declaration.
	 */
	public OptimSettings() {

	}

	/**
	 * Copies field by field, so every new field needs its own line here. The penalty-group list
	 * and the no-penalty array get new containers. Every other field copied is a primitive, an
	 * enum constant or an immutable String, so the two objects share nothing mutable through them.
	 */
	public OptimSettings(OptimSettings other) {
		this.optimMethod = other.optimMethod;
		this.maxNumOfOuterIters = other.maxNumOfOuterIters;
		this.outOptConvergenceType = other.outOptConvergenceType;
		this.epsilonAbsolute = other.epsilonAbsolute;
		this.epsilonRelative = other.epsilonRelative;
		this.lenOfHistory4LBFGS = other.lenOfHistory4LBFGS;
		this.hasInitialParams = other.hasInitialParams;

		this.checkObjFunCrit = other.checkObjFunCrit;
		this.objFunConverCrit = other.objFunConverCrit;
		this.objFunChangeType = other.objFunChangeType;
		this.checkParamCrit = other.checkParamCrit;
		this.paramConverCrit = other.paramConverCrit;
		this.paramChangeType = other.paramChangeType;
		this.checkHessianCrit = other.checkHessianCrit;
		this.hessianConverCrit = other.hessianConverCrit;
		this.hessianChangeType = other.hessianChangeType;
		
		this.maxIter = other.maxIter;
		this.maxIter4LBFGS = other.maxIter4LBFGS;
		this.maxLineSearchIter = other.maxLineSearchIter;
		this.maxStepHalvings = other.maxStepHalvings;
		this.initStepInLineSearch = other.initStepInLineSearch;
		this.upperBoundInLineSearch = other.upperBoundInLineSearch;

		this.compTol = other.compTol;
		this.isCheckingForSeparation = other.isCheckingForSeparation;
		this.checkSepOperation = other.checkSepOperation;
		this.startIterForCS = other.startIterForCS;
		this.completeSepTol = other.completeSepTol;
		this.quasiSepCholDiagTol = other.quasiSepCholDiagTol;
		this.quasiMin = other.quasiMin;
		this.quasiMax = other.quasiMax;
		this.denomIncr = other.denomIncr;
		this.allSHValues = other.allSHValues;

		this.lineSearchMethod = other.lineSearchMethod;
		this.lineSearchTermRule = other.lineSearchTermRule;
		this.lineSearchTau = other.lineSearchTau;
		this.lineSearchZeta = other.lineSearchZeta;

		this.rho = other.rho;
		this.isRhoFixed = other.isRhoFixed;
		this.paramMu = other.paramMu;
		this.tauIncr = other.tauIncr;
		this.tauDecr = other.tauDecr;

		this.lambda = other.lambda;
		this.lambda1 = other.lambda1;
		this.lambda2 = other.lambda2;
		this.penaltyType = other.penaltyType;

		// A null list stays null instead of becoming empty, so a copy still tells "never set"
		// apart from "set to no groups".
		if (other.penaltyGroupStartingParams != null) {
			int nGroups = other.penaltyGroupStartingParams.size();
			this.penaltyGroupStartingParams = new ArrayList<Tuple2<PenaltyType, Integer>>();

			for (int i = 0; i < nGroups; i++) {
				Tuple2<PenaltyType, Integer> otherTuple2 = other.penaltyGroupStartingParams.get(i);
				// Each tuple is rebuilt from its two parts; an enum constant and an Integer are
				// both immutable, so sharing them between the copies is harmless.
				Tuple2<PenaltyType, Integer> thisTuple2 = new Tuple2<PenaltyType, Integer>(otherTuple2.first, otherTuple2.second);
				this.penaltyGroupStartingParams.add(thisTuple2);
			}
			
		}

		// Copies element by element; a zero-length array gives a new zero-length array, and null
		// stays null.
		if (other.noPenaltyGroups != null) {
			int nNoPenaltyGroups = other.noPenaltyGroups.length;
			this.noPenaltyGroups = new int[nNoPenaltyGroups];
				
			for (int i = 0; i < nNoPenaltyGroups; ++ i){
				this.noPenaltyGroups[i] = other.noPenaltyGroups[i];
			}
		}
		
		this.numOfParams = other.numOfParams;
		this.threshold4LargeP = other.threshold4LargeP;
		
		this.ifExportsIterHistory = other.ifExportsIterHistory;
		this.fastADMM = other.fastADMM;
		this.containerEntryName = other.containerEntryName;
		this.nonNegRegression = other.nonNegRegression;
		this.isUseIntercept = other.isUseIntercept;
	}

	void setNumOfThreads(int nThreads) {
		this.numOfThreads = nThreads;
	}

	public int getNumOfThreads() {
		return this.numOfThreads;
	}
	
	public void setOptimizationMethod(OptimizationMethod method) {
		this.optimMethod = method;
	}

	public OptimizationMethod getOptimizationMethod() {
		return this.optimMethod;
	}

	public void setOuterOptimConvergenceType(OuterOptimConvergenceType type) {
		this.outOptConvergenceType = type;
	}
	
	public OuterOptimConvergenceType getOuterOptimConvergenceType() {
		return this.outOptConvergenceType;
	}
	
	public void setMaxNumOfOuterIters(int num) {
		this.maxNumOfOuterIters = num;
	}

	public int getMaxNumOfOuterIters() {
		return this.maxNumOfOuterIters;
	}

	public void setEpsilonAbsolute(double val) {
		this.epsilonAbsolute = val;
	}

	public double getEpsilonAbsolute() {
		return this.epsilonAbsolute;
	}

	public void setEpsilonRelative(double val) {
		this.epsilonRelative = val;
	}

	public double getEpsilonRelative() {
		return this.epsilonRelative;
	}

	public void setLengthOfHistory4LBFGS(int len){
		this.lenOfHistory4LBFGS = len;
	}
	
	public int getLengthOfHistory4LBFGS(){
		return this.lenOfHistory4LBFGS;
	}
	
	public void setFlagOfHasInitParams(boolean flag) {
		this.hasInitialParams = flag;
	}
	
	public boolean getFlagOfHasInitParams() {
		return this.hasInitialParams;
	}
	
	public void setNumberOfParameters(int num) {
		this.numOfParams = num;
	}
	
	public int getNumberOfParameters() {
		return this.numOfParams;
	}
	
	public void setThreshold4LargeP(int num) {
		this.threshold4LargeP = num;
	}
	
	public int getThreshold4LargeP() {
		return this.threshold4LargeP;
	}
	
	public void setObjFunConverCritCheckFlag(boolean flag) {
		this.checkObjFunCrit = flag;
	}
	
	public boolean getObjFunConverCritCheckFlag() {
		return this.checkObjFunCrit;
	}

	public void setObjFunConverCrit(double objFunConverCrit) {
		this.objFunConverCrit = objFunConverCrit;
	}

	public double getObjFunConverCrit() {
		return this.objFunConverCrit;
	}

	public void setObjFunChangeType(CritChangeType objFunChangeType) {
		this.objFunChangeType = objFunChangeType;
	}
	
	public CritChangeType getObjFunChangeType() {
		return this.objFunChangeType;
	}

	public void setParamConverCrit(double paramConverCrit) {
		this.paramConverCrit = paramConverCrit;
	}

	public double getParamConverCrit() {
		return this.paramConverCrit;
	}
	
	public void setParamChangeType(CritChangeType paramChangeType) {
		this.paramChangeType = paramChangeType;
	}
	
	public CritChangeType getParamChangeType() {
		return this.paramChangeType;
	}
	
	public void setParamConverCritCheckFlag(boolean flag) {
		this.checkParamCrit = flag;
	}
	
	public boolean getParamConverCritCheckFlag() {
		return this.checkParamCrit;
	}
	
	public void setHessianConverCrit(double hessianConverCrit) {
		this.hessianConverCrit = hessianConverCrit;
	}

	public double getHessianConverCrit() {
		return this.hessianConverCrit;
	}
	
	public void setHessianChangeType(CritChangeType hessianChangeType) {
		this.hessianChangeType = hessianChangeType;
	}
	
	public CritChangeType getHessianChangeType() {
		return this.hessianChangeType;
	}
	
	public void setHessianConverCritCheckFlag(boolean flag) {
		this.checkHessianCrit = flag;
	}
	
	public boolean getHessianConverCritCheckFlag() {
		return this.checkHessianCrit;
	}
	
	public void setMaxIter(int maxIter) {
		this.maxIter = maxIter;
	}

	public int getMaxIter() {
		return this.maxIter;
	}
	
	public void setMaxIter4LBFGS(int maxIter) {
		this.maxIter4LBFGS = maxIter;
	}

	public int getMaxIter4LBFGS() {
		return this.maxIter4LBFGS;
	}
	
	public void setMaxLineSearchIter(int maxLineSearchIter) {
		this.maxLineSearchIter = maxLineSearchIter;
	}

	public int getMaxLineSearchIter() {
		return this.maxLineSearchIter;
	}
	
	public void setMaxStephalvings(int maxStepHalvings){
		this.maxStepHalvings = maxStepHalvings;
	}
	
	public int getMaxStephalvings(){
		return this.maxStepHalvings;
	}
	
	public void setCompTol(double compTol) {
		this.compTol = compTol;
	}

	public double getCompTol() {
		return this.compTol;
	}

	public void setFlagOfCheckingForSeparation(boolean flag) {
		this.isCheckingForSeparation = flag;
	}

	public boolean getFlagOfCheckingForSeparation() {
		return this.isCheckingForSeparation;
	}

	public void setCheckForSepOperation(CheckForSeparationOperations op) {
		this.checkSepOperation = op;
	}

	public CheckForSeparationOperations getCheckForSepOperation() {
		return this.checkSepOperation;
	}

	public void setStartIterForCS(int startIterForCS) {
		this.startIterForCS = startIterForCS;
	}

	public int getStartIterForCS() {
		return this.startIterForCS;
	}

	public void setCompleteSepTol(double completeSepTol) {
		this.completeSepTol = completeSepTol;
	}

	public double getCompleteSepTol() {
		return this.completeSepTol;
	}

	public void setQuasiSepCholDiagTol(double quasiSepCholDiagTol) {
		this.quasiSepCholDiagTol = quasiSepCholDiagTol;
	}

	public double getQuasiSepCholDiagTol() {
		return this.quasiSepCholDiagTol;
	}

	public void setQuasiMin(double quasiMin) {
		this.quasiMin = quasiMin;
	}

	public double getQuasiMin() {
		return this.quasiMin;
	}

	public void setQuasiMax(double quasiMax) {
		this.quasiMax = quasiMax;
	}

	public double getQuasiMax() {
		return this.quasiMax;
	}

	public void setDenomIncr(double denomIncr) {
		this.denomIncr = denomIncr;
	}

	public double getDenomIncr() {
		return this.denomIncr;
	}

	public void setAllSHValues(boolean allSHValues) {
		this.allSHValues = allSHValues;
	}

	public boolean getAllSHValues() {
		return this.allSHValues;
	}

	public void setLineSearchMethod(LineSearchMethod lineSearchMethod) {
		this.lineSearchMethod = lineSearchMethod;
	}

	public LineSearchMethod getLineSearchMethod() {
		return this.lineSearchMethod;
	}

	public void setLineSearchTermRule(LineSearchTermRule lineSearchTermRule) {
		this.lineSearchTermRule = lineSearchTermRule;
	}

	public LineSearchTermRule getLineSearchTermRule() {
		return this.lineSearchTermRule;
	}

	public void setInitStepInLineSearch(double initStepInLineSearch) {
		this.initStepInLineSearch = initStepInLineSearch;
	}

	public double getInitStepInLineSearch() {
		return this.initStepInLineSearch;
	}

	public void setUpperBoundInLineSearch(double upperBoundInLineSearch) {
		this.upperBoundInLineSearch = upperBoundInLineSearch;
	}

	public double getUpperBoundInLineSearch() {
		return this.upperBoundInLineSearch;
	}

	public void setLineSearchTau(double lineSearchTau) {
		this.lineSearchTau = lineSearchTau;
	}

	public double getLineSearchTau() {
		return this.lineSearchTau;
	}

	public void setLineSearchZeta(double lineSearchZeta) {
		this.lineSearchZeta = lineSearchZeta;
	}

	public double getLineSearchZeta() {
		return this.lineSearchZeta;
	}

	public void setRho(double rho) {
		this.rho = rho;
	}

	public double getRho() {
		return this.rho;
	}

	public void setIsRhoFixed(boolean isRhoFixed) {
		this.isRhoFixed = isRhoFixed;
	}

	public boolean getIsRhoFixed() {
		return this.isRhoFixed;
	}

	public void setParamMu(double paramMu) {
		this.paramMu = paramMu;
	}

	public double getParamMu() {
		return this.paramMu;
	}

	public void setTauIncr(double tauIncr) {
		this.tauIncr = tauIncr;
	}

	public double getTauIncr() {
		return this.tauIncr;
	}

	public void setTauDecr(double tauDecr) {
		this.tauDecr = tauDecr;
	}

	public double getTauDecr() {
		return this.tauDecr;
	}

	public void setLambda(double lambda) {
		this.lambda = lambda;
	}

	public double getLambda() {
		return this.lambda;
	}

	public void setLambda1(double lambda1) {
		this.lambda1 = lambda1;
	}

	public double getLambda1() {
		return this.lambda1;
	}

	public void setLambda2(double lambda2) {
		this.lambda2 = lambda2;
	}

	public double getLambda2() {
		return this.lambda2;
	}

	public void setPenaltyType(PenaltyType penaltyType) {
		this.penaltyType = penaltyType;
	}

	public PenaltyType getPenaltyType() {
		return this.penaltyType;
	}

	/**
	 * Keeps the reference, so later changes the caller makes to the list are seen by this object
	 * and by every reader of the getter.
	 */
	public void setPenaltyGroupStartingParams(List<Tuple2<PenaltyType, Integer>> params) {
		this.penaltyGroupStartingParams = params;
	}

	public List<Tuple2<PenaltyType, Integer>> getPenaltyGroupStartingParams() {
		return this.penaltyGroupStartingParams;
	}
	
	/**
	 * Keeps the reference, so later writes to the caller's array show up here too.
	 */
	public void setNoPenaltyGroups(int[] noPenaltyGroups){
		this.noPenaltyGroups = noPenaltyGroups;
	}
	
	public int[] getNoPenaltyGroups(){
		return this.noPenaltyGroups;
	}
	
	public void setFlagOfExportIterHistory(boolean flag) {
		this.ifExportsIterHistory = flag;
	}
	
	public boolean getFlagOfExportIterHistory() {
		return this.ifExportsIterHistory;
	}

	public void setFastADMM(boolean fastADMM) {
		this.fastADMM = fastADMM;
	}
	
	public boolean getFastADMM() {
		return this.fastADMM;
	}

	/**
	 * Accepts any String, null included, without checks.
	 */
	public void setContainerEntryName(String containerEntryName) {
		this.containerEntryName = containerEntryName;
	}
	
	public String getContainerEntryName() {
		return this.containerEntryName;
	}
	
	public void setNonNegRegression(boolean isNonNegRegr) {
		this.nonNegRegression = isNonNegRegr;
	}

	public boolean getNonNegRegression() {
		return this.nonNegRegression;
	}
	
	public void setIsUseIntercept(boolean isUseIntercept) {
		this.isUseIntercept = isUseIntercept;
	}

	public boolean getIsUseIntercept() {
		return this.isUseIntercept;
	}
}
