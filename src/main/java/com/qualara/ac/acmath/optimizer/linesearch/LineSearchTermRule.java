package com.qualara.ac.acmath.optimizer.linesearch;

/**
 * Implementation of the termination rules available
 * 
 * 
 */
public enum LineSearchTermRule {
  /** Termination rule 2
   * 
   * If gamma==0.0, psi is non-increasing iterations are recommended 
   * for gamma*alpha*psi'(0) <= psi(alpha) - psi(0) <= dMachineAccuracy 
   * 
   * See John E Dennis,JR and Robert B. Schnabel. 1996. Numerical
   * Methods for Unconstrained Optimization and Nonlinear Equations. 
   * Society for Industrial and Applied Mathematics.
   * Philadelphia. pp 140. Algorithm 6.3.1 and Dennis and Schnabel
   * pp 325.
   */
  ARMIJO,
  /** Termination rule 3
   * 
   * Also called elimination rule 3 in 
   * C.T. Kelley, Iterative Methods for Optimization. 1999. 
   * Society for Industrial and Applied Mathematics.
   * pp 49. Also, See Dennis and Schnabel, pp 117 and pp32  
   * which indicates recommended values of lambda=1.e-4 and tau=0.5 
   * for the expression:
   * psi(alpha) - psi(0) <= lambda*alpha*psi'(0), where 0 < lambda < 0.5
   * and the expression:
   * psi(alpha) - psi(0) >= lambda*tau*alpha*psi'(0), for 0 < tau < 1        
   */
  ARMIJO_GOLDSTEIN,
  /**
   * default termination rule;
   * finite values of psi(a) are recommended 
   * see Armijo and Goldstein with values of 0 < lambda < 1
   */ 
  WOLFE;
  
  /**
   * The lookup matches the constant name exactly and is case-sensitive, so "wolfe" is not
   * recognized.
   */
  public static LineSearchTermRule fromString(String value) {
    for (LineSearchTermRule p : LineSearchTermRule.values()) {
      if (p.name().equals(value)) {
        return p;
      }
    }
    // Returned for null or unknown input. No fallback to WOLFE, the default rule in
    // LineSearchImpl, happens here.
    return null;
  }

}
