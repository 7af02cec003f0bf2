/*
 * Holds the field values of one parsed record in an array and answers field access by index.
 * Equality and hash code compare the values element by element, so two records with equal values
 * in the same order are equal.
 */
package com.qualara.ae.iodatadef.parser;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.Arrays;

/**
 * A record a parser read: its values, in the order of the data model's fields.
 */
public final class ParsedRecord implements Record {

    private final DataVal[] values;

    public ParsedRecord(DataVal[] values) {
        this.values = values;
    }

    @Override
    public DataVal getField(int index) {
        // An index outside 0 to getNumFields() - 1 throws ArrayIndexOutOfBoundsException.
        return values[index];
    }

    @Override
    public int getNumFields() {
        return values.length;
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ParsedRecord && Arrays.equals(values, ((ParsedRecord) obj).values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }
}
