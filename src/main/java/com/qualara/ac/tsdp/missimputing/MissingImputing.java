package com.qualara.ac.tsdp.missimputing;

import com.qualara.ac.tsdp.transformation.Transformation;

/**
 * A transformation that fills the missing values of a series.
 */
public interface MissingImputing extends Transformation {
}
