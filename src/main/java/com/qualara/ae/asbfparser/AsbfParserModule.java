/*
 * Names a parser "asbf", lists the MIME types it accepts and points to AsbfParser as its
 * implementation, the three values the AbstractDataParserRegistrationModule base asks subclasses
 * for; a module descriptor adds fixed metadata strings.
 */
package com.qualara.ae.asbfparser;

import com.qualara.ae.iodata.parser.AbstractDataParserRegistrationModule;
import com.qualara.ae.iodatadef.parser.Parser;
import com.qualara.ae.module.ModuleDescriptor;
import com.qualara.ae.module.ReleasableModule;
import com.qualara.utilities.mimetype.MimeType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AsbfParserModule extends AbstractDataParserRegistrationModule
    implements ReleasableModule
{

    @Override
    public String getParserName()
    {
        return "asbf";
    }

    @Override
    public Collection<String> getSupportedMimeTypes()
    {
        // A fresh list is built on every call, so a caller can change the returned collection
        // without affecting later calls; all three binary data types map to the same parser.
        List<String> mimeTypes = new ArrayList<String>();
        mimeTypes.add(MimeType.APPLICATION_VND_SPSS_DATA_BIN.getMimeType());
        mimeTypes.add(MimeType.APPLICATION_VND_SPSS_HDS_BIN.getMimeType());
        mimeTypes.add(MimeType.APPLICATION_VND_SPSS_VDS_BIN.getMimeType());
        return mimeTypes;
    }

    @Override
    public Class<? extends Parser> getParserClass()
    {
        // Returns the class, not an instance, leaving creation of AsbfParser to whoever calls
        // this.
        return AsbfParser.class;
    }

    public ModuleDescriptor getModuleDescriptor()
    {
        // A new anonymous descriptor is created per call, but each getter returns a constant, so
        // every instance reports identical values.
        return new ModuleDescriptor()
        {
            public String getCopyright()
            {
                return "(c) Copyright Example Corp. 2012";
            }

            public String getVersion()
            {
                return "3.1.2.0";
            }

            public String getBuild()
            {
                return "93";
            }

            public String getVendor()
            {
                return "Example Corp";
            }

            public String getModuleName()
            {
                return "asbfparser";
            }
        };
    }
}
