package com.qualara.ac.acjson.annotation;

import com.qualara.ac.acjson.ClassSwitch;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a declared (often abstract) class whose JSON form can stand for one of several concrete
 * classes. Before reading, the reader creates the named {@link ClassSwitch} (it needs a public
 * no-argument constructor) and asks it which class the JSON object is.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NeedClassSwitch {

    /** The switch that picks the concrete class from the JSON object. */
    Class<? extends ClassSwitch> implClass();
}
