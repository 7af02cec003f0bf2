package com.qualara.ac.ebtspe;

import com.qualara.ac.acbase.tuple.IIPair;
import com.qualara.ac.acbase.RecordChannelHelper;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.ebtspe.algorithm.DiscreteRule;
import com.qualara.ac.ebtspe.algorithm.Pattern;
import com.qualara.ac.ebtspe.algorithm.PatternForest;
import com.qualara.ac.ebtspe.base.Constant;
import com.qualara.ac.ebtspe.base.MapReduceJob;
import com.qualara.ac.ebtspe.mr.mapper.OutputFactory;
import com.qualara.ac.ebtspe.mr.mapper.SortConfig;
import com.qualara.ac.ebtspe.mr.reducer.patternmining.PatternMiningResult;
import com.qualara.ac.ebtspe.mr.reducer.timeintervaldiscret.BestTransformation;
import com.qualara.ac.ebtspe.mr.reducer.timeintervaldiscret.TimeDiscretResult;
import com.qualara.ac.ebtspe.mr.reducer.timeintervaldiscret.Transformer;
import com.qualara.ac.ebtspe.mr.reducer.valuediscret.EventValueDiscretResult;
import com.qualara.ac.ebtspe.setting.Setting;
import com.qualara.ac.ebtspe.setting.TransformMethod;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The EBTSPE reducer: works out the job in its parameters over the map output it gets, grouped
 * and ordered by entity (or event type) and time. Time discretization cuts the intervals between
 * the successive events of each entity and finds the categories of the fields; value
 * discretization cuts the values of each event type; pattern mining counts the candidate patterns
 * of the next level in the event sequences of the entities; data output writes each record with
 * its value and time interval states. The discretization and mining results go back to the
 * controller serialized in one record.
 */
public class EBTSPEReduceComponent extends JobComponent {

    /** The events of one entity (or of one entity and event type) in time order. */
    private static class Sequence {
        final DataVal key;
        final List<Record> records = new ArrayList<Record>();
        int[] types;
        int[] values;
        /** The state of the interval from the event before; -1 for the first. */
        int[] intervals;

        Sequence(DataVal key) {
            this.key = key;
        }
    }

    public EBTSPEReduceComponent() {
        super(Constant.REDUCER_COMPONENT_ID, Constant.REDUCER_COMPONENT_DESCRIPTION, "redSharedDataChannel");
    }

    @Override
    public Traversable<? extends RecordChannel> getRecordChannels() {
        VarList varList = jobShareData.getVarList();
        Setting setting = parseSetting();
        MapReduceJob job = setting.getCurrentJob();
        RecordChannel result;
        if (job.isTimeDiscretJob()) {
            result = RecordChannelHelper.generateCustomRecordChannel("redResultsChannel", "result",
                    timeDiscret(setting, varList));
        } else if (job.isValueDiscretJob()) {
            result = RecordChannelHelper.generateCustomRecordChannel("redResultsChannel", "result",
                    valueDiscret(setting, varList));
        } else if (job.isPatternMiningJob()) {
            result = RecordChannelHelper.generateCustomRecordChannel("redResultsChannel", "result",
                    patternMining(setting, varList));
        } else {
            result = dataOutput(setting, varList);
        }
        return AFUtils.toTraversable(new RecordChannel[] { result });
    }

    /**
     * The input records grouped by the field at position keyPos (records of a group are
     * adjacent), in input order.
     */
    private List<Sequence> readSequences(int keyPos) {
        List<Sequence> result = new ArrayList<Sequence>();
        RecordIterator it = input.getRecordIterator();
        Sequence current = null;
        while (it.hasNext()) {
            Record record = it.next();
            if (record == null) {
                continue;
            }
            DataVal key = record.getField(keyPos);
            if (current == null || !current.key.equals(key)) {
                current = new Sequence(key);
                result.add(current);
            }
            current.records.add(record);
        }
        return result;
    }

    private static double number(Encoder encoder, DataVal value) {
        return encoder.encodeConst(value);
    }

    /**
     * The time differences between the successive events of each sequence, with the time at
     * position timePos.
     */
    private static List<double[]> intervals(List<Sequence> sequences, int timePos, Encoder timeEncoder) {
        List<double[]> result = new ArrayList<double[]>();
        for (Sequence sequence : sequences) {
            if (sequence.records.size() > 1) {
                double[] intervals = new double[sequence.records.size() - 1];
                for (int i = 1; i < sequence.records.size(); i++) {
                    intervals[i - 1] = number(timeEncoder, sequence.records.get(i).getField(timePos))
                            - number(timeEncoder, sequence.records.get(i - 1).getField(timePos));
                }
                result.add(intervals);
            }
        }
        return result;
    }

    private static List<double[]> transform(List<double[]> sequences, TransformMethod method) {
        Transformer transformer = Transformer.newInstance(method == TransformMethod.AUTOMATIC ? TransformMethod.NONE
                : method);
        List<double[]> result = new ArrayList<double[]>();
        for (double[] sequence : sequences) {
            double[] t = new double[sequence.length];
            for (int i = 0; i < t.length; i++) {
                t[i] = transformer.transform(sequence[i]);
            }
            result.add(t);
        }
        return result;
    }

    /**
     * The categories seen at position pos, for a field the data model gives none for.
     */
    private static Encoder categories(List<Sequence> sequences, int pos, VarList varList, int varIdx) {
        Encoder encoder = varList.getVar(varIdx).getEncoder();
        if (encoder != null && encoder.getNumOfCategories() > 0) {
            return null;
        }
        TreeSet<DataVal> values = new TreeSet<DataVal>();
        for (Sequence sequence : sequences) {
            for (Record record : sequence.records) {
                values.add(record.getField(pos));
            }
        }
        return new CategoricalEncoder(new ArrayList<DataVal>(values));
    }

    /** Input: a constant key, then entity, time, event type (and value), by entity and time. */
    private TimeDiscretResult timeDiscret(Setting setting, VarList varList) {
        TimeDiscretResult result = new TimeDiscretResult();
        List<Sequence> sequences = readSequences(1);
        result.setEntityIDVarEncoder(categories(sequences, 1, varList, setting.getEntityIDVarIdx()));
        result.setEventTypeVarEncoder(categories(sequences, 3, varList, setting.getEventTypeVarIdx()));
        if (setting.hasEventValueField() && varList.getVar(setting.getEventValueVarIdx()).isCategorical()) {
            result.setEventValueVarEncoder(categories(sequences, 4, varList, setting.getEventValueVarIdx()));
        }
        if (setting.isTimeIntervalPersist()) {
            List<double[]> intervals = intervals(sequences, 2,
                    varList.getVar(setting.getEventTimeVarIdx()).getEncoder());
            TransformMethod method = setting.getTimeIntervalTransMethod();
            if (method == TransformMethod.AUTOMATIC) {
                BestTransformation best = new BestTransformation(intervals);
                result.setBestTransform(best);
                method = best.getTransMethod();
            }
            if (intervals.isEmpty()) {
                result.getMessage().addMessageNoEnoughRecord();
            }
            result.setDiscreteRule(DiscreteRule.persist(transform(intervals, method),
                    setting.getTimeIntervalNumberOfInitBins(), setting.getTimeIntervalMinStateNumber(),
                    setting.getTimeIntervalMaxStateNumber(), -1));
        }
        return result;
    }

    /**
     * Input: entity, time, event type and value, by event type, then entity and time. Each
     * event type gets a Persist rule for its values; a type without values is invalid.
     */
    private EventValueDiscretResult valueDiscret(Setting setting, VarList varList) {
        EventValueDiscretResult result = new EventValueDiscretResult();
        Encoder typeEncoder = varList.getVar(setting.getEventTypeVarIdx()).getEncoder();
        Encoder valueEncoder = varList.getVar(setting.getEventValueVarIdx()).getEncoder();
        List<Sequence> byType = readSequences(2);
        for (Sequence type : byType) {
            int typeIdx = (int) number(typeEncoder, type.key);
            List<double[]> values = new ArrayList<double[]>();
            Sequence entity = null;
            List<Double> current = new ArrayList<Double>();
            for (Record record : type.records) {
                if (entity == null || !entity.key.equals(record.getField(0))) {
                    addValues(values, current);
                    entity = new Sequence(record.getField(0));
                }
                double v = number(valueEncoder, record.getField(3));
                if (!MissingValue.isMissing(v)) {
                    current.add(v);
                }
            }
            addValues(values, current);
            if (values.isEmpty()) {
                result.addInvalidEventType(typeIdx);
                continue;
            }
            IIPair states = setting.getEventValueNumberOfStateEachType().get(typeIdx);
            int min = states != null ? states.first : setting.getEventValueMinStateNumber();
            int max = states != null ? states.second : setting.getEventValueMaxStateNumber();
            result.addRule(DiscreteRule.persist(values, setting.getEventValueNumberOfInitBins(), min, max, typeIdx));
        }
        return result;
    }

    private static void addValues(List<double[]> values, List<Double> current) {
        if (!current.isEmpty()) {
            double[] array = new double[current.size()];
            for (int i = 0; i < array.length; i++) {
                array[i] = current.get(i);
            }
            values.add(array);
            current.clear();
        }
    }

    /**
     * Reads the events of each entity: event type, value state and the state of the interval
     * from the event before, from records with the entity, time, type (and value) at the given
     * positions.
     */
    private List<Sequence> events(Setting setting, VarList varList, int[] pos) {
        List<Sequence> sequences = readSequences(pos[0]);
        Encoder timeEncoder = varList.getVar(setting.getEventTimeVarIdx()).getEncoder();
        Encoder typeEncoder = varList.getVar(setting.getEventTypeVarIdx()).getEncoder();
        Encoder valueEncoder = setting.hasEventValueField() ? varList.getVar(setting.getEventValueVarIdx())
                .getEncoder() : null;
        boolean valueRules = setting.isEventValuePersist();
        Map<Integer, DiscreteRule> rules = jobShareData.getEventValueDiscreteRules();
        DiscreteRule timeRule = jobShareData.getTimeIntervlDiscreteRule();
        Transformer transformer = Transformer.newInstance(jobShareData.getTimeIntervalTransMethod()
                == TransformMethod.AUTOMATIC ? TransformMethod.NONE : jobShareData.getTimeIntervalTransMethod());
        for (Sequence sequence : sequences) {
            int n = sequence.records.size();
            sequence.types = new int[n];
            sequence.values = new int[n];
            sequence.intervals = new int[n];
            for (int i = 0; i < n; i++) {
                Record record = sequence.records.get(i);
                sequence.types[i] = (int) number(typeEncoder, record.getField(pos[2]));
                sequence.values[i] = -1;
                if (valueEncoder != null) {
                    double v = number(valueEncoder, record.getField(pos[3]));
                    DiscreteRule rule = rules.get(sequence.types[i]);
                    if (valueRules) {
                        sequence.values[i] = rule == null || MissingValue.isMissing(v) ? -1 : rule.getState(v);
                    } else {
                        sequence.values[i] = MissingValue.isMissing(v) ? -1 : (int) v;
                    }
                }
                sequence.intervals[i] = i == 0 ? -1 : timeRule.getState(transformer.transform(
                        number(timeEncoder, record.getField(pos[1]))
                                - number(timeEncoder, sequence.records.get(i - 1).getField(pos[1]))));
            }
        }
        return sequences;
    }

    /** The events of a pattern from its last event (the root) back, with their intervals. */
    private static List<Pattern> chain(Pattern pattern) {
        List<Pattern> result = new ArrayList<Pattern>();
        for (Pattern p = pattern; p != null; p = p.getParent()) {
            result.add(0, p);
        }
        return result;
    }

    /**
     * Whether the nodes from position from on match the events ending with the event at
     * position k: node i is the event at k - i, with the state of the interval to the event
     * after it.
     */
    private static boolean matches(List<int[]> nodes, Sequence s, int k, int from) {
        for (int i = from; i < nodes.size(); i++) {
            int pos = k - i;
            int[] node = nodes.get(i);
            if (pos < 0 || s.types[pos] != node[1] || s.values[pos] != node[2]
                    || (i > 0 && s.intervals[pos + 1] != node[0])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Input: entity, time, event type (and value) by entity and time. On the first level each
     * event of a type patterns may end with is a candidate; on level L each occurrence of a
     * pattern of L events with an event before it gives the candidate of that event and
     * interval. The antecedents of a candidate are the places its events but the last occur
     * followed by any event after the same interval.
     */
    private PatternMiningResult patternMining(Setting setting, VarList varList) {
        PatternMiningResult result = new PatternMiningResult();
        List<Sequence> sequences = events(setting, varList, new int[] { 0, 1, 2, 3 });
        Encoder entityEncoder = varList.getVar(setting.getEntityIDVarIdx()).getEncoder();
        PatternForest forest = jobShareData.getPatternForest();
        int level = forest.getLevel();
        long events = 0;
        for (Sequence s : sequences) {
            int entity = (int) number(entityEncoder, s.key);
            boolean active = false;
            events += s.types.length;
            for (int k = 0; k < s.types.length; k++) {
                if (level == 0) {
                    if (forest.getRootTypes().isEmpty() || forest.getRootTypes().contains(s.types[k])) {
                        result.getCandidate(-1, -1, s.types[k], s.values[k]).addOccurrences(entity, 1);
                        active = true;
                    }
                    continue;
                }
                for (Pattern pattern : forest.getPatternsOfLevel(level)) {
                    if (k - level >= 0 && matches(nodes(chain(pattern)), s, k, 0)) {
                        result.getCandidate(pattern.getID(), s.intervals[k - level + 1], s.types[k - level],
                                s.values[k - level]).addOccurrences(entity, 1);
                        active = true;
                    }
                }
            }
            if (!active) {
                result.getInactiveEntityID().add(entity);
            }
        }
        for (PatternMiningResult.Candidate candidate : result.getPatternMatchInfo().values()) {
            if (level == 0) {
                candidate.addAntecedents(events);
                continue;
            }
            List<int[]> nodes = nodes(chain(forest.getPattern(candidate.getParentID())));
            nodes.add(new int[] { candidate.getTimeInterval(), candidate.getEventType(), candidate.getEventValue() });
            for (Sequence s : sequences) {
                for (int k = level; k < s.types.length; k++) {
                    if (matches(nodes, s, k, 1)) {
                        candidate.addAntecedents(1);
                    }
                }
            }
        }
        return result;
    }

    private static List<int[]> nodes(List<Pattern> chain) {
        List<int[]> result = new ArrayList<int[]>();
        for (Pattern p : chain) {
            result.add(new int[] { p.getTimeInterval(), p.getEventType(), p.getEventValue() });
        }
        return result;
    }

    /**
     * Input: every field, by entity and time. Each record goes out with the state of its value
     * and of the time interval from the entity's event before (missing for the first).
     */
    private RecordChannel dataOutput(Setting setting, VarList varList) {
        SortConfig sortConfig = OutputFactory.getSortConfig(setting, varList.size());
        final List<Sequence> sequences = events(setting, varList, new int[] { setting.getEntityIDVarIdx(),
                setting.getEventTimeVarIdx(), setting.getEventTypeVarIdx(), setting.getEventValueVarIdx() });
        int numEV = 0;
        if (setting.hasEventValueField()) {
            numEV = varList.getVar(setting.getEventValueVarIdx()).isCategorical() ? varList
                    .getVar(setting.getEventValueVarIdx()).getEncoder().getNumOfCategories() : 0;
            for (DiscreteRule rule : jobShareData.getEventValueDiscreteRules().values()) {
                numEV = Math.max(numEV, rule.getNumberOfCats());
            }
        }
        final int withEV = numEV;
        final DataModel dataModel = OutputFactory.createDataModel(sortConfig, varList, numEV,
                jobShareData.getTimeIntervlDiscreteRule().getNumberOfCats());
        final int nFields = varList.size();
        return new RecordChannel() {
            @Override
            public String getName() {
                return "discretizedData";
            }

            @Override
            public DataModel getDataModel() {
                return dataModel;
            }

            @Override
            public RecordIterator getRecordIterator() {
                final List<Record> out = new ArrayList<Record>();
                for (Sequence s : sequences) {
                    for (int i = 0; i < s.records.size(); i++) {
                        final List<DataVal> fields = new ArrayList<DataVal>();
                        for (int f = 0; f < nFields; f++) {
                            fields.add(s.records.get(i).getField(f));
                        }
                        if (withEV > 0) {
                            fields.add(s.values[i] < 0 ? IntVal.makeNull() : new IntVal(s.values[i]));
                        }
                        fields.add(s.intervals[i] < 0 ? IntVal.makeNull() : new IntVal(s.intervals[i]));
                        out.add(new Record() {
                            @Override
                            public DataVal getField(int index) {
                                return fields.get(index);
                            }

                            @Override
                            public int getNumFields() {
                                return fields.size();
                            }
                        });
                    }
                }
                final Iterator<Record> it = out.iterator();
                return new RecordIterator() {
                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public Record next() {
                        return it.next();
                    }

                    @Override
                    public float getProgress() {
                        return 1;
                    }
                };
            }
        };
    }
}
