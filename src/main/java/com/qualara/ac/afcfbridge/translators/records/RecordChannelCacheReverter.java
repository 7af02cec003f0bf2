/*
 * Wraps an output RecordChannel when the TranslationCache passed as the first extra argument is
 * enabled. Fields the cache knows by name are shown with their restored definitions, and their
 * values come from the cache rather than from the underlying records. The data model is rewritten
 * once in translate, which also gives the cache the output field count and the position of each
 * cached field name. The per-record wrappers then ask the cache by position. The name, hasNext,
 * progress and uncached fields are delegated to the wrapped channel and its iterator.
 */
package com.qualara.ac.afcfbridge.translators.records;

import com.qualara.ac.afcfbridge.exception.TranslationException;
import com.qualara.ac.afcfbridge.translators.AFCFTranslator;
import com.qualara.ac.afcfbridge.translators.records.cache.TranslationCache;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.functional.Function1;

/**
 * Translator for records. Performs converse operation to {@link RecordChannelCacheTranslator}
 * from outputs - restores original datamodel for cachable fields and reverts translation
 * for values at {@link RecordIterator} and iterators returned by it.
 */
public class RecordChannelCacheReverter implements AFCFTranslator<RecordChannel, RecordChannel> {

    @Override
    public RecordChannel translate(final RecordChannel preOutput, Object... dummy)
            throws TranslationException {

        // The cache must be the first extra argument; a call without one throws
        // ArrayIndexOutOfBoundsException, and an argument of another type throws
        // ClassCastException.
        final TranslationCache cache = (TranslationCache) dummy[0];

        // A disabled cache leaves the channel untouched: restoreFields is not called and neither
        // the data model nor any record is changed.
        if (!cache.isEnabled()) {
            return preOutput;
        }

        // Computed once and returned by every getDataModel call; it also records cached field
        // positions in the cache before any record is read.
        final DataModel restoredDataModel = restoreFields(preOutput.getDataModel(), cache);

        return new RecordChannel() {

             @Override
             public DataModel getDataModel() {
                 return restoredDataModel;
             }

             @Override
             public String getName() {
                 return preOutput.getName();
             }

             @Override
             public RecordIterator getRecordIterator() {

                 // Each call opens a fresh iterator on the wrapped channel, so separate iterators
                 // do not share a position.
                 final RecordIterator preOutRecordIterator = preOutput.getRecordIterator();

                 return new RecordIterator() {

                     @Override
                     public boolean hasNext() {
                         return preOutRecordIterator.hasNext();
                     }

                     @Override
                     public Record next() {

                         final Record inputRecord = preOutRecordIterator.next();

                         return new Record() {

                             @Override
                             public DataVal getField(int pos) {
                                 // getCachedValue takes only the position, so for a cached field
                                 // the wrapped record's own value at pos is ignored and the result
                                 // depends solely on state held in the cache.
                                 if (cache.isCachedField(pos)) {
                                     return cache.getCachedValue(pos);
                                 }
                                 return inputRecord.getField(pos);
                              }

                             @Override
                             public int getNumFields() {
                                 // The field count is delegated, because reverting replaces values
                                 // but never adds or drops positions.
                                 return inputRecord.getNumFields();
                             }

                         };
                     }

                     @Override
                     public float getProgress() {
                         return preOutRecordIterator.getProgress();
                     }

                 };

             }

         };

    }

    /**
     * Replace translated fields at DataModel with their original
     * counterparts.
     *
     * @param outDM  DataModal with translated fields
     * @param cache  the instance of {@link TranslationCache}
     * @return DataModel with all translated fields reverted, and
     *         original dictionary. Data types fields may be changed
     *         according original types returned by cache.
     */
    private static DataModel restoreFields(DataModel outDM, final TranslationCache cache) {

        final Fields fields = outDM.getFields();
        // The cache is given the output field count before any field is mapped or any name is
        // registered with its position.
        cache.setOutputFieldsNo(fields.getNumberOfFields());

        return outDM.map(new Function1<Field, Field>() {
            @Override
            public Field apply(Field field) {
                String name = field.getName();
                // Fields are matched by name here but by position in the records, and
                // addCacheMapping links the two; a field whose name is not cached passes through
                // unchanged.
                if (cache.isCachedField(name)) {
                    cache.addCacheMapping(name, fields.getFieldPos(name));
                    return cache.getRestoredField(name);
                } else {
                    return field;
                }
            }
        });
    }

}
