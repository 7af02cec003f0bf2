/*
 * Text keys and their accepted values for settings read by name; most keys have a matching field
 * and setter in OptimSettings. PARAM_ constants (and a few with other prefixes) name a setting,
 * and PARAMVAL_ constants right after a key are the texts that key may take. The value texts often
 * differ from the enum constant names they correspond to, so turning text into an enum needs an
 * explicit mapping rather than Enum.valueOf. Being an interface, it holds only constants, reached
 * through qualified names or by implementing it.
 */
package com.qualara.ac.admm.setting;

public interface ParameterConstants {
	/**
	 * Key for the thread count; in OptimSettings only the package-private setNumOfThreads stores
	 * that value, and until then it stays -1.
	 */
	public static final String PARANAME_NUMOFTHREADS = "NumberOfThreads";

	public static final String PARAM_CLIENT_MODULE_ID = "clientModuleID";
	public static final String PARAM_CLIENT_MAPCOMPONENT_ID = "clientMapperComponentID";
	/**
	 * Key for the objective function, with "Analytic" and "Quadratic" as its two listed values.
	 */
	public static final String PARAM_OBJFUNCTION = "objectiveFunction";
	public static final String PARAMVAL_ANALYTIC = "Analytic";
	public static final String PARAMVAL_QUADRATIC = "Quadratic";
	/**
	 * Penalty texts are "None", "L1", "L2" and "L1PlusL2", while the PenaltyType constants are
	 * NoPenalty, L1Regularization and so on, so Enum.valueOf on this text would throw.
	 */
	public static final String PARAM_PENALTYFUNCTION = "penaltyFunction";
	public static final String PARAMVAL_PENALTY_NONE = "None";
	public static final String PARAMVAL_PENALTY_L1 = "L1";
	public static final String PARAMVAL_PENALTY_L2 = "L2";
	public static final String PARAMVAL_PENALTY_L1PLUSL2 = "L1PlusL2";
	/**
	 * The key for the no-penalty groups ends in "StartingParams", unlike the field noPenaltyGroups
	 * it feeds.
	 */
	public static final String PARAM_PENALTY_GROUP_STARTINGPARAMS = "penaltyGroupStartingParams";
	public static final String PARAM_NOPENALTY_STARTINGPARAMS = "noPenaltyGroupStartingParams";
	public static final String PARAM_RHO = "rho";
	public static final String PARAM_IFRHOFIXED = "ifRhoFixed";
	public static final String PARAM_PARAMETER_MU = "paramMu";
	public static final String PARAM_TAU_INCR = "tauIncr";
	public static final String PARAM_TAU_DECR = "tauDecr";
	public static final String PARAM_LAMBDA = "lambda";
	public static final String PARAM_LAMBDA1 = "lambda1";
	public static final String PARAM_LAMBDA2 = "lambda2";
	public static final String NONEGREGR = "nonNegRegression";
	public static final String INTERCEPT = "intercept";
	public static final String PARAM_FLAG_SETINITIALPARAMS = "ifSetInitialParams";
	public static final String PARAM_INITIALPARAMS = "initialParameters";
	public static final String PARAM_FLAG_SETINITREDUNDANCYINFO = "ifSetInitRedundancyInfo";
	public static final String PARAM_INITREDUNDANCYINFO = "initRedundancyInfo";
	/**
	 * "Newton-Raphson" and "L-BFGS" contain hyphens and cannot be Java identifiers, so they need
	 * an explicit map to OptimizationMethod.
	 */
	public static final String PARAM_OPTIMIZATIONMETHOD = "optimizationMethod";
	public static final String PARAMVAL_OPTIM_NEWTON = "Newton-Raphson";
	public static final String PARAMVAL_OPTIM_LBFGS = "L-BFGS";
	public static final String PARAMVAL_OPTIM_CLIENTDEFINED = "ClientDefined";
	public static final String PARAMVAL_OPTIM_AUTOMATIC = "Automatic";
	public static final String PARAM_NUMOFPARAMS = "numOfParameters";
	/**
	 * These three value texts spell the OuterOptimConvergenceType constants exactly.
	 */
	public static final String PARAM_OUTEROPTIM_CONVERGENCETYPE = "outerOptimConvergenceType";
	public static final String PARAMVAL_OUTEROPTIM_PRIMALRESIDUAL = "PrimalResidual";
	public static final String PARAMVAL_OUTEROPTIM_DUALRESIDUAL = "DualResidual";
	public static final String PARAMVAL_OUTEROPTIM_BOTH = "Both";
	public static final String PARAM_MAXNUM_OUTERITERATIONS = "maxNumOfOuterIterations";
	public static final String PARAM_EPSILON_ABS = "epsilonAbs";
	public static final String PARAM_EPSILON_REL = "epsilonRel";
	public static final String PARAM_MAXNUM_INNERITERATIONS = "maxNumOfInnerIterations";
	public static final String PARAM_MAXNUM_INNERITERATIONS_BFGS = "maxNumOfInnerIterations4LBFGS";
	public static final String PARAM_CHECKCONVERCRIT_OBJFUN = "checkObjFunCrit";
	public static final String PARAM_CHECKCONVERCRIT_PARAMETER = "checkParamCrit";
	public static final String PARAM_CHECKCONVERCRIT_HESSIAN = "checkHessianCrit";
	public static final String PARAM_EPSILON_F = "epsilonF";
	public static final String PARAM_EPSILON_P = "epsilonP";
	public static final String PARAM_EPSILON_H = "epsilonH";
	public static final String PARAM_CHANGETYPE_OBJFUN = "objFunCriteriaChangeType";
	public static final String PARAM_CHANGETYPE_PARAMETER = "paramCriteriaChangeType";
	public static final String PARAM_CHANGETYPE_HESSIAN = "hessianCriteriaChangeType";
	/**
	 * These two texts equal the CritChangeType constant names, so they are the one pair of values
	 * here that Enum.valueOf would accept directly.
	 */
	public static final String PARAMVAL_INNERCRITCHANGETYPE_ABSOLUTE = "Absolute";
	public static final String PARAMVAL_INNERCRITCHANGETYPE_RELATIVE = "Relative";
	public static final String PARAM_LENOFHISTORY4LBFGS = "lenthOfUpdateHistory4LBFGS";
	public static final String PARAM_COMPTOL = "compTol";
	public static final String PARAM_FASTADMM = "fastADMM";

	public static final String PARAM_MAXNUM_LINESEARCH_ITERATIONS = "maxNumOfLineSearchIterations";
	public static final String PARAM_LINESEARCH_METHOD = "lineSearchMethod";
	/**
	 * Six line-search texts; "Cubic-inter" corresponds to the default
	 * LineSearchMethod.CUBIC_INTERPOL, whose name differs from its text.
	 */
	public static final String PARAMVAL_LINESEARCH_STEPHALVING = "Step-halving";
	public static final String PARAMVAL_LINESEARCH_BACKTRACKING = "Backtracking";
	public static final String PARAMVAL_LINESEARCH_NONMONOTONIC = "Non-monotonic";
	public static final String PARAMVAL_LINESEARCH_BISECTION = "Bisection";
	public static final String PARAMVAL_LINESEARCH_QUADINTER = "Quad-inter";
	public static final String PARAMVAL_LINESEARCH_CUBICINTER = "Cubic-inter";
	public static final String PARAM_LINESEARCH_TERMRULE = "lineSearchTermRule";
	/**
	 * Three termination-rule texts; "Wolfe" matches the default LineSearchTermRule.WOLFE.
	 */
	public static final String PARAMVAL_LINESEARCH_ARMIJO = "Armijo";
	public static final String PARAMVAL_LINESEARCH_ARMIJO_GOLDSTEIN = "Armijo-Goldstein";
	public static final String PARAMVAL_LINESEARCH_WOLFE = "Wolfe";
	public static final String PARAM_MAXSTEPHALVING = "maxStepHalvings";
	public static final String PARAM_LINESEARCH_INITSTEP = "initStepInLineSearch";
	public static final String PARAM_LINESEARCH_UPPERBOUND = "upperBoundInLineSearch";

	public static final String PARAM_ALLSHVALUES = "allSHValues";
	public static final String PARAM_LINESEARCH_TAU = "lineSearchTau";
	public static final String PARAM_FLAG_CHECKSEPARATION = "ifCheckingForSeparation";
	public static final String PARAM_CHECKSEPARATION_OPERATIONS = "checkForSeparationOperations";
	public static final String PARAMVAL_CHECKSEPARATION_COMPLETE = "Complete";
	/**
	 * "Quasi-complete" carries a hyphen, whereas the enum constant is QuasiComplete.
	 */
	public static final String PARAMVAL_CHECKSEPARATION_QUASICOMPLETE = "Quasi-complete";
	/**
	 * Same text "Both" as PARAMVAL_OUTEROPTIM_BOTH, so only the key decides which enum a "Both"
	 * value belongs to.
	 */
	public static final String PARAMVAL_CHECKSEPARATION_BOTH = "Both";
	public final static String PARAM_STARTITERFORCS = "startIterForCS";
	public final static String PARAM_COMPLETESEPTOL = "completeSepTol";
	public final static String PARAM_QUASISEPCHOLDIAGTOL = "quasiSepCholDiagTol";
	public final static String PARAM_QUASIMIN = "quasiMin";
	public final static String PARAM_QUASIMAX = "quasiMax";
	public final static String PARAM_FLAG_EXPORTSITERHISTORY = "ifExportsIterHistory";
	public final static String PARAM_DENOMINCR = "denomIncr";
	public final static String PARAM_LINESEARCH_ZETA = "lineSearchZeta";
	public final static String PARAM_THRESHOLD_LARGE_P = "threshold4LargeP";

	public final static String PARAM_CLIENT_PARAMETER = "clientParameter";
	public final static String PARAM_CONTAINER_ENTRY_NAME = "containerEntryName";
	/**
	 * Equal to the initial containerEntryName in OptimSettings, but the two literals are kept
	 * apart and must be changed together.
	 */
	public final static String PARAMVAL_CONTAINER_ENTRY_DEFAULT_NAME = "admmOutput.json";
}
