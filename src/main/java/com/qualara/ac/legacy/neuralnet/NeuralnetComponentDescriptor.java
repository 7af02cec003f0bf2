/*
 * Describes the neural-network component to the framework: fixed identity strings, no input
 * containers, and three output containers (PMML, StatXML, SaveXML) in the order the component
 * requests them. Supported parameters are built from the framework's extension folder and cached
 * for all instances.
 */
package com.qualara.ac.legacy.neuralnet;

import com.qualara.ac.afcfbridge.BridgeHelpers;
import com.qualara.ac.afcfbridge.ContainerInfo;
import com.qualara.ac.afcfbridge.ContainersDescriptor;
import com.qualara.ae.componentframework.wrapper.impl.ComponentFrameworkHostingApplication;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;

import java.util.ArrayList;
import java.util.List;

class NeuralnetComponentDescriptor implements
		ComponentDescriptor, ContainersDescriptor
{

	/**
	 * Static cache, so the first successful build is shared by every descriptor instance.
	 */
	private static Parameters params = null;
	private String cfExtPath = null;
	
	public NeuralnetComponentDescriptor(){
		// Read once per instance; a null folder makes getSupportedParameters return null.
		cfExtPath = ComponentFrameworkHostingApplication.getExtFolder();
	}
	
	public String getComponentId() {
		return "neuralnet";
	}

	public String getModuleId() {
		return "cf_neuralnet";
	}

	public String getDescription() {
		return "Neuralnet component";
	}

	public String getVendor() {
		return "Example Corp";
	}

	public String getCopyright() {
		return "(c) Copyright Example Corp. 2012";
	}

	public Parameters getSupportedParameters() {
		
		if(NeuralnetComponentDescriptor.params==null){
			// A null result is not cached, so a new instance with a non-null folder can still
			// build the parameters later.
			if(cfExtPath == null)
				return null;
			NeuralnetComponentDescriptor.params=BridgeHelpers.makeAFSupportedParameters(this, cfExtPath);
			return NeuralnetComponentDescriptor.params;
		}
		else
			return NeuralnetComponentDescriptor.params;
	}

	public String getVersion() {
		return "0.0.1";
	}

	public Iterable<ContainerInfo> getInputContainers() {
		// Null means the component consumes no input containers.
		return null;
	}
	
	public Iterable<ContainerInfo> getOutputContainers() {
		// A new list is built on each call, in the same order as the component's output
		// containers.
		List<ContainerInfo> list =new ArrayList<ContainerInfo>();
		list.add(new ContainerInfo(NeuralnetConstants.PMML_ID));
		list.add(new ContainerInfo(NeuralnetConstants.STAT_XML_ID));
		list.add(new ContainerInfo(NeuralnetConstants.SAVE_XML_ID));
		return list;
	}

}
