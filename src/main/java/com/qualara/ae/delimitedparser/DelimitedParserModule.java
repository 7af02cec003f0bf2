package com.qualara.ae.delimitedparser;

import com.qualara.ae.iodata.parser.AbstractDataParserRegistrationModule;
import com.qualara.ae.iodatadef.parser.Parser;
import com.qualara.ae.module.ModuleDescriptor;
import com.qualara.ae.module.ReleasableModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DelimitedParserModule extends AbstractDataParserRegistrationModule implements ReleasableModule {

	@Override
	/**
	 *  We register the parser name "delimited_parser".
	*/
	public String getParserName() {
		return "delimited_parser";
	}


	@Override
	/**
	 *  We should return a list of Mime-Type for which this parser can be used.
	 */
	public Collection<String> getSupportedMimeTypes() {
		// A new list is built on every call, so a caller changing the returned collection cannot
		// affect what later callers receive.
		List<String> mimeTypes = new ArrayList<String>();
		// The bare extension and the full MIME type are both listed, so a lookup by either string
		// finds this parser.
		mimeTypes.add("csv");
		mimeTypes.add("text/csv");
		return mimeTypes;
	}

	
	@Override
	/**
	 *  We should return the parser class, no instance.
	 */
	public Class<? extends Parser> getParserClass() {
		return DelimitedParser.class;
	}


	@Override
	public ModuleDescriptor getModuleDescriptor()
	{
		return new ModuleDescriptor() {
			
			@Override
			public String getModuleName() {
				// The module name has no underscore and differs from the registered parser name.
				return "delimitedparser";
			}

			@Override
			public String getCopyright() {
				return "(c) Copyright IBM Corp. 2012";
			}

			@Override
			public String getVendor() {
				return "IBM";
			}

			@Override
			public String getVersion() {
				return "3.1.2.0";
			}

			@Override
			public String getBuild() {
				return "93";
			}			
		};
	}

}
