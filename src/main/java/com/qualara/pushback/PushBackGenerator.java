package com.qualara.pushback;

/**
 * One step of a job pushed back into the data source: instead of running the step on the
 * engine, a generator rewrites the query the source runs (e.g. as SQL) so that the source
 * returns the step's result. Generators are chained: each one builds on the push-back of the
 * one before.
 */
public interface PushBackGenerator {

    /**
     * @return the name of the step the generator pushes back, e.g. "distinct"
     */
    String getName();

    /**
     * @return a new, uninitialised generator of the same kind
     */
    PushBackGenerator build();

    /**
     * Merges the other generator into this one when both can be pushed back as one step.
     *
     * @return the merged generator, or null when the two cannot be merged
     */
    PushBackGenerator assimilate(PushBackGenerator other);
}
