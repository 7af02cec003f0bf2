package com.qualara.ac.acbase.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a Java type ported from a C++ class of the native algorithm library; the value names that
 * class (for example "MCMATH_NAMESPACE::MCMeansXProdData"), so the two can be kept in step.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface FromCppClass {
    String value();
}
