/*
 * Round-trips records through the asbf writer and parser, both taken from the IODataService that
 * the registrar holds after the three modules boot. write renders rows() with model() into bytes;
 * read drains a parser into lists and closes it; expected turns the same rows into lists for
 * comparison. The tests check three things: a whole-file parse, three byte-range splits whose
 * results must join into every record once, and the messages for input cut inside a record or
 * inside the header.
 */
package com.qualara.ae.asbfparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ae.asbfwriter.AsbfWriterModule;
import com.qualara.ae.iodata.IODataModule;
import com.qualara.ae.iodata.IODataService;
import com.qualara.ae.iodatadef.parser.Parser;
import com.qualara.ae.iodatadef.writer.Writer;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datamodel.Structure;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.DateVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.datarecord.TimestampVal;
import com.qualara.utilities.mimetype.MimeType;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The asbf writer and parser, booted as the engine boots them and taken from the IODataService.
 */
class AsbfRoundTripTest {

    private final IODataModule iodata = new IODataModule();
    private final AsbfParserModule parserModule = new AsbfParserModule();
    private final AsbfWriterModule writerModule = new AsbfWriterModule();
    /**
     * Set in boot before each test, after the modules have registered their services.
     */
    private IODataService io;

    @BeforeEach
    void boot() {
        // The IO data module boots first and the parser and writer after it; release undoes them
        // in reverse.
        iodata.boot();
        parserModule.boot();
        writerModule.boot();
        io = ServiceRegistrar.get().getService(IODataService.class);
    }

    @AfterEach
    void release() {
        writerModule.release();
        parserModule.release();
        iodata.release();
    }

    /**
     * é takes two bytes in UTF-8 and x one, so the string is 70000 × 3 = 210000 bytes.
     */
    private static final String LONG = String.join("", Collections.nCopies(70000, "\u00e9x")); // > 65535 bytes

    /**
     * Five fields: int, string, date, timestamp, and a list of reals, the last built without
     * measure or role.
     */
    private static DataModel model() {
        Fields.Builder f = new Fields.Builder();
        f.addField(new Field("id", Measure.CONTINUOUS, Storage.INT, Role.INPUT));
        f.addField(new Field("name", Measure.NOMINAL, Storage.STRING, Role.INPUT));
        f.addField(new Field("day", Measure.CONTINUOUS, Storage.DATE, Role.INPUT));
        f.addField(new Field("at", Measure.CONTINUOUS, Storage.TIMESTAMP, Role.INPUT));
        f.addField(new Field.Builder().setName("xy").setStorage(Storage.REAL).setStructure(Structure.LIST).build());
        return new DataModel.Builder().setFields(f.build()).build();
    }

    private static List<DataVal[]> rows() {
        List<DataVal[]> rows = new ArrayList<DataVal[]>();
        rows.add(new DataVal[] { new IntVal(1), new StringVal("a"), new DateVal(18262), new TimestampVal(1.5e9),
                new ListVal(DataVal.DataType.REAL, Arrays.<DataVal>asList(new RealVal(1.5), new RealVal(-2))) });
        // The second row holds the null of every type except name, which is an empty string; the
        // third row has a null string, so the two must read back as different values.
        rows.add(new DataVal[] { IntVal.makeNull(), new StringVal(""), DateVal.makeNull(), TimestampVal.makeNull(),
                ListVal.makeNull() });
        rows.add(new DataVal[] { new IntVal(-3), StringVal.makeNull(), new DateVal(-1), new TimestampVal(0),
                new ListVal(DataVal.DataType.REAL, Collections.<DataVal>emptyList()) });
        // The fourth row holds the largest long, the long string and a list whose single element
        // is null.
        rows.add(new DataVal[] { new IntVal(Long.MAX_VALUE), new StringVal(LONG), new DateVal(0), new TimestampVal(1),
                new ListVal(DataVal.DataType.REAL, Arrays.<DataVal>asList(RealVal.makeNull())) });
        return rows;
    }

    private byte[] write(List<DataVal[]> rows) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Writer writer = io.createWriter("asbf");
        writer.init(out, model(), new Properties());
        for (final DataVal[] row : rows) {
            // The anonymous Record only exposes the array, so the writer sees the values exactly
            // as given.
            writer.write(new Record() {
                public DataVal getField(int i) {
                    return row[i];
                }

                public int getNumFields() {
                    return row.length;
                }
            });
        }
        // Closing the writer before toByteArray lets any buffered output reach the stream.
        writer.close();
        return out.toByteArray();
    }

    private static List<List<DataVal>> read(Parser parser) {
        List<List<DataVal>> result = new ArrayList<List<DataVal>>();
        while (parser.hasNext()) {
            Record r = parser.next();
            List<DataVal> values = new ArrayList<DataVal>();
            for (int i = 0; i < r.getNumFields(); i++) {
                values.add(r.getField(i));
            }
            result.add(values);
        }
        parser.close();
        return result;
    }

    private static List<List<DataVal>> expected(List<DataVal[]> rows) {
        List<List<DataVal>> result = new ArrayList<List<DataVal>>();
        for (DataVal[] row : rows) {
            // Comparison relies on DataVal equality inside the lists, so each read value must
            // equal the value written, nulls included.
            result.add(Arrays.asList(row));
        }
        return result;
    }

    @Test
    void parserReadsWhatTheWriterWrote() {
        byte[] bytes = write(rows());
        // No properties name a model here, so the parser must take the fields from the file
        // itself.
        Parser parser = io.createParser(MimeType.APPLICATION_VND_SPSS_DATA_BIN.getMimeType());
        parser.init(new ByteArrayInputStream(bytes), new Properties());
        Fields fields = parser.getDataModel().getFields();
        assertEquals(5, fields.getNumberOfFields());
        assertEquals("name", fields.getField(1).getName());
        assertEquals(Storage.DATE, fields.getField(2).getStorage());
        assertEquals(Structure.LIST, fields.getField(4).getStructure());
        assertEquals(Storage.REAL, fields.getField(4).getStorage());
        assertEquals(expected(rows()), read(parser));
    }

    @Test
    void splitsTogetherReadEveryRecordOnce() {
        byte[] bytes = write(rows());
        List<List<DataVal>> all = new ArrayList<List<DataVal>>();
        // The cuts at bytes 40 and 60 give three splits that need not start or end on a record
        // boundary. Each split's stream begins at its start offset and carries startPos, endPos
        // and the data model. The assertion requires every record exactly once, in order, across
        // the three.
        long[] bounds = { 0, 40, 60, bytes.length };
        for (int s = 0; s + 1 < bounds.length; s++) {
            Properties props = new Properties();
            props.put("startPos", Long.valueOf(bounds[s]));
            props.put("endPos", Long.valueOf(bounds[s + 1]));
            props.put("dataModel", model());
            Parser parser = io.createParser("asbf");
            parser.init(new ByteArrayInputStream(bytes, (int) bounds[s], bytes.length), props);
            all.addAll(read(parser));
        }
        assertEquals(expected(rows()), all);
    }

    @Test
    void truncatedFileEndsWithTheParsersMessage() {
        byte[] bytes = write(rows());
        // Dropping the last 1000 bytes cuts into the 210000-byte string of the fourth record, so
        // three records read in full before the error.
        byte[] cut = Arrays.copyOf(bytes, bytes.length - 1000);
        Parser parser = io.createParser("asbf");
        parser.init(new ByteArrayInputStream(cut), new Properties());
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> read(parser));
        assertTrue(e.getMessage().startsWith("AsbfParser: the input ends inside record 4, which starts at byte offset"),
                e.getMessage());
        assertTrue(e.getMessage().endsWith("the file is truncated"), e.getMessage());

        Parser header = io.createParser("asbf");
        // With only 12 bytes the failure comes from init, while the header is read, before any
        // record.
        IllegalArgumentException h = assertThrows(IllegalArgumentException.class,
                () -> header.init(new ByteArrayInputStream(Arrays.copyOf(bytes, 12)), new Properties()));
        assertEquals("AsbfParser: the input ends inside the ASBF header, at byte offset 12; the file is truncated",
                h.getMessage());
    }
}
