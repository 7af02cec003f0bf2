/*
 * Boots the data I/O, binary parser, binary writer and injector modules, then checks two things.
 * The read-write injector must appear only once an AnalyticEngine service is registered, and its
 * builder's writer and parser must round-trip two records. The modules boot in a fixed order and
 * are released in reverse order in a finally block, with the engine removed in between, so the
 * shared ServiceRegistrar is restored even when an assertion fails. The closing check shows the
 * injector is gone after release.
 */
package com.qualara.ae.binreadwriteinjector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.qualara.ae.asbfparser.AsbfParserModule;
import com.qualara.ae.asbfwriter.AsbfWriterModule;
import com.qualara.ae.iodata.IODataModule;
import com.qualara.ae.iodatadef.parser.Parser;
import com.qualara.ae.iodatadef.writer.Writer;
import com.qualara.ae.orchestrator.engine.AnalyticEngine;
import com.qualara.ae.orchestrator.engine.ReadWriteInjector;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The injector registered once the engine is up, its builder writing and reading intermediate
 * data in the binary record format.
 */
class BinReadWriteInjectorModuleTest {

    @Test
    void injectorComesWithTheEngineAndRoundTripsRecordsInTheBinaryFormat() {
        IODataModule iodata = new IODataModule();
        AsbfParserModule parserModule = new AsbfParserModule();
        AsbfWriterModule writerModule = new AsbfWriterModule();
        BinReadWriteInjectorModule module = new BinReadWriteInjectorModule();
        iodata.boot();
        parserModule.boot();
        writerModule.boot();
        // The injector module boots last, after the modules that its builder's parser and writer
        // come from.
        module.boot();
        try {
            assertNull(ServiceRegistrar.get().getServiceOrNull(ReadWriteInjector.class), "no injector before the engine is up");
            // An empty anonymous engine is enough, because only its registration matters here.
            ServiceRegistrar.get().registerService(AnalyticEngine.class, new AnalyticEngine() {
            });
            ReadWriteInjector.ReadWriteBuilder builder = ServiceRegistrar.get().getService(ReadWriteInjector.class).getBuilder();
            assertEquals("application/vnd.spss.data+bin", builder.getMimeType());

            DataModel model = new DataModel(new Fields.Builder()
                    .addField(new Field("id", Measure.CONTINUOUS, Storage.INT, Role.INPUT))
                    .addField(new Field("name", Measure.NOMINAL, Storage.STRING, Role.INPUT)).build());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Writer writer = builder.createWriter();
            // The model gives the writer two fields, an INT id and a STRING name, which the
            // records must match by position.
            writer.init(bytes, model, new Properties());
            writer.write(record(new IntVal(1), new StringVal("ann")));
            // A null string value must survive the round trip as null, not as empty text.
            writer.write(record(new IntVal(2), StringVal.makeNull()));
            // Closing the writer before its bytes go to the parser ensures all output is written.
            writer.close();

            Parser parser = builder.createParser();
            parser.init(new ByteArrayInputStream(bytes.toByteArray()), new Properties());
            Record first = parser.next();
            // An IntVal is read back as a Long.
            assertEquals(1L, first.getField(0).getUnderlyingValue());
            assertEquals("ann", first.getField(1).getUnderlyingValue());
            Record second = parser.next();
            assertEquals(2L, second.getField(0).getUnderlyingValue());
            assertEquals(true, second.getField(1).isNull());
            assertFalse(parser.hasNext());
            parser.close();
        } finally {
            // The injector module is released before the engine is removed and before the modules
            // it depends on.
            module.release();
            ServiceRegistrar.get().removeService(AnalyticEngine.class);
            writerModule.release();
            parserModule.release();
            iodata.release();
        }
        // This check sits outside the try, so it runs only when the body passed.
        assertNull(ServiceRegistrar.get().getServiceOrNull(ReadWriteInjector.class));
    }

    private static Record record(final DataVal... values) {
        // A minimal Record over the given values; an index outside the array fails with the
        // array's own exception.
        return new Record() {
            @Override
            public DataVal getField(int index) {
                return values[index];
            }

            @Override
            public int getNumFields() {
                return values.length;
            }
        };
    }
}
