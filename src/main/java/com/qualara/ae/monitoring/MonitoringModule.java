/*
 * Ties the shared Monitoring instance to the notification system through the module lifecycle. On
 * boot it waits for a NotificationRegistrar service, then starts monitoring and registers it as a
 * consumer. On release it stops and unregisters monitoring, but only if the registrar is still
 * present.
 */
package com.qualara.ae.monitoring;

import com.qualara.ae.module.ModuleDescriptor;
import com.qualara.ae.module.ReleasableModule;
import com.qualara.ae.notification.NotificationRegistrar;
import com.qualara.utilities.services.ServiceRegistrar;

public class MonitoringModule implements ReleasableModule {

	public void boot() {
		// Monitoring is started and registered inside the listener, not directly in boot, so both
		// steps are tied to the registrar being available.
		ServiceRegistrar.get().onService(NotificationRegistrar.class, new ServiceRegistrar.ServiceListener() {
			@Override
			public void available() {
				Monitoring monitoring = Monitoring.get();
				monitoring.start();
				NotificationRegistrar registrar = ServiceRegistrar.get().getService(NotificationRegistrar.class);
				registrar.registerConsumer(monitoring);
			}
		});
	}

	public ModuleDescriptor getModuleDescriptor() {
		// Each call builds a new descriptor that returns only fixed literal strings.
		return new ModuleDescriptor() {
			@Override
			public String getModuleName() {
				return "monitoring";
			}

			@Override
			public String getVendor() {
				return "Acme Vendor";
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
				return "(c) Copyright Acme Vendor 2011, 2012";
			}
		};
	}

	public void release() {
		// If no registrar exists, nothing is stopped or unregistered.
		NotificationRegistrar registrar = ServiceRegistrar.get().getServiceOrNull(NotificationRegistrar.class);
		if (registrar != null) {
			final Monitoring monitoring = Monitoring.get();
			monitoring.stop();
			registrar.unregisterConsumer(monitoring);
		}
	}
}
