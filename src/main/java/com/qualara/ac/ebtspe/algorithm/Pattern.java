package com.qualara.ac.ebtspe.algorithm;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a pattern tree, and the pattern that runs from the root of its tree down to it. The
 * root is the last event of the pattern (an event of a failure type); each node below adds the
 * event just before, and the state of the time interval between that event and the one after it.
 * An event is its type and the state of its value (-1 without event values).
 */
public class Pattern {
    private final int id;
    private final int eventType;
    private final int eventValue;
    /** -1 for a root. */
    private final int timeInterval;
    private double verticalSupport;
    private double confidence;
    private final Pattern parent;
    private List<Pattern> children = null;

    public Pattern(int id, Pattern parent, int timeInterval, int eventType, int eventValue) {
        this.id = id;
        this.parent = parent;
        this.timeInterval = timeInterval;
        this.eventType = eventType;
        this.eventValue = eventValue;
        if (parent != null) {
            if (parent.children == null) {
                parent.children = new ArrayList<Pattern>();
            }
            parent.children.add(this);
        }
    }

    public int getID() {
        return id;
    }

    public int getEventType() {
        return eventType;
    }

    public int getEventValue() {
        return eventValue;
    }

    public int getTimeInterval() {
        return timeInterval;
    }

    public Pattern getParent() {
        return parent;
    }

    /** The patterns one event longer; null when there are none. */
    public List<Pattern> getChild() {
        return children;
    }

    /** The number of events: 1 for a root. */
    public int getLevel() {
        return parent == null ? 1 : parent.getLevel() + 1;
    }

    /** The share of the entities whose events show the pattern. */
    public double getVerticalSupport() {
        return verticalSupport;
    }

    public void setVerticalSupport(double verticalSupport) {
        this.verticalSupport = verticalSupport;
    }

    /**
     * How often the last event (the root) follows the events before it: the occurrences of the
     * pattern over those of its earlier events followed by any event after the same interval.
     */
    public double getConfidence() {
        return confidence;
    }

    public void setConfidence(double confidence) {
        this.confidence = confidence;
    }
}
