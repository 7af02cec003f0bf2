package com.qualara.ac.tree.osgi;

import com.qualara.analyticframework.api.loader.osgi.ComponentActivator;

/**
 * Tree activator.
 */
public class TreeComponentActivator extends ComponentActivator {
    
    public String copyright(){
    	return "Copyright IBM Corp. 2011";
    }
    
}
