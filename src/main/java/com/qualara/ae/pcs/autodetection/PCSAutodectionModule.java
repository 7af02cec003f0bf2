/*
 * Ties the PCS auto-detection service to the module lifecycle: boot registers one implementation
 * under its interface in the shared registrar, release undoes that, and the descriptor reports
 * fixed identity strings.
 */
package com.qualara.ae.pcs.autodetection;

import com.qualara.ae.module.ModuleDescriptor;
import com.qualara.ae.module.ReleasableModule;
import com.qualara.ae.pcs.autodetection.service.PCSAutoDectionService;
import com.qualara.ae.pcs.autodetection.service.impl.PCSAutoDectionServiceImpl;
import com.qualara.utilities.services.ServiceRegistrar;

public class PCSAutodectionModule implements ReleasableModule {

	@Override
	public void boot() {
		ServiceRegistrar.get().registerService(PCSAutoDectionService.class,
				new PCSAutoDectionServiceImpl());
	}

	@Override
	public ModuleDescriptor getModuleDescriptor() {
		// Builds a new anonymous descriptor on each call, and every getter returns a constant.
		return new ModuleDescriptor() {

			@Override
			public String getModuleName() {
				return "pcsautodection";
			}
			
			@Override
			public String getVendor() {
				return "Examplesoft";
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
				return "(c) Copyright Examplesoft Inc. 2014";
			}

		};

	}

	@Override
	public void release() {
		// Removal is keyed by the interface, not the instance, so it clears whatever is registered
		// under it.
		ServiceRegistrar.get().removeService(PCSAutoDectionService.class);
	}
	
}
