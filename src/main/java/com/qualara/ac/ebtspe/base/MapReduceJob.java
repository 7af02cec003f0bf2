package com.qualara.ac.ebtspe.base;

/**
 * The map-reduce jobs of pattern exploration, in the order they run: cutting the time intervals
 * (and finding the categories of the fields), cutting the event values, mining the patterns (one
 * pass per pattern level), and writing out the discretized data. The job travels to the mappers
 * and reducers by its name.
 */
public enum MapReduceJob {
    UNKNOW("unknown"),
    TIME_DISCRET("timeDiscret"),
    VALUE_DISCRET("valueDiscret"),
    PATTERN_MINING("patternMining"),
    DATA_OUTPUT("dataOutput");

    private final String name;

    private MapReduceJob(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /** The job of the given name; UNKNOW for an unknown one. */
    public static MapReduceJob fromString(String name) {
        for (MapReduceJob job : values()) {
            if (job.name.equals(name)) {
                return job;
            }
        }
        return UNKNOW;
    }

    public boolean isUnknownJob() {
        return this == UNKNOW;
    }

    public boolean isTimeDiscretJob() {
        return this == TIME_DISCRET;
    }

    public boolean isValueDiscretJob() {
        return this == VALUE_DISCRET;
    }

    public boolean isPatternMiningJob() {
        return this == PATTERN_MINING;
    }

    public boolean isDataOutputJob() {
        return this == DATA_OUTPUT;
    }
}
