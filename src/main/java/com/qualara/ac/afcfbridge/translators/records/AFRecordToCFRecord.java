/*
 * Wraps a datarecord Record in an analytic Record view without copying it, so every getter reads
 * the wrapped record's field at the requested position on each call. Typed getters return null for
 * a null field and return the value when its data type matches. Any other type makes them throw a
 * TranslationException naming the expected and found types, while asString accepts any type.
 */
package com.qualara.ac.afcfbridge.translators.records;

import com.qualara.ac.afcfbridge.exception.TranslationException;
import com.qualara.ac.afcfbridge.i18n.Messages;
import com.qualara.ac.afcfbridge.translators.AFCFTranslator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.utilities.i18n.LocMsg;

/**
 * Transforms IA Record into AE Record.
 */
public class AFRecordToCFRecord implements AFCFTranslator<Record, com.qualara.ae.componentframework.analytic.Record> {

    @Override
    public com.qualara.ae.componentframework.analytic.Record translate(final Record in,
                                                                Object... dummy) throws TranslationException {


        // The anonymous Record keeps only a reference to in and reads nothing at translation time,
        // so in must stay usable for as long as this view is read.
        return new com.qualara.ae.componentframework.analytic.Record() {


            @Override
            public Double getDoubleValue(int position) {

                DataVal val = in.getField( position);
                // The null check comes first, so a null field yields null whatever its declared
                // type and never causes a type mismatch.
                if (!val.isNull()) {
                    // Accepts whatever isRealType reports as real, unlike the integer and string
                    // getters, which each compare against a single data type.
                    if (val.getDataType().isRealType()) {
                        return  ((RealVal) val).getVal();
                    } else {
                        throw new TranslationException(new LocMsg(Messages.EXPECTED_FOUND, "REAL", val.getDataType()));
                    }
                } else {
                    return null;
                }
            }

            @Override
            public Long getLongValue(int position) {

                DataVal val = in.getField( position);
                if (!val.isNull()) {
                    // Only INT passes; any other non-null type, REAL included, throws rather than
                    // being converted.
                    if (val.getDataType() == DataVal.DataType.INT) {
                        return  ((IntVal) val).getVal();
                    } else {
                        throw new TranslationException(new LocMsg(Messages.EXPECTED_FOUND, "INT", val.getDataType()));
                    }
                } else {
                    return null;
                }
            }

            @Override
            public String getStringValue(int position) {
                DataVal val = in.getField( position);
                if (!val.isNull()) {
                    if (val.getDataType() == DataVal.DataType.STRING) {
                        return  ((StringVal) val).getVal();
                    } else {
                        throw new TranslationException(new LocMsg(Messages.EXPECTED_FOUND, "STRING", val.getDataType()));
                    }
                } else {
                    return null;
                }
            }

            @Override
            public String asString(int position) {

                DataVal val = in.getField( position);
                if (!val.isNull()) {
                   // Uses the value's own toString, so the text follows each DataVal's formatting
                   // and no type check is made.
                   return val.toString();
                }
                return null;
            }

            @Override
            public int getFieldsNumber() {
                // Positions are passed through unchanged, so their valid range is whatever
                // in.getField accepts.
                return in.getNumFields();
            }
        };
    }

}
