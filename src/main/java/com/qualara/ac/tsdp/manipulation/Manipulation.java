package com.qualara.ac.tsdp.manipulation;

import com.qualara.ac.tsdp.transformation.Transformation;

/**
 * A transformation that changes the scale of the values of a series (e.g. log).
 */
public interface Manipulation extends Transformation {
}
