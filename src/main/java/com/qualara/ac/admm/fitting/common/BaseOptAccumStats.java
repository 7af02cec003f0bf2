/*
 * Subclasses the acmath accumulator of the same name; both update methods ignore their input and
 * return false.
 */
package com.qualara.ac.admm.fitting.common;
public class BaseOptAccumStats extends com.qualara.ac.acmath.optimizer.common.BaseOptAccumStats {
  public static enum AccumStatsIndicator { ObjFun, Gradient, Hessian, ObjFunSHAll }
  public boolean update(double[] record) { return false; }
  public boolean update(double[] record, double weight) { return false; }
}
