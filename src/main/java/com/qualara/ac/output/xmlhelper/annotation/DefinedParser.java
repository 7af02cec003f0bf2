package com.qualara.ac.output.xmlhelper.annotation;

import com.qualara.ac.output.xmlhelper.dom.impl.UserDefinedParser;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the parser that builds the annotated class from its element.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DefinedParser {
    Class<? extends UserDefinedParser<?>> clazz();
}
