/*
 * Holds the TrainingInstances settings of a nearest neighbor model as plain mutable state: whether
 * the instances are transformed, the declared record and field counts, and the instance fields and
 * inline table. Nothing here checks the counts against the table's contents.
 */
package com.qualara.ac.acpmml.model.nearestneighbor;

/**
 * The PMML TrainingInstances element of a nearest neighbor model.
 */
public class KNNTrainingInstances {

    private boolean isTransformed = false;
    private int recordCount = 0;
    private int fieldCount = 0;
    /**
     * Both start as empty objects rather than null, so callers can fill them in place before any
     * setter runs.
     */
    private KNNInstanceFields instanceFields = new KNNInstanceFields();
    private KNNInlineTable inlineTable = new KNNInlineTable();

    public boolean isTransFormed() {
        return isTransformed;
    }

    public void setTransFormed(boolean isTransformed) {
        this.isTransformed = isTransformed;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }

    public int getFieldCount() {
        return fieldCount;
    }

    public void setFieldCount(int fieldCount) {
        this.fieldCount = fieldCount;
    }

    public KNNInstanceFields getInstanceFields() {
        return instanceFields;
    }

    public void setInstanceFields(KNNInstanceFields instanceFields) {
        this.instanceFields = instanceFields;
    }

    public KNNInlineTable getInlineTable() {
        return inlineTable;
    }

    public void setInlineTable(KNNInlineTable inlineTable) {
        this.inlineTable = inlineTable;
    }
}
