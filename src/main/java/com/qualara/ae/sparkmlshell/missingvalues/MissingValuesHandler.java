package com.qualara.ae.sparkmlshell.missingvalues;

import com.qualara.datamodel.DataModel;
import com.qualara.mapreduce.Binary;

import org.apache.spark.api.java.JavaPairRDD;

/**
 * Deals (by name: delete, none ...) with the records whose target or input fields miss values.
 */
public interface MissingValuesHandler {

    String getName();

    JavaPairRDD<Binary, Binary> transform(JavaPairRDD<Binary, Binary> rdd, DataModel dataModel, int[] targetIndex, int[] inputsIndex);
}
