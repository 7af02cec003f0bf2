/*
 * Builds, once when the class loads, the shared declaration of the parameters the ADMM director
 * and its components accept. Each entry gives the parameter's type and default and, for some,
 * bounds or a list of allowed values. getSupportedParameters hands the declaration out. For choice
 * parameters, the fallbacks that ParametersParser uses on unmatched strings are the same as the
 * defaults declared here.
 */
package com.qualara.ac.admm.setting;

import static com.qualara.ac.admm.setting.ParameterConstants.*;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.expectedparams.AnyStructParam;

/**
 * The parameters of the ADMM director and its components, with the defaults of OptimSettings.
 */
public class SupportedParameters {

	/**
	 * A single static generator filled by the static block below, so all callers read the same
	 * declaration.
	 */
	private static final ExpectParamGenerator supportParams = new ExpectParamGenerator();

	static {
		supportParams.addIntParam(PARANAME_NUMOFTHREADS, -1);
		supportParams.addStringParam(PARAM_CLIENT_MODULE_ID, "");
		supportParams.addStringParam(PARAM_CLIENT_MAPCOMPONENT_ID, "");
		// Accepts a structure of any shape; its contents are passed through without declared
		// fields.
		supportParams.addExpectParam(PARAM_CLIENT_PARAMETER, new AnyStructParam());
		// For string choices, the argument after the name is the default and the rest list the
		// choices, with the default repeated among them. The container entry name further down is
		// the one string given only a default.
		supportParams.addStringParam(PARAM_OBJFUNCTION, PARAMVAL_ANALYTIC, PARAMVAL_ANALYTIC, PARAMVAL_QUADRATIC);
		supportParams.addStringParam(PARAM_PENALTYFUNCTION, PARAMVAL_PENALTY_NONE, PARAMVAL_PENALTY_NONE,
				PARAMVAL_PENALTY_L1, PARAMVAL_PENALTY_L2, PARAMVAL_PENALTY_L1PLUSL2);
		// Both index lists take integers from 0 up to Integer.MAX_VALUE. ParametersParser turns
		// the first into penalty groups and the second into an int array.
		supportParams.addIntListParam(PARAM_PENALTY_GROUP_STARTINGPARAMS, 0, Integer.MAX_VALUE);
		supportParams.addIntListParam(PARAM_NOPENALTY_STARTINGPARAMS, 0, Integer.MAX_VALUE);
		// Rho and the three lambdas below share default 1.0 and the range 0 to Double.MAX_VALUE,
		// and they differ in the first boolean flag.
		supportParams.addRealParam(PARAM_RHO, 1.0, 0.0, Double.MAX_VALUE, false, true);
		supportParams.addBoolParam(PARAM_IFRHOFIXED, true);
		supportParams.addRealParam(PARAM_PARAMETER_MU, 10.0);
		supportParams.addRealParam(PARAM_TAU_INCR, 2.0);
		supportParams.addRealParam(PARAM_TAU_DECR, 2.0);
		supportParams.addRealParam(PARAM_LAMBDA, 1.0, 0.0, Double.MAX_VALUE, true, true);
		supportParams.addRealParam(PARAM_LAMBDA1, 1.0, 0.0, Double.MAX_VALUE, true, true);
		supportParams.addRealParam(PARAM_LAMBDA2, 1.0, 0.0, Double.MAX_VALUE, true, true);
		supportParams.addBoolParam(NONEGREGR, false);
		supportParams.addBoolParam(INTERCEPT, false);
		// The initial values and the redundancy flags below are each gated by a boolean that
		// defaults to false. ParametersParser's parseInitial methods therefore return false unless
		// a caller sets that flag to true.
		supportParams.addBoolParam(PARAM_FLAG_SETINITIALPARAMS, false);
		supportParams.addRealListParam(PARAM_INITIALPARAMS, true);
		supportParams.addBoolParam(PARAM_FLAG_SETINITREDUNDANCYINFO, false);
		supportParams.addBooleanListParam(PARAM_INITREDUNDANCYINFO, true);
		supportParams.addStringParam(PARAM_OPTIMIZATIONMETHOD, PARAMVAL_OPTIM_AUTOMATIC, PARAMVAL_OPTIM_NEWTON,
				PARAMVAL_OPTIM_LBFGS, PARAMVAL_OPTIM_CLIENTDEFINED, PARAMVAL_OPTIM_AUTOMATIC);
		// The number of parameters, like the other iteration and size counts, has a lower bound of
		// 1.
		supportParams.addIntParam(PARAM_NUMOFPARAMS, 1, 1, Integer.MAX_VALUE);
		supportParams.addStringParam(PARAM_OUTEROPTIM_CONVERGENCETYPE, PARAMVAL_OUTEROPTIM_BOTH,
				PARAMVAL_OUTEROPTIM_PRIMALRESIDUAL, PARAMVAL_OUTEROPTIM_DUALRESIDUAL, PARAMVAL_OUTEROPTIM_BOTH);
		supportParams.addIntParam(PARAM_MAXNUM_OUTERITERATIONS, 20, 1, Integer.MAX_VALUE);
		supportParams.addRealParam(PARAM_EPSILON_ABS, 1e-4);
		supportParams.addRealParam(PARAM_EPSILON_REL, 1e-2);
		supportParams.addIntParam(PARAM_MAXNUM_INNERITERATIONS, 100, 1, Integer.MAX_VALUE);
		supportParams.addIntParam(PARAM_MAXNUM_INNERITERATIONS_BFGS, 500, 1, Integer.MAX_VALUE);
		supportParams.addBoolParam(PARAM_CHECKCONVERCRIT_OBJFUN, false);
		// By default only the parameter-change criterion is checked; the objective-function and
		// Hessian checks start off.
		supportParams.addBoolParam(PARAM_CHECKCONVERCRIT_PARAMETER, true);
		supportParams.addBoolParam(PARAM_CHECKCONVERCRIT_HESSIAN, false);
		supportParams.addRealParam(PARAM_EPSILON_F, 1e-4);
		supportParams.addRealParam(PARAM_EPSILON_P, 1e-4);
		supportParams.addRealParam(PARAM_EPSILON_H, 1e-4);
		supportParams.addStringParam(PARAM_CHANGETYPE_OBJFUN, PARAMVAL_INNERCRITCHANGETYPE_ABSOLUTE,
				PARAMVAL_INNERCRITCHANGETYPE_ABSOLUTE, PARAMVAL_INNERCRITCHANGETYPE_RELATIVE);
		supportParams.addStringParam(PARAM_CHANGETYPE_PARAMETER, PARAMVAL_INNERCRITCHANGETYPE_ABSOLUTE,
				PARAMVAL_INNERCRITCHANGETYPE_ABSOLUTE, PARAMVAL_INNERCRITCHANGETYPE_RELATIVE);
		supportParams.addStringParam(PARAM_CHANGETYPE_HESSIAN, PARAMVAL_INNERCRITCHANGETYPE_ABSOLUTE,
				PARAMVAL_INNERCRITCHANGETYPE_ABSOLUTE, PARAMVAL_INNERCRITCHANGETYPE_RELATIVE);
		supportParams.addIntParam(PARAM_LENOFHISTORY4LBFGS, 5, 1, Integer.MAX_VALUE);
		supportParams.addRealParam(PARAM_COMPTOL, 1e-12);
		supportParams.addBoolParam(PARAM_FASTADMM, true);
		supportParams.addIntParam(PARAM_MAXNUM_LINESEARCH_ITERATIONS, 20, 1, Integer.MAX_VALUE);
		// Cubic interpolation is the default here and also the fallback in
		// ParametersParser.lineSearchMethod.
		supportParams.addStringParam(PARAM_LINESEARCH_METHOD, PARAMVAL_LINESEARCH_CUBICINTER,
				PARAMVAL_LINESEARCH_STEPHALVING, PARAMVAL_LINESEARCH_BACKTRACKING, PARAMVAL_LINESEARCH_NONMONOTONIC,
				PARAMVAL_LINESEARCH_BISECTION, PARAMVAL_LINESEARCH_QUADINTER, PARAMVAL_LINESEARCH_CUBICINTER);
		supportParams.addStringParam(PARAM_LINESEARCH_TERMRULE, PARAMVAL_LINESEARCH_WOLFE, PARAMVAL_LINESEARCH_ARMIJO,
				PARAMVAL_LINESEARCH_ARMIJO_GOLDSTEIN, PARAMVAL_LINESEARCH_WOLFE);
		// Step halving is the one count whose lower bound is 0, so a value of 0 is accepted.
		supportParams.addIntParam(PARAM_MAXSTEPHALVING, 5, 0, Integer.MAX_VALUE);
		supportParams.addRealParam(PARAM_LINESEARCH_INITSTEP, 1.0);
		supportParams.addRealParam(PARAM_LINESEARCH_UPPERBOUND, 4000.0);
		supportParams.addBoolParam(PARAM_ALLSHVALUES, false);
		supportParams.addRealParam(PARAM_LINESEARCH_TAU, 0.5);
		supportParams.addRealParam(PARAM_LINESEARCH_ZETA, 0.1);
		supportParams.addBoolParam(PARAM_FLAG_CHECKSEPARATION, false);
		supportParams.addStringParam(PARAM_CHECKSEPARATION_OPERATIONS, PARAMVAL_CHECKSEPARATION_BOTH,
				PARAMVAL_CHECKSEPARATION_COMPLETE, PARAMVAL_CHECKSEPARATION_QUASICOMPLETE, PARAMVAL_CHECKSEPARATION_BOTH);
		supportParams.addIntParam(PARAM_STARTITERFORCS, 20);
		supportParams.addRealParam(PARAM_COMPLETESEPTOL, 1.0e-2);
		supportParams.addRealParam(PARAM_QUASISEPCHOLDIAGTOL, 3.16e-4);
		supportParams.addRealParam(PARAM_QUASIMIN, 1e-3);
		supportParams.addRealParam(PARAM_QUASIMAX, 0.99);
		supportParams.addBoolParam(PARAM_FLAG_EXPORTSITERHISTORY, false);
		supportParams.addRealParam(PARAM_DENOMINCR, 1e-6);
		supportParams.addIntParam(PARAM_THRESHOLD_LARGE_P, 5000, 1, Integer.MAX_VALUE);
		supportParams.addStringParam(PARAM_CONTAINER_ENTRY_NAME, PARAMVAL_CONTAINER_ENTRY_DEFAULT_NAME);
	}

	public static Parameters getSupportedParameters() {
		return supportParams.getParameters();
	}
}
