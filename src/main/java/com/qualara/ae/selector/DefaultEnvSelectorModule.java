/*
 * Registers one DefaultSelector as the ExecutionShellSelector service when booted and removes that
 * service on release, while the descriptor reports fixed identity strings.
 */
package com.qualara.ae.selector;

import com.qualara.ae.module.ModuleDescriptor;
import com.qualara.ae.module.ReleasableModule;
import com.qualara.ae.orchestrator.engine.ExecutionShellSelector;
import com.qualara.ae.selector.impl.DefaultSelector;
import com.qualara.utilities.services.ServiceRegistrar;

public class DefaultEnvSelectorModule implements ReleasableModule {
	/**
	 * Created with the module, so repeated boot calls register this same instance.
	 */
	private ExecutionShellSelector selector = new DefaultSelector();

	public void boot() {
		ServiceRegistrar.get().registerService(ExecutionShellSelector.class,
				selector);
	}

	public ModuleDescriptor getModuleDescriptor() {
		// A fresh anonymous descriptor is built on each call and returns constants.
		return new ModuleDescriptor() {

			public String getModuleName() {
				return "defaultenvselector";
			}

			public String getVendor() {
				return "Example Vendor";
			}

			public String getVersion() {
				return "3.1.2.0";
			}

			public String getBuild() {
				return "93";
			}

			public String getCopyright() {
				return "(c) Copyright Example Vendor 2011, 2012";
			}
		};
	}

	public void release() {
		// Removal uses the same interface key that boot registered under.
		ServiceRegistrar.get().removeService(ExecutionShellSelector.class);
	}
}
