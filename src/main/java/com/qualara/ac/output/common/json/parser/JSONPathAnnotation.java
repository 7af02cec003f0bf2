/*
 * Runtime method annotation holding a dot-separated key path that Parser walks through nested JSON
 * objects to reach a setter's value.
 */
package com.qualara.ac.output.common.json.parser;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSONPathAnnotation {
	String path();
}
