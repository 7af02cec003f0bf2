package com.qualara.ac.demux;

import com.qualara.analyticframework.api.loader.osgi.ComponentActivator;

/**
 * BundleActivator for the OSGi environment.
 */
public class DemuxActivator extends ComponentActivator {

}
