/*
 * Holds the counts a pattern mining reducer gathers, one Candidate per distinct key, and carries
 * them to the controller. getCandidate finds or creates the candidate for four fields, so
 * counting, merging and reading back all add onto a single object per key. merge sums the counts
 * of several results, and writeObject and readObject move them in a fixed layout. PatternMining
 * then turns the entity counts into vertical support, and the occurrences divided by
 * antecedentCount into confidence.
 */
package com.qualara.ac.ebtspe.mr.reducer.patternmining;

import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.ebtspe.mr.reducer.ReducerResult;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The result of one pattern mining pass: each candidate pattern (a pattern of the last level
 * with one more event before it, or a single last event on the first level) with how many times
 * each entity shows it and how many times its earlier events occur followed by any event, and the
 * entities that show no candidate.
 */
public class PatternMiningResult extends ReducerResult {

    /** A frequent pattern (parentID, -1 for none) extended by an event and its interval. */
    public static class Candidate {
        private final int parentID;
        private final int timeInterval;
        private final int eventType;
        private final int eventValue;
        /**
         * A TreeMap keeps entities in ascending id order, so iteration and the written layout do
         * not depend on insertion order.
         */
        private final Map<Integer, Integer> entityCounts = new TreeMap<Integer, Integer>();
        /**
         * Summed over merges; PatternMining divides the summed occurrences by it and gives
         * confidence 0 when it is 0.
         */
        private long antecedentCount = 0;

        public Candidate(int parentID, int timeInterval, int eventType, int eventValue) {
            this.parentID = parentID;
            this.timeInterval = timeInterval;
            this.eventType = eventType;
            this.eventValue = eventValue;
        }

        /** The key of the candidate in a result. */
        public String key() {
            // Integers hold no comma, so two candidates share a key only when all four fields
            // match; parent -1, interval 0, type 5, value 1 gives "-1,0,5,1".
            return parentID + "," + timeInterval + "," + eventType + "," + eventValue;
        }

        public int getParentID() {
            return parentID;
        }

        public int getTimeInterval() {
            return timeInterval;
        }

        public int getEventType() {
            return eventType;
        }

        public int getEventValue() {
            return eventValue;
        }

        /** The occurrences of the candidate, by entity. */
        public Map<Integer, Integer> getEntityCounts() {
            return entityCounts;
        }

        public void addOccurrences(int entity, int count) {
            // Adds onto any count already held for the entity: adding 2 and then 3 for entity 4
            // leaves 5.
            Integer old = entityCounts.get(entity);
            entityCounts.put(entity, old == null ? count : old + count);
        }

        public long getAntecedentCount() {
            return antecedentCount;
        }

        public void addAntecedents(long count) {
            antecedentCount += count;
        }
    }

    /**
     * Keyed by the string, so candidates come out in text order, with "10,..." before "2,...".
     */
    private final Map<String, Candidate> candidates = new TreeMap<String, Candidate>();
    private List<Integer> inactiveEntityID = new ArrayList<Integer>();

    public Map<String, Candidate> getPatternMatchInfo() {
        return candidates;
    }

    /** The candidate of that key, added when new. */
    public Candidate getCandidate(int parentID, int timeInterval, int eventType, int eventValue) {
        // A candidate is built first only to compute the key. When that key is already present,
        // the new candidate is dropped and the stored one is returned, so counts always accumulate
        // on one object.
        Candidate candidate = new Candidate(parentID, timeInterval, eventType, eventValue);
        Candidate old = candidates.get(candidate.key());
        if (old != null) {
            return old;
        }
        candidates.put(candidate.key(), candidate);
        return candidate;
    }

    public List<Integer> getInactiveEntityID() {
        return inactiveEntityID;
    }

    @Override
    public void merge(ReducerResult other) {
        super.merge(other);
        PatternMiningResult r = (PatternMiningResult) other;
        for (Candidate c : r.candidates.values()) {
            Candidate mine = getCandidate(c.parentID, c.timeInterval, c.eventType, c.eventValue);
            for (Map.Entry<Integer, Integer> entry : c.entityCounts.entrySet()) {
                mine.addOccurrences(entry.getKey(), entry.getValue());
            }
            mine.addAntecedents(c.antecedentCount);
        }
        // Appended as is, so an entity reported by two results appears twice.
        inactiveEntityID.addAll(r.inactiveEntityID);
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        super.writeObject(dataOutput);
        // Layout after the warnings: the candidate count, then for each candidate parentID,
        // timeInterval, eventType, eventValue, antecedentCount and the entity/count pairs, then
        // the inactive list. readObject reads them back in this order.
        dataOutput.writeInt(candidates.size());
        for (Candidate c : candidates.values()) {
            dataOutput.writeInt(c.parentID);
            dataOutput.writeInt(c.timeInterval);
            dataOutput.writeInt(c.eventType);
            dataOutput.writeInt(c.eventValue);
            dataOutput.writeLong(c.antecedentCount);
            dataOutput.writeInt(c.entityCounts.size());
            for (Map.Entry<Integer, Integer> entry : c.entityCounts.entrySet()) {
                dataOutput.writeInt(entry.getKey());
                dataOutput.writeInt(entry.getValue());
            }
        }
        ACSerializationUtils.writeIntList(inactiveEntityID, dataOutput);
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        super.readObject(dataInput);
        candidates.clear();
        int n = dataInput.readInt();
        for (int i = 0; i < n; i++) {
            // Java evaluates arguments left to right, so the four ints land in parentID,
            // timeInterval, eventType and eventValue in the order they were written.
            Candidate c = getCandidate(dataInput.readInt(), dataInput.readInt(), dataInput.readInt(),
                    dataInput.readInt());
            c.addAntecedents(dataInput.readLong());
            int entities = dataInput.readInt();
            for (int j = 0; j < entities; j++) {
                c.addOccurrences(dataInput.readInt(), dataInput.readInt());
            }
        }
        inactiveEntityID = ACSerializationUtils.readIntArrayList(dataInput);
        return this;
    }
}
