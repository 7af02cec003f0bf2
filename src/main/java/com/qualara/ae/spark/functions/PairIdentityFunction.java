package com.qualara.ae.spark.functions;

import com.qualara.mapreduce.Binary;

import org.apache.spark.api.java.function.PairFunction;

import scala.Tuple2;

/**
 * Hands each pair on unchanged (makes a pair RDD of another RDD of pairs).
 */
public class PairIdentityFunction implements PairFunction<Tuple2<Binary, Binary>, Binary, Binary> {

    private static final long serialVersionUID = 1L;

    @Override
    public Tuple2<Binary, Binary> call(Tuple2<Binary, Binary> pair) {
        return pair;
    }
}
