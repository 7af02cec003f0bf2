/*
 * Carries job state in serializable form: the variable list with its encoders, per-field flags for
 * user-missing checks, the time interval rule and transform, per-event-type value rules, the
 * pattern forest, and lists of invalid entity and event type codes. Setters store the given
 * objects directly, so two instances given the same VarList share it. Serialization goes through
 * ACSerializable, so writeObject and readObject must handle the fields in the same order.
 */
package com.qualara.ac.ebtspe.base;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.ebtspe.algorithm.DiscreteRule;
import com.qualara.ac.ebtspe.algorithm.PatternForest;
import com.qualara.ac.ebtspe.setting.Setting;
import com.qualara.ac.ebtspe.setting.TransformMethod;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JobShareData implements ACSerializable {
    private VarList varList = null;
    private boolean checkEntityIDUserMissing = false;
    private boolean checkEventTypeUserMissing = false;
    private boolean checkEventValueUserMissing = false;
    private boolean checkEventTimeUserMissing = false;
    private DiscreteRule timeIntervlDiscreteRule = null;
    private TransformMethod timeIntervalTransMethod = TransformMethod.NONE;
    /**
     * Kept as a list in rule order; the getter indexes it by each rule's value type.
     */
    private List<DiscreteRule> eventValueDiscreteRules = null;
    private PatternForest patternForest = null;
    /**
     * Both start as empty lists rather than null, so writeIntList has a list to write even when no
     * setter was called.
     */
    private List<Integer> invalidEntityIDList = new ArrayList<Integer>();
    private List<Integer> invalidEventTypeList = new ArrayList<Integer>();

    public JobShareData() {
    }

    /**
     * Copies the four user-missing flags from the setting; they stay fixed until this is called
     * again or readObject overwrites them.
     */
    public void setCheckUserMissing(Setting setting) {
        checkEntityIDUserMissing = setting.isEntityIDVarHasUserMissing();
        checkEventTypeUserMissing = setting.isEventTypeVarHasUserMissing();
        checkEventValueUserMissing = setting.isEventValueVarHasUserMissing();
        checkEventTimeUserMissing = setting.isEventTimeVarHasUserMissing();
    }

    public boolean isCheckEntityIDUserMissing() {
        return checkEntityIDUserMissing;
    }

    public boolean isCheckEventTypeUserMissing() {
        return checkEventTypeUserMissing;
    }

    public boolean isCheckEventValueUserMissing() {
        return checkEventValueUserMissing;
    }

    public boolean isCheckEventTimeUserMissing() {
        return checkEventTimeUserMissing;
    }

    public VarList getVarList() {
        return varList;
    }

    public void setVarList(VarList varList) {
        this.varList = varList;
    }

    public DiscreteRule getTimeIntervlDiscreteRule() {
        return timeIntervlDiscreteRule;
    }

    public void setTimeIntervlDiscreteRule(DiscreteRule timeIntervlDiscreteRule) {
        this.timeIntervlDiscreteRule = timeIntervlDiscreteRule;
    }

    public TransformMethod getTimeIntervalTransMethod() {
        return timeIntervalTransMethod;
    }

    public void setTimeIntervalTransMethod(TransformMethod timeIntervalTransMethod) {
        this.timeIntervalTransMethod = timeIntervalTransMethod;
    }

    /**
     * Builds a fresh map on every call, keyed by each rule's getTypeOfValue, so edits to the
     * returned map do not change this object. If two rules share a type, the later one wins, and a
     * null list gives an empty map rather than null.
     */
    public Map<Integer, DiscreteRule> getEventValueDiscreteRules() {
        Map<Integer, DiscreteRule> ret = new HashMap<Integer, DiscreteRule>();
        if(eventValueDiscreteRules != null) {
            for(DiscreteRule rule : eventValueDiscreteRules) {
                ret.put(rule.getTypeOfValue(), rule);
            }
        }
        return ret;
    }

    public void setEventValueDiscreteRules(List<DiscreteRule> eventValueDiscreteRules) {
        this.eventValueDiscreteRules = eventValueDiscreteRules;
    }

    public PatternForest getPatternForest() {
        return patternForest;
    }

    public void setPatternForest(PatternForest patternForest) {
        this.patternForest = patternForest;
    }

    public List<Integer> getInvalidEntityIDList() {
        return invalidEntityIDList;
    }

    public void setInvalidEntityIDList(List<Integer> invalidEntityIDList) {
        this.invalidEntityIDList = invalidEntityIDList;
    }

    public List<Integer> getInvalidEventTypeList() {
        return invalidEventTypeList;
    }

    public void setInvalidEventTypeList(List<Integer> invalidEventTypeList) {
        this.invalidEventTypeList = invalidEventTypeList;
    }

    /**
     * Field order here is the wire format: the four objects and lists first, then the four flags
     * in fixed order, the transform method as a string, then the two invalid lists. readObject
     * must read in exactly this order.
     */
    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        ACSerializationUtils.writeObject(VarList.class, varList, dataOutput);
        ACSerializationUtils.writeObject(DiscreteRule.class, timeIntervlDiscreteRule, dataOutput);
        ACSerializationUtils.writeObjectList(DiscreteRule.class, eventValueDiscreteRules, dataOutput);
        ACSerializationUtils.writeObject(PatternForest.class, patternForest, dataOutput);
        dataOutput.writeBoolean(checkEntityIDUserMissing);
        dataOutput.writeBoolean(checkEventTypeUserMissing);
        dataOutput.writeBoolean(checkEventValueUserMissing);
        dataOutput.writeBoolean(checkEventTimeUserMissing);
        ACSerializationUtils.writeString(timeIntervalTransMethod.toString(), dataOutput);
        ACSerializationUtils.writeIntList(invalidEntityIDList, dataOutput);
        ACSerializationUtils.writeIntList(invalidEventTypeList, dataOutput);
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        varList = ACSerializationUtils.readObject(VarList.class, dataInput);
        timeIntervlDiscreteRule = ACSerializationUtils.readObject(DiscreteRule.class, dataInput);
        eventValueDiscreteRules = ACSerializationUtils.readObjectArrayList(DiscreteRule.class, dataInput);
        patternForest = ACSerializationUtils.readObject(PatternForest.class, dataInput);
        checkEntityIDUserMissing = dataInput.readBoolean();
        checkEventTypeUserMissing = dataInput.readBoolean();
        checkEventValueUserMissing = dataInput.readBoolean();
        checkEventTimeUserMissing = dataInput.readBoolean();
        // The transform method is restored from the string form that writeObject wrote, so
        // toString and fromString must round-trip every value.
        timeIntervalTransMethod = TransformMethod.fromString(ACSerializationUtils.readString(dataInput));
        invalidEntityIDList = ACSerializationUtils.readIntArrayList(dataInput);
        invalidEventTypeList = ACSerializationUtils.readIntArrayList(dataInput);
        // Returns this same instance after filling it in place.
        return this;
    }
}
