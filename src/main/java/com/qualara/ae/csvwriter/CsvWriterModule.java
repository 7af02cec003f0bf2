package com.qualara.ae.csvwriter;

import com.qualara.ae.iodata.writer.AbstractDataWriterRegistrationModule;
import com.qualara.ae.iodatadef.writer.Writer;
import com.qualara.ae.module.ModuleDescriptor;
import com.qualara.ae.module.ReleasableModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Registers CsvWriter as a data writer; the name, class and supported types all come from or point
 * at CsvWriter.
 */
public class CsvWriterModule extends AbstractDataWriterRegistrationModule implements ReleasableModule {

	@Override
	public String getDataWriterName() {
		// Reusing CsvWriter.NAME keeps the registered name the same as the writer's own.
		return CsvWriter.NAME;
	}

	/**
	 * A fresh list is built on every call, so a caller that modifies it cannot affect later calls.
	 */
	@Override
	public Collection<String> getSupportedMimeTypes() {
		// returning the list of MIME types handled by the csv writer
		final List<String> mimeTypes = new ArrayList<String>();
		// adding the plain extension, to be used in lieu of a MIME type
		mimeTypes.add("csv");
		// adding the MIME type associated with CSV text files
		mimeTypes.add("text/csv");
		return mimeTypes;
	}

	@Override
	public Class<? extends Writer> getDataWriterClass() {
		// returning the main class implementing the Writer interface
		return CsvWriter.class;
	}

	@Override
	public ModuleDescriptor getModuleDescriptor() {
	    // Every getter returns a constant, so each descriptor built here reports the same values.
	    return new ModuleDescriptor() {
	        
                @Override
                public String getCopyright() {
                    return "(c) Copyright Example Vendor 2012";
                }

                @Override
                public String getBuild() {
                    return "93";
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
                public String getModuleName() {
                    return "csvwriter";
                }
	    };
	}

}
