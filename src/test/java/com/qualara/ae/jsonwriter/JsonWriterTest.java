/*
 * Checks the writer registered under the format name json, obtained after the IO data and JSON
 * writer modules boot. It must produce one JSON array holding an object per record, keyed by the
 * data model's field names in field order. Each test row is built by the record helper from
 * DataVals given in field order, and the bytes are read back as UTF-8 for comparison.
 */
package com.qualara.ae.jsonwriter;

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
import com.qualara.datarecord.DateVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The JSON writer, booted as the engine boots it and taken from the IODataService.
 */
class JsonWriterTest {

    /**
     * Builds a Record over the given array: field i is values[i] and the field count is the array
     * length. The values must therefore line up with the fields of the data model passed to init.
     */
    private static Record record(final DataVal... values) {
        return new Record() {
            public DataVal getField(int i) {
                return values[i];
            }

            public int getNumFields() {
                return values.length;
            }
        };
    }

    @Test
    void writesOneObjectPerRecordWithNullsEscapesDatesAndLists() {
        IODataModule iodata = new IODataModule();
        JsonWriterModule module = new JsonWriterModule();
        iodata.boot();
        module.boot();
        try {
            Writer writer = ServiceRegistrar.get().getService(IODataService.class).createWriter("json");
            Fields.Builder f = new Fields.Builder();
            f.addField(new Field("name", Measure.NOMINAL, Storage.STRING, Role.INPUT));
            f.addField(new Field("n", Measure.CONTINUOUS, Storage.INT, Role.INPUT));
            f.addField(new Field("x", Measure.CONTINUOUS, Storage.REAL, Role.INPUT));
            f.addField(new Field("day", Measure.CONTINUOUS, Storage.DATE, Role.INPUT));
            f.addField(new Field("xs", Measure.CONTINUOUS, Storage.REAL, Role.INPUT));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // init binds the output stream and the data model with empty properties, and it comes
            // before any write.
            writer.init(out, new DataModel.Builder().setFields(f.build()).build(), new Properties());
            // First row: the quote, newline and backslash in the string come out as \", \n and \\.
            // The integer is written without a decimal point, the date becomes a quoted
            // year-month-day string, and the list of a real and a null becomes [1.0,null].
            writer.write(record(new StringVal("say \"hi\"\n\\"), new IntVal(-7), new RealVal(2.5), new DateVal(18292),
                    new ListVal(DataVal.DataType.REAL, Arrays.<DataVal>asList(new RealVal(1), RealVal.makeNull()))));
            // Second row: a null of each type, including a null list, becomes JSON null. NaN,
            // which has no JSON number form, is written as the string "NaN".
            writer.write(record(StringVal.makeNull(), IntVal.makeNull(), new RealVal(Double.NaN), DateVal.makeNull(),
                    ListVal.makeNull()));
            // close ends the array. Objects sit one per line, joined by a comma and newline, and
            // the brackets stand on lines of their own.
            writer.close();
            assertEquals("[\n"
                    + "{\"name\":\"say \\\"hi\\\"\\n\\\\\",\"n\":-7,\"x\":2.5,\"day\":\"2020-01-31\",\"xs\":[1.0,null]},\n"
                    + "{\"name\":null,\"n\":null,\"x\":\"NaN\",\"day\":null,\"xs\":null}\n"
                    + "]\n", new String(out.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            module.release();
            iodata.release();
        }
    }
}
