/*
 * Stand-in for XGBoostModel of xgboost4j-spark 0.7x, which no registry serves for Scala 2.12
 * (later versions dropped the class). Written from what this program calls: a Spark ML model
 * holding a booster of the real XGBoost (ml.dmlc:xgboost4j), which predicts with it.
 */
package ml.dmlc.xgboost4j.scala.spark;

import ml.dmlc.xgboost4j.scala.Booster;
import ml.dmlc.xgboost4j.scala.DMatrix;

import org.apache.spark.ml.Model;
import org.apache.spark.ml.linalg.Vector;
import org.apache.spark.ml.param.ParamMap;
import org.apache.spark.ml.util.Identifiable$;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.api.java.UDF1;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;

/**
 * A trained XGBoost model: transform adds the booster's prediction of each row's "features"
 * vector as the column "prediction".
 */
public class XGBoostModel extends Model<XGBoostModel> {

    private static final long serialVersionUID = 1L;

    private final String uid;
    private final Booster booster;

    public XGBoostModel(Booster booster) {
        this(Identifiable$.MODULE$.randomUID("XGBoostModel"), booster);
    }

    private XGBoostModel(String uid, Booster booster) {
        this.uid = uid;
        this.booster = booster;
    }

    public Booster booster() {
        return booster;
    }

    @Override
    public String uid() {
        return uid;
    }

    @Override
    public XGBoostModel copy(ParamMap extra) {
        return new XGBoostModel(uid, booster);
    }

    @Override
    public StructType transformSchema(StructType schema) {
        return schema.add("prediction", DataTypes.DoubleType);
    }

    @Override
    public Dataset<Row> transform(Dataset<?> dataset) {
        final Booster b = booster;
        UDF1<Vector, Double> predict = new UDF1<Vector, Double>() {
            private static final long serialVersionUID = 1L;

            @Override
            public Double call(Vector features) throws Exception {
                double[] values = features.toArray();
                float[] row = new float[values.length];
                for (int i = 0; i < values.length; i++)
                    row[i] = (float) values[i];
                return (double) b.predict(new DMatrix(row, 1, row.length, Float.NaN), false, 0)[0][0];
            }
        };
        return dataset.toDF().withColumn("prediction", functions.udf(predict, DataTypes.DoubleType).apply(dataset.col("features")));
    }
}
