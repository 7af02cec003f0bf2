/*
 * Wraps a traversable of (integer, double array) tuples and, on each pull, passes the array
 * through rules built once from the settings, each rule taking the previous rule's output.
 */
package com.qualara.ac.tse.transformation;

import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.tse.settings.TSESettings;
import com.qualara.analyticframework.api.Traversable;

import java.util.List;

public class TransformationIterator implements Traversable<Tuple2<Integer, double[]>> {

    private Traversable<Tuple2<Integer, double[]>> innerIt;
    private List<Transformation> transformationRules;

    public TransformationIterator(Traversable<Tuple2<Integer, double[]>> orgIt, TSESettings settings) {
        this.innerIt = orgIt;
        transformationRules = TransformationFactory.createTransformation(settings);
    }

    @Override
    public boolean hasNext() {
        return innerIt.hasNext();
    }

    @Override
    public Tuple2<Integer, double[]> next() {
        Tuple2<Integer, double[]> tup = innerIt.next();
        if (transformationRules != null) {
            for (Transformation rule : transformationRules) {
                // Replaces the array on the tuple from the inner traversable itself, so that same
                // object is returned; a null rule list leaves it unchanged.
                tup.second = rule.apply(tup.second);
            }
        }
        return tup;
    }

}
