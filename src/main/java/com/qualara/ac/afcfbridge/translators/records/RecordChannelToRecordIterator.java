/*
 * Adapts a pull RecordChannel into an analytic RecordIterator that also reports progress. Each
 * next call takes the channel's next record and wraps it with AFRecordToCFRecord, so values are
 * read from the underlying record only when asked for. Rewinding reopens the channel's iterator,
 * but only after at least one record has been taken.
 */
package com.qualara.ac.afcfbridge.translators.records;

import com.qualara.ac.afcfbridge.exception.TranslationException;
import com.qualara.ac.afcfbridge.i18n.Messages;
import com.qualara.ac.afcfbridge.translators.AFCFTranslator;
import com.qualara.ae.componentframework.analytic.Record;
import com.qualara.ae.componentframework.analytic.RecordIterator;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.utilities.control.Progressable;
import com.qualara.utilities.i18n.LocMsg;

/**
 * Converts IA's Channel to RecordIterator and provides one mime-like progress interface.
 */
public class RecordChannelToRecordIterator implements AFCFTranslator<RecordChannel, RecordIterator> {

    @Override
    public RecordIterator  translate(RecordChannel in,
                                     Object... dummy) throws TranslationException {
        // Every translate call creates a new iterator, and with it a new underlying iterator from
        // the channel.
        return new ProgressableRecordIterator(in);
    }

    /**
     * Class which implements record iterator to provide AE interface
     * for IA's records and provides support for progress reporting.
     */
     private static class ProgressableRecordIterator implements RecordIterator, Progressable {

         /**
          * Kept so that rewind can ask the channel for a fresh iterator.
          */
         private final RecordChannel in;
         private final AFRecordToCFRecord recordTranslator;
         /**
          * Replaced on rewind; hasNext, next and getProgress always use the current one.
          */
         private com.qualara.analyticframework.api.pull.RecordIterator recIter;
         /**
          * Set by next and cleared by rewind, so rewind skips reopening when no record has been
          * taken since the iterator was opened.
          */
         private boolean wasIterated;

         public ProgressableRecordIterator(RecordChannel in) {

             this.recordTranslator = new AFRecordToCFRecord();
             this.recIter = null;
             this.wasIterated = false;

             this.in = in;
             this.recIter = in.getRecordIterator();
         }

         @Override
         public boolean hasNext() {
             return recIter.hasNext();
         }

         @Override
         public Record next() {
             wasIterated = true;
             // AFRecordToCFRecord has no state, so one instance serves every record; the wrapper
             // it returns reads the record from recIter lazily.
             return recordTranslator.translate(recIter.next());
         }

         @Override
         public void remove() {
             // Removal is not supported and always throws a TranslationException.
             throw new TranslationException(new LocMsg(Messages.UNSUPPORTED_OPERATION));
         }

         @Override
         public void rewind() {
             if (wasIterated) {
                recIter = in.getRecordIterator();
                wasIterated = false;
             }
         }

         @Override
         public float getProgress() {
             // Reads the current underlying iterator, so after a rewind it reports the reopened
             // iterator's progress.
             return recIter.getProgress();
         }
     }

}
