/*
 * Holds the tunable settings for an optimizer as a plain mutable bean: which of three methods to
 * run, which convergence tests are enabled and their tolerances, iteration and step-halving
 * limits, how the Hessian is computed, separation and redundancy checks, and line-search and
 * Nelder-Mead parameters. A caller builds one with the no-argument constructor, which keeps the
 * field defaults, or copies an existing instance, then adjusts it through paired setters and
 * getters. No setter checks its argument, and no method changes one setting from another, so each
 * value stays exactly as last set.
 */
package com.qualara.ac.acmath.optimizer.common;

import com.qualara.ac.acmath.optimizer.linesearch.LineSearchMethod;
import com.qualara.ac.acmath.optimizer.linesearch.LineSearchTermRule;

public class OptimSettings {

	/**
	 * Chooses which kinds of separation are looked for when separation checking is on;
	 * checkSepOperation starts at Both.
	 */
	public static enum CheckForSeparationOperations {
		Complete, QuasiComplete, Both
	}

	/**
	 * Both this enum and HessianCompMethod contain a Newton-Raphson constant; they are separate
	 * types held in separate fields, optimMethod and hessianMethod, and setting one never changes
	 * the other.
	 */
	public static enum OptimizationMethod {
		NewtonRaphson, LBFGS, NelderMead
	}

	private OptimizationMethod optimMethod = OptimizationMethod.NewtonRaphson;

	/**
	 * Of the three convergence-test switches, only the parameter test is enabled by default; the
	 * others are enabled through the CheckFlag setters, not through the tolerance setters.
	 */
	private boolean checkObjFunCrit = false;
	private boolean checkParamCrit = true;
	private boolean checkHessianCrit = false;

	private double objFunConverCrit = 1.0e-6;
	private boolean objFunAbsChange = true;

	private double paramConverCrit = 1.0e-6;
	private boolean paramAbsChange = true;

	/**
	 * The Hessian tolerance defaults to 1e-4, a hundred times looser than the 1e-6 used for the
	 * objective and parameter tests.
	 */
	private double hessianConverCrit = 1.0e-4;
	private boolean hessianAbsChange = true;

	/**
	 * maxIter is distinct from the L-BFGS and Nelder-Mead limits further down, both 500 by
	 * default, so changing it leaves those untouched.
	 */
	private int maxIter = 50;
	private int maxStepHalvings = 5;

	private HessianCompMethod hessianMethod = HessianCompMethod.HYBRID;
	private int nFisherIter = 2;
	private double compTol = 1.0e-12;
	private boolean minimizeObjFun = true;

	private boolean isCheckingForSeparation = false; // check separation or not
	private CheckForSeparationOperations checkSepOperation = CheckForSeparationOperations.Both;
	private int startIterForCS = 20;
	private double completeSepTol = 1.0e-2;
	private double quasiSepCholDiagTol = 3.16e-4;
	private double quasiMin = 1.0e-3;
	/**
	 * Written as 1 - 1e-2, so quasiMax is 0.99, and together with quasiMin the default range runs
	 * from 0.001 to 0.99.
	 */
	private double quasiMax = 1.0 - 1.0e-2;

	private double denomIncr = 1.0e-6;

	private boolean allSHValues = false;

	// parameters for L-BFGS
	private int lenOfHistory4LBFGS = 5;
	private int maxIter4LBFGS = 500;

	/**
	 * Line-search defaults: up to 20 iterations, starting from a step of 1.0 with an upper bound
	 * of 4000, four thousand times the initial step.
	 */
	private int maxLineSearchIter = 20;
	private double initStepInLineSearch = 1.0;
	private double upperBoundInLineSearch = 4.0e+3;

	private LineSearchMethod lineSearchMethod = LineSearchMethod.CUBIC_INTERPOL;
	private LineSearchTermRule lineSearchTermRule = LineSearchTermRule.WOLFE;
	private double lineSearchTau = 0.5;

	private double lineSearchZeta = 0.1;

	// parameters for NM
	private double objFunConver4NelderMead = 1.0e-4;
	private int maxIter4NelderMead = 500;

	// check for quasi redundancy or not.
	private boolean checkRedundancy = true;

	/**
	 * Keeps every field at its declared default, so a new instance selects Newton-Raphson with the
	 * hybrid Hessian method.
	 */
	public OptimSettings() {
		// Nothing to do
	}

	/**
	 * Copies all settings field by field from optSet, which must not be null; because setters only
	 * reassign fields, later changes to either object do not show in the other. Any field added to
	 * the class must also be added here, or copies silently fall back to its default.
	 */
	public OptimSettings(OptimSettings optSet) {
		this.objFunConverCrit = optSet.objFunConverCrit;
		this.objFunAbsChange = optSet.objFunAbsChange;
		this.paramConverCrit = optSet.paramConverCrit;
		this.paramAbsChange = optSet.paramAbsChange;
		this.hessianConverCrit = optSet.hessianConverCrit;
		this.hessianAbsChange = optSet.hessianAbsChange;
		this.maxIter = optSet.maxIter;
		this.maxStepHalvings = optSet.maxStepHalvings;
		this.hessianMethod = optSet.hessianMethod;
		this.nFisherIter = optSet.nFisherIter;
		this.compTol = optSet.compTol;
		this.minimizeObjFun = optSet.minimizeObjFun;
		this.startIterForCS = optSet.startIterForCS;
		this.completeSepTol = optSet.completeSepTol;
		this.quasiSepCholDiagTol = optSet.quasiSepCholDiagTol;
		this.quasiMin = optSet.quasiMin;
		this.quasiMax = optSet.quasiMax;
		this.denomIncr = optSet.denomIncr;
		this.allSHValues = optSet.allSHValues;
		this.optimMethod = optSet.optimMethod;
		this.checkObjFunCrit = optSet.checkObjFunCrit;
		this.checkParamCrit = optSet.checkParamCrit;
		this.checkHessianCrit = optSet.checkHessianCrit;
		this.isCheckingForSeparation = optSet.isCheckingForSeparation;
		this.checkSepOperation = optSet.checkSepOperation;
		this.lenOfHistory4LBFGS = optSet.lenOfHistory4LBFGS;
		this.maxIter4LBFGS = optSet.maxIter4LBFGS;
		this.maxLineSearchIter = optSet.maxLineSearchIter;
		this.initStepInLineSearch = optSet.initStepInLineSearch;
		this.upperBoundInLineSearch = optSet.upperBoundInLineSearch;
		this.lineSearchMethod = optSet.lineSearchMethod;
		this.lineSearchTermRule = optSet.lineSearchTermRule;
		this.lineSearchTau = optSet.lineSearchTau;
		this.lineSearchZeta = optSet.lineSearchZeta;
		this.objFunConver4NelderMead = optSet.objFunConver4NelderMead;
		this.maxIter4NelderMead = optSet.maxIter4NelderMead;
		this.checkRedundancy = optSet.checkRedundancy;
	}

	public void setObjFunConverCrit(double val) {
		objFunConverCrit = val;
	}

	public double getObjFunConverCrit() {
		return objFunConverCrit;
	}

	public void setObjFunAbsChange(boolean val) {
		objFunAbsChange = val;
	}

	public boolean getObjFunAbsChange() {
		return objFunAbsChange;
	}

	public void setParamConverCrit(double val) {
		paramConverCrit = val;
	}

	public double getParamConverCrit() {
		return paramConverCrit;
	}

	public void setParamAbsChange(boolean val) {
		paramAbsChange = val;
	}

	public boolean getParamAbsChange() {
		return paramAbsChange;
	}

	public void setHessianConverCrit(double val) {
		hessianConverCrit = val;
	}

	public double getHessianConverCrit() {
		return hessianConverCrit;
	}

	public void setHessianAbsChange(boolean val) {
		hessianAbsChange = val;
	}

	public boolean getHessianAbsChange() {
		return hessianAbsChange;
	}

	public void setMaxIter(int val) {
		maxIter = val;
	}

	public int getMaxIter() {
		return maxIter;
	}

	/**
	 * Accessor names spell Stephalvings with a lowercase h, unlike the field maxStepHalvings, so a
	 * search for one spelling misses the other.
	 */
	public void setMaxStephalvings(int val) {
		maxStepHalvings = val;
	}

	public int getMaxStephalvings() {
		return maxStepHalvings;
	}

	public void setHessianMethod(HessianCompMethod val) {
		hessianMethod = val;
	}

	public HessianCompMethod getHessianMethod() {
		return hessianMethod;
	}

	public void setNFisherIter(int val) {
		nFisherIter = val;
	}

	public int getNFisherIter() {
		return nFisherIter;
	}

	public void setCompTol(double val) {
		compTol = val;
	}

	public double getCompTol() {
		return compTol;
	}

	public void setMinimizeObjFun(boolean isMin) {
		minimizeObjFun = isMin;
	}

	public boolean getMinimizeObjFun() {
		return minimizeObjFun;
	}

	public void setStartIterForCS(int val) {
		startIterForCS = val;
	}

	public int getStartIterForCS() {
		return startIterForCS;
	}

	public void setCompleteSepTol(double val) {
		completeSepTol = val;
	}

	public double getCompleteSepTol() {
		return completeSepTol;
	}

	public void setQuasiSepCholDiagTol(double val) {
		quasiSepCholDiagTol = val;
	}

	public double getQuasiSepCholDiagTol() {
		return quasiSepCholDiagTol;
	}

	public void setQuasiMin(double val) {
		quasiMin = val;
	}

	public double getQuasiMin() {
		return quasiMin;
	}

	public void setQuasiMax(double val) {
		quasiMax = val;
	}

	public double getQuasiMax() {
		return quasiMax;
	}

	public void setDenomIncr(double val) {
		denomIncr = val;
	}

	public double getDenomIncr() {
		return denomIncr;
	}

	public void setAllSHValues(boolean isAll) {
		allSHValues = isAll;
	}

	public boolean getAllSHValues() {
		return allSHValues;
	}

	/**
	 * Accessors say OptimizationMethod while the field is optimMethod; the value picks one of
	 * NewtonRaphson, LBFGS or NelderMead.
	 */
	public void setOptimizationMethod(OptimizationMethod optm) {
		optimMethod = optm;
	}

	public OptimizationMethod getOptimizationMethod() {
		return optimMethod;
	}

	/**
	 * The field behind these flag accessors is checkObjFunCrit; the paired tolerance lives in
	 * objFunConverCrit and has its own setter.
	 */
	public void setObjFunConverCritCheckFlag(boolean flg) {
		checkObjFunCrit = flg;
	}

	public boolean getObjFunConverCritCheckFlag() {
		return checkObjFunCrit;
	}

	public void setParamConverCritCheckFlag(boolean flg) {
		checkParamCrit = flg;
	}

	public boolean getParamConverCritCheckFlag() {
		return checkParamCrit;
	}

	public void setHessianConverCritCheckFlag(boolean flg) {
		checkHessianCrit = flg;
	}

	public boolean getHessianConverCritCheckFlag() {
		return checkHessianCrit;
	}

	/**
	 * Turns separation checking on or off, off by default; the operation, start iteration and
	 * tolerances are kept as set even while it is off.
	 */
	public void setFlagOfCheckingForSeparation(boolean isChecking) {
		isCheckingForSeparation = isChecking;
	}

	public boolean getFlagOfCheckingForSeparation() {
		return isCheckingForSeparation;
	}

	public void setCheckForSepOperation(CheckForSeparationOperations operation) {
		checkSepOperation = operation;
	}

	public CheckForSeparationOperations getCheckForSepOperation() {
		return checkSepOperation;
	}

	public void setLengthOfHistory4LBFGS(int lenOfHIst) {
		lenOfHistory4LBFGS = lenOfHIst;
	}

	public int getLengthOfHistory4LBFGS() {
		return lenOfHistory4LBFGS;
	}

	/**
	 * The parameter maxIter shadows the field of that name inside this method, so the general
	 * maxIter field is untouched and only maxIter4LBFGS changes.
	 */
	public void setMaxIter4LBFGS(int maxIter) {
		maxIter4LBFGS = maxIter;
	}

	public int getMaxIter4LBFGS() {
		return maxIter4LBFGS;
	}

	public void setMaxLineSearchIter(int val) {
		maxLineSearchIter = val;
	}

	public int getMaxLineSearchIter() {
		return maxLineSearchIter;
	}

	public void setLineSearchMethod(LineSearchMethod method) {
		lineSearchMethod = method;
	}

	public LineSearchMethod getLineSearchMethod() {
		return lineSearchMethod;
	}

	public void setLineSearchTermRule(LineSearchTermRule term) {
		lineSearchTermRule = term;
	}

	public LineSearchTermRule getLineSearchTermRule() {
		return lineSearchTermRule;
	}

	public void setInitStepInLineSearch(double initStep) {
		initStepInLineSearch = initStep;
	}

	public double getInitStepInLineSearch() {
		return initStepInLineSearch;
	}
	
	public void setUpperBoundInLineSearch(double upperBound) {
		upperBoundInLineSearch = upperBound;
	}

	public double getUpperBoundInLineSearch() {
		return upperBoundInLineSearch;
	}

	public void setLineSearchTau(double tau) {
		lineSearchTau = tau;
	}

	public double getLineSearchTau() {
		return lineSearchTau;
	}

	public void setLineSearchZeta(double zeta) {
		lineSearchZeta = zeta;
	}

	public double getLineSearchZeta() {
		return lineSearchZeta;
	}

	/**
	 * Nelder-Mead has its own objective tolerance, 1e-4 by default, separate from
	 * objFunConverCrit, and its own 500-iteration limit.
	 */
	public void setObjFunConver4NelderMead(double val) {
		objFunConver4NelderMead = val;
	}

	public double getObjFunConver4NelderMead() {
		return objFunConver4NelderMead;
	}

	public void setMaxIter4NelderMead(int val) {
		maxIter4NelderMead = val;
	}

	public int getMaxIter4NelderMead() {
		return maxIter4NelderMead;
	}

	/**
	 * Redundancy checking is enabled by default, unlike separation checking, and the copy
	 * constructor carries it over like every other flag.
	 */
	public void setCheckRedundancy(boolean check) {
		checkRedundancy = check;
	}

	public boolean getCheckRedundancy() {
		return checkRedundancy;
	}
}
