package com.qualara.analyticframework.componentapi;

/**
 * Marks a component that reads its input records more than once.
 */
public interface MultiDataPass {
}
