/*
 * Persists lists of Encoder objects as parquet through the shared Spark context and reads them
 * back. Reading looks up the pos, values and ordinal columns by name, so the columns produced by
 * writing Encoder beans must carry those names.
 */
package com.qualara.ae.sparkmlshell.encoder;

import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.spark.SparkJobRunner;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.types.StructType;

public class EncodersReadWrite {

    private final static String POS_FIELD = "pos";
    private final static String VALUES_FIELD = "values";
    private final static String ORDINAL_FIELD = "ordinal";


    /**
     * Returns null when the path does not exist or the parquet data has no rows, never an empty
     * list. All rows are collected on the driver.
     */
    public static List<Encoder> read(final Path path) {
        final FileSystemProvider fs = ServiceRegistrar.get().getService(FileSystemProvider.class);

        if(fs.exists(path)) {
            final SQLContext context = SQLContext.getOrCreate(SparkJobRunner.getSparkContext().sc());
            final List<Row> rows = context.read().parquet(path.asString()).collectAsList();

            if(rows.size() > 0) {
                final List<Encoder> encoders = new ArrayList<>();

                for(final Row row : rows) {
                    final StructType type = row.schema();

                    // Field positions are resolved from each row's own schema. values must be a
                    // list column, which is converted into a String array.
                    encoders.add(new Encoder(
                                    row.getInt(type.fieldIndex(POS_FIELD)),
                                    row.getList(type.fieldIndex(VALUES_FIELD)).toArray(new String[0]),
                                    row.getBoolean(type.fieldIndex(ORDINAL_FIELD))
                                    ));
                }
                return encoders;
            }
        }

        return null;
    }

    /**
     * Column layout comes from Encoder's bean properties through createDataFrame. The parquet
     * write fails if the path already exists, since no save mode is set.
     */
    public static void write(final List<Encoder> encoders, final Path path) {
        final SQLContext context = SQLContext.getOrCreate(SparkJobRunner.getSparkContext().sc());
        context.createDataFrame(encoders, Encoder.class).write().parquet(path.asString());
    }
}
