/*
 * Copies ADMM optimizer settings from a framework Parameters object into an OptimSettings, one
 * setter per parameter. Each setter is guarded by hasParam, so an absent parameter leaves that
 * setting as the caller had it. Strings that name a choice become enum constants in one of two
 * ways: chains of equality tests that fall back to their last constant, or Enum.valueOf for the
 * convergence and change types. One ParamParser, built in the constructor, serves every method.
 * Two further methods read the optional initial parameter values and the redundancy flags into
 * collections the caller supplies, but only when the matching flag parameter is present and true
 * and the list parameter exists.
 */
package com.qualara.ac.admm.setting;

import static com.qualara.ac.admm.setting.ParameterConstants.*;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.acmath.optimizer.linesearch.LineSearchMethod;
import com.qualara.ac.acmath.optimizer.linesearch.LineSearchTermRule;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.math.statistics.CCBitSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the ADMM parameters (names in ParameterConstants, defaults in SupportedParameters) into
 * OptimSettings, and the optional initial parameters and redundancy information.
 */
public class ParametersParser {

	/**
	 * Built once from the constructor's Parameters; every lookup in this class goes through it, so
	 * the parameters are fixed for the object's lifetime.
	 */
	private final ParamParser parser;

	public ParametersParser(Parameters parameters) {
		this.parser = ParamParser.getParser(parameters);
	}

	/**
	 * Plain pass-through for callers that need a value parse does not copy into OptimSettings.
	 */
	public double getDouble(String name) {
		return parser.getDouble(name);
	}

	public String getString(String name) {
		return parser.getString(name);
	}

	/**
	 * Fills the settings from the parameters; a parameter left out keeps the setting's default.
	 */
	public void parse(OptimSettings settings) {
		if (parser.hasParam(PARANAME_NUMOFTHREADS)) {
			settings.setNumOfThreads(parser.getInt(PARANAME_NUMOFTHREADS));
		}
		if (parser.hasParam(PARAM_OPTIMIZATIONMETHOD)) {
			String method = parser.getString(PARAM_OPTIMIZATIONMETHOD);
			// Any string other than the Newton, L-BFGS or client-defined names falls to Automatic,
			// which is also the default SupportedParameters declares, so a missing and an
			// unmatched value end the same way.
			settings.setOptimizationMethod(PARAMVAL_OPTIM_NEWTON.equals(method) ? OptimSettings.OptimizationMethod.NewtonRaphson
					: PARAMVAL_OPTIM_LBFGS.equals(method) ? OptimSettings.OptimizationMethod.LBFGS
							: PARAMVAL_OPTIM_CLIENTDEFINED.equals(method) ? OptimSettings.OptimizationMethod.ClientDefined
									: OptimSettings.OptimizationMethod.Automatic);
		}
		if (parser.hasParam(PARAM_OUTEROPTIM_CONVERGENCETYPE)) {
			// valueOf needs the string to equal a constant's name exactly, case included;
			// otherwise it throws IllegalArgumentException out of parse, and the settings changed
			// by earlier steps stay changed.
			settings.setOuterOptimConvergenceType(
					OptimSettings.OuterOptimConvergenceType.valueOf(parser.getString(PARAM_OUTEROPTIM_CONVERGENCETYPE)));
		}
		if (parser.hasParam(PARAM_MAXNUM_OUTERITERATIONS)) {
			settings.setMaxNumOfOuterIters(parser.getInt(PARAM_MAXNUM_OUTERITERATIONS));
		}
		if (parser.hasParam(PARAM_EPSILON_ABS)) {
			settings.setEpsilonAbsolute(parser.getDouble(PARAM_EPSILON_ABS));
		}
		if (parser.hasParam(PARAM_EPSILON_REL)) {
			settings.setEpsilonRelative(parser.getDouble(PARAM_EPSILON_REL));
		}
		if (parser.hasParam(PARAM_LENOFHISTORY4LBFGS)) {
			settings.setLengthOfHistory4LBFGS(parser.getInt(PARAM_LENOFHISTORY4LBFGS));
		}
		if (parser.hasParam(PARAM_FLAG_SETINITIALPARAMS)) {
			settings.setFlagOfHasInitParams(parser.getBool(PARAM_FLAG_SETINITIALPARAMS));
		}
		if (parser.hasParam(PARAM_NUMOFPARAMS)) {
			settings.setNumberOfParameters(parser.getInt(PARAM_NUMOFPARAMS));
		}
		if (parser.hasParam(PARAM_THRESHOLD_LARGE_P)) {
			settings.setThreshold4LargeP(parser.getInt(PARAM_THRESHOLD_LARGE_P));
		}
		if (parser.hasParam(PARAM_CHECKCONVERCRIT_OBJFUN)) {
			settings.setObjFunConverCritCheckFlag(parser.getBool(PARAM_CHECKCONVERCRIT_OBJFUN));
		}
		if (parser.hasParam(PARAM_EPSILON_F)) {
			settings.setObjFunConverCrit(parser.getDouble(PARAM_EPSILON_F));
		}
		if (parser.hasParam(PARAM_CHANGETYPE_OBJFUN)) {
			// Same exact-name rule as the outer convergence type; the parameter and Hessian change
			// types below work the same way.
			settings.setObjFunChangeType(OptimSettings.CritChangeType.valueOf(parser.getString(PARAM_CHANGETYPE_OBJFUN)));
		}
		if (parser.hasParam(PARAM_CHECKCONVERCRIT_PARAMETER)) {
			settings.setParamConverCritCheckFlag(parser.getBool(PARAM_CHECKCONVERCRIT_PARAMETER));
		}
		if (parser.hasParam(PARAM_EPSILON_P)) {
			settings.setParamConverCrit(parser.getDouble(PARAM_EPSILON_P));
		}
		if (parser.hasParam(PARAM_CHANGETYPE_PARAMETER)) {
			settings.setParamChangeType(OptimSettings.CritChangeType.valueOf(parser.getString(PARAM_CHANGETYPE_PARAMETER)));
		}
		if (parser.hasParam(PARAM_CHECKCONVERCRIT_HESSIAN)) {
			settings.setHessianConverCritCheckFlag(parser.getBool(PARAM_CHECKCONVERCRIT_HESSIAN));
		}
		if (parser.hasParam(PARAM_EPSILON_H)) {
			settings.setHessianConverCrit(parser.getDouble(PARAM_EPSILON_H));
		}
		if (parser.hasParam(PARAM_CHANGETYPE_HESSIAN)) {
			settings.setHessianChangeType(OptimSettings.CritChangeType.valueOf(parser.getString(PARAM_CHANGETYPE_HESSIAN)));
		}
		if (parser.hasParam(PARAM_MAXNUM_INNERITERATIONS)) {
			settings.setMaxIter(parser.getInt(PARAM_MAXNUM_INNERITERATIONS));
		}
		if (parser.hasParam(PARAM_MAXNUM_INNERITERATIONS_BFGS)) {
			settings.setMaxIter4LBFGS(parser.getInt(PARAM_MAXNUM_INNERITERATIONS_BFGS));
		}
		if (parser.hasParam(PARAM_MAXNUM_LINESEARCH_ITERATIONS)) {
			settings.setMaxLineSearchIter(parser.getInt(PARAM_MAXNUM_LINESEARCH_ITERATIONS));
		}
		if (parser.hasParam(PARAM_MAXSTEPHALVING)) {
			settings.setMaxStephalvings(parser.getInt(PARAM_MAXSTEPHALVING));
		}
		if (parser.hasParam(PARAM_COMPTOL)) {
			settings.setCompTol(parser.getDouble(PARAM_COMPTOL));
		}
		if (parser.hasParam(PARAM_FLAG_CHECKSEPARATION)) {
			settings.setFlagOfCheckingForSeparation(parser.getBool(PARAM_FLAG_CHECKSEPARATION));
		}
		if (parser.hasParam(PARAM_CHECKSEPARATION_OPERATIONS)) {
			String op = parser.getString(PARAM_CHECKSEPARATION_OPERATIONS);
			// A string matching neither the complete nor the quasi-complete name selects Both, the
			// declared default.
			settings.setCheckForSepOperation(PARAMVAL_CHECKSEPARATION_COMPLETE.equals(op)
					? OptimSettings.CheckForSeparationOperations.Complete
					: PARAMVAL_CHECKSEPARATION_QUASICOMPLETE.equals(op) ? OptimSettings.CheckForSeparationOperations.QuasiComplete
							: OptimSettings.CheckForSeparationOperations.Both);
		}
		if (parser.hasParam(PARAM_STARTITERFORCS)) {
			settings.setStartIterForCS(parser.getInt(PARAM_STARTITERFORCS));
		}
		if (parser.hasParam(PARAM_COMPLETESEPTOL)) {
			settings.setCompleteSepTol(parser.getDouble(PARAM_COMPLETESEPTOL));
		}
		if (parser.hasParam(PARAM_QUASISEPCHOLDIAGTOL)) {
			settings.setQuasiSepCholDiagTol(parser.getDouble(PARAM_QUASISEPCHOLDIAGTOL));
		}
		if (parser.hasParam(PARAM_QUASIMIN)) {
			settings.setQuasiMin(parser.getDouble(PARAM_QUASIMIN));
		}
		if (parser.hasParam(PARAM_QUASIMAX)) {
			settings.setQuasiMax(parser.getDouble(PARAM_QUASIMAX));
		}
		if (parser.hasParam(PARAM_DENOMINCR)) {
			settings.setDenomIncr(parser.getDouble(PARAM_DENOMINCR));
		}
		if (parser.hasParam(PARAM_ALLSHVALUES)) {
			settings.setAllSHValues(parser.getBool(PARAM_ALLSHVALUES));
		}
		if (parser.hasParam(PARAM_LINESEARCH_METHOD)) {
			// The string-to-enum choice is made in lineSearchMethod.
			settings.setLineSearchMethod(lineSearchMethod(parser.getString(PARAM_LINESEARCH_METHOD)));
		}
		if (parser.hasParam(PARAM_LINESEARCH_TERMRULE)) {
			String rule = parser.getString(PARAM_LINESEARCH_TERMRULE);
			// Armijo and Armijo-Goldstein are matched by name; everything else, the declared
			// default included, gives WOLFE.
			settings.setLineSearchTermRule(PARAMVAL_LINESEARCH_ARMIJO.equals(rule) ? LineSearchTermRule.ARMIJO
					: PARAMVAL_LINESEARCH_ARMIJO_GOLDSTEIN.equals(rule) ? LineSearchTermRule.ARMIJO_GOLDSTEIN
							: LineSearchTermRule.WOLFE);
		}
		if (parser.hasParam(PARAM_LINESEARCH_INITSTEP)) {
			settings.setInitStepInLineSearch(parser.getDouble(PARAM_LINESEARCH_INITSTEP));
		}
		if (parser.hasParam(PARAM_LINESEARCH_UPPERBOUND)) {
			settings.setUpperBoundInLineSearch(parser.getDouble(PARAM_LINESEARCH_UPPERBOUND));
		}
		if (parser.hasParam(PARAM_LINESEARCH_TAU)) {
			settings.setLineSearchTau(parser.getDouble(PARAM_LINESEARCH_TAU));
		}
		if (parser.hasParam(PARAM_LINESEARCH_ZETA)) {
			settings.setLineSearchZeta(parser.getDouble(PARAM_LINESEARCH_ZETA));
		}
		if (parser.hasParam(PARAM_RHO)) {
			settings.setRho(parser.getDouble(PARAM_RHO));
		}
		if (parser.hasParam(PARAM_IFRHOFIXED)) {
			settings.setIsRhoFixed(parser.getBool(PARAM_IFRHOFIXED));
		}
		if (parser.hasParam(PARAM_PARAMETER_MU)) {
			settings.setParamMu(parser.getDouble(PARAM_PARAMETER_MU));
		}
		if (parser.hasParam(PARAM_TAU_INCR)) {
			settings.setTauIncr(parser.getDouble(PARAM_TAU_INCR));
		}
		if (parser.hasParam(PARAM_TAU_DECR)) {
			settings.setTauDecr(parser.getDouble(PARAM_TAU_DECR));
		}
		if (parser.hasParam(PARAM_LAMBDA)) {
			settings.setLambda(parser.getDouble(PARAM_LAMBDA));
		}
		if (parser.hasParam(PARAM_LAMBDA1)) {
			settings.setLambda1(parser.getDouble(PARAM_LAMBDA1));
		}
		if (parser.hasParam(PARAM_LAMBDA2)) {
			settings.setLambda2(parser.getDouble(PARAM_LAMBDA2));
		}
		if (parser.hasParam(PARAM_PENALTYFUNCTION)) {
			String penalty = parser.getString(PARAM_PENALTYFUNCTION);
			// Must stay before the penalty-group step below, which reads the penalty type back
			// from settings; unmatched strings give NoPenalty, the declared default.
			settings.setPenaltyType(PARAMVAL_PENALTY_L1.equals(penalty) ? OptimSettings.PenaltyType.L1Regularization
					: PARAMVAL_PENALTY_L2.equals(penalty) ? OptimSettings.PenaltyType.L2Regularization
							: PARAMVAL_PENALTY_L1PLUSL2.equals(penalty) ? OptimSettings.PenaltyType.L1PlusL2Regularization
									: OptimSettings.PenaltyType.NoPenalty);
		}
		if (parser.hasParam(PARAM_PENALTY_GROUP_STARTINGPARAMS)) {
			// Pairs each group start with the penalty type settings holds right now. That is the
			// one just set from the penalty parameter, or the caller's type if that parameter is
			// absent. For example, an L1 penalty with starts [0, 5] yields (L1Regularization, 0)
			// and (L1Regularization, 5). Moving this block above the penalty step would pair the
			// starts with the older type.
			List<Integer> starts = parser.getIntList(PARAM_PENALTY_GROUP_STARTINGPARAMS);
			// A null or empty list leaves any groups already in settings untouched instead of
			// clearing them.
			if (starts != null && !starts.isEmpty()) {
				List<Tuple2<OptimSettings.PenaltyType, Integer>> groups = new ArrayList<Tuple2<OptimSettings.PenaltyType, Integer>>();
				for (Integer start : starts) {
					groups.add(new Tuple2<OptimSettings.PenaltyType, Integer>(settings.getPenaltyType(), start));
				}
				settings.setPenaltyGroupStartingParams(groups);
			}
		}
		if (parser.hasParam(PARAM_NOPENALTY_STARTINGPARAMS)) {
			List<Integer> groups = parser.getIntList(PARAM_NOPENALTY_STARTINGPARAMS);
			if (groups != null && !groups.isEmpty()) {
				// Unboxes the list into a primitive array of the same length and order, the form
				// setNoPenaltyGroups takes.
				int[] noPenalty = new int[groups.size()];
				for (int i = 0; i < noPenalty.length; i++) {
					noPenalty[i] = groups.get(i);
				}
				settings.setNoPenaltyGroups(noPenalty);
			}
		}
		if (parser.hasParam(PARAM_FLAG_EXPORTSITERHISTORY)) {
			settings.setFlagOfExportIterHistory(parser.getBool(PARAM_FLAG_EXPORTSITERHISTORY));
		}
		if (parser.hasParam(PARAM_FASTADMM)) {
			settings.setFastADMM(parser.getBool(PARAM_FASTADMM));
		}
		if (parser.hasParam(PARAM_CONTAINER_ENTRY_NAME)) {
			settings.setContainerEntryName(parser.getString(PARAM_CONTAINER_ENTRY_NAME));
		}
		if (parser.hasParam(NONEGREGR)) {
			settings.setNonNegRegression(parser.getBool(NONEGREGR));
		}
		if (parser.hasParam(INTERCEPT)) {
			settings.setIsUseIntercept(parser.getBool(INTERCEPT));
		}
	}

	/**
	 * Compares the string for exact equality against each known line-search name in turn. Any
	 * other value, including null (equals on a constant with a null argument is false), gives
	 * CUBIC_INTERPOL, which matches the declared default.
	 */
	private static LineSearchMethod lineSearchMethod(String method) {
		if (PARAMVAL_LINESEARCH_STEPHALVING.equals(method)) {
			return LineSearchMethod.STEP_HALVING;
		} else if (PARAMVAL_LINESEARCH_BACKTRACKING.equals(method)) {
			return LineSearchMethod.BACKTRACKING;
		} else if (PARAMVAL_LINESEARCH_NONMONOTONIC.equals(method)) {
			return LineSearchMethod.NON_MON_BACKTRACKING;
		} else if (PARAMVAL_LINESEARCH_BISECTION.equals(method)) {
			return LineSearchMethod.BISECTION;
		} else if (PARAMVAL_LINESEARCH_QUADINTER.equals(method)) {
			return LineSearchMethod.QUAD_INTERPOL;
		}
		return LineSearchMethod.CUBIC_INTERPOL;
	}

	/**
	 * Adds the initial parameters to params when they are set (ifSetInitialParams).
	 *
	 * @return whether initial parameters were given
	 */
	public boolean parseInitialParameters(List<Double> params) {
		// The conditions short-circuit, so getBool runs only when the flag exists. The flag must
		// be true and the value list must be present; otherwise params is left as it was and the
		// result is false.
		if (!parser.hasParam(PARAM_FLAG_SETINITIALPARAMS) || !parser.getBool(PARAM_FLAG_SETINITIALPARAMS)
				|| !parser.hasParam(PARAM_INITIALPARAMS)) {
			return false;
		}
		// Appends after whatever params already holds; it does not clear the list first, so a
		// reused list keeps its old values ahead of the new ones.
		params.addAll(parser.getDoubleList(PARAM_INITIALPARAMS));
		return true;
	}

	/**
	 * Appends the initial redundancy information (true: the parameter is estimated) when it is set
	 * (ifSetInitRedundancyInfo).
	 *
	 * @return whether redundancy information was given
	 */
	public boolean parseInitialRedundancyInfo(CCBitSet redundancy) {
		// Uses the same gating as parseInitialParameters: the flag must be present and true, and
		// the list must exist, before anything is appended.
		if (!parser.hasParam(PARAM_FLAG_SETINITREDUNDANCYINFO) || !parser.getBool(PARAM_FLAG_SETINITREDUNDANCYINFO)
				|| !parser.hasParam(PARAM_INITREDUNDANCYINFO)) {
			return false;
		}
		// The flags go in list order, so the i-th list entry follows the bits redundancy held
		// before this call.
		for (Boolean flag : parser.getBooleanList(PARAM_INITREDUNDANCYINFO)) {
			redundancy.append(flag);
		}
		return true;
	}
}
