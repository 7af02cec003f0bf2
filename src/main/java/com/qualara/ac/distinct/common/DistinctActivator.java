package com.qualara.ac.distinct.common;

import com.qualara.analyticframework.api.loader.osgi.ComponentActivator;

/**
 * Component activator for distinct module.
 */
public class DistinctActivator extends ComponentActivator {}
