/*
 * Checks the ESRI data parser, taken from IODataService as "esridata_parser", on two kinds of
 * input built in memory. One is ESRI JSON feature sets; the other is zip archives holding a point
 * shapefile with its dBase attribute table. The JSON case checks field storage, geometry type,
 * spatial reference and nesting depth. The zip cases check that attribute rows pair with shapes in
 * order, that a truncated shape file is reported at the failing offset, and that a long whole
 * number keeps its digits; both modules are booted before each test and released after it.
 */
package com.qualara.ae.esri.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.qualara.ae.iodata.IODataModule;
import com.qualara.ae.iodata.IODataService;
import com.qualara.ae.iodatadef.parser.Parser;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.GeometryType;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.Record;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The ESRI data parser, booted as the engine boots it and taken from the IODataService.
 */
class EsriDataParserTest {

    /**
     * JUnit creates a new test instance for each test by default, so each test boots its own
     * modules.
     */
    private final IODataModule iodata = new IODataModule();
    private final EsriDataParserModule module = new EsriDataParserModule();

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

    private Parser parse(byte[] data) {
        // The parser reads its input at init; the caller reads the data model and the rows
        // afterwards.
        Parser parser = ServiceRegistrar.get().getService(IODataService.class).createParser("esridata_parser");
        parser.init(new ByteArrayInputStream(data), new Properties());
        return parser;
    }

    private static List<String> rows(Parser parser) {
        List<String> rows = new ArrayList<String>();
        while (parser.hasNext()) {
            Record r = parser.next();
            List<Object> values = new ArrayList<Object>();
            for (int i = 0; i < r.getNumFields(); i++) {
                values.add(r.getField(i).getUnderlyingValue());
            }
            // Each row becomes the text form of its value list, so tests compare plain strings;
            // rows reads the parser to its end and then closes it.
            rows.add(values.toString());
        }
        parser.close();
        return rows;
    }

    @Test
    void esriJsonFeaturesBecomeAttributesAndGeometry() {
        String json = "{\"geometryType\":\"esriGeometryPolygon\",\"spatialReference\":{\"wkid\":102100,\"latestWkid\":3857},"
                + "\"fields\":[{\"name\":\"OBJECTID\",\"type\":\"esriFieldTypeOID\"},"
                + "{\"name\":\"NAME\",\"type\":\"esriFieldTypeString\"},{\"name\":\"AREA\",\"type\":\"esriFieldTypeDouble\"},"
                + "{\"name\":\"Shape\",\"type\":\"esriFieldTypeGeometry\"}],"
                + "\"features\":[{\"attributes\":{\"OBJECTID\":1,\"NAME\":\"A\",\"AREA\":0.5},"
                + "\"geometry\":{\"rings\":[[[0,0],[0,1],[1,0],[0,0]]]}},"
                + "{\"attributes\":{\"OBJECTID\":2,\"NAME\":null},\"geometry\":null}]}";
        Parser parser = parse(json.getBytes(StandardCharsets.UTF_8));
        Fields fields = parser.getDataModel().getFields();
        // Shape is the fourth field, at index 3.
        Field shape = fields.getField(3);
        assertEquals("Shape", shape.getName());
        // A polygon value nests two levels: a list of rings, each of them a list of points.
        assertEquals(2, shape.getDepth());
        assertEquals(GeometryType.POLYGON, shape.getBaseFieldContent().getGeoElement().getType());
        // The reported spatial reference is the latestWkid value, 3857, not the wkid.
        assertEquals(Integer.valueOf(3857), shape.getBaseFieldContent().getGeoElement().getWkid());
        // The OID field is stored as INT.
        assertEquals(Storage.INT, fields.getField(0).getStorage());
        assertEquals(Arrays.asList("[1, A, 0.5, [[[0.0, 0.0], [0.0, 1.0], [1.0, 0.0], [0.0, 0.0]]]]",
                "[2, null, null, null]"), rows(parser));
    }

    @Test
    void zippedShapefileRowsPairDbfAttributesWithShapes() throws IOException {
        // The second row starts with '*', which marks it as deleted, and the third row has blank
        // NAME and DAY cells. Each row is 24 characters: one flag character, 10 for NAME, 5 for
        // POP and 8 for DAY.
        byte[] dbf = dbf(new String[] { " Alpha     1200 20200131", "*Gone      7    20000101", "           99           " });
        byte[] shp = pointShp(new double[][] { { 1.5, 2.5 }, { 9, 9 }, { -3, 4 } });
        Parser parser = parse(zip(shp, dbf));
        Fields fields = parser.getDataModel().getFields();
        assertEquals(Storage.DATE, fields.getField(2).getStorage());
        assertEquals(GeometryType.POINT, fields.getField(3).getBaseFieldContent().getGeoElement().getType());
        // The deleted row and its shape at (9, 9) are both dropped, blank cells read as null, and
        // DAY is read as days since the epoch, 18292.0.
        assertEquals(Arrays.asList("[Alpha, 1200, 18292.0, [1.5, 2.5]]", "[null, 99, null, [-3.0, 4.0]]"), rows(parser));

        // The shape data is 100 + 3 * 28 = 184 bytes; cutting 5 leaves the third record, which
        // starts at 100 + 2 * 28 = 156, incomplete.
        byte[] cut = Arrays.copyOf(shp, shp.length - 5);
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> parse(zip(cut, dbf)));
        assertEquals("EsriDataParser: the .shp data ends inside shape 3 at byte offset 156; the file is truncated",
                e.getMessage());
    }

    @Test
    void aLongWholeNumberInADbfKeepsAllItsDigits() throws IOException {
        // A 17-digit number is beyond what a double holds exactly, so it must be read as a whole
        // number to print as 12345678901234567.
        byte[] dbf = dbf(new String[][] { { "ID", "N", "17" } }, new String[] { " 12345678901234567" });
        Parser parser = parse(zip(pointShp(new double[][] { { 1, 2 } }), dbf));
        assertEquals(Arrays.asList("[12345678901234567, [1.0, 2.0]]"), rows(parser));
    }

    /** A dBase table with NAME C(10), POP N(5,0), DAY D; each row is the flag and the three cells. */
    private static byte[] dbf(String[] rows) {
        return dbf(new String[][] { { "NAME", "C", "10" }, { "POP", "N", "5" }, { "DAY", "D", "8" } }, rows);
    }

    /** A dBase table of the fields (name, type, width; no decimals). */
    private static byte[] dbf(String[][] fields, String[] rows) {
        // A 32-byte file header, 32 bytes per field descriptor and one terminator byte, so 32 + 32
        // * 3 + 1 = 129 for the three-field table.
        int headerLength = 32 + 32 * fields.length + 1;
        // Every row must be as long as the first, because that length is written into the header.
        int rowLength = rows[0].length();
        // The one extra byte at the end holds the end marker.
        ByteBuffer b = ByteBuffer.allocate(headerLength + rows.length * rowLength + 1).order(ByteOrder.LITTLE_ENDIAN);
        // A leading byte and three zero bytes come first, then the row count, the header length
        // and the row length, all little-endian.
        b.put((byte) 3).put(new byte[3]).putInt(rows.length).putShort((short) headerLength).putShort((short) rowLength);
        b.position(32);
        for (String[] f : fields) {
            // Names are padded with zero bytes to 11.
            byte[] name = Arrays.copyOf(f[0].getBytes(StandardCharsets.US_ASCII), 11);
            // 11 name bytes, the type, 4 reserved bytes, the width, zero decimals and 14 more
            // bytes make up the 32-byte descriptor.
            b.put(name).put((byte) f[1].charAt(0)).put(new byte[4]).put((byte) Integer.parseInt(f[2])).put((byte) 0)
                    .put(new byte[14]);
        }
        // 0x0D closes the descriptors, and the rows follow straight after.
        b.put((byte) 0x0D);
        for (String row : rows) {
            b.put(row.getBytes(StandardCharsets.US_ASCII));
        }
        b.put((byte) 0x1A);
        return b.array();
    }

    private static byte[] pointShp(double[][] points) {
        // A 100-byte header, then 28 bytes per point record: an 8-byte record header, a 4-byte
        // shape type and two 8-byte coordinates.
        int length = 100 + points.length * 28;
        ByteBuffer b = ByteBuffer.allocate(length);
        // The file length is written big-endian in 16-bit words, hence length / 2.
        b.putInt(0, 9994).putInt(24, length / 2);
        // The header values that follow are little-endian, and shape type 1 at byte 32 is what the
        // parser reports as POINT.
        b.order(ByteOrder.LITTLE_ENDIAN).putInt(28, 1000).putInt(32, 1);
        for (int i = 0; i < points.length; i++) {
            int at = 100 + i * 28;
            // Record numbers count from 1, and the content length 10 is in 16-bit words: 20 bytes
            // for the shape type and two coordinates.
            b.order(ByteOrder.BIG_ENDIAN).putInt(at, i + 1).putInt(at + 4, 10);
            // Each record repeats shape type 1 before its x and y.
            b.order(ByteOrder.LITTLE_ENDIAN).putInt(at + 8, 1).putDouble(at + 12, points[i][0])
                    .putDouble(at + 20, points[i][1]);
        }
        return b.array();
    }

    private static byte[] zip(byte[] shp, byte[] dbf) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        // Both entries sit in one folder under the same base name.
        zip.putNextEntry(new ZipEntry("places/places.shp"));
        zip.write(shp);
        zip.putNextEntry(new ZipEntry("places/places.dbf"));
        zip.write(dbf);
        zip.close();
        return out.toByteArray();
    }
}
