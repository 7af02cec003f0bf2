/*
 * Hooks a security provider manager into the module system: booting creates one manager and
 * registers it under its own class, release removes that registration, and the module acts as its
 * own descriptor with fixed identity strings.
 */
package com.qualara.ae.security.provider.manager;

import com.qualara.ae.module.ModuleDescriptor;
import com.qualara.ae.module.ReleasableModule;
import com.qualara.utilities.services.ServiceRegistrar;

public class SecurityProviderManagerModule implements ReleasableModule, ModuleDescriptor
{

	public void boot()
	{
		// Register SecurityProviderManager
		SecurityProviderManager securityMgr = new SecurityProviderManager();
		// The class object is the lookup key; release removes by this same key.
		ServiceRegistrar.get().registerService(SecurityProviderManager.class, securityMgr);
	}

	public ModuleDescriptor getModuleDescriptor()
	{
		// This same object implements both interfaces, so it describes itself.
		return this;
	}

	public String getModuleName()
	{
		return "securityprovidermanager";
	}

	public String getVendor()
	{
		return "Examplesoft";
	}

	public String getVersion()
	{
		return "3.1.2.0";
	}

	public String getBuild()
	{
		return "93";
	}

	public String getCopyright()
	{
		return "(c) Copyright Examplesoft Corp. 2012";
	}

	/**
	 * Removes by class key rather than by instance, matching the key registered in boot.
	 */
	@Override
	public void release()
	{
		// Remove SecurityProviderManager
		ServiceRegistrar.get().removeService(SecurityProviderManager.class);
	}
}
