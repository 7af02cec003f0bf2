package com.qualara.ac.generalizedlinear.base;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmapreduce.IteratorUpdatable;
import com.qualara.ac.acmapreduce.Mergeable;

/**
 * Represents the interface of the result object of MRJob of GenLin procedure.
 *
 */
public interface GLEMRResult extends ACSerializable, IteratorUpdatable, Mergeable<GLEMRResult> {
  /**
   * Computes something after the map-reduce job.
   */
  public void computeAfterMR();
}
