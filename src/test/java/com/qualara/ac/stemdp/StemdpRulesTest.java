package com.qualara.ac.stemdp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.stemdp.stemdp.base.WKTParser;
import com.qualara.ac.stemdp.stemdp.kde.KDE;
import com.qualara.geometry.GeometryAPI;
import com.qualara.geometry.Point;
import com.qualara.geometry.PolyShape;
import com.qualara.geometry.Polygon;
import com.qualara.geometry.impl.EsriGeometryImpl;

import org.junit.jupiter.api.Test;

/**
 * The rules the point occurrence intensities rest on: region geometry (area on the earth and in
 * the plane, centroid, containment, distance), the kernel and the coordinate system's unit.
 */
class StemdpRulesTest {

    private static Polygon square(double x0, double y0, double side) {
        PolyShape.Path ring = new PolyShape.Path();
        ring.addPoint(new Point(x0, y0));
        ring.addPoint(new Point(x0 + side, y0));
        ring.addPoint(new Point(x0 + side, y0 + side));
        ring.addPoint(new Point(x0, y0 + side));
        Polygon polygon = new Polygon(new Point[0]);
        polygon.addPath(ring);
        return polygon;
    }

    @Test
    void regionsAreMeasuredOnTheEarthAndInThePlane() {
        GeometryAPI api = new EsriGeometryImpl();
        Polygon cell = square(10, 0, 1);
        assertEquals(1.0, api.area2D(cell), 1e-12);
        // a 1 x 1 degree cell at the equator on the sphere of the WGS84 area: R^2 dlon (sin 1 - sin 0)
        double r = 6371007.181;
        assertEquals(r * r * Math.toRadians(1) * Math.sin(Math.toRadians(1)), api.area(cell), 1);
        Point c = api.centroid(cell);
        assertEquals(10.5, c.getX(), 1e-12);
        assertEquals(0.5, c.getY(), 1e-12);
        assertTrue(api.contain(cell, new Point(10.2, 0.9)));
        assertFalse(api.contain(cell, new Point(11.2, 0.5)));
        assertEquals(5, api.distance2D(new Point(0, 0), new Point(3, 4)), 1e-12);
        // one degree of longitude along the equator of the WGS84 ellipsoid
        assertEquals(111319.49, api.distance(new Point(0, 0), new Point(1, 0)), 0.01);
    }

    @Test
    void theKernelVanishesAtTheBandwidth() {
        KDE kde = new KDE(2);
        assertEquals(3 / (Math.PI * 4), kde.computeKernelValue(0), 1e-12);
        assertEquals(3 / (Math.PI * 4) * 0.75 * 0.75, kde.computeKernelValue(1), 1e-12);
        assertEquals(0, kde.computeKernelValue(2), 0);
    }

    @Test
    void theUnitOfAProjectedSystemIsItsLastUnit() {
        WKTParser projected = new WKTParser("PROJCS[\"NAD83 / UTM 17N\",GEOGCS[\"NAD83\",UNIT[\"degree\",0.0174532925199433]],"
                + "PROJECTION[\"Transverse_Mercator\"],UNIT[\"foot\",0.3048]]");
        assertTrue(projected.isProjectedData());
        assertEquals(0.3048, projected.getProjectionUnitValue(), 0);
        WKTParser geographic = new WKTParser("GEOGCS[\"WGS 84\",UNIT[\"degree\",0.0174532925199433]]");
        assertFalse(geographic.isProjectedData());
        assertEquals(0.0174532925199433, geographic.getProjectionUnitValue(), 0);
    }
}
