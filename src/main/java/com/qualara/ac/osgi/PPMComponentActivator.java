package com.qualara.ac.osgi;

import com.qualara.analyticframework.api.loader.osgi.ComponentActivator;

/**
 * The activator is used for OSGi runtime. 
 *
 */
public class PPMComponentActivator extends ComponentActivator {

    @Override
    public String copyright() {
        return "Copyright IBM Corp. 2011"; //$NON-NLS-1$
    }
}
