/*
 * Turns an XGBoost Spark model into a pretty-printed JSON array with one element per tree dump. It
 * returns null when there are no dumps or when dumping or parsing fails.
 */
package com.qualara.ae.sparkmlshell.description;

import com.ibm.json.java.JSON;
import com.qualara.json.JsonWriter;

import ml.dmlc.xgboost4j.scala.spark.XGBoostModel;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.spark.ml.Model;

public class XGBoostDescBuilder implements DescBuilder {

    private static Logger log = Logger.getLogger(XGBoostDescBuilder.class);

    @Override
    public String getName() {
        return "xgboost";
    }

    @Override
    public String buildModel(final Model<?> model) {
        // The cast assumes the caller only passes XGBoost models here. Any other Model type throws
        // ClassCastException before the try block.
        final XGBoostModel m = (XGBoostModel) model;

        try {
            // Arguments are no feature map, no statistics, and JSON output format. The result is
            // one dump string per tree.
            final String[] models = m.booster().getModelDump((String) null, false, "json");

            if(models.length < 1) {
                return null;
            }

            final JsonWriter writer = new JsonWriter(true);
            writer.openArray();

            for(int i = 0; i < models.length; i++) {
                // Each dump is parsed first so it is embedded as JSON structure rather than as a
                // quoted string.
                writer.value(JSON.parse(models[i]));
            }

            writer.closeArray();

            return writer.toString();
        } catch (final Exception e) {
            if(log.isEnabledFor(Level.WARN)) {
                log.warn("Failed to dump XGBoost model.", e);
            }
        }

        return null;
    }
}
