/*
 * Describes the component to the host with fixed identification strings and the two input and two
 * output container ids that MeComponent uses with the framework. Supported parameters are built
 * once from the framework extension folder and cached across instances.
 */
package com.qualara.ac.legacy.me;

import com.qualara.ac.afcfbridge.BridgeHelpers;
import com.qualara.ac.afcfbridge.ContainerInfo;
import com.qualara.ac.afcfbridge.ContainersDescriptor;
import com.qualara.ae.componentframework.wrapper.impl.ComponentFrameworkHostingApplication;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;

import java.util.ArrayList;
import java.util.List;

class MeComponentDescriptor implements ComponentDescriptor, ContainersDescriptor {

    /**
     * Shared by all descriptor instances and filled by the first getSupportedParameters call that
     * has an extension folder.
     */
    private static Parameters params = null;
    public static final String IN_PMML_ID = "InputPMML";
    public static final String IN_STAT_XML_ID = "InputStatXML";
    public static final String OUT_PMML_ID = "PMML";
    public static final String OUT_STAT_XML_ID = "StatXML";
    /**
     * Older PMML mime type, tried by MeComponent when the current type finds no entry in a
     * container.
     */
    public static final String LEGACY_APPLICATION_VND_SPSS_PMML_XML = "application/vnd.spss.pmml+xml";

    /**
     * Looked up once per instance at construction; when it is null, no supported parameters can be
     * built.
     */
    private String cfExtPath = ComponentFrameworkHostingApplication.getExtFolder();

    public MeComponentDescriptor() {
    }

    @Override
    public String getComponentId() {
        return "me";
    }

    @Override
    public String getModuleId() {
        return "cf_me";
    }

    @Override
    public String getDescription() {
        return "me component";
    }

    @Override
    public String getVendor() {
        return "IBM";
    }

    @Override
    public String getCopyright() {
        return "(c) Copyright IBM Corp. 2012";
    }

    @Override
    public Parameters getSupportedParameters() {
        // A null folder returns null without caching anything, so a later call from an instance
        // that has a folder can still fill the shared cache.
        if (params == null) {
            if (cfExtPath == null) {
                return null;
            } else {
                return params = BridgeHelpers.makeAFSupportedParameters(this, cfExtPath);
            }
        } else {
            return params;
        }
    }

    @Override
    public String getVersion() {
        return "0.0.1";
    }

    /**
     * These ids match those MeComponent attaches to the byte streams it passes to the framework as
     * input containers.
     */
    @Override
    public Iterable<ContainerInfo> getInputContainers() {
        List<ContainerInfo> list = new ArrayList<ContainerInfo>();
        list.add(new ContainerInfo(IN_PMML_ID));
        list.add(new ContainerInfo(IN_STAT_XML_ID));

        return list;
    }

    @Override
    public Iterable<ContainerInfo> getOutputContainers() {
        List<ContainerInfo> list = new ArrayList<>();
        list.add(new ContainerInfo(OUT_PMML_ID));
        list.add(new ContainerInfo(OUT_STAT_XML_ID));
        return list;
    }
}
