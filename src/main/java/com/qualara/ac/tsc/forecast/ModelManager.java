/*
 * Holds one forecast model per field, keyed by FieldID, with binary serialization and merging of
 * partial results. Keys are unique, so adding or merging a model for a field that already has one
 * replaces the earlier model.
 */
package com.qualara.ac.tsc.forecast;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.ac.actimeseries.meta.FieldID;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ModelManager implements ACSerializable, Mergeable<ModelManager> {
    public String copyright() {
        return "Copyright Sample Vendor 2011";
    }
    
    public ModelManager() {
        // Default initial capacity is 10 entries; the map still grows as needed.
        this(10);
    }
    public ModelManager(int size) {
        models = new HashMap<FieldID, TSFModel>(size);
    }
    
    public TSFModel getModel(FieldID fid) {
        return models.get(fid);
    }
    
    public void addModel(FieldID fid, TSFModel model) {
        models.put(fid, model);
    }
    
    public Set<Map.Entry<FieldID,TSFModel>> entrySet() {
        return models.entrySet();
    }
    
    public int size() {
        return models.size();
    }
    
    public void clear() {
        models.clear();
    }
    private Map<FieldID, TSFModel> models;

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        // Reads an entry count followed by key/model pairs, as writeObject writes them; the
        // current map is replaced, not appended to, and this object is returned.
        int len = dataInput.readInt();
        models = new HashMap<FieldID, TSFModel>(len);
        for (int i = 0; i < len; ++i) {
            models.put(ACSerializationUtils.readObject(FieldID.class, dataInput), ACSerializationUtils.readObject(TSFModel.class, dataInput));
        }
        return this;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // Pairs follow HashMap iteration order after the count.
        dataOutput.writeInt(models.size());
        for (Map.Entry<FieldID, TSFModel> entry : models.entrySet()) {
            ACSerializationUtils.writeObject(FieldID.class, entry.getKey(), dataOutput);
            ACSerializationUtils.writeObject(TSFModel.class, entry.getValue(), dataOutput);
        }

    }

    public int getNMerged() {
        // Always 0; merge keeps no count.
        return 0;
    }

    @Override
    public void merge(ModelManager result) {
        // On duplicate fields the incoming model overwrites the one already held.
        models.putAll(result.models);
    }
}
