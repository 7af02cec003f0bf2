/*
 * Registers a new FileSystemDataConverterStore as the DataConverterStore service when the module
 * boots, and removes that service on release, so lookups of the store only succeed between those
 * two calls.
 */
package com.qualara.ae.dataconverterstore;

import com.qualara.ae.module.ModuleDescriptor;
import com.qualara.ae.module.ReleasableModule;
import com.qualara.ae.persistence.DataConverterStore;
import com.qualara.utilities.services.ServiceRegistrar;

public class FsDataConverterModule implements ReleasableModule {

   @Override
   public void boot() {
      // A fresh store instance is made on every boot, registered under the DataConverterStore
      // interface as its key.
      ServiceRegistrar.get().registerService(DataConverterStore.class, new FileSystemDataConverterStore());
   }

   @Override
   public void release() {
      // Removal passes only the interface key, not the instance booted above.
      ServiceRegistrar.get().removeService(DataConverterStore.class);
   }

   @Override
   public ModuleDescriptor getModuleDescriptor() {
      // Each call returns a new anonymous descriptor whose values are all fixed literals.
      return new ModuleDescriptor() {
         @Override
         public String getModuleName() {
            return "fsdataconverterstore"; //$NON-NLS-1$
         }

         @Override
         public String getVendor() {
            return "Example Vendor"; //$NON-NLS-1$
         }

         @Override
         public String getVersion() {
            return "3.1.2.0"; //$NON-NLS-1$
         }

         @Override
         public String getBuild() {
            return "93"; //$NON-NLS-1$
         }

         @Override
         public String getCopyright() {
            return "(c) Copyright Example Vendor 2012"; //$NON-NLS-1$
         }
      };
   }
}
