/*
 * Runs a task scheduler as a module: boot creates one and registers it as the
 * TaskSchedulerProvider service, and release stops that instance and removes the registration.
 */
package com.qualara.ae.scheduler;

import com.qualara.ae.module.ModuleDescriptor;
import com.qualara.ae.module.ReleasableModule;
import com.qualara.ae.scheduler.impl.TaskSchedulerImpl;
import com.qualara.utilities.services.ServiceRegistrar;

public class SchedulerModule implements ReleasableModule
{
	/**
	 * Stays null until boot runs, so release can still be called without a prior boot.
	 */
	TaskSchedulerImpl scheduler = null;

	@Override
	public void boot()
	{
		// The assignment keeps the same instance that was registered, so release can stop it.
		ServiceRegistrar.get().registerService(TaskSchedulerProvider.class, scheduler = new TaskSchedulerImpl());
	}

	@Override
	public ModuleDescriptor getModuleDescriptor()
	{
		// Returns a new anonymous descriptor with fixed values on each call.
		return new ModuleDescriptor()
		{
			@Override
			public String getModuleName()
			{
				return "scheduler";
			}
			@Override
			public String getVendor()
			{
				return "Example Vendor";
			}
			@Override
			public String getVersion()
			{
				return "3.1.2.0";
			}
			@Override
			public String getBuild()
			{
				return "93";
			}
			@Override
			public String getCopyright()
			{
				return "(c) Copyright Example Vendor 2011, 2012";
			}
		};
	}

	public void release()
	{
		if (scheduler != null)
			scheduler.stop();
		
		// The service is removed even when no scheduler was created.
		ServiceRegistrar.get().removeService(TaskSchedulerProvider.class);
	}
}
