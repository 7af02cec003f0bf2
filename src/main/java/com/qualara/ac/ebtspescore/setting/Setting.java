package com.qualara.ac.ebtspescore.setting;

/**
 * The settings of pattern scoring: the event fields by their index in the VarList (-1 for no
 * event value) and the measure to report.
 */
public class Setting {
    private int idInd = -1;
    private int timeInd = -1;
    private int typeInd = -1;
    private int valueInd = -1;
    private CompareMethod method = CompareMethod.CONFIDENCE;

    public Setting() {
    }

    public Setting(int idInd, int timeInd, int typeInd, int valueInd, CompareMethod method) {
        this.idInd = idInd;
        this.timeInd = timeInd;
        this.typeInd = typeInd;
        this.valueInd = valueInd;
        this.method = method;
    }

    public int getIdInd() {
        return idInd;
    }

    public int getTimeInd() {
        return timeInd;
    }

    public int getTypeInd() {
        return typeInd;
    }

    public int getValueInd() {
        return valueInd;
    }

    public CompareMethod getMethod() {
        return method;
    }

    /** The event fields a record must have values in. */
    public int[] getAllFieldInds() {
        return valueInd >= 0 ? new int[] { idInd, timeInd, typeInd, valueInd } : new int[] { idInd, timeInd, typeInd };
    }
}
