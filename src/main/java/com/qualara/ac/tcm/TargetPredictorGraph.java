/*
 * Stores the directed graph of input series, using the lists and maps inherited from
 * TargetPredictorMap, and writes it out as JSON. toJSON puts the series ID list, maxPredictorNum
 * and both index maps into one JSON object. TCMXMLParser rebuilds a graph with fromJSON from the
 * "TCMGraph.json" container entry, so the field names written here define that entry's layout.
 */
package com.qualara.ac.tcm;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.json.JsonWriter;
import com.qualara.utilities.targetpredictormap.TargetPredictorMap;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Set;

/**
 * This class is used to store the structure of the input series, which is actually a directed graph of the series.
 */

public class TargetPredictorGraph extends TargetPredictorMap {

    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    /**
     * Get JSON data of the graph.
     * 
     * @param os Output stream that the JSON string will be written to
     */
    @SuppressWarnings("unchecked")
    public void toJSON(OutputStream os) {
        try {
            // Closing this writer at the end also closes the caller's stream, so the stream cannot
            // be written to after the call.
            Writer writer = new OutputStreamWriter(os, "UTF-8");
            JsonWriter jWriter = new JsonWriter(writer, false);
            jWriter.openObject();
            
            // IDs are written in seriesList order.
            jWriter.field("IDs");
            jWriter.openArray();
            for (String id : seriesList) {
                jWriter.value(id);
            }
            jWriter.closeArray();
            
            jWriter.field("maxPredictorNum", maxPredictorNum);

            // JSON field names must be strings, so each integer key goes through toString. For
            // example, target 3 with predictors 1 and 5 becomes "3":[1,5].
            jWriter.field("targetPredictorIndexMap");
            jWriter.openObject();
            Set<Integer> keys = targetPredictorIndexMap.keySet();
            for (Integer key : keys) {
                jWriter.field(key.toString());
                jWriter.openArray();
                Set<Integer> predictors = targetPredictorIndexMap.get(key);
                for (Integer val : predictors) {
                    jWriter.value(val);
                }
                jWriter.closeArray();
            }
            jWriter.closeObject();

            // This is the reverse direction: each predictor index is keyed to the array of its
            // targets.
            jWriter.field("predictorTargetIndexMap");
            jWriter.openObject();
            keys = predictorTargetIndexMap.keySet();
            for (Integer key : keys) {
                jWriter.field(key.toString());
                jWriter.openArray();
                Set<Integer> targets = predictorTargetIndexMap.get(key);
                for (Integer val : targets) {
                    jWriter.value(val);
                }
                jWriter.closeArray();
            }
            jWriter.closeObject();

            jWriter.closeObject();
            
            writer.flush();
            writer.close();
        } catch (Exception e) {
            throw new ACException(e, ACMessages.INTERNAL_ERROR);
        }
    }

    public int getMaxPredictorNum() {
        return maxPredictorNum;
    }

}
