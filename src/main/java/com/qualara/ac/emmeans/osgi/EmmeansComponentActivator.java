package com.qualara.ac.emmeans.osgi;

import com.qualara.analyticframework.api.loader.osgi.ComponentActivator;

/**
 * OSGi activator for the EMMEANS component; all behaviour comes from ComponentActivator.
 */
public class EmmeansComponentActivator extends ComponentActivator {
    
    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }
}
