package com.qualara.ac.acbase;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a Java type ported from a C++ class of the native algorithm library; the value names that
 * class. The same marker as com.qualara.ac.acbase.annotation.FromCppClass, under this package's
 * name (the older flat layout of acbase).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface FromCppClass {
    String value();
}
