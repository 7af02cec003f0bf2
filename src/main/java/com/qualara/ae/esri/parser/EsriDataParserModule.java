/*
 * Registers the Esri data parser as a releasable module by supplying a constant module descriptor,
 * the parser's registration name and the EsriDataParser class to the registration base class.
 */
package com.qualara.ae.esri.parser;

import com.qualara.ae.iodata.parser.AbstractDataParserRegistrationModule;
import com.qualara.ae.iodatadef.parser.Parser;
import com.qualara.ae.module.ModuleDescriptor;
import com.qualara.ae.module.ReleasableModule;

/**
 * Esri Data parser module
 */
public class EsriDataParserModule extends AbstractDataParserRegistrationModule implements ReleasableModule {

	
	@Override
	public ModuleDescriptor getModuleDescriptor() {
		// Returns a new anonymous descriptor on every call, but all of its values are constant
		// literals.
		return new ModuleDescriptor() {
			
			@Override
			public String getModuleName() {
				return "esridataparser";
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
				return "(c) Copyright Example Vendor 2013";
			}
		};
	}

	@Override
	public String getParserName() {
		// Parser registration name, which differs from the module name "esridataparser".
		return "esridata_parser";
	}

	@Override
	public Class<? extends Parser> getParserClass() {
		return EsriDataParser.class;
	}
	
	/**
	 * {@inheritDoc}
	 * <p/>
	 * Delegates to the super class implementation.
	 * 
	 * @see com.qualara.ae.module.Module#boot()
	 */
	@Override
	public void boot() {
		// Booting adds nothing here; all startup work comes from the base class.
		super.boot();
	}
}
