package com.qualara.analyticframework.directorapi.plans.mixins;

/**
 * How many map and reduce tasks a plan would like; null leaves it to the framework.
 */
public interface JobDimension {
    Integer getNumMappersHint();

    Integer getNumReducersHint();
}
