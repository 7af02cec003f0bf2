/*
 * Runtime type annotation marking classes that Parser builds by calling
 * SelfDefinedParseInterface.parse instead of mapping setters.
 */
package com.qualara.ac.output.common.json.parser;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SelfDefinedParse {
	String parseFunction();
}
