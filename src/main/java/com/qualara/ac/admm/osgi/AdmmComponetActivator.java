package com.qualara.ac.admm.osgi;

import com.qualara.analyticframework.api.loader.osgi.ComponentActivator;

/**
 * OSGi activator for this component bundle; all behaviour is inherited.
 */
public class AdmmComponetActivator extends ComponentActivator {

	public String copyright ()
	{
	    return "Copyright IBM Corp. 2011";		
	}

}
