/*
 * Converts an analytic Record into a datarecord Record by reading every field once, up front, into
 * a DataVal array. A parallel Storage array chooses which typed getter is called for each
 * position. The returned record only serves values from that array, so it no longer reads the
 * source record. A null storage array, one whose length differs from the field count, or a storage
 * kind other than INT, DATE, TIME, TIMESTAMP, REAL or STRING raises a TranslationException.
 */
package com.qualara.ac.afcfbridge.translators.records;

import com.qualara.ac.afcfbridge.exception.TranslationException;
import com.qualara.ac.afcfbridge.i18n.Messages;
import com.qualara.ac.afcfbridge.translators.AFCFTranslator2;
import com.qualara.ae.componentframework.analytic.Record;
import com.qualara.datamodel.Storage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.DateVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.StringVal;
import com.qualara.datarecord.TimeVal;
import com.qualara.datarecord.TimestampVal;
import com.qualara.utilities.i18n.LocMsg;

/**
 * Translator for records. Converts AE Record into IA Record.
 */
public class CFRecordToAFRecord implements AFCFTranslator2<Record, Storage[], com.qualara.datarecord.Record> {

    @Override
    public  com.qualara.datarecord.Record  translate(Record in,
            final Storage[] storages, Object... dummy)
            throws TranslationException {

        // storages[i] describes field i, so the lengths must match exactly; for example, three
        // fields with two storages are rejected before any value is read.
        if (storages==null || storages.length != in.getFieldsNumber()) {
            throw new TranslationException(new LocMsg(Messages.INVALID_FIELDTYPES));
        }

        final int size = in.getFieldsNumber();
        final DataVal[] vals = new DataVal[size];

        // All values are fetched here, so any exception from the source getters surfaces from
        // translate, not later from getField.
        for (int i=0;i<size;i++) {
            vals[i] = getValue(in, storages[i], i);
        }

        com.qualara.datarecord.Record out = new  com.qualara.datarecord.Record() {

            @Override
            public DataVal  getField(int pos) {
                // pos is not range-checked here; outside 0 to size-1 the array access throws
                // ArrayIndexOutOfBoundsException.
                return vals[pos];
            }

            @Override
            public int getNumFields() {
                return size;
            }
        };

        return out;
    }

    private static DataVal getValue(Record in, Storage storage, int pos) {
        Double val =null;
        // Each branch turns a null from the source getter into the matching typed null, so a
        // missing value keeps its declared storage type.
        switch (storage) {
            case INT:
                Long longVal = in.getLongValue(pos);
                if (longVal != null) {
                    return new IntVal(longVal);
                }
                return IntVal.makeNull();

            case DATE:
                // DATE, TIME and TIMESTAMP are all read through getDoubleValue and wrapped without
                // further conversion.
                val = in.getDoubleValue(pos);
                return (val != null ? new DateVal(val) : DateVal.makeNull());

            case TIME:
                val = in.getDoubleValue(pos);
                return (val != null ? new TimeVal(val) : TimeVal.makeNull());

            case TIMESTAMP:
                val = in.getDoubleValue(pos);
                return (val != null ? new TimestampVal(val) : TimestampVal.makeNull());

            case REAL:
                val = in.getDoubleValue(pos);
                return ((val != null) ? new RealVal(val) : RealVal.makeNull());

            case STRING:
                String strVal = in.getStringValue(pos);
                if (strVal != null) {
                    return new StringVal(strVal);
                }
                return StringVal.makeNull();

          default:
            throw new TranslationException(new LocMsg(Messages.UNSUPPORTED_FIELDTYPES, storage));
        }
    }

}
