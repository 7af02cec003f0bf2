/*
 * Tests the fixed-width parser that FixedParserModule makes available under the name
 * "fixed_parser" through the IODataService. IODataModule boots before the parser module and is
 * released after it, around every test. Each test parses UTF-8 text and renders each record as
 * type:value cells. The first test derives columns and their storages from a header line, and
 * covers quoted cells and blank cells. The second test uses given field widths without a header
 * and checks the error for a line longer than those widths.
 */
package com.qualara.ae.fixedparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.qualara.ae.iodata.IODataModule;
import com.qualara.ae.iodata.IODataService;
import com.qualara.ae.iodatadef.parser.Parser;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.Record;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The fixed-width parser, booted as the engine boots it and taken from the IODataService.
 */
class FixedParserTest {

    private final IODataModule iodata = new IODataModule();
    private final FixedParserModule module = new FixedParserModule();

    @BeforeEach
    void boot() {
        iodata.boot();
        module.boot();
    }

    @AfterEach
    void release() {
        module.release();
        iodata.release();
    }

    /**
     * Creates a fresh parser by name for each call and initialises it with the text as UTF-8 bytes
     * and the given properties.
     */
    private Parser parse(String text, Properties props) {
        Parser parser = ServiceRegistrar.get().getService(IODataService.class).createParser("fixed_parser");
        parser.init(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), props);
        return parser;
    }

    /**
     * Renders each record as its fields' data type and value joined by "|", then closes the parser
     * once every record has been read.
     */
    private static List<String> rows(Parser parser) {
        List<String> rows = new ArrayList<String>();
        while (parser.hasNext()) {
            Record r = parser.next();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < r.getNumFields(); i++) {
                sb.append(i > 0 ? "|" : "").append(r.getField(i).getDataType()).append(':').append(r.getField(i));
            }
            rows.add(sb.toString());
        }
        parser.close();
        return rows;
    }

    @Test
    void columnsAreFoundAndAlignedOrQuotedCellsRead() {
        // Header words mark where columns start. A quoted cell keeps its inner spaces, a quoted
        // empty cell gives an empty string, and blank cells give typed nulls, as the expected rows
        // show.
        String text = "name         age  joined\n"
                + "Ann           31  2020-01-31\n"
                + "\"  Bob Jr \"   7\n"
                + "\"\"          1200  1999-12-31\n"
                + "                  2001-02-03\n";
        Parser parser = parse(text, new Properties());
        Fields fields = parser.getDataModel().getFields();
        assertEquals("name", fields.getField(0).getName());
        assertEquals(Storage.STRING, fields.getField(0).getStorage());
        assertEquals(Storage.INT, fields.getField(1).getStorage());
        assertEquals(Storage.DATE, fields.getField(2).getStorage());
        List<String> expected = new ArrayList<String>();
        // Dates read as days since 1970-01-01: 2020-01-31 is day 18292.
        expected.add("STRING:Ann|INT:31|DATE:18292.0");
        expected.add("STRING:  Bob Jr |INT:7|NULL_DATE:NULL");
        // 1999-12-31 is day 10956, and "\"\"" gives an empty STRING rather than a null.
        expected.add("STRING:|INT:1200|DATE:10956.0");
        expected.add("NULL_STRING:NULL|NULL_INT:NULL|DATE:11356.0");
        assertEquals(expected, rows(parser));
    }

    @Test
    void givenWidthsSplitTouchingFieldsAndLongLinesAreRefused() {
        Properties props = new Properties();
        // With widths 3, 4 and 2, "abc12.5xy" splits at columns 3 and 7 into abc, 12.5 and xy, and
        // the fields end at column 9.
        props.setProperty("fieldWidths", "3,4,2");
        props.setProperty("header", "false");
        List<String> expected = new ArrayList<String>();
        expected.add("STRING:abc|REAL:12.5|STRING:xy");
        // "d  -1" gives "d" and "-1" after padding is trimmed. -1 becomes REAL because the column
        // also holds 12.5, and the missing third cell is null.
        expected.add("STRING:d|REAL:-1.0|NULL_STRING:NULL");
        assertEquals(expected, rows(parse("abc12.5xy\nd  -1\n", props)));

        Parser parser = parse("abc12.5xy\nabc12.5xyz\n", props);
        // The error comes while rows are read, not at init: "abc12.5xyz" has a tenth character,
        // beyond the 9 columns the widths cover.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> rows(parser));
        assertEquals("FixedParser: line 2 has text at column 10 but the 3 fields end at column 9", e.getMessage());
    }
}
