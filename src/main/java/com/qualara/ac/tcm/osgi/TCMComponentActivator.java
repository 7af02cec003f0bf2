package com.qualara.ac.tcm.osgi;

import com.qualara.analyticframework.api.loader.osgi.ComponentActivator;

/**
 * OSGI activator for com.qualara.ac.tcm bundle.
 */
public class TCMComponentActivator extends ComponentActivator {
    public String copyright() {
        return "Copyright Sample Vendor 2011";
    }
}
