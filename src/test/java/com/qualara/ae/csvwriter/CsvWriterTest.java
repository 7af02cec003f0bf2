/*
 * Boots the data I/O module and the CSV writer module and takes a "csv" writer from IODataService.
 * It writes one record whose only field holds raw bytes and checks that the bytes come out as
 * Base64 text under a header row. Both modules are released in a finally block, in the reverse of
 * their boot order.
 */
package com.qualara.ae.csvwriter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualara.ae.iodata.IODataModule;
import com.qualara.ae.iodata.IODataService;
import com.qualara.ae.iodatadef.writer.Writer;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The CSV writer, booted as the engine boots it and taken from the IODataService.
 */
class CsvWriterTest {

    @Test
    void writesABinaryValueInBase64() {
        IODataModule iodata = new IODataModule();
        CsvWriterModule module = new CsvWriterModule();
        iodata.boot();
        module.boot();
        try {
            Writer writer = ServiceRegistrar.get().getService(IODataService.class).createWriter("csv");
            Fields.Builder f = new Fields.Builder();
            // The field's storage is UNKNOWN, and its value is an opaque byte buffer rather than a
            // typed value.
            f.addField(new Field("result", Measure.NOMINAL, Storage.UNKNOWN, Role.INPUT));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writer.init(out, new DataModel.Builder().setFields(f.build()).build(), new Properties());
            // The bytes include a zero byte and a negative byte, which text could not carry as
            // they are.
            final DataVal value = new OpaqueVal(ByteBuffer.wrap(new byte[] {0, 1, -2, 'a'}));
            writer.write(new Record() {
                public DataVal getField(int i) {
                    return value;
                }

                public int getNumFields() {
                    return 1;
                }
            });
            writer.close();
            // Carriage returns are stripped, so the check holds whether rows end in \r\n or in \n.
            assertEquals("result\nAAH+YQ==\n", new String(out.toByteArray(), StandardCharsets.UTF_8).replace("\r", ""));
        } finally {
            module.release();
            iodata.release();
        }
    }
}
