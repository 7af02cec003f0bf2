/*
 * Collects the discretization rules and the invalid event type codes a reducer produces, combines
 * partial results through merge, and serializes them after the superclass state. writeObject and
 * readObject must stay paired: the base fields come first, then the rule list, then the int list.
 */
package com.qualara.ac.ebtspe.mr.reducer.valuediscret;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.ebtspe.algorithm.DiscreteRule;
import com.qualara.ac.ebtspe.base.MessageCollector;
import com.qualara.ac.ebtspe.mr.reducer.ReducerResult;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EventValueDiscretResult extends ReducerResult {
    private List<DiscreteRule> allRules = new ArrayList<>();
    private List<Integer> invalidEventType = new ArrayList<>();

    public void addRule(DiscreteRule discreteRule) {
        allRules.add(discreteRule);
    }

    public void addInvalidEventType(int type) {
        invalidEventType.add(type);
    }

    public List<DiscreteRule> getDiscreteRules() {
        return allRules;
    }

    public List<Integer> getInvalidEventType() {
        return invalidEventType;
    }

    public void addMessage(MessageCollector msg) {
        this.msg = msg;
    }

    @Override
    public void merge(ReducerResult other) {
        super.merge(other);
        // The cast throws ClassCastException for any other ReducerResult subtype, and addAll
        // appends, so rules or type codes present on both sides are kept twice.
        EventValueDiscretResult r = (EventValueDiscretResult) other;
        allRules.addAll(r.allRules);
        invalidEventType.addAll(r.invalidEventType);
    }

    /**
     * Reports the not-enough-records message through the inherited msg when no rule was added or
     * merged in.
     */
    public void validate() {
        if (allRules.size() == 0) {
            msg.addMessageNoEnoughRecord();
        }
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        super.writeObject(dataOutput);
        ACSerializationUtils.writeObjectList(DiscreteRule.class, allRules, dataOutput);
        ACSerializationUtils.writeIntList(invalidEventType, dataOutput);
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        // Reads in the same order writeObject wrote; both lists are replaced rather than appended
        // to, and this instance is returned.
        super.readObject(dataInput);
        allRules = ACSerializationUtils.readObjectArrayList(DiscreteRule.class, dataInput);
        invalidEventType = ACSerializationUtils.readIntArrayList(dataInput);
        return this;
    }
}
