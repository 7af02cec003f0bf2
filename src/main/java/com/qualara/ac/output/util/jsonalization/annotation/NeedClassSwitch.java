package com.qualara.ac.output.util.jsonalization.annotation;

import com.qualara.ac.output.util.jsonalization.ClassSwitch;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the switch that picks the concrete class to read a JSON object into.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NeedClassSwitch {
    Class<? extends ClassSwitch> implClass();
}
