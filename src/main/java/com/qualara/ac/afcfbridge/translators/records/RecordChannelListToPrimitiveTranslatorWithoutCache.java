/*
 * Wraps a record channel so that its data model and records show list fields as primitive string
 * fields. Nothing is copied up front. Which positions hold lists is worked out once per translate
 * call from the input's data model, and each getField call converts its value when asked. Every
 * getRecordIterator call opens a fresh iterator on the input.
 */
package com.qualara.ac.afcfbridge.translators.records;

import com.qualara.ac.afcfbridge.BridgeHelpers;
import com.qualara.ac.afcfbridge.exception.TranslationException;
import com.qualara.ac.afcfbridge.translators.AFCFTranslator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.functional.Function1;

/**
 * Translator for records that the component framework reads and does not give back: list fields
 * become primitive string fields holding the list as text, and nothing is kept to restore them.
 */
public class RecordChannelListToPrimitiveTranslatorWithoutCache implements AFCFTranslator<RecordChannel, RecordChannel> {

    @Override
    public RecordChannel translate(final RecordChannel input, Object... dummy) throws TranslationException {
        final Function1<Field, Boolean> isList = BridgeHelpers.getListFieldFilter();
        final Function1<Field, Field> toPrimitive = BridgeHelpers.getListPrimitiveFieldTranslator();
        final Function1<DataVal, DataVal> toText = BridgeHelpers.getListPrimitiveValTranslator();
        DataModel dataModel = input.getDataModel();
        final int n = dataModel.getFields().getNumberOfFields();
        // Index i is the i-th field in the model's iteration order, which the records below use as
        // the field position.
        final boolean[] listAt = new boolean[n];
        int i = 0;
        for (Field field : dataModel.getFields()) {
            listAt[i++] = isList.apply(field);
        }
        // The function given to map swaps list fields for their primitive string form and returns
        // the others unchanged.
        final DataModel translated = dataModel.map(new Function1<Field, Field>() {
            @Override
            public Field apply(Field field) {
                return isList.apply(field) ? toPrimitive.apply(field) : field;
            }
        });

        return new RecordChannel() {

            @Override
            public DataModel getDataModel() {
                return translated;
            }

            @Override
            public String getName() {
                return input.getName();
            }

            @Override
            public RecordIterator getRecordIterator() {
                // Each call opens its own iterator on the input, so separate iterations do not
                // share position.
                final RecordIterator records = input.getRecordIterator();
                return new RecordIterator() {

                    @Override
                    public boolean hasNext() {
                        return records.hasNext();
                    }

                    @Override
                    public Record next() {
                        final Record record = records.next();
                        return new Record() {

                            @Override
                            public DataVal getField(int pos) {
                                // Positions at or beyond n are passed through instead of indexing
                                // past listAt. With n = 3 and field 1 a list, getField(1) returns
                                // text and getField(3) the raw value. Conversion repeats on every
                                // call.
                                return pos < n && listAt[pos] ? toText.apply(record.getField(pos)) : record.getField(pos);
                            }

                            @Override
                            public int getNumFields() {
                                return record.getNumFields();
                            }
                        };
                    }

                    @Override
                    public float getProgress() {
                        return records.getProgress();
                    }
                };
            }
        };
    }
}
