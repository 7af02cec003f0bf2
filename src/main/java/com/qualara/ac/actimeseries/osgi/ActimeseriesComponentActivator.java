/*
 * Hooks the time-series component into OSGi loading through the framework's ComponentActivator
 * base class.
 */
package com.qualara.ac.actimeseries.osgi;

import com.qualara.analyticframework.api.loader.osgi.ComponentActivator;

public class ActimeseriesComponentActivator extends ComponentActivator {
	/**
	  * Copyright.
	  *
	  * @return the result
	  */
	 public String copyright() {
	  return "Copyright IBM Corp. 2011"; 
	 }
}
