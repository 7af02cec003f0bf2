/*
 * Plugs the JSON writer into the data-writer registration base class by overriding its hooks. The
 * writer name and class both come from JsonWriter, the MIME type list is empty, and the module
 * metadata comes from an anonymous descriptor.
 */
package com.qualara.ae.jsonwriter;

import com.qualara.ae.iodata.writer.AbstractDataWriterRegistrationModule;
import com.qualara.ae.iodatadef.writer.Writer;
import com.qualara.ae.module.ModuleDescriptor;
import com.qualara.ae.module.ReleasableModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JsonWriterModule extends AbstractDataWriterRegistrationModule
        implements ReleasableModule {
    @Override
    public String getDataWriterName() {
        return JsonWriter.NAME;
    }

    @Override
    public Collection<String> getSupportedMimeTypes() {
        // A fresh list is built on each call, so every caller gets its own empty list and no MIME
        // types are declared.
        List<String> mimeTypes = new ArrayList<String>();
        return mimeTypes;
    }

    @Override
    public Class<? extends Writer> getDataWriterClass() {
        // This getter and getDataWriterName both point at JsonWriter, so replacing the writer
        // means changing both.
        return JsonWriter.class;
    }

    @Override
    public ModuleDescriptor getModuleDescriptor() {
        // Each call creates a new anonymous descriptor whose getters return fixed strings.
        return new ModuleDescriptor() {
            @Override
            public String getModuleName() {
                return "jsonwriter";
            }

            @Override
            public String getVendor() {
                return "Acme";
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
                return "(c) Copyright Acme Ltd. 2012";
            }
        };
    }

}
