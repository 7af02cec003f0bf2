package com.qualara.ac.osgi;

import com.qualara.analyticframework.api.loader.osgi.ComponentActivator;

/**
 * Activator of the OSGi bundle
 *
 */
public class StpComponentActivator extends ComponentActivator {

	@Override
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

}
