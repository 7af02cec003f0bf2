/*
 * Tests the geospatial read provider. After the module boots and a DataReadProviderService is
 * registered, the provider is found under "geospatial"; after release it is gone. Reading a
 * GeoJSON FeatureCollection gives one record per feature. The fields are the union of the feature
 * properties followed by a list-structured geometry field whose element reports POINT and WKID
 * 4326. A property a feature lacks, or a null geometry, reads as null. Input that is not a
 * FeatureCollection, truncated JSON, and a missing "path" property each fail with a LocException
 * carrying a GeoMessages code.
 */
package com.qualara.ae.geo.datareadprovider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ae.geo.datareadprovider.reader.GeoMessages;
import com.qualara.ae.orchestrator.reader.DataReadProvider;
import com.qualara.ae.orchestrator.reader.DataReadProviderService;
import com.qualara.ae.orchestrator.reader.DataReader;
import com.qualara.ae.orchestrator.reader.impl.DataReadProviderServiceImpl;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.GeometryType;
import com.qualara.datamodel.Storage;
import com.qualara.datamodel.Structure;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The geospatial read provider registered by its module with the data read provider service and
 * read from a GeoJSON file.
 */
class GeoDataReadProviderModuleTest {

    @TempDir
    File tmp;

    @Test
    void featuresBecomeRecordsWithTheirGeometryAsListField() throws Exception {
        File file = new File(tmp, "cities.geojson");
        // Three features: Rome and Oslo are points, and Nowhere has a null geometry plus a boolean
        // property that no other feature has.
        Files.write(file.toPath(), ("{\"type\":\"FeatureCollection\",\"features\":["
                + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[12.5,41.9]},"
                + "\"properties\":{\"name\":\"Rome\",\"population\":2873000,\"area\":1285.0}},"
                + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[10.75,59.91]},"
                + "\"properties\":{\"name\":\"Oslo\",\"population\":709000,\"area\":454}},"
                + "{\"type\":\"Feature\",\"geometry\":null,\"properties\":{\"name\":\"Nowhere\",\"capital\":false}}"
                + "]}").getBytes(StandardCharsets.UTF_8));

        // The service implementation is created directly instead of being booted through a module.
        DataReadProviderService service = new DataReadProviderServiceImpl();
        GeoDataReadProviderModule module = new GeoDataReadProviderModule();
        module.boot();
        // The service is registered only after the module has booted, and the provider is still
        // found in it below.
        ServiceRegistrar.get().registerService(DataReadProviderService.class, service);
        try {
            DataReadProvider provider = service.getProvider("geospatial");
            Properties source = new Properties();
            source.setProperty("path", file.getAbsolutePath());
            DataReader reader = provider.read(source);

            // Five fields: name, population, area, capital and geometry.
            assertEquals(5, reader.getDataModel().getFields().getNumberOfFields());
            assertEquals(Storage.STRING, reader.getDataModel().getFields().getField("name").getStorage());
            assertEquals(Storage.INT, reader.getDataModel().getFields().getField("population").getStorage());
            assertEquals(Storage.REAL, reader.getDataModel().getFields().getField("area").getStorage(),
                    "whole and fractional numbers make a real field");
            // The boolean property is read into a STRING field.
            assertEquals(Storage.STRING, reader.getDataModel().getFields().getField("capital").getStorage());
            Field geometry = reader.getDataModel().getFields().getField("geometry");
            assertEquals(Structure.LIST, geometry.getStructure());
            assertEquals(GeometryType.POINT, geometry.getBaseFieldContent().getGeoElement().getType());
            // The geometry element carries WKID 4326.
            assertEquals(Integer.valueOf(4326), geometry.getBaseFieldContent().getGeoElement().getWkid());

            Record rome = reader.next();
            assertEquals("Rome", rome.getField(0).getUnderlyingValue());
            // INT values come back as Long, so the expected value is a long literal.
            assertEquals(2873000L, rome.getField(1).getUnderlyingValue());
            // Field index 3 is capital, which only Nowhere sets.
            assertTrue(rome.getField(3).isNull(), "Rome has no capital property");
            // Geometry is the last field, index 4; a point is a two-element list with the first
            // coordinate, then the second.
            ListVal point = (ListVal) rome.getField(4);
            assertEquals(2, point.size());
            assertEquals(12.5, point.getElement(0).getUnderlyingValue());
            assertEquals(41.9, point.getElement(1).getUnderlyingValue());
            // Skips Oslo.
            reader.next();
            Record nowhere = reader.next();
            // The boolean false is read as the string "false".
            assertEquals("false", nowhere.getField(3).getUnderlyingValue());
            assertTrue(nowhere.getField(1).isNull());
            assertTrue(nowhere.getField(4).isNull());
            assertFalse(reader.hasNext());
            reader.close();
        } finally {
            module.release();
            ServiceRegistrar.get().removeService(DataReadProviderService.class);
        }
        // After release and removal of the service, the name no longer resolves to a provider.
        assertNull(service.getProvider("geospatial"));
    }

    @Test
    void badInputEndsWithTheProvidersMessage() throws Exception {
        // The provider is taken straight from an unbooted module; no service registration is
        // needed to read.
        DataReadProvider provider = new GeoDataReadProviderModule().getDataReadProvider();
        File file = new File(tmp, "bad.geojson");
        // A JSON object whose type is not FeatureCollection is refused with NOT_GEOJSON.
        Files.write(file.toPath(), "{\"type\":\"Topology\"}".getBytes(StandardCharsets.UTF_8));
        Properties source = new Properties();
        source.setProperty("path", file.getAbsolutePath());
        LocException e = assertThrows(LocException.class, () -> provider.read(source));
        assertEquals(GeoMessages.NOT_GEOJSON.getCode(), e.getLocMsg().getCode());

        Files.write(file.toPath(), "{\"type\":\"FeatureCollection\",\"features\":[".getBytes(StandardCharsets.UTF_8));
        e = assertThrows(LocException.class, () -> provider.read(source));
        assertEquals(GeoMessages.NOT_GEOJSON.getCode(), e.getLocMsg().getCode(), "truncated JSON");

        // Without a "path" property the code is MISSING_PATH, a different code from that for bad
        // content.
        e = assertThrows(LocException.class, () -> provider.read(new Properties()));
        assertEquals(GeoMessages.MISSING_PATH.getCode(), e.getLocMsg().getCode());
    }
}
