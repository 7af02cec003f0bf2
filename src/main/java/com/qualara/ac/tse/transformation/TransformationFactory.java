/*
 * Each TransformationType in the settings becomes an anonymous Transformation whose apply
 * allocates a fresh output array of the input's length and fills it element by element. Missing is
 * written wherever the operation is undefined. createTransformation walks the settings' list and
 * calls create once per entry, so a type listed twice gives two instances.
 */
package com.qualara.ac.tse.transformation;

import com.qualara.ac.tse.settings.TSESettings;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the transformations the settings ask for, in the settings' order.
 */
public class TransformationFactory {

    /**
     * The transformations to apply one after another; null when the settings ask for none, so
     * values pass through unchanged.
     */
    public static List<Transformation> createTransformation(TSESettings settings) {
        // A null settings object, a null list and an empty list all give null rather than an empty
        // list, so callers must check for null before iterating.
        if (settings == null || settings.getTransformationTypes() == null || settings.getTransformationTypes().isEmpty())
            return null;
        List<Transformation> result = new ArrayList<Transformation>();
        // Order and duplicates are kept: [LOG, DIFFERENCE] gives a logarithm followed by a
        // difference of the logarithms.
        for (TransformationType type : settings.getTransformationTypes())
            result.add(create(type));
        return result;
    }

    static Transformation create(TransformationType type) {
        switch (type) {
            case LOG:
                return new Transformation() {
                    @Override
                    public double[] apply(double[] values) {
                        double[] out = new double[values.length];
                        // The missing check runs first, so a system-missing value never reaches
                        // the comparison; for {1.0, 0.0} the output is {0.0, missing}.
                        for (int i = 0; i < values.length; i++)
                            out[i] = !MissingValue.isMissing(values[i]) && values[i] > 0.0 ? Math.log(values[i])
                                    : MissingValue.getMissing();
                        return out;
                    }
                };
            case SQUARE_ROOT:
                return new Transformation() {
                    @Override
                    public double[] apply(double[] values) {
                        double[] out = new double[values.length];
                        for (int i = 0; i < values.length; i++)
                            out[i] = !MissingValue.isMissing(values[i]) && values[i] >= 0.0 ? Math.sqrt(values[i])
                                    : MissingValue.getMissing();
                        return out;
                    }
                };
            case DIFFERENCE:
                return new Transformation() {
                    @Override
                    public double[] apply(double[] values) {
                        double[] out = new double[values.length];
                        // For {5, missing, 7, 10} the output is {missing, missing, missing, 3}: i
                        // == 0 short-circuits before values[i - 1] is read, and index 2 is missing
                        // because the value before it is.
                        for (int i = 0; i < values.length; i++)
                            out[i] = i == 0 || MissingValue.isMissing(values[i]) || MissingValue.isMissing(values[i - 1])
                                    ? MissingValue.getMissing() : values[i] - values[i - 1];
                        return out;
                    }
                };
            default:
                throw new IllegalArgumentException("Unknown transformation " + type);
        }
    }
}
