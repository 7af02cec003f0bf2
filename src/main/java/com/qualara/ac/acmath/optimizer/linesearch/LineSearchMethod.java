package com.qualara.ac.acmath.optimizer.linesearch;

/**
 * Line Search method
 * 
 * 
 */
public enum LineSearchMethod {
  /** reduces step length by half at each iteration */
  STEP_HALVING,
  /**
   * reduces step length by a factor of tau at each iteration, where 0 < tau <
   * 1
   */
  BACKTRACKING,
  /**
   * uses quadratic interpolation to find new step length, may produce step length greater 
   * than or equal to tau times current step length where 0 < tau < 1
   */
  NON_MON_BACKTRACKING,
  /**
   * uses bisection method requires calculation of psi'(0) Conjugate gradient
   * methods do not provide psi'(0)
   */
  BISECTION,
  /**
   * uses quadratic interpolation; requires calculation of psi'(0) Conjugate
   * gradient methods do not provide psi'(0)
   */
  QUAD_INTERPOL,
  /**
   * uses cubic interpolation; requires calculation of psi'(0) Conjugate
   * gradient methods do not provide psi'(0)
   */
  CUBIC_INTERPOL;

  /**
   * Matching is exact and case-sensitive against the constant names. Unknown text or null yields
   * null, so callers must supply their own default.
   */
  public static LineSearchMethod fromString(String value) {
    for (LineSearchMethod p : LineSearchMethod.values()) {
      if (p.name().equals(value)) {
        return p;
      }
    }
    return null;
  }

}
