/*
 * Feeds single keyed rows to TransformationIterator through AFUtils.toTraversable and checks the
 * transformed array. The first test chains a square root and a difference; the second uses
 * TSESettings as constructed and expects the row to come through unchanged.
 */
package com.qualara.ac.tse.transformation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.tse.settings.TSESettings;
import com.qualara.analyticframework.commons.AFUtils;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * TransformationIterator runs every row through the configured transformations, in order.
 */
class TransformationIteratorTest {

    @Test
    void appliesTheTransformationsInTheirOrder() {
        TSESettings settings = new TSESettings();
        settings.setTransformationTypes(Arrays.asList(TransformationType.SQUARE_ROOT, TransformationType.DIFFERENCE));
        TransformationIterator it = new TransformationIterator(AFUtils.toTraversable(
                Arrays.asList(new Tuple2<Integer, double[]>(0, new double[] { 1, 4, 16, -1 })).iterator()), settings);
        double[] row = it.next().second;
        // The square root gives {1, 2, 4, NaN}, since sqrt(-1) is NaN. Differencing then gives
        // {NaN, 1, 2, NaN}: the first value has nothing before it, and 4 - 2 = 2.
        assertTrue(Double.isNaN(row[0]) && Double.isNaN(row[3]));
        assertArrayEquals(new double[] { 1, 2 }, Arrays.copyOfRange(row, 1, 3), 0.0);
    }

    @Test
    void withoutTransformationsRowsPassUnchanged() {
        TransformationIterator it = new TransformationIterator(AFUtils.toTraversable(
                Arrays.asList(new Tuple2<Integer, double[]>(0, new double[] { 1, 4 })).iterator()), new TSESettings());
        // The settings are left as constructed and set no transformation types.
        assertArrayEquals(new double[] { 1, 4 }, it.next().second, 0.0);
    }
}
