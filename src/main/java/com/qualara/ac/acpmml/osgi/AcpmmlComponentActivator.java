package com.qualara.ac.acpmml.osgi;

import com.qualara.analyticframework.api.loader.osgi.ComponentActivator;

/**
 * OSGi activator for acpmml component.
 */
public class AcpmmlComponentActivator extends ComponentActivator {
    
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}
}
