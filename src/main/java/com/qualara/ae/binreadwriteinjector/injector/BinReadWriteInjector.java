package com.qualara.ae.binreadwriteinjector.injector;

import com.qualara.ae.iodata.IODataService;
import com.qualara.ae.iodatadef.parser.Parser;
import com.qualara.ae.iodatadef.writer.Writer;
import com.qualara.ae.orchestrator.engine.ReadWriteInjector;
import com.qualara.utilities.mimetype.MimeType;
import com.qualara.utilities.services.ServiceRegistrar;

/**
 * Makes the engine keep its intermediate data in the binary record format
 * ("application/vnd.spss.data+bin", the format of the asbf parser and writer). Parsers and writers
 * are the ones registered for that MIME type with the IODataService at the time they are built.
 */
public class BinReadWriteInjector implements ReadWriteInjector {

    private static final ReadWriteBuilder BUILDER = new ReadWriteBuilder() {

        @Override
        public String getMimeType() {
            return MimeType.APPLICATION_VND_SPSS_DATA_BIN.getMimeType();
        }

        /**
         * @throws IllegalArgumentException when no parser is registered for the binary format
         */
        @Override
        public Parser createParser() {
            return ServiceRegistrar.get().getService(IODataService.class).createParser(getMimeType());
        }

        /**
         * @throws IllegalArgumentException when no writer is registered for the binary format
         */
        @Override
        public Writer createWriter() {
            return ServiceRegistrar.get().getService(IODataService.class).createWriter(getMimeType());
        }
    };

    @Override
    public ReadWriteBuilder getBuilder() {
        return BUILDER;
    }
}
