/*
 * Scores one entity at a time from records grouped by entity id and ordered by time. nextEntity
 * ends a group at the first record with another id and holds that record for the next call. match
 * codes the entity's events into nodes and compares the tail of that sequence with each pattern of
 * the model. Event types, values or value states the model cannot code become -2, and the first
 * event of an entity gets interval -1. For each entity with a match, findPatterns returns one
 * record per matched pattern, sorted by the chosen measure.
 */
package com.qualara.ac.ebtspescore.algorithm;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.ebtspe.algorithm.DiscreteRule;
import com.qualara.ac.ebtspe.mr.reducer.timeintervaldiscret.Transformer;
import com.qualara.ac.ebtspe.setting.TransformMethod;
import com.qualara.ac.ebtspescore.base.Node;
import com.qualara.ac.ebtspescore.base.PatternXMLParse;
import com.qualara.ac.ebtspescore.setting.CompareMethod;
import com.qualara.ac.ebtspescore.setting.Setting;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Finds, for each entity, the patterns of the model whose earlier events its latest events are:
 * the event the pattern ends with may come next, as likely as the pattern's confidence. The
 * events of an entity are read in time order, coded as the model codes them (event type, value
 * state, state of the interval from the event before).
 */
public class PatternMatch {
    private final Setting setting;
    private final VarList varList;
    private final RecordIterator records;
    private final PatternXMLParse model;
    private final Transformer transformer;
    private final DiscreteRule timeRule;
    /**
     * Holds the first record of the next entity, read while looking for the end of the current
     * one, or null. findPatterns keeps looping while this or the iterator has a record, so that
     * record is not lost.
     */
    private Record pending = null;

    public PatternMatch(Setting setting, VarList varList, RecordIterator records, PatternXMLParse model) {
        this.setting = setting;
        this.varList = varList;
        this.records = records;
        this.model = model;
        TransformMethod method = TransformMethod.fromString(model.getTransformation());
        // A transformation name that fromString does not know, and AUTOMATIC, both fall back to
        // NONE, so the transformer always gets a concrete method.
        this.transformer = Transformer.newInstance(method == null || method == TransformMethod.AUTOMATIC
                ? TransformMethod.NONE : method);
        // Built once from the model's time cut points and reused for every interval of every
        // entity.
        this.timeRule = new DiscreteRule(model.getTimeCutPoints());
    }

    /**
     * The records of the next entity that shows a pattern: its id, the pattern id and the
     * measure of the setting, best first; null when no entity is left.
     */
    public List<Record> findPatterns() {
        // Entities without any matching pattern are skipped, so one call may read many entities.
        // Null is returned only when the records run out.
        while (pending != null || records.hasNext()) {
            List<Record> events = nextEntity();
            List<Record> result = match(events);
            if (!result.isEmpty()) {
                return result;
            }
        }
        return null;
    }

    private List<Record> nextEntity() {
        List<Record> events = new ArrayList<Record>();
        // pending is cleared once taken so it is not read twice. At least one record must be left
        // here, which the loop in findPatterns ensures.
        Record first = pending != null ? pending : records.next();
        pending = null;
        events.add(first);
        while (records.hasNext()) {
            Record r = records.next();
            // Grouping relies on the input being sorted by id: records of one id that are not
            // adjacent become separate entities.
            if (!r.getField(setting.getIdInd()).equals(first.getField(setting.getIdInd()))) {
                pending = r;
                break;
            }
            events.add(r);
        }
        return events;
    }

    private List<Record> match(List<Record> events) {
        int n = events.size();
        Node[] nodes = new Node[n];
        Encoder timeEncoder = varList.getVar(setting.getTimeInd()).getEncoder();
        for (int i = 0; i < n; i++) {
            Record r = events.get(i);
            Integer type = model.getEventType(r.getField(setting.getTypeInd()).toString());
            int t = type == null ? -2 : type;
            int value = -1;
            // Value codes are computed only when the model has event values and the setting names
            // a value field. Otherwise every node keeps value -1.
            if (model.hasEventValue() && setting.getValueInd() >= 0) {
                DataVal v = r.getField(setting.getValueInd());
                Map<String, Integer> values = model.getEventValues();
                // A model with categorical values gives a text-to-id map, and a text it lacks gets
                // -2. Otherwise the number is cut with the cut points of the event's type, and no
                // cut points or a missing number also gives -2.
                if (values != null) {
                    Integer id = values.get(v.toString());
                    value = id == null ? -2 : id;
                } else {
                    double[] cuts = model.getValueCutPoints(t);
                    double x = varList.getVar(setting.getValueInd()).getEncoder().encodeConst(v);
                    value = cuts == null || MissingValue.isMissing(x) ? -2 : new DiscreteRule(cuts).getState(x);
                }
            }
            // The interval is this event's encoded time minus the previous one's, then transformed
            // and cut by timeRule. For example, times encoded as 100 and 130 give 30 before the
            // transformation.
            int interval = i == 0 ? -1 : timeRule.getState(transformer.transform(
                    timeEncoder.encodeConst(r.getField(setting.getTimeInd()))
                            - timeEncoder.encodeConst(events.get(i - 1).getField(setting.getTimeInd()))));
            nodes[i] = new Node(t, value, interval);
        }
        final DataVal id = events.get(0).getField(setting.getIdInd());
        final List<Record> result = new ArrayList<Record>();
        for (Map.Entry<Integer, List<Node>> pattern : model.getPatterns().entrySet()) {
            List<Node> p = pattern.getValue();
            // A pattern needs at least two nodes, because node 0 is the event expected next and is
            // never compared.
            boolean match = p.size() > 1;
            // node i of the pattern (i >= 1) is the event at n - i; its interval leads to the one after
            for (int i = 1; match && i < p.size(); i++) {
                int pos = n - i;
                // Node 1 must equal the entity's last event, node 2 the one before it, and so on.
                // The pattern stores on each node the interval to the event after it, while an
                // entity node holds the interval from the event before, so the check reads
                // nodes[pos + 1]. With n = 5 and three pattern nodes, nodes[4] meets node 1, then
                // nodes[3] meets node 2 and nodes[4]'s interval meets node 2's. A pattern with
                // more than n + 1 nodes fails at pos < 0.
                match = pos >= 0 && nodes[pos].equal(p.get(i), true)
                        && (i == 1 || nodes[pos + 1].getTimeInterval() == p.get(i).getTimeInterval());
            }
            if (match) {
                // measures holds confidence first and vertical support second. CONFIDENCE picks
                // the first and any other method the second. Each output record has three fields:
                // entity id, pattern id and that measure.
                double[] measures = model.getMeasures(pattern.getKey());
                final DataVal[] fields = { id, new IntVal(pattern.getKey()),
                        new RealVal(setting.getMethod() == CompareMethod.CONFIDENCE ? measures[0] : measures[1]) };
                result.add(new Record() {
                    @Override
                    public DataVal getField(int index) {
                        return fields[index];
                    }

                    @Override
                    public int getNumFields() {
                        return fields.length;
                    }
                });
            }
        }
        // Sorts by measure, highest first, and breaks ties by the smaller pattern id, so the order
        // is fixed for equal measures.
        Collections.sort(result, new Comparator<Record>() {
            @Override
            public int compare(Record a, Record b) {
                int c = Double.compare(((RealVal) b.getField(2)).getVal(), ((RealVal) a.getField(2)).getVal());
                return c != 0 ? c : Long.compare(((IntVal) a.getField(1)).getVal(), ((IntVal) b.getField(1)).getVal());
            }
        });
        return result;
    }
}
