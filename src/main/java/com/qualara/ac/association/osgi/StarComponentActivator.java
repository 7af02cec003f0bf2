package com.qualara.ac.association.osgi;

import com.qualara.analyticframework.api.loader.osgi.ComponentActivator;

public class StarComponentActivator extends ComponentActivator {

	public String copyright() {
		return "Copyright IBM Corp. 2011"; //$NON-NLS-1$
	}
}
