/*
 * Reads a GeoJSON file into a DataReader. read parses the whole file up front, checks that it is a
 * FeatureCollection or a Feature, and scans every feature once to work out the property columns,
 * their storage and the geometry type. From that it builds a DataModel and returns an anonymous
 * reader that turns one feature into a GeoRecord on each next() call. The reader and the model
 * share the parallel names and storages lists, and the geometry value always sits after the
 * properties, at index names.size(). Coordinates are checked only when a record is built, so a bad
 * geometry fails in next(), not in read.
 */
package com.qualara.ae.geo.datareadprovider.reader;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.orchestrator.reader.DataReadProvider;
import com.qualara.ae.orchestrator.reader.DataReader;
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
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.io.IOUtils;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;

/**
 * Reads geospatial data from a GeoJSON file (a FeatureCollection or a single Feature). Source
 * properties: "path" (required; read through the registered FileSystemProvider service, or from
 * the local disk when none is registered), "geometryField" (name of the geometry field, default
 * "geometry"), "wkid" (well-known id of the coordinate system, default 4326, WGS 84).
 * <p>
 * Each feature is one record: its properties, as fields in the order they are first met across
 * the features, then its geometry. A property whose values are all whole numbers is an integer
 * field, all numbers a real field, anything else a string field (objects and arrays as JSON
 * text); a feature without the property has a null there. The geometry field is a list field of
 * the GeoJSON coordinates (a Point is a list of 2 reals, a LineString a list of such lists ...)
 * whose Geo element names the geometry type of the first feature with a geometry.
 */
public class GeoDataReadProvider implements DataReadProvider {

    /**
     * Keys of the source Properties that read looks up.
     */
    public static final String PATH = "path"; //$NON-NLS-1$
    public static final String GEOMETRY_FIELD = "geometryField"; //$NON-NLS-1$
    public static final String WKID = "wkid"; //$NON-NLS-1$

    @Override
    public DataReader read(Properties source) {
        // A null source and a missing or blank path both end in MISSING_PATH before any other
        // property is read.
        String path = source == null ? null : source.getProperty(PATH);
        if (path == null || path.trim().isEmpty()) {
            throw new LocException(GeoMessages.MISSING_PATH);
        }
        String geometryField = source.getProperty(GEOMETRY_FIELD, "geometry"); //$NON-NLS-1$
        int wkid;
        try {
            // The value is trimmed first, so " 3857 " parses to 3857; anything non-numeric,
            // including a blank value, is reported as NOT_GEOJSON with the raw property.
            wkid = Integer.parseInt(source.getProperty(WKID, "4326").trim()); //$NON-NLS-1$
        } catch (NumberFormatException e) {
            throw new LocException(GeoMessages.NOT_GEOJSON, path, "wkid is no number: " + source.getProperty(WKID)); //$NON-NLS-1$
        }
        // The whole file is parsed into memory here, and the feature list is built before any
        // column is inferred.
        List<JsonNode> features = features(path, parse(path));

        // Property names in the order first met, with the storage their values allow.
        Map<String, Storage> columns = new LinkedHashMap<String, Storage>();
        // Only the first feature with an object geometry sets the type; the types of later
        // geometries are never compared with it.
        GeometryType geometryType = null;
        for (JsonNode feature : features) {
            JsonNode props = feature.get("properties"); //$NON-NLS-1$
            if (props != null && props.isObject()) {
                Iterator<Map.Entry<String, JsonNode>> it = props.fields();
                while (it.hasNext()) {
                    Map.Entry<String, JsonNode> e = it.next();
                    // The geometry field is appended after the properties under this name, so a
                    // property with the same name would put two fields with one name in the model.
                    if (e.getKey().equals(geometryField)) {
                        throw new LocException(GeoMessages.NOT_GEOJSON, path,
                                "a property has the geometry field's name " + geometryField); //$NON-NLS-1$
                    }
                    // The map keeps the first-seen order. A property that is only ever null stays
                    // mapped to null, because widen returns the previous storage unchanged. For
                    // example, values 1 then 2.5 give INT, then REAL.
                    columns.put(e.getKey(), widen(columns.get(e.getKey()), e.getValue()));
                }
            }
            JsonNode geometry = feature.get("geometry"); //$NON-NLS-1$
            if (geometryType == null && geometry != null && geometry.isObject()) {
                // A type string that GeometryType does not recognise makes fromString return null,
                // which is rejected just below.
                geometryType = GeometryType.fromString(geometry.path("type").asText()); //$NON-NLS-1$
                if (geometryType == null) {
                    throw new LocException(GeoMessages.NOT_GEOJSON, path,
                            "unknown geometry type " + geometry.path("type").asText()); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }
        final List<String> names = new ArrayList<String>(columns.keySet());
        final List<Storage> storages = new ArrayList<Storage>();
        Fields.Builder fields = new Fields.Builder();
        for (String name : names) {
            // A column that held only nulls has no storage yet and becomes a string column, so all
            // its values are string nulls.
            Storage storage = columns.get(name) == null ? Storage.STRING : columns.get(name);
            storages.add(storage);
            fields.addField(new Field(name, storage == Storage.STRING ? Measure.NOMINAL : Measure.CONTINUOUS, storage, Role.INPUT));
        }
        // With no geometry in any feature, the model still declares a Point geometry field with
        // depth 1.
        GeometryType type = geometryType == null ? GeometryType.POINT : geometryType;
        GeoElement geo = new GeoElement.Builder().setType(type).setCoordinates(Integer.valueOf(2))
                .setWkid(Integer.valueOf(wkid)).build();
        // The geometry field is always last: REAL storage with LIST structure, nested as deep as
        // depthOf says for the type.
        fields.addField(new Field.Builder().setName(geometryField).setMeasure(Measure.TYPELESS).setStorage(Storage.REAL)
                .setRole(Role.INPUT).setStructure(Structure.LIST).setDepth(depthOf(type))
                .setBaseFieldContent(new BaseFieldContent.Builder().setGeoElement(geo).build()).build());
        final DataModel dataModel = new DataModel(fields.build());

        // The iterator walks the already parsed list, so the reader can be read only once.
        final Iterator<JsonNode> rows = features.iterator();
        // Captured only so that errors in next() can name the file.
        final String file = path;
        return new DataReader() {
            @Override
            public DataModel getDataModel() {
                return dataModel;
            }

            @Override
            public boolean hasNext() {
                return rows.hasNext();
            }

            @Override
            public Record next() {
                if (!rows.hasNext()) {
                    throw new NoSuchElementException();
                }
                JsonNode feature = rows.next();
                JsonNode props = feature.path("properties"); //$NON-NLS-1$
                // One slot per property column plus the trailing geometry slot.
                DataVal[] values = new DataVal[names.size() + 1];
                for (int i = 0; i < names.size(); i++) {
                    // When a feature has no properties object, path returns a missing node whose
                    // get yields null, so every column gets a null of its storage.
                    values[i] = toValue(props.get(names.get(i)), storages.get(i));
                }
                values[names.size()] = geometryValue(file, feature.get("geometry")); //$NON-NLS-1$
                return new GeoRecord(values);
            }

            @Override
            public void close() {
                // all features were read at open; nothing is held
            }
        };
    }

    /**
     * Reads through the registered FileSystemProvider when there is one, else from the local disk.
     * JsonProcessingException is a subclass of IOException, so it must be caught first to be
     * reported as NOT_GEOJSON and not as CANNOT_READ.
     */
    private static JsonNode parse(String path) {
        InputStream in = null;
        try {
            FileSystemProvider fs = ServiceRegistrar.get().getServiceOrNull(FileSystemProvider.class);
            in = fs != null ? fs.getInstance().readFile(new Path(path)) : new FileInputStream(path);
            return new ObjectMapper().readTree(in);
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            throw new LocException(new com.qualara.utilities.i18n.LocMsg(GeoMessages.NOT_GEOJSON, path, e.getOriginalMessage()), e);
        } catch (IOException e) {
            throw new LocException(new com.qualara.utilities.i18n.LocMsg(GeoMessages.CANNOT_READ, path, e.toString()), e);
        } finally {
            IOUtils.close(in);
        }
    }

    private static List<JsonNode> features(String path, JsonNode root) {
        // A null root or a non-object root, such as a top-level JSON array, is rejected here.
        if (root == null || !root.isObject()) {
            throw new LocException(GeoMessages.NOT_GEOJSON, path, "no JSON object"); //$NON-NLS-1$
        }
        String type = root.path("type").asText(); //$NON-NLS-1$
        List<JsonNode> features = new ArrayList<JsonNode>();
        if ("FeatureCollection".equals(type)) { //$NON-NLS-1$
            JsonNode array = root.get("features"); //$NON-NLS-1$
            if (array == null || !array.isArray()) {
                throw new LocException(GeoMessages.NOT_GEOJSON, path, "a FeatureCollection without features"); //$NON-NLS-1$
            }
            for (JsonNode feature : array) {
                // features.size() is the index of the failing element, because every earlier
                // element was added; a bad third element is reported as feature 2.
                if (!feature.isObject() || !"Feature".equals(feature.path("type").asText())) { //$NON-NLS-1$ //$NON-NLS-2$
                    // An empty features array passes and yields a model with only the geometry
                    // field and no records.
                    throw new LocException(GeoMessages.NOT_GEOJSON, path, "feature " + features.size() + " is no Feature"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                features.add(feature);
            }
        } else if ("Feature".equals(type)) { //$NON-NLS-1$
            features.add(root);
        } else {
            throw new LocException(GeoMessages.NOT_GEOJSON, path, "type is '" + type + "', not FeatureCollection or Feature"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return features;
    }

    /**
     * @return the narrowest storage holding the values seen so far and this one
     */
    private static Storage widen(Storage sofar, JsonNode value) {
        // Null or absent values leave the storage unchanged, so missing properties never force a
        // column to strings.
        if (value == null || value.isNull()) {
            return sofar;
        }
        Storage own;
        // An integer too large for a long counts as REAL rather than INT.
        if (value.isIntegralNumber() && value.canConvertToLong()) {
            own = Storage.INT;
        } else if (value.isNumber()) {
            own = Storage.REAL;
        } else {
            own = Storage.STRING;
        }
        if (sofar == null || sofar == own) {
            return own;
        }
        // INT and REAL combine to REAL; any mix with STRING gives STRING. For example, 1, 2.5, "x"
        // runs INT, then REAL, then STRING.
        if (sofar != Storage.STRING && own != Storage.STRING) {
            return Storage.REAL;
        }
        return Storage.STRING;
    }

    /**
     * Each value is converted to its column's final storage. An integer in a REAL column becomes a
     * double through asDouble, and in a STRING column the number 3 becomes "3".
     */
    private static DataVal toValue(JsonNode value, Storage storage) {
        boolean missing = value == null || value.isNull();
        if (storage == Storage.INT) {
            return missing ? IntVal.makeNull() : new IntVal(value.asLong());
        }
        if (storage == Storage.REAL) {
            return missing ? RealVal.makeNull() : new RealVal(value.asDouble());
        }
        if (missing) {
            return StringVal.makeNull();
        }
        // Objects and arrays are kept as their JSON text, for example {"a":1}.
        return new StringVal(value.isValueNode() ? value.asText() : value.toString());
    }

    private static DataVal geometryValue(String path, JsonNode geometry) {
        // A missing or null geometry gives a null list value. A geometry object without a
        // coordinates array, such as a GeometryCollection, throws when its record is read.
        if (geometry == null || geometry.isNull()) {
            return ListVal.makeNull();
        }
        JsonNode coordinates = geometry.get("coordinates"); //$NON-NLS-1$
        if (coordinates == null || !coordinates.isArray()) {
            throw new LocException(GeoMessages.NOT_GEOJSON, path, "a geometry without coordinates"); //$NON-NLS-1$
        }
        return coordinatesValue(path, coordinates);
    }

    private static ListVal coordinatesValue(String path, JsonNode array) {
        List<DataVal> values = new ArrayList<DataVal>();
        // The first element decides whether this level holds positions or deeper lists, and every
        // sibling must match. [[1,2],[3,4]] gives a LIST of two REAL lists; an empty array gives
        // an empty REAL list.
        boolean nested = array.size() > 0 && array.get(0).isArray();
        for (JsonNode element : array) {
            if (nested) {
                if (!element.isArray()) {
                    throw new LocException(GeoMessages.NOT_GEOJSON, path, "mixed coordinates " + array); //$NON-NLS-1$
                }
                values.add(coordinatesValue(path, element));
            } else {
                if (!element.isNumber()) {
                    throw new LocException(GeoMessages.NOT_GEOJSON, path, "a coordinate is no number: " + element); //$NON-NLS-1$
                }
                values.add(new RealVal(element.asDouble()));
            }
        }
        return nested ? new ListVal(DataVal.DataType.LIST, values) : new ListVal(DataVal.DataType.REAL, values);
    }

    /**
     * The depth counts the list levels of the coordinates: a Point [x,y] is 1, a LineString
     * [[x,y],...] is 2, a Polygon of rings is 3, and every other type gets 4.
     */
    private static int depthOf(GeometryType type) {
        switch (type) {
        case POINT:
            return 1;
        case MULTIPOINT:
        case LINESTRING:
            return 2;
        case MULTILINESTRING:
        case POLYGON:
            return 3;
        default:
            return 4;
        }
    }

    /**
     * One feature's values.
     */
    static final class GeoRecord implements Record {
        /**
         * Held as passed in, one entry per model field in model order; an index outside the array
         * throws ArrayIndexOutOfBoundsException.
         */
        private final DataVal[] values;

        GeoRecord(DataVal[] values) {
            this.values = values;
        }

        @Override
        public DataVal getField(int index) {
            return values[index];
        }

        @Override
        public int getNumFields() {
            return values.length;
        }

        @Override
        public String toString() {
            // Shows each value's own toString, in field order, inside brackets.
            return Arrays.toString(values);
        }
    }
}
