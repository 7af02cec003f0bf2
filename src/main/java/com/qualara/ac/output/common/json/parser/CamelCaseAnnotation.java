/*
 * Runtime method annotation whose dashCase value Parser uses as a setter's JSON key when no
 * JSONPathAnnotation is present.
 */
package com.qualara.ac.output.common.json.parser;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CamelCaseAnnotation {
	String dashCase();
}
