package com.qualara.ae.spark.jobs.join;

import com.qualara.ae.spark.jobs.join.joiners.ListBinary;
import com.qualara.mapreduce.Binary;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.api.java.function.PairFunction;

import scala.Tuple2;

/**
 * Turns the pair of values Spark's join gives for a key into one list of values, so that it can
 * be joined again.
 */
public class PairToList implements PairFunction<Tuple2<Binary, Tuple2<Binary, Binary>>, Binary, Binary> {

    private static final long serialVersionUID = 1L;

    @Override
    public Tuple2<Binary, Binary> call(Tuple2<Binary, Tuple2<Binary, Binary>> joined) {
        List<Binary> values = new ArrayList<Binary>();
        add(values, joined._2()._1());
        add(values, joined._2()._2());
        return new Tuple2<Binary, Binary>(joined._1(), new ListBinary(values));
    }

    private static void add(List<Binary> values, Binary value) {
        if (value instanceof ListBinary)
            values.addAll(((ListBinary) value).getBinaries());
        else
            values.add(value);
    }
}
