/*
 * Gives indexed access to a record's fields and reports their count.
 */
package com.qualara.datarecord;

public interface Record {
    DataVal getField(int index);

    int getNumFields();
}
