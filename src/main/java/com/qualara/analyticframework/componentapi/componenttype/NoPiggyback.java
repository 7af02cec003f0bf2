package com.qualara.analyticframework.componentapi.componenttype;

/**
 * Marks a component that must not share its pass over the data with other operations.
 */
public interface NoPiggyback {
}
