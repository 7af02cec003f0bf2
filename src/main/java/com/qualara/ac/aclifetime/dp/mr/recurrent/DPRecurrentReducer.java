package com.qualara.ac.aclifetime.dp.mr.recurrent;

import com.qualara.ac.aclifetime.dp.enums.ComponentType;
import com.qualara.ac.aclifetime.dp.enums.RecurrentDataStatus;
import com.qualara.ac.aclifetime.dp.record.SurvivalTimeEncodedRecordIterator;
import com.qualara.ac.aclifetime.dp.settings.DPSettings;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * The reducer of a recurrent-events data preparation that hands the subjects on to the later
 * jobs: it reads the records sorted by subject, checks the records of each subject as the summary
 * (DPRecurrentSumReducer) does, and turns those of each subject it keeps (valid, or for PRM not
 * consecutive) into one record of the component's layout, through its RecurrentDataProducer.
 */
public class DPRecurrentReducer {

    private DPRecurrentReducer() {
    }

    /**
     * The channel of the subjects' records, read from sortedRecords each time it is read.
     */
    public static RecordChannel createRecordChannel(final DPSettings settings, final VarList varList,
            final RecordChannel sortedRecords, final RecurrentDataProducer producer) {
        return new RecordChannel() {
            @Override
            public String getName() {
                return "DPRecurrentRecords";
            }

            @Override
            public DataModel getDataModel() {
                return producer.getDataModel();
            }

            @Override
            public RecordIterator getRecordIterator() {
                return new SubjectIterator(settings, producer, new SurvivalTimeEncodedRecordIterator(
                        sortedRecords.getRecordIterator(), settings, varList));
            }
        };
    }

    private static final class SubjectIterator implements RecordIterator {
        private final DPSettings settings;
        private final RecurrentDataProducer producer;
        private final SurvivalTimeEncodedRecordIterator rows;
        private final RecurrentDataChecker checker;
        private double[] pending = null;
        private DataVal pendingId = null;
        private Record next = null;

        SubjectIterator(DPSettings settings, RecurrentDataProducer producer, SurvivalTimeEncodedRecordIterator rows) {
            this.settings = settings;
            this.producer = producer;
            this.rows = rows;
            this.checker = new RecurrentDataChecker(settings);
        }

        /**
         * Reads the next encoded record, with its subject's value at the subject field's index,
         * unless one is pending.
         */
        private boolean advance() {
            if (pending == null && rows.hasNext()) {
                pending = rows.next();
                pendingId = rows.getSubjectId();
                Object id = pendingId == null ? null : pendingId.getUnderlyingValue();
                pending[settings.getSubjectFieldIndex()] = id instanceof Number ? ((Number) id).doubleValue()
                        : Double.NaN;
            }
            return pending != null;
        }

        @Override
        public boolean hasNext() {
            while (next == null && advance()) {
                DataVal subjectId = pendingId;
                List<double[]> subject = new ArrayList<double[]>();
                do {
                    subject.add(pending);
                    pending = null;
                } while (advance() && subjectId.equals(pendingId));
                RecurrentDataStatus status = checker.verifyRecurrentDataStatus(subject);
                if (status == RecurrentDataStatus.VALID || (status == RecurrentDataStatus.NONCONSECUTIVE
                        && settings.getComponentType() == ComponentType.PRM)) {
                    next = producer.getRecord(subject);
                }
            }
            return next != null;
        }

        @Override
        public Record next() {
            hasNext();
            Record result = next;
            next = null;
            return result;
        }

        @Override
        public float getProgress() {
            return 0;
        }
    }
}
