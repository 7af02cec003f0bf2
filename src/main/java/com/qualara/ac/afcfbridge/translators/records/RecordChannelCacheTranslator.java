/*
 * Wraps an input RecordChannel when the TranslationCache given as the first extra argument is
 * enabled. Fields the cache deems eligible then appear with translated definitions, and their
 * values pass through the cache on every read. translateFields walks the data model once,
 * registering each eligible field and its position in the cache and replacing it with the cache's
 * translated field. Records are wrapped lazily, and only the positions the cache reports as
 * translatable are changed.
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
 * Translator for records. Applied on inputs and replaces data model for cachable fields
 * with translated ones. It also translates data fields (on-the-fly).
 */
public class RecordChannelCacheTranslator implements AFCFTranslator<RecordChannel,RecordChannel> {

    @Override
    public RecordChannel translate(final RecordChannel input,
            Object... dummy) throws TranslationException {

        final TranslationCache fieldsCache =  (TranslationCache) dummy[0];
        // Runs before the enabled check, so eligible fields are registered in the cache whether or
        // not the channel is then wrapped.
        final DataModel translatedDataModel = translateFields(input.getDataModel(), fieldsCache);

        if (!fieldsCache.isEnabled()) {
            return input;
        }

        return  new RecordChannel() {

           @Override
           public DataModel getDataModel() {
             return translatedDataModel;
           }

           @Override
           public String getName() {
             return input.getName();
           }

           @Override
           public RecordIterator getRecordIterator() {

             // Each call opens a fresh iterator on the input channel, so separate iterators do not
             // share a position.
             final RecordIterator inputRecordIterator = input.getRecordIterator();

             return new RecordIterator() {

               @Override
               public boolean hasNext() {
                 return inputRecordIterator.hasNext();
               }

               @Override
               public Record next() {

                 final Record inputRecord = inputRecordIterator.next();

                 return new Record() {

                   @Override
                   public DataVal getField(int pos) {
                     // Translation happens on every getField call, not once per record, so reading
                     // the same position twice passes the raw value through cachedAndTranslate
                     // twice.
                     if (fieldsCache.isTranslatableField(pos)) {
                         return fieldsCache.cachedAndTranslate(pos, inputRecord.getField(pos));
                     }
                     return inputRecord.getField(pos);
                   }

                   @Override
                   public int getNumFields() {
                     return inputRecord.getNumFields();
                   }
                 };
               }

               @Override
               public float getProgress() {
                 return inputRecordIterator.getProgress();
               }
             };
           }
         };
    }

    private static DataModel translateFields(DataModel dm, final TranslationCache cache) {
        final Fields fields = dm.getFields();
        return dm.map(new Function1<Field, Field>() {
            @Override
            public Field apply(Field field) {
                // Eligibility, the registration and the replacement field all come from the cache;
                // the stored position is looked up by name in the untranslated Fields captured
                // before mapping.
                if (cache.isTranslationEligible().apply(field)) {
                    cache.addCachableField(field, fields.getFieldPos(field.getName()));
                    return cache.getFieldTranslator().apply(field);
                } else {
                    return field;
                }
            }
        });
    }

}
