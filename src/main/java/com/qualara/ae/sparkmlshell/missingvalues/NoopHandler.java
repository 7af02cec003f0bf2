/*
 * Handles missing values as "none": transform hands back the pair RDD it gets, ignoring the data
 * model and the field indexes, so no record is dropped.
 */
package com.qualara.ae.sparkmlshell.missingvalues;

import com.qualara.datamodel.DataModel;
import com.qualara.mapreduce.Binary;

import java.io.Serializable;

import org.apache.spark.api.java.JavaPairRDD;

/**
 * Keeps every record ("none").
 */
public class NoopHandler implements MissingValuesHandler, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public String getName() {
        return "none";
    }

    @Override
    public JavaPairRDD<Binary, Binary> transform(JavaPairRDD<Binary, Binary> rdd, DataModel dataModel, int[] targetIndex, int[] inputsIndex) {
        // The same RDD object comes back, with no Spark transformation added to its lineage.
        return rdd;
    }
}
