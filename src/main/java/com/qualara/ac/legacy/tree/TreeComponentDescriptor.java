/*
 * Describes the tree component with fixed identity strings and the two output container ids, PMML
 * and StatXML. The supported parameters are built once by BridgeHelpers from the framework's
 * extension folder and cached in a static field shared by all instances.
 */
package com.qualara.ac.legacy.tree;

import com.qualara.ac.afcfbridge.BridgeHelpers;
import com.qualara.ac.afcfbridge.ContainerInfo;
import com.qualara.ac.afcfbridge.ContainersDescriptor;
import com.qualara.ae.componentframework.wrapper.impl.ComponentFrameworkHostingApplication;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;

import java.util.ArrayList;
import java.util.List;

class TreeComponentDescriptor implements ComponentDescriptor, ContainersDescriptor {

    /**
     * Static, so the first successful build is reused by every descriptor instance.
     */
    private static Parameters params = null;
    /**
     * Read once when the descriptor is constructed.
     */
    private String cfExtPath = ComponentFrameworkHostingApplication.getExtFolder();

    public TreeComponentDescriptor() {
    }

    public String getComponentId() {
        return "tree";
    }

    public String getModuleId() {
        return "cf_tree";
    }

    public String getDescription() {
        return "tree component";
    }

    public String getVendor() {
        return "Example Corp";
    }

    public String getCopyright() {
        return "(c) Copyright Example Corp. 2012";
    }

    public Parameters getSupportedParameters() {
        if (null == params) {//init
            // No parameters are returned and nothing is cached when the folder is unknown, so a
            // later call tries again.
            if(null == cfExtPath) {
                return null;
            }
            params = BridgeHelpers.makeAFSupportedParameters(this,cfExtPath);
        }

        return params;
    }

    public String getVersion() {
        return "0.0.1";
    }

    public Iterable<ContainerInfo> getInputContainers() {
        // Returns null rather than an empty list, because the component takes no input containers.
        return null;
    }

    public Iterable<ContainerInfo> getOutputContainers() {
        // Builds a new list on each call, in the same order as
        // TreeComponent.getCFOutputContainers.
        List<ContainerInfo> list = new ArrayList<ContainerInfo>();
        list.add(new ContainerInfo(TreeConstants.PMML_ID));
        list.add(new ContainerInfo(TreeConstants.STAT_XML_ID));
        return list;
    }
}
