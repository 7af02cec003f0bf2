/*
 * Describes the scoring component to the host: fixed identity strings, one declared input
 * container whose id matches the one the iterator hands to the framework, no output containers,
 * and supported parameters built once by the bridge from the hosting application's extension
 * folder.
 */
package com.qualara.ac.legacy.scoring;

import com.qualara.ac.afcfbridge.BridgeHelpers;
import com.qualara.ac.afcfbridge.ContainerInfo;
import com.qualara.ac.afcfbridge.ContainersDescriptor;
import com.qualara.ae.componentframework.wrapper.impl.ComponentFrameworkHostingApplication;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;

import java.util.ArrayList;
import java.util.List;

class ScoringComponentDescriptor implements ComponentDescriptor, ContainersDescriptor {
	
	/**
	 * Static, so the parameters built by the first instance are reused by every later instance
	 * loaded by the same class loader.
	 */
	private static Parameters params	= null;
	private String cfExtPath 			= ComponentFrameworkHostingApplication.getExtFolder();
	
	@Override
	public String getComponentId() {
		
		return "scoring";
	}

	@Override
	public String getModuleId() {
		
		return "cf_scoring";
	}

	@Override
	public String getDescription() {
		
		return "Scoring component";
	}

	@Override
	public String getVendor() {
		
		return "Sample Vendor";
	}

	@Override
	public String getCopyright() {
		
		return "(c) Copyright Sample Vendor 2012";
	}

	@Override
	public Parameters getSupportedParameters() {
		
		if (null == params) {

			// A missing extension folder yields null without caching, so later calls try again.
			if(null == cfExtPath)
				return null;
			
			return params = BridgeHelpers.makeAFSupportedParameters(this, cfExtPath);
		}
			
		return params;
	}

	@Override
	public String getVersion() {
		
		return "0.0.1";
	}

	@Override
	public Iterable<ContainerInfo> getInputContainers() {
		List<ContainerInfo> list = new ArrayList<ContainerInfo>();
		list.add(new ContainerInfo(ScoringConstants.PMML_ID));
		return list;
	}

	@Override
	public Iterable<ContainerInfo> getOutputContainers() {
		return null;
	}
}
