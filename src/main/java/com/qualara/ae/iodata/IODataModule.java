/*
 * Plugs the iodata service into the module lifecycle: boot registers an IODataServiceImpl under
 * the IODataService key of the shared registrar, release removes that key, and a fixed descriptor
 * identifies the module.
 */
package com.qualara.ae.iodata;

import com.qualara.ae.iodata.impl.IODataServiceImpl;
import com.qualara.ae.module.ModuleDescriptor;
import com.qualara.ae.module.ReleasableModule;
import com.qualara.utilities.services.ServiceRegistrar;

public class IODataModule implements ReleasableModule {

	@Override
	public void boot() {
		// Keyed by the interface class, the same key release() removes.
		ServiceRegistrar.get().registerService(IODataService.class, new IODataServiceImpl());
	}

	@Override
	public ModuleDescriptor getModuleDescriptor() {
		// Each call returns a new anonymous descriptor of constant strings.
		return new ModuleDescriptor() {

			@Override
			public String getModuleName() {
				return "iodata";
			}

			@Override
			public String getVendor() {
				return "Example Corp";
			}

			@Override
			public String getVersion() {
				return "3.1.2.0";
			}

			@Override
			public String getBuild() {
				return "93";
			}

			@Override
			public String getCopyright() {
				return "(c) Copyright Example Corp. 2012";
			}
		};
	}

    @Override
	public void release() {
		// Removal goes by interface key alone.
		ServiceRegistrar.get().removeService(IODataService.class);
	}

}
