package com.qualara.ac.output.xmlhelper.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a setter to an XPath relative to the element of its class, e.g. "Fields/Field",
 * "RecordCounts/@droppedCount" or "text()".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Path {
    String xpath();
}
