package com.qualara.ae.sparkmlshell.description;

import org.apache.spark.ml.Model;

/**
 * Describes a model of one kind (named by getName) as JSON text; null when it cannot.
 */
public interface DescBuilder {

    String getName();

    String buildModel(Model<?> model);
}
