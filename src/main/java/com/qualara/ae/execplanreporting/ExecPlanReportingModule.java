package com.qualara.ae.execplanreporting;

import com.qualara.ae.execplanreporting.impl.ExecPlanReport;
import com.qualara.ae.module.ModuleDescriptor;
import com.qualara.ae.module.ReleasableModule;
import com.qualara.ae.notification.NotificationRegistrar;
import com.qualara.utilities.services.ServiceRegistrar;

/**
 * This module registers the execution plan report as a consumer
 * of notifications once the notification service is available
 */
public class ExecPlanReportingModule implements ReleasableModule {

	/**
	 * The report registered as a notification consumer
	 */
	private ExecPlanReport myReport = new ExecPlanReport();

	/**
	 * Set once released: the registrar keeps the listener, which then registers nothing
	 */
	private volatile boolean released;
	
	/**
	 * Ask the module to initialize itself and its dependencies
	 */
	@Override
	public void boot() {
		// Registration waits for the notification service, so boot() does not require that service
		// to be started first.
		ServiceRegistrar.get().onService(
				NotificationRegistrar.class, new ServiceRegistrar.ServiceListener() { 
					@Override
					public void available() {
						if (released)
							return;
						// The registrar is looked up inside the callback, once the service is
						// available.
						NotificationRegistrar registrar = 
							ServiceRegistrar.get().getService(NotificationRegistrar.class);
						
						// release() unregisters this same report instance, so myReport must not be
						// replaced after boot.
						registrar.registerConsumer(myReport);
					}
				});
	}
	
	/**
	 * Describe the module
	 * 
	 * @return A descriptor describing the module
	 */
	@Override
	public ModuleDescriptor getModuleDescriptor() {
		return new ModuleDescriptor() {

			@Override
			public String getModuleName() {
				return "execplanreporting";
			}

			@Override
			public String getVendor() {
				return "Example Vendor";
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
				return "(c) Copyright Example Vendor Corp. 2011, 2012";
			}
			
		};
	}

	/**
	 * This module has been asked to shutdown
	 */
	@Override
	public void release() {
		released = true;
		NotificationRegistrar registrar = 
				ServiceRegistrar.get().getServiceOrNull(NotificationRegistrar.class);
		// The notification service may be absent at shutdown, so unregistering is skipped when no
		// registrar is returned.
		if (registrar != null) 
			registrar.unregisterConsumer(myReport);
	}
}
