package com.qualara.ac.acpmml.model.nearestneighbor;

import com.qualara.ac.acpmml.common.ModelType;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.model.ScoreModel;

import java.util.HashMap;
import java.util.Map;

/**
 * One nearest neighbor model of the non-standard format (one target): its mining schema and its
 * tables. It is scored by the NearestNeighborModels holding it, not on its own.
 */
public class SingleModel extends BaseModel {

    private final Map<String, SimpleTable> simpleTables = new HashMap<String, SimpleTable>();
    private final Map<String, ComplexTable> complexTables = new HashMap<String, ComplexTable>();

    public SingleModel(ScoreModel parent) {
        super(parent);
    }

    public void addSimpleTable(String name, SimpleTable table) {
        simpleTables.put(name, table);
    }

    public SimpleTable getSimpleTable(String name) {
        return simpleTables.get(name);
    }

    public void addComplexTable(String name, ComplexTable table) {
        complexTables.put(name, table);
    }

    public ComplexTable getComplexTable(String name) {
        return complexTables.get(name);
    }

    @Override
    public ModelType getType() {
        return ModelType.NearestNeighborModel;
    }
}
