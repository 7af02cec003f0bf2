package com.qualara.ae.sparkmlshell.encoder;

import java.io.Serializable;

/**
 * How a categorical field (at position pos of the data) is encoded for Spark ML: its values in
 * code order, and whether they are ordered.
 */
public class Encoder implements Serializable {

    private static final long serialVersionUID = 1L;

    private int pos;
    private String[] values;
    private boolean ordinal;

    public Encoder() {
    }

    public Encoder(int pos, String[] values, boolean ordinal) {
        this.pos = pos;
        this.values = values;
        this.ordinal = ordinal;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public String[] getValues() {
        return values;
    }

    public void setValues(String[] values) {
        this.values = values;
    }

    public boolean isOrdinal() {
        return ordinal;
    }

    public void setOrdinal(boolean ordinal) {
        this.ordinal = ordinal;
    }

    /**
     * The code of value (its position among the values), or -1.
     */
    public int encode(String value) {
        for (int i = 0; values != null && i < values.length; i++)
            if (values[i].equals(value))
                return i;
        return -1;
    }
}
