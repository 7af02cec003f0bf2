package com.qualara.ac.output.xmlhelper.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a setter of an abstract type to one of several elements, each read into the subclass at
 * the same position.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ChoicePath {
    String[] xpaths();

    Class<?>[] subClasses();
}
