/*
 * Turns feature data into records of attribute values followed by one geometry value, for either a
 * JSON feature set or a shapefile (zipped with its .dbf, .prj and .cpg parts, or a bare .shp).
 * init looks at the first four bytes, builds a Source for the form it finds and takes that
 * Source's data model, unless a caller's model with the same field count replaces it. hasNext
 * pulls one feature ahead from the Source into pending, and next hands it out as a ParsedRecord,
 * so only hasNext ever advances the Source. The JSON source may stream from the open input, while
 * shapefile parts are read fully into memory and addressed by byte offset.
 */
package com.qualara.ae.esri.parser;

import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.qualara.ae.iodatadef.parser.CountingInputStream;
import com.qualara.ae.iodatadef.parser.ParsedRecord;
import com.qualara.ae.iodatadef.parser.Parser;
import com.qualara.ae.iodatadef.parser.TextColumns;
import com.qualara.datamodel.BaseFieldContent;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.GeoElement;
import com.qualara.datamodel.GeometryType;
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
import com.qualara.datarecord.TimeVal;
import com.qualara.datarecord.TimestampVal;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Parser for ESRI feature data, in either of the two forms ESRI tools exchange:
 * <ul>
 * <li>ESRI JSON feature sets, as ArcGIS map and feature services return them from a query:
 * {@code {"geometryType": "esriGeometryPolygon", "spatialReference": {"wkid": 4326},
 * "fields": [{"name": "NAME", "type": "esriFieldTypeString"}, ...],
 * "features": [{"attributes": {"NAME": "A"}, "geometry": {"rings": [[[x, y], ...]]}}, ...]}}</li>
 * <li>shapefiles: a zip holding the .shp geometry, the .dbf attributes and optionally the .prj
 * coordinate system and the .cpg code page; or a bare .shp stream (geometry only)</li>
 * </ul>
 * The form is told by the first bytes. Each feature becomes a record of its attributes followed
 * by its geometry, in a list field (storage REAL, named SHAPE unless the feature set names its
 * geometry field) described by a geospatial element (geometry type, 2 coordinates, wkid or wkt):
 * a point is [x, y] (depth 0), a multipoint a list of points (depth 1, MULTIPOINT), a polyline a
 * list of paths (depth 2, MULTILINESTRING) and a polygon a list of rings (depth 2, POLYGON; an
 * envelope becomes one closed ring). Only x and y are kept; a missing geometry is a null list.
 * <p>
 * Attribute types: ESRI integer types and OID become INT, single and double REAL, date TIMESTAMP
 * (from epoch milliseconds), date-only DATE, time-only TIME, the others STRING. dBase numbers
 * without decimals become INT, with decimals REAL, dates (yyyyMMdd) DATE, logicals the strings
 * "true"/"false", the others STRING. Without a "fields" list the attribute types are inferred
 * from the values. Deleted dBase rows are skipped with their shapes.
 * <p>
 * Properties given to {@link #init(InputStream, Properties)}:
 * <ul>
 * <li>"encoding": the character set of the .dbf text (default: the .cpg entry, else
 * ISO-8859-1)</li>
 * <li>"layer": the base name of the shapefile to read when the zip holds several</li>
 * <li>"dataModel": a DataModel with one field per attribute and the geometry, reported instead of
 * the one built from the data</li>
 * </ul>
 */
public class EsriDataParser implements Parser {

    private static final String PROP_ENCODING = "encoding"; //$NON-NLS-1$
    private static final String PROP_LAYER = "layer"; //$NON-NLS-1$
    private static final String PROP_DATA_MODEL = "dataModel"; //$NON-NLS-1$

    /**
     * Geometry field name used for shapefiles and for a JSON set whose fields list names no
     * geometry field; modelOf adds _2, _3 ... when an attribute already has this name.
     */
    private static final String DEFAULT_GEOMETRY_NAME = "SHAPE"; //$NON-NLS-1$
    /**
     * Big-endian int at byte 0 of a .shp file; init uses it to tell a bare .shp from JSON, and
     * readShpHeader checks it again.
     */
    private static final int SHP_FILE_CODE = 9994;
    /**
     * 24 * 60 * 60 * 1000, which turns parsed epoch milliseconds into the day count DateVal is
     * built from, e.g. 172800000 ms gives 2.0.
     */
    private static final double MILLIS_PER_DAY = 86400000.0;

    /**
     * The model getDataModel reports: the caller's model when one was given, else the one the
     * Source built.
     */
    private DataModel dataModel;
    private Source source;
    /**
     * One feature read ahead by hasNext; null when none is waiting.
     */
    private DataVal[] pending;
    /**
     * Set once the Source has returned null, or on close, so hasNext does not ask the Source
     * again.
     */
    private boolean finished;
    /**
     * Guards hasNext, getProgress and close against calls made before init.
     */
    private boolean initialized;

    public EsriDataParser() {
    }

    @Override
    public void init(InputStream in, Properties props) {
        if (in == null) {
            throw new IllegalArgumentException("EsriDataParser: no input stream"); //$NON-NLS-1$
        }
        if (props == null) {
            props = new Properties();
        }
        // The data model property is checked before any input is read, so a wrong type fails
        // without consuming the stream.
        Object dm = props.get(PROP_DATA_MODEL);
        if (dm != null && !(dm instanceof DataModel)) {
            throw new IllegalArgumentException("EsriDataParser: property \"dataModel\" is a " //$NON-NLS-1$
                    + dm.getClass().getName() + ", not a DataModel"); //$NON-NLS-1$
        }
        // Reset so the same parser can be initialized again for a new input.
        pending = null;
        finished = false;
        initialized = true;
        String encoding = stringProp(props, PROP_ENCODING);
        // Buffered so the first bytes can be peeked with mark and reset; the mark limit of 8
        // covers the 4 bytes read.
        BufferedInputStream input = new BufferedInputStream(in);
        try {
            input.mark(8);
            byte[] magic = new byte[4];
            // readUpTo returns fewer than 4 for a very short input, and then neither binary check
            // matches, so the input is treated as JSON.
            int n = readUpTo(input, magic);
            // Rewinds so the chosen source reads from the first byte.
            input.reset();
            // These four bytes open a zip stream; the zip is then searched for a .shp entry.
            if (n == 4 && magic[0] == 'P' && magic[1] == 'K' && magic[2] == 3 && magic[3] == 4) {
                source = zippedShapefile(input, stringProp(props, PROP_LAYER), encoding);
            } else if (n == 4 && ByteBuffer.wrap(magic).getInt() == SHP_FILE_CODE) {
                source = new ShapefileSource(readAll(input), null, null, null);
                input.close();
            } else {
                // Anything else goes to the JSON reader, which rejects input that is not a JSON
                // object.
                source = new JsonSource(input);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("EsriDataParser: cannot read the input: " + e.getMessage(), e); //$NON-NLS-1$
        }
        // Only the number of fields is compared with the caller's model; names and storages are
        // not checked, and the values still follow the built columns in their order.
        DataModel built = source.model();
        if (dm != null) {
            DataModel given = (DataModel) dm;
            int expected = built.getFields().getNumberOfFields();
            // A given model without fields counts as zero, which fails unless the data has no
            // fields either.
            int actual = given.getFields() == null ? 0 : given.getFields().getNumberOfFields();
            if (actual != expected) {
                throw new IllegalArgumentException("EsriDataParser: the data has " + expected //$NON-NLS-1$
                        + " fields (attributes and geometry) but the data model has " + actual); //$NON-NLS-1$
            }
            dataModel = given;
        } else {
            dataModel = built;
        }
    }

    @Override
    public DataModel getDataModel() {
        return dataModel;
    }

    @Override
    public boolean hasNext() {
        if (!initialized) {
            return false;
        }
        // Pulls at most one feature per call, so repeated hasNext calls without next do not skip
        // features.
        if (pending == null && !finished) {
            pending = source.next();
            finished = pending == null;
        }
        return pending != null;
    }

    @Override
    public Record next() {
        if (!hasNext()) {
            throw new NoSuchElementException("EsriDataParser: no more records"); //$NON-NLS-1$
        }
        // pending is cleared so that the following hasNext reads the next feature.
        DataVal[] values = pending;
        pending = null;
        return new ParsedRecord(values);
    }

    @Override
    public float getProgress() {
        if (!initialized) {
            return 0f;
        }
        // After the end the progress is 1 whatever the source would report.
        return finished ? 1f : source.progress();
    }

    @Override
    public void close() {
        // The finally block marks the parser finished even when closing the source throws, so
        // later hasNext calls return false.
        if (initialized && source != null) {
            try {
                source.close();
            } finally {
                finished = true;
                pending = null;
            }
        }
    }

    // ---------------------------------------------------------------- columns and geometry

    /** One attribute: its name, storage and how its values are read. */
    private static final class Column {
        final String name;
        final Storage storage;
        /** dBase: type letter, offset in the row, width, decimals. */
        char dbfType;
        /**
         * Byte offset of the value inside a .dbf record, counting from 1 because byte 0 of each
         * record is the deletion flag.
         */
        int offset;
        /**
         * Number of bytes the value takes in the record.
         */
        int width;

        Column(String name, Storage storage) {
            this.name = name;
            this.storage = storage;
        }
    }

    /** How a geometry is held: its type and list depth. */
    private static final class GeometryKind {
        final GeometryType type;
        /**
         * How many list levels wrap the [x, y] pairs: 0 for a point, 1 for a list of points, 2 for
         * a list of paths or rings.
         */
        final int depth;

        GeometryKind(GeometryType type, int depth) {
            this.type = type;
            this.depth = depth;
        }
    }

    /**
     * Shared instances, compared by identity (kind == POINT) in the geometry readers.
     */
    private static final GeometryKind POINT = new GeometryKind(GeometryType.POINT, 0);
    private static final GeometryKind MULTIPOINT = new GeometryKind(GeometryType.MULTIPOINT, 1);
    private static final GeometryKind LINES = new GeometryKind(GeometryType.MULTILINESTRING, 2);
    private static final GeometryKind POLYGON = new GeometryKind(GeometryType.POLYGON, 2);

    /**
     * Builds one field per column in column order, then, when a geometry kind is known, a REAL
     * list field whose depth matches the kind and whose geo element carries the coordinate system.
     * A null kind gives a model of attributes only, matching the value arrays the sources build
     * for it.
     */
    private static DataModel modelOf(List<Column> columns, GeometryKind kind, String geometryName, Integer wkid,
            String wkt) {
        Fields.Builder fields = new Fields.Builder();
        Set<String> names = new HashSet<String>();
        for (Column c : columns) {
            names.add(c.name);
            // String attributes become NOMINAL, every other storage CONTINUOUS.
            Measure measure = c.storage == Storage.STRING ? Measure.NOMINAL : Measure.CONTINUOUS;
            fields.addField(new Field(c.name, measure, c.storage, Role.INPUT));
        }
        if (kind != null) {
            // Avoids a clash with an attribute: if SHAPE is taken the geometry becomes SHAPE_2,
            // then SHAPE_3 and so on.
            String name = geometryName;
            for (int k = 2; names.contains(name); k++) {
                name = geometryName + "_" + k; //$NON-NLS-1$
            }
            // The coordinate count is always 2 because only x and y are kept; isProjected is null
            // without WKT, true when the WKT text starts with PROJCS and false otherwise.
            GeoElement geo = new GeoElement.Builder().setType(kind.type).setCoordinates(Integer.valueOf(2))
                    .setWkid(wkid).setWkt(wkt)
                    .setIsProjected(wkt == null ? null : Boolean.valueOf(wkt.trim().startsWith("PROJCS"))) //$NON-NLS-1$
                    .build();
            fields.addField(new Field.Builder().setName(name).setStorage(Storage.REAL).setMeasure(Measure.CONTINUOUS)
                    .setRole(Role.INPUT).setStructure(Structure.LIST).setDepth(kind.depth)
                    .setBaseFieldContent(new BaseFieldContent.Builder().setGeoElement(geo).build()).build());
        }
        return new DataModel.Builder().setFields(fields.build()).build();
    }

    /**
     * A point is a two-element REAL list, e.g. (3.5, -1) gives [3.5, -1.0].
     */
    private static ListVal point(double x, double y) {
        List<DataVal> xy = new ArrayList<DataVal>(2);
        xy.add(new RealVal(x));
        xy.add(new RealVal(y));
        return new ListVal(DataVal.DataType.REAL, xy);
    }

    /**
     * A nested list whose leaf values are REAL, used for every level above a single point.
     */
    private static ListVal listOf(List<DataVal> elements) {
        return new ListVal(DataVal.DataType.LIST, DataVal.DataType.REAL, elements);
    }

    /**
     * The typed null used for missing attributes; storages not listed, STRING included, fall to a
     * string null.
     */
    private static DataVal nullOf(Storage storage) {
        switch (storage) {
        case INT:
            return IntVal.makeNull();
        case REAL:
            return RealVal.makeNull();
        case DATE:
            return DateVal.makeNull();
        case TIME:
            return TimeVal.makeNull();
        case TIMESTAMP:
            return TimestampVal.makeNull();
        default:
            return StringVal.makeNull();
        }
    }

    // ---------------------------------------------------------------- sources

    /** The records of one input form. */
    private interface Source {
        /**
         * The model matching the arrays next returns: attributes first, then the geometry when
         * there is one.
         */
        DataModel model();

        /** @return the values of the next feature, or null at the end */
        DataVal[] next();

        /**
         * Fraction from 0 to 1 of the input handed out so far.
         */
        float progress();

        void close();
    }

    // ---------------------------------------------------------------- ESRI JSON

    /**
     * An ESRI JSON feature set. The features are streamed when "fields" and "geometryType" come
     * before them (as services write them); otherwise they are read during init.
     */
    private static final class JsonSource implements Source {
        /**
         * One mapper both creates the streaming parser and turns each feature object into a tree.
         */
        private final ObjectMapper mapper = new ObjectMapper();
        private final CountingInputStream counter;
        /**
         * Bytes the stream reported as available at construction, taken as the input size for
         * streaming progress.
         */
        private final long total;
        private final JsonParser parser;
        private List<Column> columns;
        private GeometryKind kind;
        private DataModel model;
        /**
         * All features when they are not streamed; each slot is set to null once handed out so the
         * tree can be collected.
         */
        private List<JsonNode> buffered;
        private int bufferedPos;
        /**
         * True while the parser stands inside the features array, between two features.
         */
        private boolean streaming;
        /**
         * Features handed out so far, used in error messages, so the feature being read is number
         * featureCount + 1.
         */
        private long featureCount;

        JsonSource(InputStream in) throws IOException {
            total = in.available();
            counter = new CountingInputStream(in);
            try {
                parser = mapper.getFactory().createParser(counter);
                // Anything other than a top-level object, or a token error at the start, is
                // reported as neither accepted form.
                if (parser.nextToken() != JsonToken.START_OBJECT) {
                    throw notEsri();
                }
            } catch (JsonProcessingException e) {
                throw notEsri();
            }
            String geometryType = null;
            String geometryName = null;
            JsonNode spatialReference = null;
            JsonNode fields = null;
            try {
                // Walks the top-level keys in order; values of keys that are not needed are
                // skipped whole.
                while (parser.nextToken() == JsonToken.FIELD_NAME) {
                    String key = parser.getCurrentName();
                    JsonToken token = parser.nextToken();
                    if ("features".equals(key) && token == JsonToken.START_ARRAY) { //$NON-NLS-1$
                        // Streaming is only possible when fields and geometryType came before
                        // features, because the model must be complete before the first feature is
                        // read. The parser is left just after the opening bracket of the array.
                        if (fields != null && geometryType != null) {
                            streaming = true;
                            break;
                        }
                        // Otherwise every feature object is read into memory, and the loop goes on
                        // to read the keys that follow the array, such as a fields list written
                        // last.
                        buffered = new ArrayList<JsonNode>();
                        for (token = parser.nextToken(); token == JsonToken.START_OBJECT; token = parser.nextToken()) {
                            buffered.add(mapper.readTree(parser));
                        }
                        // An element that is not an object ends the loop early and is rejected
                        // here.
                        if (token != JsonToken.END_ARRAY) {
                            throw invalid("\"features\" must be an array of objects", parser.getCurrentLocation()); //$NON-NLS-1$
                        }
                    } else if ("geometryType".equals(key)) { //$NON-NLS-1$
                        geometryType = parser.getValueAsString();
                    } else if ("spatialReference".equals(key)) { //$NON-NLS-1$
                        spatialReference = mapper.readTree(parser);
                    } else if ("fields".equals(key)) { //$NON-NLS-1$
                        fields = mapper.readTree(parser);
                    } else {
                        parser.skipChildren();
                    }
                }
            } catch (JsonProcessingException e) {
                throw invalid(e.getOriginalMessage(), e.getLocation());
            }
            // With every feature buffered the input is no longer needed and is closed now.
            if (!streaming) {
                parser.close();
                if (buffered == null) {
                    throw new IllegalArgumentException("EsriDataParser: the ESRI JSON has no \"features\" array"); //$NON-NLS-1$
                }
            }

            // A declared geometryType wins; without one the first geometry found decides, and no
            // geometry at all leaves kind null, so records then carry attributes only.
            kind = geometryType != null ? kindOf(geometryType) : inferKind();
            columns = new ArrayList<Column>();
            // A fields list fixes the attribute order and types. The geometry entry only names the
            // geometry field, and blob, raster and unnamed fields are left out, so their values
            // are never read.
            if (fields != null && fields.isArray()) {
                for (JsonNode f : fields) {
                    String name = f.path("name").asText(); //$NON-NLS-1$
                    String type = f.path("type").asText(); //$NON-NLS-1$
                    if ("esriFieldTypeGeometry".equals(type)) { //$NON-NLS-1$
                        geometryName = name;
                    } else if (!"esriFieldTypeBlob".equals(type) && !"esriFieldTypeRaster".equals(type) //$NON-NLS-1$ //$NON-NLS-2$
                            && !name.isEmpty()) {
                        columns.add(new Column(name, storageOf(type)));
                    }
                }
            } else {
                // Without a fields list the features themselves name the attributes; this runs
                // only when features were buffered, because streaming requires a fields list.
                inferColumns();
            }
            Integer wkid = null;
            String wkt = null;
            if (spatialReference != null) {
                // latestWkid is preferred to wkid when both are present; an id that is not an
                // integer is ignored.
                JsonNode id = spatialReference.has("latestWkid") ? spatialReference.get("latestWkid") //$NON-NLS-1$ //$NON-NLS-2$
                        : spatialReference.get("wkid"); //$NON-NLS-1$
                if (id != null && id.canConvertToInt()) {
                    wkid = Integer.valueOf(id.asInt());
                }
                if (spatialReference.hasNonNull("wkt")) { //$NON-NLS-1$
                    wkt = spatialReference.get("wkt").asText(); //$NON-NLS-1$
                }
            }
            model = modelOf(columns, kind, geometryName != null ? geometryName : DEFAULT_GEOMETRY_NAME, wkid, wkt);
        }

        private static IllegalArgumentException notEsri() {
            return new IllegalArgumentException("EsriDataParser: the input is neither ESRI JSON (an object with " //$NON-NLS-1$
                    + "\"features\") nor a shapefile (a zip with .shp and .dbf, or a bare .shp)"); //$NON-NLS-1$
        }

        private static IllegalArgumentException invalid(String what, JsonLocation at) {
            return new IllegalArgumentException("EsriDataParser: the ESRI JSON is not valid at line " //$NON-NLS-1$
                    + (at == null ? "?" : String.valueOf(at.getLineNr())) + ", column " //$NON-NLS-1$ //$NON-NLS-2$
                    + (at == null ? "?" : String.valueOf(at.getColumnNr())) + ": " + what); //$NON-NLS-1$ //$NON-NLS-2$
        }

        /**
         * An envelope is read as a polygon because geometry turns its bounds into one ring; any
         * other unknown value fails init.
         */
        private static GeometryKind kindOf(String geometryType) {
            if ("esriGeometryPoint".equals(geometryType)) { //$NON-NLS-1$
                return POINT;
            }
            if ("esriGeometryMultipoint".equals(geometryType)) { //$NON-NLS-1$
                return MULTIPOINT;
            }
            if ("esriGeometryPolyline".equals(geometryType)) { //$NON-NLS-1$
                return LINES;
            }
            if ("esriGeometryPolygon".equals(geometryType) || "esriGeometryEnvelope".equals(geometryType)) { //$NON-NLS-1$ //$NON-NLS-2$
                return POLYGON;
            }
            throw new IllegalArgumentException("EsriDataParser: unknown geometryType '" + geometryType + "'"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        /** The geometry kind of the first feature with a geometry, or null when none has one. */
        private GeometryKind inferKind() {
            // When streaming, a declared geometryType has already decided the kind, so there is
            // nothing to infer.
            if (buffered == null) {
                return null;
            }
            for (JsonNode feature : buffered) {
                JsonNode g = feature.get("geometry"); //$NON-NLS-1$
                if (g == null || !g.isObject()) {
                    continue;
                }
                // The first feature with an object geometry decides; later features are not
                // checked against it.
                if (g.has("x")) { //$NON-NLS-1$
                    return POINT;
                }
                if (g.has("points")) { //$NON-NLS-1$
                    return MULTIPOINT;
                }
                if (g.has("paths")) { //$NON-NLS-1$
                    return LINES;
                }
                if (g.has("rings") || g.has("xmin")) { //$NON-NLS-1$ //$NON-NLS-2$
                    return POLYGON;
                }
            }
            return null;
        }

        /**
         * All integer kinds and OID become INT, single and double REAL, date TIMESTAMP, date-only
         * DATE and time-only TIME; any other type string, unknown ones included, becomes STRING.
         */
        private static Storage storageOf(String esriType) {
            if ("esriFieldTypeOID".equals(esriType) || "esriFieldTypeSmallInteger".equals(esriType) //$NON-NLS-1$ //$NON-NLS-2$
                    || "esriFieldTypeInteger".equals(esriType) || "esriFieldTypeBigInteger".equals(esriType)) { //$NON-NLS-1$ //$NON-NLS-2$
                return Storage.INT;
            }
            if ("esriFieldTypeSingle".equals(esriType) || "esriFieldTypeDouble".equals(esriType)) { //$NON-NLS-1$ //$NON-NLS-2$
                return Storage.REAL;
            }
            if ("esriFieldTypeDate".equals(esriType)) { //$NON-NLS-1$
                return Storage.TIMESTAMP;
            }
            if ("esriFieldTypeDateOnly".equals(esriType)) { //$NON-NLS-1$
                return Storage.DATE;
            }
            if ("esriFieldTypeTimeOnly".equals(esriType)) { //$NON-NLS-1$
                return Storage.TIME;
            }
            return Storage.STRING;
        }

        /** Attributes named by the features themselves, typed by their values. */
        private void inferColumns() {
            // Insertion-ordered, so the columns follow the order in which names first appear
            // across the features.
            Map<String, Storage> found = new LinkedHashMap<String, Storage>();
            for (JsonNode feature : buffered) {
                JsonNode attributes = feature.get("attributes"); //$NON-NLS-1$
                if (attributes == null || !attributes.isObject()) {
                    continue;
                }
                for (Iterator<Map.Entry<String, JsonNode>> it = attributes.fields(); it.hasNext();) {
                    Map.Entry<String, JsonNode> e = it.next();
                    JsonNode v = e.getValue();
                    // A JSON null gives no type; integral numbers give INT, other numbers REAL,
                    // and text, booleans, objects and arrays STRING.
                    Storage s = v.isNull() ? null
                            : v.isIntegralNumber() ? Storage.INT : v.isNumber() ? Storage.REAL : Storage.STRING;
                    Storage before = found.get(e.getKey());
                    // A first sighting, or a name seen only with nulls so far, takes the new type.
                    // A later clash widens it: INT with REAL gives REAL, any other mix STRING.
                    // E.g. values 1, 2.5 and "x" move the column from INT to REAL to STRING.
                    if (!found.containsKey(e.getKey()) || before == null) {
                        found.put(e.getKey(), s);
                    } else if (s != null && s != before) {
                        boolean numbers = (s == Storage.INT || s == Storage.REAL)
                                && (before == Storage.INT || before == Storage.REAL);
                        found.put(e.getKey(), numbers ? Storage.REAL : Storage.STRING);
                    }
                }
            }
            for (Map.Entry<String, Storage> e : found.entrySet()) {
                // A name whose values were all null becomes a STRING column.
                columns.add(new Column(e.getKey(), e.getValue() == null ? Storage.STRING : e.getValue()));
            }
        }

        @Override
        public DataModel model() {
            return model;
        }

        @Override
        public DataVal[] next() {
            JsonNode feature;
            // Buffered features are handed out in order and their slots cleared.
            if (buffered != null) {
                if (bufferedPos >= buffered.size()) {
                    return null;
                }
                feature = buffered.get(bufferedPos);
                buffered.set(bufferedPos++, null);
            } else {
                // Once the closing bracket of the array has been seen, further calls return null
                // without touching the parser.
                if (!streaming) {
                    return null;
                }
                try {
                    JsonToken token = parser.nextToken();
                    // The end of the features array ends the records; when streaming, keys after
                    // it are not read.
                    if (token == JsonToken.END_ARRAY) {
                        streaming = false;
                        parser.close();
                        return null;
                    }
                    if (token != JsonToken.START_OBJECT) {
                        throw invalid("feature " + (featureCount + 1) + " is not an object", parser.getCurrentLocation()); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    feature = mapper.readTree(parser);
                } catch (JsonProcessingException e) {
                    throw invalid(e.getOriginalMessage(), e.getLocation());
                } catch (IOException e) {
                    throw new UncheckedIOException("EsriDataParser: cannot read feature " + (featureCount + 1), e); //$NON-NLS-1$
                }
            }
            // Counted before conversion so error messages name this feature with a 1-based number.
            featureCount++;
            return toValues(feature);
        }

        private DataVal[] toValues(JsonNode feature) {
            // One slot per column plus one for the geometry when a kind is known, matching the
            // model's field count.
            DataVal[] values = new DataVal[columns.size() + (kind == null ? 0 : 1)];
            // path gives a missing node instead of null, whose get returns null, so a feature
            // without attributes yields typed nulls for every column.
            JsonNode attributes = feature.path("attributes"); //$NON-NLS-1$
            for (int i = 0; i < columns.size(); i++) {
                Column c = columns.get(i);
                try {
                    values[i] = attribute(attributes.get(c.name), c.storage);
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException("EsriDataParser: feature " + featureCount + ", attribute '" //$NON-NLS-1$ //$NON-NLS-2$
                            + c.name + "': " + e.getMessage(), e); //$NON-NLS-1$
                }
            }
            if (kind != null) {
                values[columns.size()] = geometry(feature.get("geometry")); //$NON-NLS-1$
            }
            return values;
        }

        /**
         * Converts one JSON value to the column's storage; absent and null values give the typed
         * null.
         */
        private static DataVal attribute(JsonNode v, Storage storage) {
            if (v == null || v.isNull()) {
                return nullOf(storage);
            }
            switch (storage) {
            case INT:
                // An integral value is taken as is; other values must be whole numbers, e.g. 3.0
                // or "3" give 3 but 3.5 fails.
                if (v.isIntegralNumber()) {
                    return new IntVal(v.asLong());
                }
                double d = number(v);
                if (d != Math.rint(d)) {
                    throw new IllegalArgumentException("'" + v.asText() + "' is not an integer"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                return new IntVal((long) d);
            case REAL:
                return new RealVal(number(v));
            case TIMESTAMP:
                // Epoch milliseconds become seconds, e.g. 1500 gives 1.5.
                return new TimestampVal(number(v) / 1000.0);
            case DATE:
                // The text is parsed in UTC and the milliseconds turned into days, e.g. 1970-01-03
                // gives 2.0.
                return new DateVal(millis("yyyy-MM-dd", v.asText(), "date") / MILLIS_PER_DAY); //$NON-NLS-1$ //$NON-NLS-2$
            case TIME:
                // Times give seconds since midnight in UTC, e.g. 00:01:30 gives 90.0.
                return new TimeVal(millis("HH:mm:ss", v.asText(), "time") / 1000.0); //$NON-NLS-1$ //$NON-NLS-2$
            default:
                // Scalars keep their text; an object or array value is stored as its JSON text.
                return new StringVal(v.isValueNode() ? v.asText() : v.toString());
            }
        }

        /**
         * Numbers are read directly; text is trimmed and parsed, so " 12.5 " works while "abc"
         * fails.
         */
        private static double number(JsonNode v) {
            if (v.isNumber()) {
                return v.asDouble();
            }
            try {
                return Double.parseDouble(v.asText().trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("'" + v.asText() + "' is not a number"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        /**
         * A geometry that is missing, not an object or lacking its coordinate member becomes a
         * null list rather than an error.
         */
        private DataVal geometry(JsonNode g) {
            if (g == null || !g.isObject()) {
                return ListVal.makeNull();
            }
            if (kind == POINT) {
                JsonNode x = g.get("x"); //$NON-NLS-1$
                JsonNode y = g.get("y"); //$NON-NLS-1$
                if (x == null || y == null || !x.isNumber() || !y.isNumber()) {
                    return ListVal.makeNull();
                }
                return point(x.asDouble(), y.asDouble());
            }
            if (kind == MULTIPOINT) {
                return g.has("points") ? points(g.get("points")) : ListVal.makeNull(); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // Polylines keep their paths and polygons their rings as lists of point lists; ring
            // order and closure are not checked.
            JsonNode parts = g.get(kind == LINES ? "paths" : "rings"); //$NON-NLS-1$ //$NON-NLS-2$
            // An envelope has no rings, so its bounds become one ring of five points with the
            // first repeated last: (xmin, ymin), (xmin, ymax), (xmax, ymax), (xmax, ymin), (xmin,
            // ymin).
            if (parts == null && kind == POLYGON && g.has("xmin")) { //$NON-NLS-1$
                double x0 = g.path("xmin").asDouble(), y0 = g.path("ymin").asDouble(); //$NON-NLS-1$ //$NON-NLS-2$
                double x1 = g.path("xmax").asDouble(), y1 = g.path("ymax").asDouble(); //$NON-NLS-1$ //$NON-NLS-2$
                List<DataVal> ring = Arrays.<DataVal>asList(point(x0, y0), point(x0, y1), point(x1, y1), point(x1, y0),
                        point(x0, y0));
                return listOf(Arrays.<DataVal>asList(listOf(ring)));
            }
            if (parts == null || !parts.isArray()) {
                return ListVal.makeNull();
            }
            List<DataVal> list = new ArrayList<DataVal>();
            for (JsonNode part : parts) {
                list.add(points(part));
            }
            return listOf(list);
        }

        /**
         * Each coordinate array must hold at least x and y; further values are dropped, and a
         * missing array gives an empty list.
         */
        private ListVal points(JsonNode array) {
            List<DataVal> list = new ArrayList<DataVal>();
            if (array != null) {
                for (JsonNode p : array) {
                    if (p.size() < 2) {
                        throw new IllegalArgumentException("EsriDataParser: feature " + featureCount //$NON-NLS-1$
                                + " has a point with fewer than 2 coordinates: " + p); //$NON-NLS-1$
                    }
                    list.add(point(p.get(0).asDouble(), p.get(1).asDouble()));
                }
            }
            return listOf(list);
        }

        @Override
        public float progress() {
            // Buffered: the fraction of features handed out, e.g. 3 of 12 gives 0.25.
            if (buffered != null) {
                return buffered.isEmpty() ? 1f : (float) bufferedPos / buffered.size();
            }
            // Streaming: bytes consumed over the size taken at construction, capped at 1; an
            // unknown size gives 0.
            return total <= 0 ? 0f : (float) Math.min(1.0, (double) counter.getCount() / total);
        }

        @Override
        public void close() {
            // The buffered features are released before the input is closed, so this happens even
            // if closing throws.
            buffered = null;
            try {
                parser.close();
                counter.close();
            } catch (IOException e) {
                throw new UncheckedIOException("EsriDataParser: cannot close the input", e); //$NON-NLS-1$
            }
        }
    }

    // ---------------------------------------------------------------- shapefiles

    private static Source zippedShapefile(InputStream in, String layer, String encoding) throws IOException {
        // Whole entries are held in memory, keyed by lower-case file name without folders, so a
        // later entry with the same name replaces an earlier one.
        Map<String, byte[]> entries = new HashMap<String, byte[]>();
        String firstShp = null;
        ZipInputStream zip = new ZipInputStream(in);
        try {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                String name = e.getName();
                // Directories and entries under that one folder prefix are skipped.
                if (e.isDirectory() || name.startsWith("__MACOSX/")) { //$NON-NLS-1$
                    continue;
                }
                String lower = name.toLowerCase(Locale.ROOT);
                int slash = lower.lastIndexOf('/');
                String base = lower.substring(slash + 1);
                // Only the four shapefile parts used here are kept; other entries are read past.
                if (base.endsWith(".shp") || base.endsWith(".dbf") || base.endsWith(".prj") || base.endsWith(".cpg")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    entries.put(base, readAll(zip));
                    // The first .shp in zip order is the layer used when none is named.
                    if (firstShp == null && base.endsWith(".shp")) { //$NON-NLS-1$
                        firstShp = base.substring(0, base.length() - 4);
                    }
                }
            }
        } finally {
            zip.close();
        }
        // The layer property is lower-cased to match the keys, so its case does not matter; it
        // names the base without .shp.
        String stem = layer != null ? layer.toLowerCase(Locale.ROOT) : firstShp;
        if (stem == null || !entries.containsKey(stem + ".shp")) { //$NON-NLS-1$
            throw new IllegalArgumentException("EsriDataParser: the zip holds no " //$NON-NLS-1$
                    + (layer != null ? layer + ".shp" : ".shp") + " file"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        byte[] cpg = entries.get(stem + ".cpg"); //$NON-NLS-1$
        Charset charset = StandardCharsets.ISO_8859_1;
        // The encoding property wins over the .cpg text, and ISO-8859-1 is used when neither gives
        // a non-empty name.
        String charsetName = encoding != null ? encoding
                : cpg != null ? new String(cpg, StandardCharsets.US_ASCII).trim() : null;
        if (charsetName != null && !charsetName.isEmpty()) {
            try {
                charset = Charset.forName(charsetName);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("EsriDataParser: unknown character set '" + charsetName + "'", e); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        byte[] prj = entries.get(stem + ".prj"); //$NON-NLS-1$
        // A missing .dbf or .prj is passed as null: the records then hold only the geometry, or
        // the geo element has no WKT.
        return new ShapefileSource(entries.get(stem + ".shp"), entries.get(stem + ".dbf"), //$NON-NLS-1$ //$NON-NLS-2$
                prj == null ? null : new String(prj, StandardCharsets.ISO_8859_1).trim(), charset);
    }

    /**
     * A .shp file (big- and little-endian parts as the ESRI shapefile layout gives them) paired
     * row by row with its .dbf table.
     */
    private static final class ShapefileSource implements Source {
        /**
         * The whole .shp; its byte order is switched per read because the headers mix big- and
         * little-endian ints.
         */
        private final ByteBuffer shp;
        private final ByteBuffer dbf;
        private final Charset charset;
        /**
         * Start of each shape record, found once by readShpHeader; its size is the number of
         * records.
         */
        private final List<Integer> shapeOffsets = new ArrayList<Integer>();
        private final List<Column> columns = new ArrayList<Column>();
        private final GeometryKind kind;
        private final DataModel model;
        private int dbfRecords;
        private int dbfHeaderLength;
        private int dbfRecordLength;
        /**
         * Index of the next shape, which is also the .dbf row, as the two are paired by position.
         */
        private int row;

        ShapefileSource(byte[] shpBytes, byte[] dbfBytes, String wkt, Charset charset) {
            this.shp = ByteBuffer.wrap(shpBytes);
            // Every .dbf number is little-endian, so the order is set once.
            this.dbf = dbfBytes == null ? null : ByteBuffer.wrap(dbfBytes).order(ByteOrder.LITTLE_ENDIAN);
            this.charset = charset == null ? StandardCharsets.ISO_8859_1 : charset;
            kind = readShpHeader();
            if (dbf != null) {
                readDbfHeader();
                // Pairing by position needs the same count on both sides, so a mismatch fails
                // init.
                if (dbfRecords != shapeOffsets.size()) {
                    throw new IllegalArgumentException("EsriDataParser: the .shp data has " + shapeOffsets.size() //$NON-NLS-1$
                            + " shapes but the .dbf data has " + dbfRecords + " records"); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            // Shapefiles carry no wkid here; the .prj text, if any, is the only coordinate system.
            model = modelOf(columns, kind, DEFAULT_GEOMETRY_NAME, null, wkt);
        }

        /** Reads the header and finds where each shape record starts. */
        private GeometryKind readShpHeader() {
            // The shape records start after a fixed 100-byte header.
            if (shp.capacity() < 100) {
                throw new IllegalArgumentException("EsriDataParser: the .shp data ends inside its 100-byte header (" //$NON-NLS-1$
                        + shp.capacity() + " bytes); the file is truncated"); //$NON-NLS-1$
            }
            shp.order(ByteOrder.BIG_ENDIAN);
            if (shp.getInt(0) != SHP_FILE_CODE) {
                throw new IllegalArgumentException("EsriDataParser: the .shp data does not start with the file code " //$NON-NLS-1$
                        + SHP_FILE_CODE);
            }
            // The file length is stored as a count of 16-bit words, read unsigned and doubled into
            // bytes.
            long declared = (shp.getInt(24) & 0xFFFFFFFFL) * 2;
            shp.order(ByteOrder.LITTLE_ENDIAN);
            // The shape type of the whole file, little-endian unlike the file code and length.
            int type = shp.getInt(32);
            int pos = 100;
            int limit = shp.capacity();
            // Each record has an 8-byte header whose second int is the content length in 16-bit
            // words. E.g. a record at 100 with length 10 has 20 bytes of content, so the next
            // starts at 128. A record cut off by the end of the data fails.
            while (pos < limit) {
                if (pos + 8 > limit) {
                    throw truncated(shapeOffsets.size() + 1, pos);
                }
                shp.order(ByteOrder.BIG_ENDIAN);
                long length = (shp.getInt(pos + 4) & 0xFFFFFFFFL) * 2;
                if (pos + 8 + length > limit) {
                    throw truncated(shapeOffsets.size() + 1, pos);
                }
                shapeOffsets.add(Integer.valueOf(pos));
                pos += 8 + (int) length;
            }
            // Checked after the scan, so a cut-off record is reported before a short file length.
            if (declared > limit) {
                throw new IllegalArgumentException("EsriDataParser: the .shp header gives " + declared //$NON-NLS-1$
                        + " bytes but the data has " + limit + "; the file is truncated"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // Type 0 gives no geometry field; each geometry kind is accepted under three type
            // numbers, all read as x and y only, and any other type fails.
            switch (type) {
            case 0:
                return null;
            case 1:
            case 11:
            case 21:
                return POINT;
            case 8:
            case 18:
            case 28:
                return MULTIPOINT;
            case 3:
            case 13:
            case 23:
                return LINES;
            case 5:
            case 15:
            case 25:
                return POLYGON;
            default:
                throw new IllegalArgumentException("EsriDataParser: shape type " + type + " is not supported"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        private static IllegalArgumentException truncated(int record, int offset) {
            return new IllegalArgumentException("EsriDataParser: the .shp data ends inside shape " + record //$NON-NLS-1$
                    + " at byte offset " + offset + "; the file is truncated"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        private void readDbfHeader() {
            if (dbf.capacity() < 32) {
                throw new IllegalArgumentException("EsriDataParser: the .dbf data ends inside its header; the file is truncated"); //$NON-NLS-1$
            }
            // Record count at byte 4, then the header and record lengths at bytes 8 and 10, read
            // as unsigned shorts.
            dbfRecords = dbf.getInt(4);
            dbfHeaderLength = dbf.getShort(8) & 0xFFFF;
            dbfRecordLength = dbf.getShort(10) & 0xFFFF;
            // Values start at byte 1 of a record; byte 0 is the deletion flag next checks for '*'.
            int offset = 1;
            Set<String> names = new HashSet<String>();
            // Field descriptors are 32 bytes each from byte 32 on; a descriptor starting with
            // 0x0D, or too few bytes left, ends the list.
            for (int pos = 32; pos + 32 <= dbf.capacity() && dbf.get(pos) != 0x0D; pos += 32) {
                int end = 0;
                // The name takes at most 11 bytes and ends at the first zero byte.
                while (end < 11 && dbf.get(pos + end) != 0) {
                    end++;
                }
                byte[] nameBytes = new byte[end];
                for (int i = 0; i < end; i++) {
                    nameBytes[i] = dbf.get(pos + i);
                }
                String name = new String(nameBytes, charset).trim();
                char type = (char) (dbf.get(pos + 11) & 0xFF);
                int width = dbf.get(pos + 16) & 0xFF;
                int decimals = dbf.get(pos + 17) & 0xFF;
                Storage storage;
                if (type == 'N' || type == 'F') {
                    // Whole numbers of up to 18 digits always fit a long, so only those become
                    // INT; wider fields or ones with decimals become REAL.
                    storage = decimals == 0 && width <= 18 ? Storage.INT : Storage.REAL;
                } else if (type == 'I') {
                    storage = Storage.INT;
                } else if (type == 'O') {
                    storage = Storage.REAL;
                } else if (type == 'D') {
                    storage = Storage.DATE;
                } else {
                    storage = Storage.STRING;
                }
                // An empty name becomes Field_ followed by the column index; repeated names get
                // _2, _3 ..., e.g. two NAME columns give NAME and NAME_2.
                String unique = name.isEmpty() ? "Field_" + columns.size() : name; //$NON-NLS-1$
                for (int k = 2; names.contains(unique); k++) {
                    unique = name + "_" + k; //$NON-NLS-1$
                }
                names.add(unique);
                Column c = new Column(unique, storage);
                c.dbfType = type;
                c.offset = offset;
                c.width = width;
                // Columns are laid out back to back in descriptor order.
                offset += width;
                columns.add(c);
            }
            // Computed in long so a large record count times record length cannot overflow int
            // before the size check.
            long needed = (long) dbfHeaderLength + (long) dbfRecords * dbfRecordLength;
            if (dbfRecords < 0 || needed > dbf.capacity()) {
                throw new IllegalArgumentException("EsriDataParser: the .dbf header gives " + dbfRecords //$NON-NLS-1$
                        + " records of " + dbfRecordLength + " bytes but the data ends at byte " + dbf.capacity() //$NON-NLS-1$ //$NON-NLS-2$
                        + "; the file is truncated"); //$NON-NLS-1$
            }
        }

        @Override
        public DataModel model() {
            return model;
        }

        @Override
        public DataVal[] next() {
            // Loops so a deleted row is skipped together with its shape, keeping the two paired by
            // index.
            while (row < shapeOffsets.size()) {
                int r = row++;
                // Without a .dbf there are no columns, so base is never used.
                int base = dbf == null ? -1 : dbfHeaderLength + r * dbfRecordLength;
                if (dbf != null && dbf.get(base) == '*') {
                    continue; // deleted row
                }
                DataVal[] values = new DataVal[columns.size() + (kind == null ? 0 : 1)];
                for (int i = 0; i < columns.size(); i++) {
                    Column c = columns.get(i);
                    try {
                        values[i] = dbfValue(c, base + c.offset);
                    } catch (IllegalArgumentException e) {
                        throw new IllegalArgumentException("EsriDataParser: .dbf record " + (r + 1) + ", field '" //$NON-NLS-1$ //$NON-NLS-2$
                                + c.name + "': " + e.getMessage(), e); //$NON-NLS-1$
                    }
                }
                if (kind != null) {
                    values[columns.size()] = shape(r);
                }
                return values;
            }
            return null;
        }

        private DataVal dbfValue(Column c, int at) {
            if (c.dbfType == 'I') {
                return new IntVal(dbf.getInt(at));
            }
            if (c.dbfType == 'O') {
                return new RealVal(dbf.getDouble(at));
            }
            // Other types are text of the field width, decoded with the table's character set.
            byte[] bytes = new byte[c.width];
            for (int i = 0; i < c.width; i++) {
                bytes[i] = dbf.get(at + i);
            }
            String text = new String(bytes, charset);
            String value = text.trim();
            if (c.storage == Storage.STRING) {
                // Logical fields: blank or ? give null, T, t, Y or y give "true" and any other
                // letter "false".
                if (c.dbfType == 'L') {
                    return value.isEmpty() || "?".equals(value) ? StringVal.makeNull() //$NON-NLS-1$
                            : new StringVal(String.valueOf("TtYy".indexOf(value.charAt(0)) >= 0)); //$NON-NLS-1$
                }
                // Character fields are padded with blanks on the right.
                String s = rtrim(text);
                // Only trailing blanks and zero bytes are dropped, so leading spaces stay; an
                // all-blank value is null.
                return s.isEmpty() ? StringVal.makeNull() : new StringVal(s);
            }
            // Blank values and values of only asterisks, e.g. ****, become typed nulls.
            if (value.isEmpty() || value.replace("*", "").isEmpty()) { //$NON-NLS-1$ //$NON-NLS-2$
                return nullOf(c.storage);
            }
            if (c.storage == Storage.DATE) {
                // An all-zero date such as 00000000 is null; others are read as yyyyMMdd in UTC
                // and turned into days.
                if (value.matches("0+")) { //$NON-NLS-1$
                    return DateVal.makeNull();
                }
                return new DateVal(millis("yyyyMMdd", value, "date") / MILLIS_PER_DAY); //$NON-NLS-1$ //$NON-NLS-2$
            }
            try {
                // Plain digits are parsed exactly as a long; other text such as 12.0 or 1e3 goes
                // through double, and INT columns then truncate it, e.g. 12.7 gives 12.
                if (c.storage == Storage.INT && value.matches("[-+]?\\d+")) { //$NON-NLS-1$
                    return new IntVal(Long.parseLong(value));
                }
                double d = Double.parseDouble(value);
                if (c.storage == Storage.INT) {
                    return new IntVal((long) d);
                }
                return new RealVal(d);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("'" + value + "' is not a number"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        private static String rtrim(String s) {
            int end = s.length();
            while (end > 0 && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == 0)) {
                end--;
            }
            return s.substring(0, end);
        }

        /**
         * The record's content starts 8 bytes after its offset, and its length comes from the
         * record header as in readShpHeader.
         */
        private DataVal shape(int r) {
            int pos = shapeOffsets.get(r).intValue() + 8;
            shp.order(ByteOrder.BIG_ENDIAN);
            int length = shp.getInt(pos - 4) * 2;
            shp.order(ByteOrder.LITTLE_ENDIAN);
            int end = pos + length;
            // Content too short to hold the type, or a record of type 0, gives a null geometry.
            if (length < 4) {
                return ListVal.makeNull();
            }
            int type = shp.getInt(pos);
            if (type == 0) {
                return ListVal.makeNull();
            }
            // A point holds x and y as doubles right after the type, 20 bytes in all.
            if (kind == POINT) {
                need(pos + 20, end, r);
                return point(shp.getDouble(pos + 4), shp.getDouble(pos + 12));
            }
            // Other kinds have 36 bytes of type and fixed data before their counts; the bytes
            // between the type and the counts are not read.
            need(pos + 40, end, r);
            if (kind == MULTIPOINT) {
                // A multipoint count is followed directly by 16 bytes per point.
                int count = shp.getInt(pos + 36);
                need(pos + 40 + 16L * count, end, r);
                return pointList(pos + 40, count);
            }
            // Polylines and polygons give a part count, a point count and one starting index per
            // part, then the points. E.g. parts 2, count 7 and indexes 0 and 4 give point lists of
            // 4 and 3.
            int parts = shp.getInt(pos + 36);
            int count = shp.getInt(pos + 40);
            int points = pos + 44 + 4 * parts;
            need(points + 16L * count, end, r);
            List<DataVal> list = new ArrayList<DataVal>(parts);
            for (int p = 0; p < parts; p++) {
                int from = shp.getInt(pos + 44 + 4 * p);
                int to = p + 1 < parts ? shp.getInt(pos + 44 + 4 * (p + 1)) : count;
                // Part indexes must rise and stay within the point count.
                if (from < 0 || to > count || from > to) {
                    throw new IllegalArgumentException("EsriDataParser: shape " + (r + 1) + " has invalid part offsets"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                list.add(pointList(points + 16 * from, to - from));
            }
            return listOf(list);
        }

        /**
         * Fails when a computed end lies beyond the record or is negative; the long arguments keep
         * large counts from wrapping.
         */
        private void need(long upTo, int end, int r) {
            if (upTo > end || upTo < 0) {
                throw new IllegalArgumentException("EsriDataParser: shape " + (r + 1) //$NON-NLS-1$
                        + " is shorter than its point counts say; the .shp file is damaged"); //$NON-NLS-1$
            }
        }

        /**
         * Reads count points of two little-endian doubles each, x first.
         */
        private ListVal pointList(int at, int count) {
            List<DataVal> list = new ArrayList<DataVal>(count);
            for (int i = 0; i < count; i++) {
                list.add(point(shp.getDouble(at + 16 * i), shp.getDouble(at + 16 * i + 8)));
            }
            return listOf(list);
        }

        @Override
        public float progress() {
            // Fraction of shape rows passed, deleted ones included.
            return shapeOffsets.isEmpty() ? 1f : (float) row / shapeOffsets.size();
        }

        @Override
        public void close() {
            // Moving past the last row makes next return null; the byte arrays need no closing.
            row = shapeOffsets.size();
        }
    }

    // ---------------------------------------------------------------- helpers

    private static long millis(String pattern, String value, String what) {
        // Trims the text, parses it with a UTC pattern and returns epoch milliseconds; the what
        // argument names the value kind for error messages.
        return TextColumns.parseMillis(TextColumns.utcFormat(pattern), value.trim(), what);
    }

    private static String stringProp(Properties props, String key) {
        // Returns null when the property is absent.
        return TextColumns.stringProp(props, key, null);
    }

    /**
     * A single read may return fewer bytes than asked, so this loops until the buffer is full or
     * the stream ends, and returns the count read.
     */
    private static int readUpTo(InputStream in, byte[] buffer) throws IOException {
        int n = 0;
        while (n < buffer.length) {
            int r = in.read(buffer, n, buffer.length - n);
            if (r < 0) {
                break;
            }
            n += r;
        }
        return n;
    }

    /**
     * Reads to the end of the stream in 8 KB chunks; the stream is not closed here.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
