/*
 * Runtime marker on list setters that makes Parser read the array from the named object's
 * "iterations" member.
 */
package com.qualara.ac.output.common.json.parser;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface IterationsAnnotation {

}
