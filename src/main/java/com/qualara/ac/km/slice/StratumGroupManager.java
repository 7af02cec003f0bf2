/*
 * Assigns each record a stratum index and a group index from the values of its stratum and group
 * fields. init reads the field indexes, missing-value rules and per-field encoders, and seeds both
 * value-to-index maps from the data preparation's shared data when present, so known combinations
 * keep their indexes. encodeStratum and encodeGroup then look up or add each record's value
 * combination, and the maps keep growing as new ones appear.
 */
package com.qualara.ac.km.slice;

import com.qualara.ac.aclifetime.dp.DPSharedData;
import com.qualara.ac.aclifetime.dp.base.DPUtils;
import com.qualara.ac.aclifetime.dp.enums.MissingTreatment;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.km.settings.Settings;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Gives the records of a life table their stratum and group indexes: those of the data
 * preparation when it ran, new ones, in the order the values come, otherwise.
 */
public class StratumGroupManager {

    private int[] strataIndexes;
    private int[] groupIndexes;
    private Encoder[] strataEncoders;
    private Encoder[] groupEncoders;
    private MissingTreatment strataMissingTreatment = MissingTreatment.DISCARD;
    private MissingTreatment groupMissingTreatment = MissingTreatment.DISCARD;
    private Map<ArrayList<DataVal>, Integer> stratum2Index = new HashMap<ArrayList<DataVal>, Integer>();
    private Map<ArrayList<DataVal>, Integer> group2Index = new HashMap<ArrayList<DataVal>, Integer>();

    /**
     * Must run before encoding; until then the field indexes are null and every record gets -1.
     */
    public void init(Settings settings, VarList varList, DPSharedData dpSharedData) {
        strataIndexes = settings.getStrataFieldIndexes();
        groupIndexes = settings.getGroupFieldIndexes();
        strataEncoders = encoders(varList, strataIndexes);
        groupEncoders = encoders(varList, groupIndexes);
        strataMissingTreatment = settings.getStrataMissingTreatment();
        groupMissingTreatment = settings.getGroupMissingTreatment();
        // The prepared maps are copied, not shared, so combinations added here stay out of the
        // shared data.
        if (dpSharedData != null) {
            if (dpSharedData.getStratum2Index() != null) {
                stratum2Index.putAll(dpSharedData.getStratum2Index());
            }
            if (dpSharedData.getGroup2Index() != null) {
                group2Index.putAll(dpSharedData.getGroup2Index());
            }
        }
    }

    private static Encoder[] encoders(VarList varList, int[] indexes) {
        if (indexes == null) {
            return null;
        }
        Encoder[] encoders = new Encoder[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            encoders[i] = varList.getVar(indexes[i]).getEncoder();
            // A field whose variable has no encoder gets a CategoricalEncoder, so the returned
            // array never holds null.
            if (encoders[i] == null) {
                encoders[i] = new CategoricalEncoder();
            }
        }
        return encoders;
    }

    /**
     * The stratum index of a record, -1 without strata, null when a missing value drops it.
     */
    public Integer encodeStratum(Record record) {
        return encode(record, strataIndexes, strataEncoders, strataMissingTreatment, stratum2Index);
    }

    /**
     * The group index of a record, -1 without groups, null when a missing value drops it.
     */
    public Integer encodeGroup(Record record) {
        return encode(record, groupIndexes, groupEncoders, groupMissingTreatment, group2Index);
    }

    private static Integer encode(Record record, int[] indexes, Encoder[] encoders, MissingTreatment treatment,
            Map<ArrayList<DataVal>, Integer> map) {
        if (indexes == null || indexes.length == 0) {
            return -1;
        }
        ArrayList<DataVal> values = new ArrayList<DataVal>(indexes.length);
        // When value extraction reports failure under the missing-value treatment, null tells the
        // caller to drop the record.
        if (!DPUtils.getValuesByIndexes(values, null, record, indexes, encoders, treatment)) {
            return null;
        }
        // Lookup uses the list's equals and hashCode, matching on the values of every field in
        // order.
        Integer index = map.get(values);
        if (index == null) {
            // An unseen combination takes the map's current size as its index: with two entries
            // held it gets 2. The fresh list becomes the key and is not reused afterwards.
            index = map.size();
            map.put(values, index);
        }
        return index;
    }

    /**
     * Returns the live map, including combinations added after init.
     */
    public Map<ArrayList<DataVal>, Integer> getStratum2Index() {
        return stratum2Index;
    }

    public Map<ArrayList<DataVal>, Integer> getGroup2Index() {
        return group2Index;
    }
}
