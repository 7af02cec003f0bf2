/*
 * Registers FixedParser as the parser class under the name "fixed_parser" with the data parser
 * registration base class. It also supplies a module descriptor built from fixed strings.
 */
package com.qualara.ae.fixedparser;

import com.qualara.ae.iodata.parser.AbstractDataParserRegistrationModule;
import com.qualara.ae.iodatadef.parser.Parser;
import com.qualara.ae.module.ModuleDescriptor;
import com.qualara.ae.module.ReleasableModule;

public class FixedParserModule extends AbstractDataParserRegistrationModule implements ReleasableModule {

	@Override
	public String getParserName() {
		return "fixed_parser"; //$NON-NLS-1$
	}

	@Override
	public Class<? extends Parser> getParserClass() {
		// The class object is returned, not an instance, so creating parsers is left to the
		// registration base class.
		return FixedParser.class;
	}

    @Override
    public ModuleDescriptor getModuleDescriptor()
    {
        // Each call builds a new anonymous descriptor, but every getter returns a constant, so
        // separate descriptors report identical values.
        return new ModuleDescriptor()
        {
            @Override
            public String getModuleName()
            {
                return "fixedparser"; //$NON-NLS-1$
            }
            
            @Override
            public String getVendor()
            {
                return "ExampleCorp"; //$NON-NLS-1$
            }
            
            // A static field inside an anonymous class compiles here because it is a compile-time
            // string constant.
            private static final String VERSION = "3.1.2.0";
            @Override
            public String getVersion()
            {
                return VERSION;
            }
            
            private static final String BUILD = "93";
            @Override
            public String getBuild()
            {
                return BUILD;
            }
            
            @Override
            public String getCopyright()
            {
                return "(c) Copyright ExampleCorp 2012"; //$NON-NLS-1$
            }
        };
    }
}
