/*
 * Adds a database-backed read provider to the DataReadProviderService under the key "sql", and
 * removes it again on release. boot registers through a service listener instead of fetching the
 * service at once.
 */
package com.qualara.ae.dbdatareadprovider;

import com.qualara.ae.module.ModuleDescriptor;
import com.qualara.ae.module.ReleasableModule;
import com.qualara.ae.orchestrator.reader.DataReadProviderService;
import com.qualara.ae.transform.sql.reader.DatabaseDataReadProvider;
import com.qualara.utilities.services.ServiceRegistrar;

public class DBReadProviderModule implements ReleasableModule{
   
	@Override
	public void boot() {
		// Registration happens inside the listener's available callback, not directly during boot.
		ServiceRegistrar.get().onService(DataReadProviderService.class, new ServiceRegistrar.ServiceListener(){
			public void available() {
				DataReadProviderService service = ServiceRegistrar.get().getService(DataReadProviderService.class);			
				service.registerProvider(new DatabaseDataReadProvider(), "sql");
			}
		});

		
	}
	
	@Override
	public ModuleDescriptor getModuleDescriptor() {
		// Each call builds a new descriptor that returns fixed strings.
		return new ModuleDescriptor() {
			
			@Override
			public String getModuleName() {
				return "dbreadprovider";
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
				return "(c) Copyright Example Vendor 2012";
			}
		};
	}
	
	@Override
	public void release() {
		// Because getServiceOrNull is used, release only unregisters when the service is present.
		// The "sql" key must match the one used in boot.
		DataReadProviderService service = ServiceRegistrar.get().getServiceOrNull(DataReadProviderService.class);
		if(service != null){
			service.removeProvider("sql");
		}
	}

}
