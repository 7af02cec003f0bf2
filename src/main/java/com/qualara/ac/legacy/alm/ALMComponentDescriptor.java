/*
 * Describes the alm component to the framework: fixed ids, texts and version, four named output
 * containers and no input containers. The supported parameters are built by BridgeHelpers from the
 * framework's extension folder on the first request that has one.
 */
package com.qualara.ac.legacy.alm;

import com.qualara.ac.afcfbridge.BridgeHelpers;
import com.qualara.ac.afcfbridge.ContainerInfo;
import com.qualara.ac.afcfbridge.ContainersDescriptor;
import com.qualara.ae.componentframework.wrapper.impl.ComponentFrameworkHostingApplication;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Declares the ids "alm" and "cf_alm" and the four output containers. The supported parameters
 * are derived from the framework's extension folder.
 */
class ALMComponentDescriptor implements ComponentDescriptor, ContainersDescriptor {

    /**
     * Static, so the parameters built by the first instance are shared by every later instance of
     * this descriptor.
     */
    private static Parameters params = null;
    private String cfExtPath = ComponentFrameworkHostingApplication.getExtFolder();

    public String getComponentId() {
        return "alm";
    }

    public String getModuleId() {
        return "cf_alm";
    }

    public String getDescription() {
        return "alm component";
    }

    public String getVendor() {
        return "Example Corp";
    }

    public String getCopyright() {
        return "(c) Copyright Example Corp. 2012";
    }

    public Parameters getSupportedParameters() {
        if (null == params) {
            // With no extension folder nothing is cached, so a later call tries again.
            if (null == cfExtPath) {
                return null;
            }
            params = BridgeHelpers.makeAFSupportedParameters(this, cfExtPath);
        }
        return params;
    }

    public String getVersion() {
        return "0.0.1";
    }

    public Iterable<ContainerInfo> getInputContainers() {
        // No input containers are declared; callers get null, not an empty list.
        return null;
    }

    public Iterable<ContainerInfo> getOutputContainers() {
        // The ids must match ALMComponent.getCFOutputContainers.
        List<ContainerInfo> list = new ArrayList<ContainerInfo>();
        list.add(new ContainerInfo("PMML"));
        list.add(new ContainerInfo("StatXML"));
        list.add(new ContainerInfo("MergedXML"));
        list.add(new ContainerInfo("AdpPMML"));
        return list;
    }
}
