package com.qualara.ac.descriptives.osgi;

import com.qualara.analyticframework.api.loader.osgi.ComponentActivator;

/**
 * All activation behaviour is inherited from ComponentActivator.
 */
public class DescriptivesComponentActivator extends ComponentActivator {
	public String copyright() {
		return "Copyright Acme Software 2011"; //$NON-NLS-1$
	}

}
