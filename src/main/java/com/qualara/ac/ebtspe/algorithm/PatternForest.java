package com.qualara.ac.ebtspe.algorithm;

import com.qualara.ac.acbase.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The frequent patterns found so far, one tree per last event, with the event types a pattern
 * may end with and the number of levels mined. It travels to the reducers, which extend the
 * patterns of the last level by one event; the horizontal support stays with the controller.
 */
public class PatternForest implements ACSerializable {
    /** The event types a pattern may end with; empty for every type. */
    private TreeSet<Integer> rootTypes = new TreeSet<Integer>();
    private final List<PatternTree> trees = new ArrayList<PatternTree>();
    private final Map<Integer, Pattern> patterns = new HashMap<Integer, Pattern>();
    private int level = 0;
    private final HorizontalSupport horSupport = new HorizontalSupport();

    public PatternForest() {
    }

    public PatternForest(Collection<Integer> rootTypes) {
        this.rootTypes.addAll(rootTypes);
    }

    public TreeSet<Integer> getRootTypes() {
        return rootTypes;
    }

    public List<PatternTree> getFinalTrees() {
        return trees;
    }

    public HorizontalSupport getHorSupport() {
        return horSupport;
    }

    /** The number of levels mined: the longest patterns have this many events. */
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public Pattern getPattern(int id) {
        return patterns.get(id);
    }

    /** Adds a pattern whose parent (if any) is in the forest already. */
    public void addPattern(Pattern pattern) {
        patterns.put(pattern.getID(), pattern);
        if (pattern.getParent() == null) {
            trees.add(new PatternTree(pattern));
        }
    }

    /** The patterns of the given number of events, in ascending id order. */
    public List<Pattern> getPatternsOfLevel(int level) {
        List<Pattern> result = new ArrayList<Pattern>();
        for (Integer id : new TreeSet<Integer>(patterns.keySet())) {
            if (patterns.get(id).getLevel() == level) {
                result.add(patterns.get(id));
            }
        }
        return result;
    }

    /** The number of patterns. */
    public int size() {
        return patterns.size();
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        rootTypes.clear();
        int n = dataInput.readInt();
        for (int i = 0; i < n; i++) {
            rootTypes.add(dataInput.readInt());
        }
        level = dataInput.readInt();
        trees.clear();
        patterns.clear();
        n = dataInput.readInt();
        for (int i = 0; i < n; i++) {
            readPattern(dataInput, null);
        }
        return this;
    }

    private void readPattern(DataInput dataInput, Pattern parent) throws IOException {
        Pattern pattern = new Pattern(dataInput.readInt(), parent, dataInput.readInt(), dataInput.readInt(),
                dataInput.readInt());
        pattern.setVerticalSupport(dataInput.readDouble());
        pattern.setConfidence(dataInput.readDouble());
        addPattern(pattern);
        int children = dataInput.readInt();
        for (int i = 0; i < children; i++) {
            readPattern(dataInput, pattern);
        }
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeInt(rootTypes.size());
        for (Integer type : rootTypes) {
            dataOutput.writeInt(type);
        }
        dataOutput.writeInt(level);
        dataOutput.writeInt(trees.size());
        for (PatternTree tree : trees) {
            writePattern(dataOutput, tree.getRoot());
        }
    }

    private static void writePattern(DataOutput dataOutput, Pattern pattern) throws IOException {
        dataOutput.writeInt(pattern.getID());
        dataOutput.writeInt(pattern.getTimeInterval());
        dataOutput.writeInt(pattern.getEventType());
        dataOutput.writeInt(pattern.getEventValue());
        dataOutput.writeDouble(pattern.getVerticalSupport());
        dataOutput.writeDouble(pattern.getConfidence());
        List<Pattern> children = pattern.getChild();
        dataOutput.writeInt(children == null ? 0 : children.size());
        if (children != null) {
            for (Pattern child : children) {
                writePattern(dataOutput, child);
            }
        }
    }
}
