/*
 * Provides one shared Record with no fields, and its private constructor stops other instances
 * being made.
 */
package com.qualara.ac.demux.strategy.impl;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

public class Fin implements Record {
    public static final Fin FIN = new Fin();

    private Fin(){

    }

    @Override
    public DataVal getField(int col) {
        // Every column index returns null, because getNumFields reports zero fields.
        return null;
    }

    @Override
    public int getNumFields() {
        return 0;
    }
}
