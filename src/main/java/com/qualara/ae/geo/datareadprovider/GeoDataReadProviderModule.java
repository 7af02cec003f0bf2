/*
 * Registers a module that serves geospatial data: it supplies fixed identifying metadata, reports
 * its data source type, and hands out a GeoDataReadProvider whenever one is requested.
 */
package com.qualara.ae.geo.datareadprovider;

import com.qualara.ae.geo.datareadprovider.reader.GeoDataReadProvider;
import com.qualara.ae.module.ModuleDescriptor;
import com.qualara.ae.module.ReleasableModule;
import com.qualara.ae.orchestrator.reader.DataReadProvider;

public class GeoDataReadProviderModule extends AbstractDataReadProviderModule implements ReleasableModule {
    public GeoDataReadProviderModule() {
        super();
    }

	public ModuleDescriptor getModuleDescriptor() {
		// A new anonymous descriptor is built on each call, and every getter returns a hard-coded
		// literal, so changing the version or build means editing these strings.
		return new ModuleDescriptor() {
			
			@Override
			public String getVersion() {
				return "3.1.2.0";
			}
			
			@Override
			public String getVendor() {
				return "Example Vendor";
			}
			
			@Override
			public String getModuleName() {
				return "geodatareadprovider";
			}
			
			@Override
			public String getCopyright() {
				return "(c) Copyright Example Vendor Corp. 2013";
			}

			@Override
			public String getBuild() {
				return "93";
			}
		};
	}

	@Override
    public String getDataSourceType() {
	    return "geospatial";
    }

    @Override
    public DataReadProvider getDataReadProvider() {
	    // Each call creates a fresh reader; none is cached or reused here.
	    return new GeoDataReadProvider();
    }

}
