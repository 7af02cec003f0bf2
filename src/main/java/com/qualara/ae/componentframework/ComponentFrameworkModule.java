/*
 * Implements the module contract with a boot step that does nothing and a descriptor made of fixed
 * strings.
 */
package com.qualara.ae.componentframework;

import com.qualara.ae.module.Module;
import com.qualara.ae.module.ModuleDescriptor;

public class ComponentFrameworkModule implements Module {
	
	/**
	 * Empty, so booting has no effect and needs no particular call order.
	 */
	public void boot() {
		
	}
	
	public ModuleDescriptor getModuleDescriptor() {
	
		// Builds a new anonymous descriptor on every call; each getter returns a constant.
		return new ModuleDescriptor() {
			public String getModuleName() {
				return "componentframework";
			}
			
			public String getVendor() {
				return "Acme Software";
			}
			
			public String getVersion() {
				return "3.1.2.0";
			}
			
			public String getBuild() {
				return "93";
			}
			
			public String getCopyright() {
				return "(c) Copyright Acme Software 2011, 2012";
			}
		};
		
	
	}

}
