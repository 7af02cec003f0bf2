/*
 * Registers AsbfWriter with the module framework by giving the writer's name and class, the three
 * binary MIME types it accepts, and a descriptor holding fixed module metadata.
 */
package com.qualara.ae.asbfwriter;

import com.qualara.ae.iodata.writer.AbstractDataWriterRegistrationModule;
import com.qualara.ae.iodatadef.writer.Writer;
import com.qualara.ae.module.ModuleDescriptor;
import com.qualara.ae.module.ReleasableModule;
import com.qualara.utilities.mimetype.MimeType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AsbfWriterModule extends AbstractDataWriterRegistrationModule
        implements ReleasableModule {
    
    @Override
    public String getDataWriterName() {
        // Reuses the writer's own name constant, so the registered name and the writer's name
        // cannot drift apart.
        return AsbfWriter.NAME;
    }
    
    @Override
    public Collection<String> getSupportedMimeTypes() {
        // A new list is built on every call, so a caller that changes the returned collection does
        // not alter what later calls return.
        List<String> mimeTypes = new ArrayList<String>();
        mimeTypes.add(MimeType.APPLICATION_VND_SPSS_DATA_BIN.getMimeType());
        mimeTypes.add(MimeType.APPLICATION_VND_SPSS_HDS_BIN.getMimeType());
        mimeTypes.add(MimeType.APPLICATION_VND_SPSS_VDS_BIN.getMimeType());
        return mimeTypes;
    }
    
    @Override
    public Class<? extends Writer> getDataWriterClass() {
        return AsbfWriter.class;
    }
    
    @Override
    public ModuleDescriptor getModuleDescriptor() {
        // Each call creates a new anonymous descriptor, but every getter returns a constant
        // string, so all descriptors report the same values.
        return new ModuleDescriptor() {
            @Override
            public String getModuleName() {
                return "asbfwriter";
            }
            
            @Override
            public String getVendor() {
                return "Acme Analytics";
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
                return "(c) Copyright Acme Analytics 2012";
            }
        };
    }
}
